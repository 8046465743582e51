package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 Wrap tokens. The token starts with a 16-byte header:
 * TOK_ID 05 04, Flags, Filler FF, EC (2 bytes), RRC (2 bytes) and SND_SEQ
 * (8 bytes).
 */
abstract class TokenBase extends Krb5TokenBase {

    /** The RFC 4121 Flags bit "Sealed": the token body is encrypted. */
    static final byte[] PRIVACY_FLAG = { 0x02 };

    /** The RFC 4121 Flags bit "SentByAcceptor". */
    static final byte SENT_BY_ACCEPTOR = 0x01;

    static final byte[] TOK_ID = { 0x05, 0x04 };

    /** The token type: 1 to wrap, 2 to unwrap, 3 for an unwrapped token. */
    int tokenType;

    /** The one-byte Flags field the token is built with, or null. */
    byte[] appHeader;

    MessageProp messageProp;
    int seqNum;
    boolean initiator;
    EncryptionKey key;

    TokenBase(int tokenType, byte[] appHeader, MessageProp prop, int seqNum,
              boolean initiator, EncryptionKey key) {
        this.tokenType = tokenType;
        this.appHeader = appHeader;
        this.messageProp = prop;
        this.seqNum = seqNum;
        this.initiator = initiator;
        this.key = key;
    }

    /** @return the data of an unwrapped token (token type 3) */
    abstract byte[] getPayload() throws GSSException;

    /**
     * @return the first 8 bytes of the token header: TOK_ID, Flags (sender
     * and privacy), Filler, EC and RRC (both zero)
     */
    byte[] buildHeader() {
        // A new array leaves EC and RRC (bytes 4 to 7) zero; the 8-byte SND_SEQ that completes the
        // 16-byte header is not part of it.
        byte[] header = new byte[8];
        System.arraycopy(TOK_ID, 0, header, 0, TOK_ID.length);
        // Acceptor sets 0x01 and privacy 0x02: an acceptor's sealed token has Flags 0x03, an
        // initiator's plain one 0x00.
        header[2] = (byte) ((initiator ? 0 : SENT_BY_ACCEPTOR)
                | (messageProp.getPrivacy() ? PRIVACY_FLAG[0] : 0));
        header[3] = ALL_ONES_BYTE;
        return header;
    }

    /**
     * The checksum over the data followed by the 16-byte header, whose EC and
     * RRC fields are taken as zero (RFC 4121 4.2.4).
     */
    byte[] computeChecksum(byte[] header, byte[] data, int offset, int length,
                           int usage, EncryptionKey key) throws GSSException {
        // A copy, so the caller's header keeps its real EC and RRC values.
        byte[] zeroed = header.clone();
        Arrays.fill(zeroed, 4, 8, ZERO_BYTE);
        return new ChecksumComputer(zeroed,
            Arrays.copyOfRange(data, offset, offset + length), key, true, usage).compute();
    }

    /** Checks the header of a received Wrap token and splits its fields. */
    ParsedToken3 parseToken(byte[] token) throws GSSException {
        // The 16-byte minimum lets ParsedToken3 read any header field without bounds checks.
        if (token == null || token.length < 16 || token[0] != TOK_ID[0] || token[1] != TOK_ID[1])
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                "Not an RFC 4121 Wrap token");
        return new ParsedToken3(token);
    }
}
