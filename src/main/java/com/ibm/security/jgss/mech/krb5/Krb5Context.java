package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import org.ietf.jgss.GSSException;

/**
 * The algorithm pair of an RFC 1964 / RFC 4757 per-message token: the sign
 * algorithm (SGN_ALG: 2 = DES MAC MD5, 4 = HMAC MD5, 5 = HMAC SHA1 DES3-KD) and
 * the seal algorithm (SEAL_ALG: 6 = DES, 7 = RC4, 8 = DES3-KD, 9 = none).
 */
final class Krb5Context {

    /**
     * Parallel tables: values[i] pairs with bytes[i], so entries must be added or removed in both
     * at the same index.
     */
    private static final int[] SIGN_ALGORITHMS = { 2, 4, 5 };
    /**
     * Wire bytes are low byte first: HMAC MD5 (0x0011) is 11 00.
     */
    private static final byte[][] SIGN_BYTES = { { 0, 0 }, { 0x11, 0 }, { 4, 0 } };
    private static final int[] SEAL_ALGORITHMS = { 6, 7, 8, 9 };
    /**
     * { -1, -1 } is FF FF, "none" for seal algorithm 9.
     */
    private static final byte[][] SEAL_BYTES = { { 0, 0 }, { 0x10, 0 }, { 2, 0 }, { -1, -1 } };

    private final int algorithm;
    private final int qop;

    /**
     * @param algorithm the sign algorithm
     * @param qop the seal algorithm
     */
    Krb5Context(int algorithm, int qop) {
        this.algorithm = algorithm;
        this.qop = qop;
    }

    int getAlgorithm() {
        return algorithm;
    }

    int getQop() {
        return qop;
    }

    /** The two SGN_ALG bytes of the sign algorithm. */
    byte[] getMechAlgorithmBytes() throws GSSException {
        return toBytes(algorithm, SIGN_ALGORITHMS, SIGN_BYTES);
    }

    /** The two SEAL_ALG bytes of the seal algorithm. */
    byte[] getSealAlgorithmBytes() throws GSSException {
        return toBytes(qop, SEAL_ALGORITHMS, SEAL_BYTES);
    }

    /** The two SGN_ALG bytes, as the MIC token header carries them. */
    byte[] getAlgorithmBytes() throws GSSException {
        return getMechAlgorithmBytes();
    }

    /** The sign algorithm of two SGN_ALG bytes. */
    static int decodeMechAlgorithm(byte[] bytes) throws GSSException {
        return fromBytes(bytes, SIGN_ALGORITHMS, SIGN_BYTES);
    }

    /** The seal algorithm of two SEAL_ALG bytes. */
    static int decodeSealAlgorithm(byte[] bytes) throws GSSException {
        return fromBytes(bytes, SEAL_ALGORITHMS, SEAL_BYTES);
    }

    /** The sign algorithm of the two SGN_ALG bytes of a MIC token header. */
    static int parseAlgorithm(byte[] bytes) throws GSSException {
        return decodeMechAlgorithm(bytes);
    }

    private static byte[] toBytes(int value, int[] values, byte[][] bytes) throws GSSException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                // A copy, so no caller can change the table.
                return bytes[i].clone();
            }
        }
        // An algorithm unknown when building a token is BAD_QOP; unknown received bytes are
        // DEFECTIVE_TOKEN instead.
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Unknown token algorithm", new Integer[] { value });
        return null;
    }

    private static int fromBytes(byte[] value, int[] values, byte[][] bytes) throws GSSException {
        for (int i = 0; i < bytes.length; i++) {
            // The value must hold at least two bytes; only the first two are compared.
            if (bytes[i][0] == value[0] && bytes[i][1] == value[1]) {
                return values[i];
            }
        }
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Unknown token algorithm bytes",
                new Integer[] { value[0] & 0xff, value[1] & 0xff });
        return -1;
    }

    @Override
    public String toString() {
        return "sign algorithm " + algorithm + ", seal algorithm " + qop;
    }
}
