/*
 * Builds and parses Kerberos GSS token framing and provides the shared byte-order helpers and key
 * converters that the token classes and SequenceNumberCipher call. wrapToken puts a mechanism
 * header around a token body on the sending side, while unwrapToken and unwrapTokenStream strip
 * that header on the receiving side and reject any token whose mechanism OID is not Kerberos. The
 * static int/byte helpers come in two families: little-endian, which skip null and length checks,
 * and big-endian, which check both. A static array of message strings, decoded once at class load,
 * supplies every error text by fixed index.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5TokenBase {

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

    /**
     * Prefixes tokenBody with a TokenHeader carrying the Kerberos mechanism OID and returns the
     * ASN.1 encoding, so subclasses pass only their own body bytes.
     */
    byte[] wrapToken(byte tokenBody[]) throws GSSException {
        TokenHeader header = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokenBody);
        return header.asn1Encode();
    }

    /**
     * Parses exactly len bytes starting at offset as a framed token and returns the inner
     * mechanism token with the header removed.
     */
    static byte[] unwrapToken(byte buffer[], int offset, int len) throws GSSException {
        try
        {
            // The copy hands TokenHeader a slice holding only this token, so bytes after
            // offset+len in the caller's buffer never reach the parser.
            byte[] message = new byte[len];
            System.arraycopy(buffer, offset, message, 0, len);
            TokenHeader mechHeader = new TokenHeader(message, true);
            Oid mechId = mechHeader.getMechanism();
            // A well-formed header for another mechanism is reported as DEFECTIVE_TOKEN, with both
            // the found and the expected OID in the message.
            if(!mechId.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[5], new String[] {
                    mechId.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()
                });
            return mechHeader.getMechToken();
        }
        catch(GSSException e)
        {
            // GSSExceptions, including the mechanism mismatch above, are rethrown unchanged so the
            // generic handler below does not recast them as FAILURE.
            throw e;
        }
        catch(Exception e)
        {
            // Any other parse error, such as a truncated buffer, is reported as FAILURE carrying
            // the original exception text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[] {
                e.toString()
            });
            // The compiler needs a return statement here because throwGSSException is an ordinary
            // method call.
            return null;
        }
    }

    /**
     * Works like unwrapToken but reads the header and body directly from a stream, and uses its
     * own message indexes.
     */
    static byte[] unwrapTokenStream(InputStream is) throws GSSException {
        try
        {
            TokenHeader mechHeader = new TokenHeader(is, true);
            Oid mechId = mechHeader.getMechanism();
            if(!mechId.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[8], new String[] {
                    mechId.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()
                });
            return mechHeader.getMechToken();
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new String[] {
                e.toString()
            });
            return null;
        }
    }

    /**
     * Writes the low len bytes of value, least significant first. A len above 4 or below 0 falls
     * back to 4, and a len of 0 returns null. For example, value 0x01020304 with len 2 gives
     * {0x04, 0x03}.
     */
    static byte[] intToBytesLen(int value, int len) {
        if(len > 4 || len < 0)
            len = 4;
        if(len == 0)
            return null;
        byte result[] = new byte[len];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = (byte)(value & 0xff);
            value >>>= 8;
        }

        return result;
    }

    static byte[] intToBytes(int value) {
        return intToBytesLen(value, 4);
    }

    /**
     * Writes all four bytes of value, least significant first, into bytes[offset] to
     * bytes[offset+3]. The caller must supply an array with at least offset+4 elements, or the
     * array access throws.
     */
    static void writeIntLittleEndian(int value, byte bytes[], int offset) {
        int i = 0;
        do
        {
            if(i >= 4)
                break;
            bytes[i + offset] = (byte)(value & 0xff);
            i++;
            value >>>= 8;
        } while(true);
    }

    /**
     * Reads the first four bytes as a little-endian int, so {0x04, 0x03, 0x02, 0x01} gives
     * 0x01020304. The array must hold at least four bytes.
     */
    static int readIntLittleEndian(byte bytes[]) {
        int value = 0;
        for(int i = 4; --i >= 0;)
        {
            value <<= 8;
            value |= bytes[i] & 0xff;
        }

        return value;
    }

    /**
     * Reads up to four leading bytes, little-endian, capping len at 4. A negative len returns 0,
     * and a len of 0 also yields 0 because the loop does not run. For example, len 2 over {0x34,
     * 0x12} gives 0x1234.
     */
    static int readIntLittleEndianLen(byte bytes[], int len) {
        int value = 0;
        int bytesLen = len;
        if(bytesLen > 4)
            bytesLen = 4;
        else
        if(bytesLen < 0)
            return 0;
        for(int i = bytesLen; --i >= 0;)
        {
            value <<= 8;
            value |= bytes[i] & 0xff;
        }

        return value;
    }

    /**
     * Turns raw key bytes into a DES SecretKey through a SecretKeyFactory. Any failure, such as a
     * short key array, is reported as a FAILURE GSSException.
     */
    static SecretKey toDesKey(byte keyBytes[]) throws GSSException {
        try
        {
            return SecretKeyFactory.getInstance(strings[0]).generateSecret(new DESKeySpec(keyBytes));
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new String[] {
                e.toString()
            });
        }
        return null;
    }

    /**
     * Works like toDesKey but builds the key through AESKeySpec and the factory named by
     * strings[6].
     */
    static SecretKey toAesKey(byte keyBytes[]) throws GSSException {
        try
        {
            SecretKeyFactory skf = SecretKeyFactory.getInstance(strings[6]);
            KeySpec keySpec = new AESKeySpec(keyBytes);
            return skf.generateSecret(keySpec);
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[] {
                e.toString()
            });
        }
        return null;
    }

    /**
     * Writes value most significant byte first into bytes[0..3], so 0x12345678 becomes {0x12,
     * 0x34, 0x56, 0x78}. A null array or one shorter than 4 is rejected with
     * IllegalArgumentException.
     */
    static void writeIntBigEndian(int value, byte bytes[]) {
        if(bytes == null)
            I18NException.throwIllegalArgumentException(strings[11]);
        if(bytes.length < 4)
            I18NException.throwIllegalArgumentException(strings[10], new Integer[] {
                new Integer(4)
            });
        bytes[0] = (byte)(value >>> 24 & 0xff);
        bytes[1] = (byte)(value >>> 16 & 0xff);
        bytes[2] = (byte)(value >>> 8 & 0xff);
        bytes[3] = (byte)(value >>> 0 & 0xff);
    }

    /**
     * Reverses writeIntBigEndian, with the same null and length checks. Only the first four bytes
     * are read, and each is masked with 0xff so a negative byte does not sign-extend into the
     * higher bits.
     */
    static int readIntBigEndian(byte bytes[]) {
        if(bytes == null)
            I18NException.throwIllegalArgumentException(strings[2]);
        if(bytes.length < 4)
            I18NException.throwIllegalArgumentException(strings[3], new Integer[] {
                new Integer(4)
            });
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff) << 0;
    }

    /**
     * Starts as null; the static helpers in this class take their keys as parameters and do not
     * read this field.
     */
    protected EncryptionKey encryptionKey = null;
    protected static final int CHECKSUM_TYPE_A = 15;
    protected static final int NO_FLAGS = 0;
    protected static final int CHECKSUM_TYPE_B = 13;
    static final byte ALL_ONES_PAIR[] = {
        -1, -1
    };
    static final byte ZERO_BYTE = 0;
    static final byte ALL_ONES_BYTE = -1;
    static final int ZERO_INT = 0;
    static final int TWO_INT = 2;
    static final int FOUR_INT = 4;
    static final int SIX_INT = 6;
    protected static byte ID_BYTE_ONE[] = {
        1
    };
    protected static byte ID_BYTE_TWO[] = {
        2
    };
    protected static byte ID_BYTE_FOUR[] = {
        4
    };
    protected static final int FLAG_NONE = 0;
    protected static final int ZERO_FLAG = 0;
    /**
     * Key usage numbers, distinct for acceptor and initiator and for seal and sign.
     */
    protected static final int KG_USAGE_ACCEPTOR_SEAL = 22;
    protected static final int KG_USAGE_ACCEPTOR_SIGN = 23;
    protected static final int KG_USAGE_INITIATOR_SEAL = 24;
    protected static final int KG_USAGE_INITIATOR_SIGN = 25;
    static final int INT_ONE = 1;
    static final int INT_TWO = 2;
    static final int INT_THREE = 3;
    static final int BLOCK_SIZE = 8;
    static final int IV_LENGTH = 8;
    static final int SEQ_NUMBER_LENGTH = 8;
    static final int ETYPE_DES3 = 16;
    protected static Debug debug = new Debug();
    /**
     * Message texts indexed by position, so every strings[n] lookup in this class depends on the
     * order of entries in the static block below.
     */
    private static final String[] strings;

    static {
        // Each entry is run through decode once, when the class is initialized.
        String[] encoded = {
            "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        String[] stringArray = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            stringArray[index] = decode(encoded[index]);
        }
        strings = stringArray;
    }

    // Strings are stored XOR-masked with a five-value key that repeats by position.
    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int mask;
            // The mask is chosen by position modulo 5, so for example index 7 uses the same mask
            // as index 2. Because XOR undoes itself, running decode again restores the stored
            // form.
            switch (i % 5) {
            case 0:
                mask = 79;
                break;

            case 1:
                mask = 95;
                break;

            case 2:
                mask = 87;
                break;

            case 3:
                mask = 34;
                break;

            default:
                mask = 1;
                break;

            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        // The string is interned, so decoded texts that are equal share one instance.
        return new String(charArray).intern();
    }
}
