package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.util.KerberosFlags;

/**
 * The options of a KDC request (RFC 4120 5.4.1): 1 forwardable, 2 forwarded, 3 proxiable, 4 proxy,
 * 5 allow-postdate, 6 postdated, 8 renewable, 27 renewable-ok, 28 enc-tkt-in-skey, 30 renew, 31 validate.
 */
public class KDCOptions extends KerberosFlags {
}
