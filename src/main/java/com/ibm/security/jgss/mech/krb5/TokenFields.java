package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 MIC token, as WrapToken.parseHeader
 * splits them.
 */
final class TokenFields {

    private final int algorithm;
    private final byte[] header;
    private final byte[] seqBytes;
    private final byte[] checksum;

    /**
     * The arrays are kept as passed, not copied, so later changes by the caller show through every
     * getter.
     */
    TokenFields(int algorithm, byte[] header, byte[] seqBytes, byte[] checksum) {
        this.algorithm = algorithm;
        this.header = header;
        this.seqBytes = seqBytes;
        this.checksum = checksum;
    }

    /** The sign algorithm. */
    int getTokenType() {
        return algorithm;
    }

    /** The encrypted sequence number bytes. */
    byte[] getSeqBytes() {
        return seqBytes;
    }

    /** The SGN_CKSUM bytes: the sequence number's IV and the value the receiver checks. */
    byte[] getPayload() {
        return checksum;
    }

    /** The 8 header bytes. */
    byte[] getMac() {
        return header;
    }
}
