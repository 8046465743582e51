package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gets the name of a credentials cache: its file name.
 */
class CacheNameAction implements PrivilegedAction<String> {

    private final CredentialsCache cache;

    CacheNameAction(CredentialsCache cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        // The cache only decides between null and a name; the name itself comes from the static
        // getCacheFileName.
        return cache == null ? null : CredentialsCache.getCacheFileName();
    }
}
