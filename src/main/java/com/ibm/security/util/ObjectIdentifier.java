/*
 * Keeps an OBJECT IDENTIFIER only as its DER content bytes. It builds them from dotted text or
 * takes them from a parsed value, and converts them back to text. The first two components share
 * one subidentifier, 40 * first + second. Each subidentifier is written in base 128, big-endian,
 * with the high bit set on every byte but its last. Equality and hashing use these bytes, so forms
 * built from text and from DER compare equal.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER, held in its DER content encoding (X.690 8.19).
 */
public final class ObjectIdentifier {

    private final byte[] encoding;

    /** Parses a dotted form such as 1.2.840.113554.1.2.2. */
    public ObjectIdentifier(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            throw new IOException("Object identifier needs at least two components: " + dotted);
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // For 1.2.840.113554.1.2.2 the first two components give 40 * 1 + 2 = 42, written as
            // the single byte 2A.
            BigInteger first = new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1]));
            writeComponent(out, first);
            for (int i = 2; i < parts.length; i++) {
                writeComponent(out, new BigInteger(parts[i]));
            }
            encoding = out.toByteArray();
        } catch (NumberFormatException e) {
            // Non-numeric components become an IOException that carries the given text.
            throw new IOException("Bad object identifier: " + dotted);
        }
    }

    ObjectIdentifier(byte[] encoding) throws IOException {
        // An empty encoding, or a final byte with its continuation bit set, cannot end a whole
        // subidentifier.
        if (encoding.length == 0 || (encoding[encoding.length - 1] & 0x80) != 0) {
            throw new IOException("Bad object identifier encoding");
        }
        this.encoding = encoding.clone();
    }

    private static void writeComponent(java.io.ByteArrayOutputStream out, BigInteger value) {
        // Seven value bits per byte, at least one byte so that 0 is written as 00. For example,
        // 840 has 10 bits, giving two groups: 840 >> 7 = 6 gives 86, and 840 & 0x7f = 72 gives 48.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = value.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    byte[] getEncoding() {
        return encoding.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        for (byte b : encoding) {
            // Seven bits are gathered per byte until a byte with a clear high bit ends the
            // subidentifier, e.g. 86 48 gives 6 * 128 + 72 = 840.
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (first) {
                    // The first subidentifier is split: values from 80 upward belong under arc 2,
                    // otherwise the arc is value / 40, so 42 becomes 1.2.
                    int head = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
                    sb.append(head).append('.').append(value.subtract(BigInteger.valueOf(40L * head)));
                    first = false;
                } else {
                    sb.append('.').append(value);
                }
                value = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && Arrays.equals(encoding, ((ObjectIdentifier) other).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
