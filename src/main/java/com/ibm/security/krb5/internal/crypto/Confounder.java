package com.ibm.security.krb5.internal.crypto;

/**
 * Random confounder bytes, put ahead of data before it is checksummed and sealed.
 */
public final class Confounder {

    private Confounder() {
    }

    /**
     * count must not be negative; zero gives an empty array.
     */
    public static byte[] bytes(int count) {
        return RandomGenerator.getRandomBytes(count);
    }
}
