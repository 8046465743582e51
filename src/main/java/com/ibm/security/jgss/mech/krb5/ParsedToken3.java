package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The fields of a received RFC 4121 Wrap token (16-byte header, then the
 * body).
 */
class ParsedToken3 {

    private final byte[] token;

    ParsedToken3(byte[] token) {
        // Callers must pass at least 16 bytes, as TokenBase.parseToken ensures; the getters index
        // up to byte 15 without checks.
        this.token = token;
    }

    /** @return the 16-byte header, which the checksum covers */
    byte[] getHeader() {
        return Arrays.copyOf(token, 16);
    }

    /** @return the one-byte Flags field */
    byte[] getAppHeader() {
        return new byte[] { token[2] };
    }

    /** @return what follows the header: data and checksum, or cipher text */
    byte[] getBody() {
        return Arrays.copyOfRange(token, 16, token.length);
    }

    boolean isPrivacy() {
        return (token[2] & TokenBase.PRIVACY_FLAG[0]) != 0;
    }

    /** @return the EC field: the checksum length of a token without privacy */
    int getChecksumLength() {
        // Big-endian: bytes 00 0C give 12.
        return (token[4] & 0xff) << 8 | (token[5] & 0xff);
    }

    /** @return the 8-byte SND_SEQ field */
    byte[] getSeqNumber() {
        return Arrays.copyOfRange(token, 8, 16);
    }
}
