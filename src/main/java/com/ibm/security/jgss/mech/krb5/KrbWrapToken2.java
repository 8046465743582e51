package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * KrbWrapToken2 is a wrap token made of a 16-byte header (the confounder
 * fields followed by the sequence number) and the message data.
 *
 * When privacy == false, the header is followed by the plaintext data and a
 * checksum over the header and the data; bytes 4 and 5 of the header carry
 * the checksum length.
 * When privacy == true, the header is followed by the data and a copy of the
 * header, encrypted together.
 */
class KrbWrapToken2 extends TokenBase {
    private Debug debug = new Debug();
    private byte[] buffer;
    private int offset;
    private int length;
    private byte[] data;
    private boolean privacy = false;

    private static final String[] messages = new String[36];

    static {
        for (int n = 0; n < messages.length; n++) {
            messages[n] = decode("");
        }
    }

    /**
     * Reverses the XOR masking of a message string.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a new KrbWrapToken2 object.
     *
     * @param tokType    type for this WrapToken.
     * @param data       buffer holding data to be wrapped.
     * @param offset     offset of data within buffer.
     * @param length     length of data to be wrapped.
     * @param prop       message properties object.
     * @param seqNum     sequence number for this token.
     * @param isInitiator whether this token is initiator or acceptor.
     * @param key        key to be used to wrap this token.
     * @param appHeader  application header.
     * @exception GSSException may be thrown.
     */
    KrbWrapToken2(int tokType, byte[] data, int offset, int length,
                  MessageProp prop, int seqNum, boolean isInitiator,
                  EncryptionKey key, byte[] appHeader) throws GSSException {
        super(tokType, appHeader, prop, seqNum, isInitiator, key);
        if (data == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);

        this.buffer = data;
        this.offset = offset;
        this.length = length;
        // copy the data unless it already fills the whole buffer
        if (offset != 0 || data.length - offset != length) {
            if (data.length - offset < length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(data.length), new Integer(offset), new Integer(length)});

            this.buffer = new byte[length];
            System.arraycopy(data, offset, this.buffer, 0, length);
            this.offset = 0;
        }

        // token type 3: already processed, keep the data for getPayload()
        if (tokType == 3) {
            this.data = new byte[this.length];
            System.arraycopy(this.buffer, this.offset, this.data, 0, this.length);
        }

        if (appHeader != null) {
            this.appHeader = appHeader;
            if ((this.appHeader[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    /**
     * Constructs a new KrbWrapToken2 object and sets the privacy from the
     * application header.
     *
     * @param tokType    type for this WrapToken.
     * @param appHeader  application header.
     * @param prop       message properties object.
     * @param seqNum     sequence number for this token.
     * @param isInitiator whether this token is initiator or acceptor.
     * @param key        key to be used to wrap this token.
     * @exception GSSException may be thrown.
     */
    protected KrbWrapToken2(int tokType, byte[] appHeader, MessageProp prop,
                            int seqNum, boolean isInitiator,
                            EncryptionKey key) throws GSSException {
        super(tokType, appHeader, prop, seqNum, isInitiator, key);
        if (appHeader != null) {
            this.appHeader = appHeader;
            if ((this.appHeader[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    /**
     * Returns the application data held by an already processed token
     * (token type 3).
     * @returns byte array containing the application data.
     * @exception GSSException may be thrown.
     */
    @Override
    byte[] getPayload() throws GSSException {
        if (tokenType == 3) {
            return data;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[]{new Integer(tokenType)});
        }
        return null;
    }

    /**
     * Wraps the held data together with the header and the sequence number
     * (token type 1).
     * @returns byte array containing the wrapped data.
     * @exception GSSException may be thrown.
     */
    @Override
    byte[] wrap() throws GSSException {

        if (tokenType != 1)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[24], new Integer[]{new Integer(tokenType)});
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[27] + length + messages[20] + offset + messages[31]);
                debug.out(Debug.OPTS_CAT_MARSHAL, buffer);
            }

            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            byte[] confFields = buildHeader();

            byte[] seqNumber =
                    new SequenceNumberCipher().
                            encodeSeqNumber(seqNum, initiator, key);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[23]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumber);

            // 16-byte header: the confounder fields followed by the sequence number
            byte[] header = new byte[16];
            System.arraycopy(confFields, 0, header, 0, confFields.length);
            System.arraycopy(seqNumber, 0, header, confFields.length, seqNumber.length);

            // key usage for sealing depends on the sending side
            int keyUsage = initiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL;
            byte[] seal = null;
            byte[] mic = null;
            if (privacy == false) {
                if (debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[30]);
                mic = computeChecksum(header, buffer, offset, length, keyUsage, key);
                header[4] = (byte) (mic.length >>> 8);
                header[5] = (byte) (mic.length);

            } else {
                if (debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[25]);

                // encrypt both the header and data
                byte[] plainText = new byte[length + header.length];
                System.arraycopy(buffer, offset, plainText, 0, length);
                System.arraycopy(header, 0, plainText, length, header.length);
                EncryptedData eData =
                        new EncryptedData(key, plainText, null,
                                keyUsage);
                seal = eData.getBytes();
            }

            // add in each component to have correct structure
            oStream.write(header);  // conf, seqNumber
            if (seal == null) {
                oStream.write(buffer);                    // Plaintext data
                oStream.write(mic);                       // Mic
            } else {
                oStream.write(seal);                      // Encrypted data
            }

            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[22]);
                debug.out(Debug.OPTS_CAT_MARSHAL, header);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[29]);
                debug.out(Debug.OPTS_CAT_MARSHAL, mic);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[32]);
                debug.out(Debug.OPTS_CAT_MARSHAL, (seal == null) ? buffer : seal);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[26]);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[21] + keyUsage);
            }

            return oStream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException kE) {
            I18NException.throwGSSException(GSSException.FAILURE, kE.returnCode(), messages[33], new String[]{kE.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[28], new String[]{e.toString()});
        }
        return null;
    }

    /**
     * Unwraps this WrapToken (token type 2).
     * @exception GSSException may be thrown.
     */
    @Override
    Krb5TokenBase unwrap() throws GSSException {
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35], new Integer[]{new Integer(tokenType)});
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[34]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, buffer);
        }
        return unwrapToken(buffer);
    }

    /**
     * Unwraps an incoming WRAP token. For an integrity only token the
     * checksum is verified; for an encrypted token the data is decrypted.
     * Returns a processed token holding the application data.
     */
    protected Krb5TokenBase unwrapToken(byte[] buffer)
            throws GSSException {
        try {
            ParsedToken3 token = parseToken(buffer);
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
            byte data[] = null;

            // Get Application Header
            byte[] appHeader = token.getAppHeader();
            // get Data buffer
            byte[] body = token.getBody();

            // key usage for unsealing depends on the receiving side
            int keyUsage = initiator ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL;

            privacy = token.isPrivacy();
            if (privacy == false) {

                if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12]);
                // byte[] = data + 12-byte checksum
                int d_len = body.length - 12;

                byte gData[] = new byte[d_len];
                System.arraycopy(body, 0, gData, 0, d_len);

                byte[] checksum = new byte[12];
                System.arraycopy(body, d_len, checksum, 0, 12);

                byte mic[] = computeChecksum(token.getHeader(), gData, 0, d_len,
                        keyUsage, key);

                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8] + Thread.currentThread().getName() + messages[10]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, token.getHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[18]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, gData);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, mic);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14] + offset + messages[16] + length);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15] + keyUsage);
                }
                if (token.getChecksumLength() != mic.length)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[5]);
                if (!MessageDigest.isEqual(mic, checksum)) {
                    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, mic);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[6]);
                }
                data = gData;

            } else {
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]);
                com.ibm.security.krb5.internal.crypto.CipherOperation cipher =
                        new com.ibm.security.krb5.internal.crypto.CipherOperation();

                cipher.decrypt(body, key.getBytes(), null, keyUsage);
                byte[] decrypted = cipher.decryptedData(null);
                // strip off the trailing 16-byte header, which must equal the token's own
                data = new byte[decrypted.length - 16];
                System.arraycopy(decrypted, 0, data, 0, data.length);
                if (!MessageDigest.isEqual(Arrays.copyOfRange(decrypted, data.length, decrypted.length), token.getHeader()))
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[6]);
            }

            if (debug.on())
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
            int receivedSeqNum =
                    new SequenceNumberCipher().
                            checksumSeqNumber(token.getSeqNumber(), initiator,
                                    key);
            MessageProp prop = new MessageProp(privacy);
            return new KrbWrapToken2(3, data, 0, data.length, prop,
                            receivedSeqNum, initiator, key, appHeader);
        } catch (GSSException gE) {
            throw gE;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new String[]{e.toString()});
        }
        return null;
    }
}
