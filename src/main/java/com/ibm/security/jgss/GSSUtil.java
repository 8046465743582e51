package com.ibm.security.jgss;

/**
 * Answers the GSS-API interoperability settings, each a system property that is off when unset.
 */
public class GSSUtil {

    /** Microsoft SPNEGO interoperability: the response token also travels in the mechListMIC field. */
    public static final String MS_INTEROP_PROPERTY = "com.ibm.security.jgss.spnego.msinterop";

    /** RFC 2478 behaviour for the RC4-HMAC wrap token's sealing key. */
    public static final String RFC2478_PROPERTY = "com.ibm.security.jgss.krb5.rfc2478";

    private GSSUtil() {
    }

    public static boolean useMSInterop() {
        // True only when the property equals "true", ignoring case; unset or any other value is
        // off.
        return Boolean.getBoolean(MS_INTEROP_PROPERTY);
    }

    /**
     * Read on every call, so setting the property later takes effect at once.
     */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean(RFC2478_PROPERTY);
    }
}
