/*
 * Fills a new array of the requested length from one SecureRandom shared by all callers; a count
 * of zero gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes (confounders) from a shared SecureRandom.
 */
public final class RandomGenerator {

    private static final SecureRandom random = new SecureRandom();

    private RandomGenerator() {
    }

    public static byte[] getRandomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
