package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 wrap token, as Krb5Token.parseToken
 * splits them.
 */
final class ParsedToken2 {

    private final int algorithm;
    private final int sealAlgorithm;
    private final byte[] header;
    private final byte[] seqBytes;
    private final byte[] checksum;
    private final byte[] body;

    ParsedToken2(int algorithm, int sealAlgorithm, byte[] header, byte[] seqBytes, byte[] checksum, byte[] body) {
        // All arrays are held by reference and returned as they are, so callers must not modify
        // them.
        this.algorithm = algorithm;
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.seqBytes = seqBytes;
        this.checksum = checksum;
        this.body = body;
    }

    /** The sign algorithm. */
    int getAlgorithm() {
        return algorithm;
    }

    /** The seal algorithm. */
    int getSealAlgorithm() {
        return sealAlgorithm;
    }

    /** The 8 header bytes. */
    byte[] getHeader() {
        return header;
    }

    /** The encrypted sequence number bytes. */
    byte[] getSeqNumber() {
        return seqBytes;
    }

    /** The SGN_CKSUM bytes. */
    byte[] getChecksum() {
        return checksum;
    }

    /** The (sealed) confounder, data and padding. */
    byte[] getPayload() {
        return body;
    }
}
