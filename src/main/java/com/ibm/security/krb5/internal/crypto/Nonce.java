package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * A random nonce for a KDC request (UInt32, kept non-negative).
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    public static int value() {
        // Clearing the sign bit gives 0 to 2^31 - 1.
        return random.nextInt() & 0x7fffffff;
    }
}
