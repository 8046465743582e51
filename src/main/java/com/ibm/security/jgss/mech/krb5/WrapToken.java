/*
 * Builds and parses the shared header of Kerberos wrap tokens and picks the concrete token class
 * for a message. The two createWrapToken factories turn the MessageProp QOP and the session key
 * into a Krb5Context through selectTokenType, then build a confidential or default subclass, for
 * byte-array or stream input, from its algorithm number. The base constructor checks mode, key,
 * message properties and token type before storing any of them. assembleToken writes the token id,
 * algorithm bytes and filler, and parseHeader reads those back plus the sequence bytes and
 * checksum. Only mode 3 lets getData, getSignature and getChecksumType return values; receive and
 * getBody are left to subclasses.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Holds the state common to every wrap token variant; subclasses supply the body handling through
 * receive and getBody and may extend assembleToken.
 */
abstract class WrapToken extends Krb5TokenBase {
    /**
     * Two-byte marker written first by assembleToken and compared exactly by parseHeader; set to
     * {1, 1} in the static block.
     */
    protected static final byte[] TOKEN_ID;
    /**
     * Four bytes of 0xFF placed after the algorithm field; parseHeader skips over them without
     * checking their values.
     */
    protected static final byte[] FILLER;
    protected int seqNumber;
    /**
     * Carries the algorithm number that picks the subclass and that assembleToken writes into the
     * header.
     */
    protected Krb5Context tokenType;
    protected MessageProp messageProp;
    protected EncryptionKey key;
    protected boolean initiator;
    protected byte[] data;
    protected byte[] signature;
    /**
     * Always 1, 2 or 3 once construction succeeds; 3 is the only mode in which the getters below
     * hand back data, signature or checksum type.
     */
    protected int mode;
    private static Debug debug2;
    /**
     * Eighteen message entries filled by the static block; each error path uses a fixed index into
     * this table.
     */
    private static final String[] messages;

    /**
     * Byte-array factory: the same QOP and key always give the same subclass, so sender and
     * receiver build matching token classes.
     */
    static WrapToken createWrapToken(final int mode, final byte[] buffer, final int offset, final int length, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        // Fails with BAD_QOP before any token is built if messageProp is null, and with FAILURE
        // for QOP 0 with no key.
        final Krb5Context tokenType = selectTokenType(messageProp, encryptionKey);
        try {
            // Algorithms 2 and 5 share the confidential class, 4 takes the default class, and any
            // other value falls through to the BAD_QOP error below.
            switch (tokenType.getAlgorithm()) {
                case 2:
                case 5:
                    return new ConfidentialWrapToken(mode, buffer, offset, length, messageProp, seqNumber, initiator, encryptionKey, tokenType);
                case 4:
                    return new DefaultWrapToken(mode, buffer, offset, length, messageProp, seqNumber, initiator, encryptionKey, tokenType);
                default:
                    break;
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
        // Reached only for an algorithm the switch does not handle; the algorithm number is passed
        // as the message argument.
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[3], new Integer[] { new Integer(tokenType.getAlgorithm()) });
        return null;
    }

    /**
     * Stream counterpart of the factory above with the same algorithm-to-class mapping, building
     * the stream subclasses instead.
     */
    static WrapToken createWrapToken(final int mode, final InputStream inputStream, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        final Krb5Context tokenType = selectTokenType(messageProp, encryptionKey);
        try {
            switch (tokenType.getAlgorithm()) {
                case 2:
                case 5:
                    return new ConfidentialStreamWrapToken(mode, inputStream, messageProp, seqNumber, initiator, encryptionKey, tokenType);
                case 4:
                    return new DefaultStreamWrapToken(mode, inputStream, messageProp, seqNumber, initiator, encryptionKey, tokenType);
                default:
                    break;
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[10], new Integer[] { new Integer(tokenType.getAlgorithm()) });
        return null;
    }

    /**
     * Maps a QOP to a Krb5Context of two numbers: QOP 5 gives (5, 8), 2 gives (2, 6), 4 gives (4,
     * 7), and 0 derives one of these same pairs from the key.
     */
    static Krb5Context selectTokenType(final int qop, final EncryptionKey encryptionKey) throws GSSException {
        Krb5Context result;
        if (qop == 0) {
            // Default QOP: the token type follows the key's encryption type
            try {
                // A key is only needed for QOP 0, because the choice below reads its encryption
                // type.
                if (encryptionKey == null) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, WrapToken.messages[4]);
                }
            }
            catch (GSSException ex) {
                throw ex;
            }
            // For example eType 16 gives (5, 8), the same pair an explicit QOP of 5 produces; an
            // RC4-HMAC type gives (4, 7), and every other type falls back to (2, 6).
            final int eType = encryptionKey.getEType();
            if (eType == 16) {
                result = new Krb5Context(5, 8);
            }
            else if (EncryptedData.isRc4HMacEncType(eType)) {
                result = new Krb5Context(4, 7);
            }
            else {
                result = new Krb5Context(2, 6);
            }
            debug2.out(Debug.OPTS_CAT_MARSHAL, WrapToken.messages[8] + result + WrapToken.messages[5] + eType);
            return result;
        }
        // Explicit QOPs other than 5, 2 and 4 raise BAD_QOP, with the QOP as the message argument.
        int variant = 0;
        if (qop == 5) {
            variant = 8;
        }
        else if (qop == 2) {
            variant = 6;
        }
        else if (qop == 4) {
            variant = 7;
        }
        else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[6], new Integer[] { new Integer(qop) });
        }

        // The QOP itself is passed as the first constructor argument, so an explicit QOP gives the
        // same pair the key-based path would.
        result = new Krb5Context(qop, variant);
        debug2.out(Debug.OPTS_CAT_MARSHAL, WrapToken.messages[7] + result);
        return result;
    }

    /**
     * Lets both factories reject a null MessageProp with BAD_QOP before its QOP is read.
     */
    private static Krb5Context selectTokenType(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
        try {
            if (messageProp == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[1]);
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
        return selectTokenType(messageProp.getQOP(), encryptionKey);
    }

    /**
     * Checks run in a fixed order: mode, then key, then message properties, then token type, so an
     * input with several faults reports the first in that order; no field besides initiator, data
     * and signature is set until all pass.
     */
    protected WrapToken(final int mode, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey key, final Krb5Context tokenType) throws GSSException {
        this.initiator = true;
        this.data = null;
        this.signature = null;
        // Modes outside 1 to 3 raise FAILURE with the mode as the message argument.
        if (mode == 1 || mode == 2 || mode == 3) {
            this.mode = mode;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, WrapToken.messages[14], new Integer[] { new Integer(mode) });
        }
        try {
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, WrapToken.messages[16]);
            }
        }
        catch (GSSException ex2) {
            throw ex2;
        }
        try {
            if (messageProp == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[15]);
            }
        }
        catch (GSSException ex3) {
            throw ex3;
        }
        try {
            if (tokenType == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, WrapToken.messages[13]);
            }
        }
        catch (GSSException ex4) {
            throw ex4;
        }
        // Stored only after every check above, so a successfully built token never holds a null
        // key, properties or token type.
        this.messageProp = messageProp;
        this.tokenType = tokenType;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    /**
     * Used when a token already has its data and signature, for example after reading it; the
     * delegated constructor runs all the checks first.
     */
    protected WrapToken(final int mode, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey key, final byte[] data, final byte[] signature, final Krb5Context tokenType) throws GSSException {
        this(mode, messageProp, seqNumber, initiator, key, tokenType);
        this.data = data;
        this.signature = signature;
    }

    /**
     * Builds only the header prefix; subclasses that write more than the header extend this
     * method.
     */
    protected byte[] assembleToken() throws GSSException {
        final byte[] body = this.tokenType.getAlgorithmBytes();
        // With a two-byte algorithm field the result is 2 + 2 + 4 = 8 bytes, the same 8 bytes
        // parseHeader copies as the header.
        final byte[] array = new byte[WrapToken.TOKEN_ID.length + body.length + WrapToken.FILLER.length];
        System.arraycopy(WrapToken.TOKEN_ID, 0, array, 0, WrapToken.TOKEN_ID.length);
        System.arraycopy(body, 0, array, WrapToken.TOKEN_ID.length, body.length);
        System.arraycopy(WrapToken.FILLER, 0, array, WrapToken.TOKEN_ID.length + body.length, WrapToken.FILLER.length);
        return array;
    }

    /**
     * Writes whatever assembleToken returns, so an overriding subclass changes the written bytes
     * too.
     */
    protected void writeTo(final ByteArrayOutputStream byteArrayOutputStream) throws GSSException {
        // A null stream raises IllegalArgumentException rather than a GSSException.
        if (byteArrayOutputStream == null) {
            I18NException.throwIllegalArgumentException(WrapToken.messages[2]);
        }
        final byte[] assembleToken = this.assembleToken();
        byteArrayOutputStream.write(assembleToken, 0, assembleToken.length);
    }

    // Layout: token id, 2-byte algorithm, filler, 8 sequence bytes, then the checksum
    protected TokenFields parseHeader(final byte[] token) throws Exception {
        // The raw first 8 bytes are kept whole for the returned fields; a token shorter than 8
        // bytes fails on this copy with IndexOutOfBoundsException.
        final byte[] header = new byte[8];
        System.arraycopy(token, 0, header, 0, 8);
        int offset = 0;
        final byte[] tokenId = new byte[WrapToken.TOKEN_ID.length];
        try {
            System.arraycopy(token, offset, tokenId, 0, WrapToken.TOKEN_ID.length);
            // A token whose first two bytes differ from TOKEN_ID is reported as DEFECTIVE_TOKEN
            // before any other field is read.
            if (!Arrays.equals(tokenId, WrapToken.TOKEN_ID)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, WrapToken.messages[11]);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        offset += WrapToken.TOKEN_ID.length;
        final byte[] algorithmBytes = new byte[2];
        System.arraycopy(token, offset, algorithmBytes, 0, 2);
        offset += 2;
        final int algorithm = Krb5Context.parseAlgorithm(algorithmBytes);
        // The filler is stepped over by length alone, so the sequence bytes start at offset 8.
        offset += WrapToken.FILLER.length;
        final byte[] sequenceBytes = new byte[8];
        System.arraycopy(token, offset, sequenceBytes, 0, 8);
        offset += 8;
        int checksumLength;
        // Algorithm 5 carries a 20-byte checksum and every other algorithm an 8-byte one.
        if (algorithm == 5) {
            checksumLength = 20;
        }
        else {
            checksumLength = 8;
        }
        try {
            // The checksum starts at offset 16, so a token needs at least 36 bytes for algorithm 5
            // and 24 bytes otherwise; shorter input raises FAILURE here.
            if (offset + checksumLength > token.length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, WrapToken.messages[12]);
            }
        }
        catch (Exception ex2) {
            throw ex2;
        }
        final byte[] checksum = new byte[checksumLength];
        System.arraycopy(token, offset, checksum, 0, checksumLength);
        offset += checksumLength;
        // Bytes after the checksum are not read here.
        return new TokenFields(algorithm, header, sequenceBytes, checksum);
    }

    /**
     * In mode 1 or 2 this raises UNAVAILABLE with the mode as argument; in mode 3 it returns the
     * stored data, which is null unless set by the second constructor or a subclass.
     */
    byte[] getData() throws GSSException {
        if (this.mode == 3) {
            return this.data;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, WrapToken.messages[9], new Integer[] { new Integer(this.mode) });
        return null;
    }

    int getSeqNumber() {
        return this.seqNumber;
    }

    // The number the token checksum is computed with: the token's sequence number, which both sides hold
    int generateSeqNumber() {
        return this.seqNumber;
    }

    MessageProp getMessageProp() {
        return this.messageProp;
    }

    /**
     * Same mode rule as getData: only mode 3 returns the stored signature.
     */
    byte[] getSignature() throws GSSException {
        if (this.mode == 3) {
            return this.signature;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, WrapToken.messages[0], new Integer[] { new Integer(this.mode) });
        return null;
    }

    /**
     * In mode 3 the checksum type is the token type's algorithm number; other modes raise
     * UNAVAILABLE.
     */
    int getChecksumType() throws GSSException {
        if (this.mode == 3) {
            return this.tokenType.getAlgorithm();
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, WrapToken.messages[17], new Integer[] { new Integer(this.mode) });
        return -1;
    }

    /**
     * Subclasses read an incoming token from the given slice of the buffer.
     */
    abstract void receive(final byte[] buffer, final int offset, final int length) throws GSSException;

    /**
     * Subclasses return the token body that follows the header.
     */
    abstract byte[] getBody() throws GSSException;

    static {
        // Decodes the message table
        final String[] table = new String[18];
        final String[] target = table;
        final int firstIndex = 0;
        String encoded = "";
        int step = -1;
        String value = null;
    decode:
        while (true) {
            // Each pass XORs every character of the current input with a key that cycles over five
            // values by position modulo 5 and interns the result.
            final char[] chars = encoded.toCharArray();
            for (int i = 0, length = chars.length; length > i; ++i) {
                final char c = chars[i];
                int mask = 0;
                switch (i % 5) {
                    case 0: {
                        mask = 8;
                        break;
                    }
                    case 1: {
                        mask = 53;
                        break;
                    }
                    case 2: {
                        mask = 58;
                        break;
                    }
                    case 3: {
                        mask = 60;
                        break;
                    }
                    default: {
                        mask = 125;
                        break;
                    }
                }
                chars[i] = (char)(c ^ mask);
            }
            value = new String(chars).intern();
            // step starts at -1, so the default case fills slot 0; cases 0 through 15 fill slots 1
            // through 16, each setting the next input and the next step.
            switch (step) {
                default: {
                    target[firstIndex] = value;
                    encoded = "";
                    step = 0;
                    continue;
                }
                case 0: {
                    target[1] = value;
                    encoded = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    target[2] = value;
                    encoded = "";
                    step = 2;
                    continue;
                }
                case 2: {
                    target[3] = value;
                    encoded = "";
                    step = 3;
                    continue;
                }
                case 3: {
                    target[4] = value;
                    encoded = "";
                    step = 4;
                    continue;
                }
                case 4: {
                    target[5] = value;
                    encoded = "";
                    step = 5;
                    continue;
                }
                case 5: {
                    target[6] = value;
                    encoded = "";
                    step = 6;
                    continue;
                }
                case 6: {
                    target[7] = value;
                    encoded = "";
                    step = 7;
                    continue;
                }
                case 7: {
                    target[8] = value;
                    encoded = "";
                    step = 8;
                    continue;
                }
                case 8: {
                    target[9] = value;
                    encoded = "";
                    step = 9;
                    continue;
                }
                case 9: {
                    target[10] = value;
                    encoded = "";
                    step = 10;
                    continue;
                }
                case 10: {
                    target[11] = value;
                    encoded = "";
                    step = 11;
                    continue;
                }
                case 11: {
                    target[12] = value;
                    encoded = "";
                    step = 12;
                    continue;
                }
                case 12: {
                    target[13] = value;
                    encoded = "";
                    step = 13;
                    continue;
                }
                case 13: {
                    target[14] = value;
                    encoded = "";
                    step = 14;
                    continue;
                }
                case 14: {
                    target[15] = value;
                    encoded = "";
                    step = 15;
                    continue;
                }
                case 15: {
                    target[16] = value;
                    encoded = "";
                    step = 16;
                    continue;
                }
                // After seventeen stored values the loop exits here, holding the eighteenth
                // decoded value still unassigned.
                case 16: {
                    break decode;
                }
            }
        }
        // Fills the last slot, so all 18 entries are set before the table is published.
        target[17] = value;
        messages = table;
        TOKEN_ID = new byte[] { 1, 1 };
        FILLER = new byte[] { -1, -1, -1, -1 };
        // The debug sink used by selectTokenType to log the chosen token type.
        WrapToken.debug2 = new Debug();
    }
}
