package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated, each
 * copy rotated 13 bits right of the one before, up to the least common multiple
 * of the input and output sizes, and the output sized pieces are added with
 * one's complement addition.
 */
public final class NFold {

    private final byte[] input;

    /** @param input the string to fold, taken as UTF-8 bytes */
    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        // Copied, so later changes to the caller's array do not change the fold.
        this.input = input.clone();
    }

    /**
     * @param bytes the output size in bytes
     * @return the input n-folded to bytes bytes (zeros for an empty input)
     */
    public byte[] fold(int bytes) {
        int k = input.length;
        // bytes must be positive.
        if (k == 0) {
            return new byte[bytes];
        }
        // Divides before multiplying to keep the product small. For 6 input bytes folded to 8: gcd
        // 2, lcm 24, so 4 copies.
        int lcm = k / gcd(k, bytes) * bytes;
        int bits = k * 8;
        int[] sum = new int[bytes];
        for (int copy = 0; copy < lcm / k; copy++) {
            // Each copy is rotated 13 bits more than the one before. Taking it modulo the input's
            // bit count keeps it within one turn.
            int rotation = (13 * copy) % bits;
            for (int i = 0; i < k; i++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    // The second modulo keeps from non-negative when i * 8 + bit is below the
                    // rotation.
                    int from = ((i * 8 + bit - rotation) % bits + bits) % bits;
                    value = (value << 1) | ((input[from / 8] >> (7 - from % 8)) & 1);
                }
                // The copies, laid end to end, are cut into output-sized blocks and added column
                // by column.
                sum[(copy * k + i) % bytes] += value;
            }
        }
        // Propagate the carries, wrapping around until none is left
        int carry;
        // End-around carry: a carry out of byte 0 is added into the last byte. That can carry
        // again, so the loop runs until nothing is left over.
        do {
            carry = 0;
            for (int i = bytes - 1; i >= 0; i--) {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xFF;
            }
            sum[bytes - 1] += carry;
        } while (carry != 0);
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
