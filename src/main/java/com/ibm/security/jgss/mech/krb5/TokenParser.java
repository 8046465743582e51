/*
 * Builds and reads Kerberos GSS-API context tokens: an AP-REQ, AP-REP or KRB-ERROR message framed
 * by a two-byte token id. Each constructor checks that the version is 1, 2 or 3 and sets
 * messageType to one message kind, except the raw-buffer constructor, which only copies bytes.
 * wrap() encodes the held message; for a request built from credentials it first assembles an
 * authenticator whose checksum comes from buildChecksumData(), encrypted with the ticket's session
 * key. unwrap() reads the id from the copied bytes and returns a new parser holding the decoded
 * message. parseFields() reads the checksum layout back, and the typed getters throw UNAVAILABLE
 * when the stored kind, and for some the version, does not match.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * One instance holds a single message kind, fixed by the constructor used; the base class supplies
 * the integer and byte conversion helpers used below.
 */
class TokenParser
    extends Krb5TokenBase
{
    // The GSS_CHECKSUM_TYPE value represents Cksumtype field of Checksum.
    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    /**
     * 24 = 4-byte length prefix + 16-byte slot + 4-byte flags, the checksum size when no
     * credential follows.
     */
    public static final int MIN_TOKEN_LENGTH = 24;
    /**
     * Written as the length prefix by buildChecksumData and required exactly by parseFields.
     */
    public static final int CONFOUNDER_LENGTH = 16;
    static final byte DEFAULT_FLAG = 0x00;
    /**
     * Token ids are two bytes: the first byte tells the kind and the second is zero; unwrap
     * compares all TOKEN_ID_LENGTH bytes.
     */
    public static final byte[] TOK_ID_AP_REQ = {(byte)0x01, (byte)0x00};
    public static final byte[] TOK_ID_AP_REP = {(byte)0x02, (byte)0x00};
    public static final byte[] TOK_ID_KRB_ERROR = {(byte)0x03, (byte)0x00};
    public static final int TOKEN_ID_LENGTH = 2;
    /**
     * TYPE_NONE stays in messageType only for the raw-buffer constructor, so wrap and every typed
     * getter reject such an object.
     */
    static final int TYPE_NONE = 0;
    static final int TYPE_AP_REQ = 1;
    static final int TYPE_AP_REP = 2;
    static final int TYPE_KRB_ERROR = 3;

    /**
     * Only the field matching messageType is meant to be set; the others stay null.
     */
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    private byte[] rawToken = null;
    private int messageType = TYPE_NONE;

    // data used when we create a token
    private APOptions apOptions = null;
    private int seqNumber = 0;
    private ChannelBindingDigest channelBindings = null;
    private byte[] confounder = null;
    private int flags = DEFAULT_FLAG;
    /**
     * Written into the checksum when creating, and replaced by the decoded credential when
     * parseFields finds one.
     */
    private KRBCred krbCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;

    // data used when we parse a token
    private byte[] tokenData = null;
    /**
     * Passed into the authenticator as its subkey; it is never checked for null here.
     */
    private EncryptionKey subkey = null;

    /**
     * Always 1, 2 or 3 once a constructor returns normally; wrap accepts only 1 and unwrap only 2.
     */
    private int version = 0;

    /**
     * Filled once by the static block; each throw site picks its I18NException key by a fixed
     * index.
     */
    private static final String[] MESSAGES;

    static
    {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "",
        };
        MESSAGES = new String[encoded.length];
        // Every entry is run through decode once, at class load.
        for (int i = 0; i < encoded.length; i++)
            MESSAGES[i] = decode(encoded[i]);
    }

    // Reverses the XOR masking applied to the message keys.
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five masks picked by its position modulo 5, so
        // positions 0, 5, 10 share a mask; XOR is self-inverse, so applying the same masks again
        // gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 29;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal keys share one String instance.
        return new String(chars).intern();
    }


    /**
     * Prepares a request from a service ticket; nothing is encoded until wrap runs.
     */
    TokenParser(int krbVersion,
                APOptions options,
                Credentials serviceTicket,
                int seqNum,
                ChannelBindingDigest cbDigest,
                int flags,
                KRBCred cred,
                EncryptionKey key) throws GSSException
    {
        if (krbVersion != 1 &&
            krbVersion != 2 &&
            krbVersion != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[17],
                new Integer[] { new Integer(krbVersion) } );
        else
            version = krbVersion;

        messageType = TYPE_AP_REQ;
        apOptions = options;
        credentials = serviceTicket;
        seqNumber = seqNum;
        channelBindings = cbDigest;
        this.flags = flags;
        krbCred = cred;
        subkey = key;
    }

    /**
     * Wraps an already decoded AP-REQ; wrap re-encodes it as is and builds no authenticator.
     */
    TokenParser(int krbVersion,
                APReq req) throws GSSException
    {
        if (krbVersion != 1 &&
            krbVersion != 2 &&
            krbVersion != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[21],
                new Integer[] { new Integer(krbVersion) } );
        else
            version = krbVersion;

        apReq = req;
        messageType = TYPE_AP_REQ;
    }

    TokenParser(int krbVersion,
                APRep rep) throws GSSException
    {
        if (krbVersion != 1 &&
            krbVersion != 2 &&
            krbVersion != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[22],
                new Integer[] { new Integer(krbVersion) } );
        else
            version = krbVersion;

        apRep = rep;
        messageType = TYPE_AP_REP;
    }

    TokenParser(int krbVersion,
                KRBError krbError) throws GSSException
    {
        if (krbVersion != 1 &&
            krbVersion != 2 &&
            krbVersion != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[6],
                new Integer[] { new Integer(krbVersion) } );
        else
            version = krbVersion;

        this.krbError = krbError;
        messageType = TYPE_KRB_ERROR;
    }

    /**
     * Copies len bytes starting at offset, so later changes to buffer do not affect unwrap; a
     * negative len or a range past the end throws from the allocation or System.arraycopy.
     */
    TokenParser(int krbVersion,
                byte[] buffer,
                int offset,
                int len) throws GSSException
    {
        if (krbVersion != 1 &&
            krbVersion != 2 &&
            krbVersion != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[23],
                new Integer[] { new Integer(krbVersion) } );
        else
            version = krbVersion;

        rawToken = buffer;
        tokenData = new byte[len];
        System.arraycopy(rawToken, offset, tokenData, 0, len);
    }

    /**
     * Returns the two token-id bytes followed by the ASN.1 body, e.g. an AP-REP whose encoding is
     * n bytes yields n + 2 bytes starting 0x02 0x00.
     */
    @Override
    byte[] wrap() throws GSSException
    {
        if ((version != 1))
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[10],
                new Integer[] { new Integer(version) } );

        try
        {
            byte[] typeId = null;
            byte[] body = null;

            if (messageType == TYPE_AP_REQ)
            {
                typeId = TOK_ID_AP_REQ;

                // Set by the decoded-request constructor or by an earlier wrap, so a second wrap
                // on the same object re-sends the same request with the same timestamp.
                if (apReq != null)
                {
                    body = apReq.asn1Encode();
                }
                else
                {
                    byte[] checksumData = buildChecksumData();
                    KerberosTime now = KerberosTime.now();
                    Realm crealm = credentials.getClient().getRealm();

                    // Realm order is client realm, then the configured default realm, then the
                    // server realm; config errors are swallowed so the fallback can still apply.
                    if (crealm == null)
                    {
                        try {
                            String defaultRealm = Config.getInstance().getDefaultRealm();
                            crealm = new Realm(defaultRealm);
                        } catch (RealmException ex) {
                            crealm = null;
                        } catch (KrbException kex2) {
                            crealm = null;
                        }

                        if (crealm == null)
                             crealm = credentials.getServer().getRealm();
                    }

                    PrincipalName cname = credentials.getClient();
                    // The client name is rebuilt in the chosen realm; the checksum uses type
                    // 0x8003 over the bytes from buildChecksumData, and the microseconds and time
                    // both come from the single now value.
                    authenticator = new Authenticator(new PrincipalName(cname.getNameStrings(),
                                                                        cname.getNameType(), crealm),
                                                      new Checksum(checksumData,
                                                                   GSS_CHECKSUM_TYPE),
                                                      now.getMicroSeconds(),
                                                      now, subkey,
                                                      new Integer(seqNumber),
                                                      null);

                    // The authenticator is encrypted with the ticket's session key under the
                    // AP-REQ authenticator key usage.
                    EncryptionKey key = credentials.getSessionKey();
       
                    EncryptedData encAuthBody;
                    if (EncryptedData.isDesEncType(key.getEType())) {
                        encAuthBody = new EncryptedData(key, authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        encAuthBody = new EncryptedData(key, authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Stored in apReq, so getApReq returns the built request after wrap.
                    apReq = new APReq(apOptions, credentials.getTicket(), encAuthBody);
                    body = apReq.asn1Encode();
                }
            }
            else if (messageType == TYPE_AP_REP && apRep != null)
            {
                    typeId = TOK_ID_AP_REP;
                    body = apRep.asn1Encode();
            }
            else if (messageType == TYPE_KRB_ERROR && krbError != null)
            {
                typeId = TOK_ID_KRB_ERROR;
                body = krbError.asn1Encode();
            }
            else
            {
                // Also reached for TYPE_NONE, e.g. a parser made from a raw buffer.
                I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[8],
                    new Integer[] { new Integer(messageType) });
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(typeId, 0, TOKEN_ID_LENGTH);
            stream.write(body, 0, body.length);
            return stream.toByteArray();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException kex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                kex.returnCode(), MESSAGES[7], new String[] { kex.toString() });
        }
        catch (Exception ex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, MESSAGES[9], new String[] { ex.toString() });
        }

        // Reached only if throwGSSException returns without throwing.
        return null;
    }

    /**
     * Splits tokenData into the two id bytes and the body, then decodes the body by id; a buffer
     * shorter than two bytes fails in the first copy and is reported as FAILURE by the general
     * handler.
     */
    @Override
    Krb5TokenBase unwrap() throws GSSException
    {
        if (version != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[0],
                new Integer[] { new Integer(version) } );

        try
        {
            byte[] typeId = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(tokenData, 0, typeId, 0, TOKEN_ID_LENGTH);

            byte[] body = new byte[tokenData.length - TOKEN_ID_LENGTH];
            System.arraycopy(tokenData, TOKEN_ID_LENGTH, body, 0, body.length);

            if (Arrays.equals(typeId, TOK_ID_AP_REQ))
            {
                // Results are built with version 3, the version that getFlags, getKrbCred and
                // getConfounder require.
                return new TokenParser(3, new APReq(body));
            }
            else if (Arrays.equals(typeId, TOK_ID_AP_REP))
            {
                return new TokenParser(3, new APRep(body));
            }
            else if (Arrays.equals(typeId, TOK_ID_KRB_ERROR))
            {
                return new TokenParser(3, new KRBError(body));
            }
            else
            {
                // The id bytes are shown as two concatenated decimal numbers, e.g. 0x04 0x00
                // becomes "40".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, MESSAGES[2], new String[] { Byte.toString(typeId[0]) +
                    Byte.toString(typeId[1]) });
            }
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException kex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                kex.returnCode(), MESSAGES[3], new String[] { kex.toString() });
        }
        catch (Exception ex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, MESSAGES[1], new String[] { ex.toString() });
        }

        return null;
    }

    /**
     * Returns one of TYPE_NONE through TYPE_KRB_ERROR.
     */
    int getState()
    {
        return messageType;
    }

    /**
     * Returns the reply only when this parser holds an AP-REP; any other kind raises UNAVAILABLE
     * with the current type as argument.
     */
    APRep getApRep() throws GSSException
    {
        if (messageType == TYPE_AP_REP)
            return apRep;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[19], new Integer[] { new Integer(messageType) } );

        return null;
    }

    APReq getApReq() throws GSSException
    {
        if (messageType == TYPE_AP_REQ)
            return apReq;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[20], new Integer[] { new Integer(messageType) } );

        return null;
    }

    KRBError getKrbError() throws GSSException
    {
        if (messageType == TYPE_KRB_ERROR)
            return krbError;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[18], new Integer[] { new Integer(messageType) });

        return null;
    }

    /**
     * Reports UNAVAILABLE with MESSAGES[5] as the message argument.
     */
    byte[] notSupported() throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, MESSAGES[4], new String[] { MESSAGES[5] });
        return null;
    }

    /**
     * Layout: a 4-byte length of 16, the channel-binding digest (zeroDigest when there are no
     * bindings), the 4-byte flags, then, only with a credential, a 2-byte option of 1, a 2-byte
     * length and the encoded KRB-CRED. With a 16-byte digest this is 24 bytes, or 24 + 2 + 2 + 100
     * = 128 with a 100-byte credential.
     */
    private byte[] buildChecksumData() throws GSSException
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Lgth of 16
            byte[] checkSumData = null;
            byte[] bytes = intToBytes(CONFOUNDER_LENGTH);
            stream.write(bytes, 0, bytes.length);

            if (channelBindings == null)
            {
                checkSumData = ChannelBindingDigest.zeroDigest();
            } else {
                // The bindings are encoded before their digest is taken.
                channelBindings.encode();
                checkSumData = channelBindings.computeDigest();
            }
            stream.write(checkSumData, 0, checkSumData.length);

            // Flags (4), possibly ORed together
            bytes = intToBytes(flags);
            stream.write(bytes, 0, bytes.length);

            if (krbCred != null)
            {
                bytes = intToBytesLen(0x01, 2);
                stream.write(bytes, 0, bytes.length);

                bytes = krbCred.asn1Encode();
                stream.write(intToBytesLen(bytes.length, 2), 0, 2);
                stream.write(bytes, 0, bytes.length);
            }

            return stream.toByteArray();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException kex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                kex.returnCode(), MESSAGES[14], new String[] { kex.toString() });
        }
        catch (Exception ex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, MESSAGES[15], new String[] { ex.toString() });
        }

        return null;
    }


    /**
     * Reads the checksum layout back; input must hold at least 24 bytes, and the parsed flags
     * overwrite the flags field.
     */
    void parseFields(byte[] authenticatorData) throws GSSException
    {
        if (authenticatorData.length < MIN_TOKEN_LENGTH)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                0, MESSAGES[24],
                new Integer[] { new Integer(authenticatorData.length), new Integer(MIN_TOKEN_LENGTH) });
        try
        {
            int pos = 0;

            // confounder
            int confounderLen = readIntLittleEndian(authenticatorData);
            if (confounderLen != CONFOUNDER_LENGTH)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN,
                    0x00, MESSAGES[27]+confounderLen+MESSAGES[28]+CONFOUNDER_LENGTH);

            pos += 4;
            confounder = new byte[confounderLen];
            // The 16 bytes after the length prefix, the slot where buildChecksumData puts the
            // digest, are kept as the confounder.
            System.arraycopy(authenticatorData, pos, confounder, 0, confounderLen);
            pos += confounderLen;

            // flags
            byte[] flagsData = new byte[4];
            System.arraycopy(authenticatorData, pos, flagsData, 0, flagsData.length);
            flags = readIntLittleEndian(flagsData);
            pos += 4;

            // Exactly 24 bytes means no credential follows; 25 to 27 bytes are too short to hold
            // the option and length fields.
            if (authenticatorData.length == MIN_TOKEN_LENGTH)
                return; // we are done
            else if (authenticatorData.length < MIN_TOKEN_LENGTH + 4)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, MESSAGES[25],
                    new Integer[] { new Integer(authenticatorData.length), new Integer(MIN_TOKEN_LENGTH + 4) });

            // pos moves from 24 to 26, past the option field, whose value is not checked.
            pos += 2; // skip the 2-byte option field that precedes the credential length

            byte[] credLength = new byte[2];
            System.arraycopy(authenticatorData, pos, credLength, 0, credLength.length);
            // The 2-byte length at offsets 26 and 27 is read little-endian.
            int kcredLength = readIntLittleEndianLen(credLength, 2);
            pos += 2;

            // The length must cover the rest of the input exactly, e.g. a 128-byte input needs 128
            // - 28 = 100.
            if (kcredLength != authenticatorData.length - MIN_TOKEN_LENGTH - 4)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, MESSAGES[26], new Integer[] { new Integer(kcredLength),
                        new Integer(authenticatorData.length - MIN_TOKEN_LENGTH - 4) });

            byte[] kcred = new byte[kcredLength];
            System.arraycopy(authenticatorData, pos, kcred, 0, kcred.length);
            // The credential bytes start at offset 28; decoding errors are reported through the
            // KrbException handler.
            krbCred = new KRBCred(kcred);
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException kex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                kex.returnCode(), MESSAGES[30], new String[] { kex.toString() });
        }
        catch (Exception ex)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, MESSAGES[29], new String[] { ex.toString() });
        }
    }

    /**
     * Only wrap on a request built from credentials sets the authenticator, so decoded requests
     * return null here.
     */
    Authenticator getAuthenticator() throws GSSException
    {
        if (messageType != TYPE_AP_REQ)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[12],
                new Integer[] { new Integer(messageType) } );

        return authenticator;
    }

    /**
     * Returns the constructor's flags, or the value parseFields read; requires version 3, which
     * only parsers created by unwrap or with an explicit 3 have.
     */
    int getFlags() throws GSSException
    {
        if (messageType != TYPE_AP_REQ || version != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[13],
                new Integer[] { new Integer(messageType), new Integer(version) } );

        return flags;
    }

    /**
     * Null unless a credential was supplied to the constructor or found by parseFields.
     */
    KRBCred getKrbCred() throws GSSException
    {
        if (messageType != TYPE_AP_REQ || version != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[16],
                new Integer[] { new Integer(messageType), new Integer(version) } );

        return krbCred;
    }

    /**
     * Null until parseFields has run on this object.
     */
    byte[] getConfounder() throws GSSException
    {
        if (messageType != TYPE_AP_REQ || version != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[11],
                new Integer[] { new Integer(messageType), new Integer(version)} );

        return confounder;
    }

}
