package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 4121 MIC token, as KrbToken.parseHeader
 * reads them.
 */
class ParsedToken {

    private final byte[] header;
    private final byte[] seqNumber;
    private final byte[] checksum;
    private final byte[] flags;

    /**
     * @param etype     encryption type of the key (it sets the checksum length)
     * @param header    the 16-byte token header
     * @param seqNumber the 8-byte SND_SEQ field
     * @param checksum  the SGN_CKSUM field
     * @param flags     the one-byte flags field
     */
    ParsedToken(int etype, byte[] header, byte[] seqNumber, byte[] checksum, byte[] flags) {
        // Arrays are kept as given, not copied; changes made by the caller show through the
        // getters.
        this.header = header;
        this.seqNumber = seqNumber;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** @return the 16-byte token header, which the checksum covers */
    byte[] getHeader() {
        return header;
    }

    /** @return the 8-byte SND_SEQ field */
    byte[] getSeqNumber() {
        return seqNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getFlags() {
        return flags;
    }
}
