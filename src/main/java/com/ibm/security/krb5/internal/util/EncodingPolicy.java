package com.ibm.security.krb5.internal.util;

/**
 * Which of two string encodings Kerberos uses, set by the boolean system
 * property com.ibm.security.krb5.encoding.first (false when unset).
 */
public final class EncodingPolicy {

    public static final String PROPERTY = "com.ibm.security.krb5.encoding.first";

    private EncodingPolicy() {
    }

    /** @return true when the first encoding is to be used */
    public static boolean useFirstEncoding() {
        // Read on every call, so a later change to the property takes effect. Only "true", in any
        // case, gives true.
        return Boolean.getBoolean(PROPERTY);
    }
}
