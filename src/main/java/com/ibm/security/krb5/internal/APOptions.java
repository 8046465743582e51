package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.util.KerberosFlags;

/**
 * The options of an AP-REQ (RFC 4120 5.5.1): 1 use-session-key, 2 mutual-required.
 */
public class APOptions extends KerberosFlags {
}
