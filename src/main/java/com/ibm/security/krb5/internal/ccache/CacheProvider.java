package com.ibm.security.krb5.internal.ccache;

/**
 * Marks a kind of credentials cache storage.
 */
public interface CacheProvider {
}
