package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity.
 */
public final class DesParity {

    private DesParity() {
    }

    /**
     * Sets odd parity on the 8 key bytes at offset: the low bit of each byte
     * makes its count of set bits odd.
     */
    public static void setParity(byte[] key, int offset) {
        // Touches key[offset] to key[offset + 7], so offset + 8 must not pass key.length.
        for (int i = offset; i < offset + 8; i++) {
            // 0x03 keeps high 0x02, which has one set bit, so it stays 0x02.
            int high = key[i] & 0xFE;
            key[i] = (byte) ((Integer.bitCount(high) % 2 == 0) ? high | 1 : high);
        }
    }
}
