/*
 * Converts a GSS sequence number between an int and the 8-byte field used in Kerberos tokens. The
 * int is written little-endian into the first four bytes, and the last four bytes mark the
 * sender's role. For the send path, encryptSeqNumber protects that field, and the receive path,
 * decryptSeqNumber, restores and checks it. The key's encryption type picks the treatment: type 16
 * uses triple-DES via des3Encrypt, types 17 and 18 leave the bytes as they are, and any other type
 * uses a DES Cipher. encodeSeqNumber and checksumSeqNumber handle only the unencrypted 17/18 form.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class SequenceNumberCipher {

    /**
     * Each instance has its own Debug and HexDumpEncoder, used only to trace marshalled bytes.
     */
    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] stringArray = new String[encoded.length];
        // Message texts are decoded once at class load and looked up by fixed index throughout
        // this class.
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
            // The five masks repeat by position, so index 6 uses the same mask as index 1.
            switch (i % 5) {
            case 0:
                mask = 122;
                break;

            case 1:
                mask = 13;
                break;

            case 2:
                mask = 88;
                break;

            case 3:
                mask = 82;
                break;

            default:
                mask = 21;
                break;

            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        return new String(charArray).intern();
    }


    /**
     * Returns the 8-byte sequence-number field ready for a token. iv must have at least 8 bytes
     * for the DES and triple-DES paths, and encryptionKey must not be null.
     */
    byte[] encryptSeqNumber(int seqNumber, boolean initiator, byte[] iv, EncryptionKey encryptionKey) throws GSSException {
        try
        {
            // The last four bytes record the sender's role: 0x00 when this side is the initiator,
            // 0xFF when it is the acceptor.
            byte extra = (byte)(initiator ? (byte)0 : (byte)-1);
            byte[] seq_num_data = new byte[8];
            // For example, seqNumber 5 sent by the initiator gives {05, 00, 00, 00, 00, 00, 00,
            // 00} before encryption.
            Krb5TokenBase.writeIntLittleEndian(seqNumber, seq_num_data, 0);
            for(int i = 4; i < 8; i++) seq_num_data[i] = extra;
            debug.out(Debug.OPTS_CAT_MARSHAL, (strings[1] + seqNumber));
            debug.out(Debug.OPTS_CAT_MARSHAL, seq_num_data);

            byte[] ciphered_seq_num = null;
            // Type 16 uses triple-DES. Types 17 and 18 skip encryption, and every other type falls
            // to the DES branch.
            if(encryptionKey.getEType() == 16)
                ciphered_seq_num = des3Encrypt(seq_num_data, encryptionKey.getBytes(), iv, Cipher.ENCRYPT_MODE);
            else
            if(encryptionKey.getEType() != 17 && encryptionKey.getEType() != 18)
            {
                Cipher cipher = Cipher.getInstance(strings[2]);
                IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 8);
                // Only the first 8 bytes of iv are used as the CBC vector.
                cipher.init(Cipher.ENCRYPT_MODE, Krb5TokenBase.toDesKey(encryptionKey.getBytes()), ivSpec, new SecureRandom());
                ciphered_seq_num = cipher.doFinal(seq_num_data);
            }
            else
            {
                // For types 17 and 18 the plain field is returned as it is.
                ciphered_seq_num = seq_num_data;
            }
            // The field must stay exactly one 8-byte block, so a cipher output of any other length
            // is reported as FAILURE.
            if(ciphered_seq_num.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] {
                    new Integer(ciphered_seq_num.length), new Integer(8)
                });
            debug.out(Debug.OPTS_CAT_MARSHAL, strings[3] + hexEncoder.encode(ciphered_seq_num));
            return ciphered_seq_num;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[] {
                e.toString()
            });
            return null;
        }
    }

    /**
     * Lays out seqNumber little-endian in the first four bytes and leaves the last four at zero,
     * whatever the initiator flag. The bytes are traced to the debug output only for types 17 and
     * 18.
     */
    byte[] encodeSeqNumber(int seqNumber, boolean initiator, EncryptionKey encryptionKey) throws GSSException {
        byte[] seq_num_data = new byte[8];
        Krb5TokenBase.writeIntLittleEndian(seqNumber, seq_num_data, 0);
        if(encryptionKey.getEType() == 17 || encryptionKey.getEType() == 18)
            debug.out(Debug.OPTS_CAT_MARSHAL, (strings[5] + hexEncoder.encode(seq_num_data)));
        return seq_num_data;
    }

    /**
     * Reverses encryptSeqNumber for a field received from the peer and returns the sequence
     * number.
     */
    int decryptSeqNumber(byte[] seq_num_data, boolean initiator, byte[] iv, EncryptionKey encryptionKey) throws GSSException {
        try
        {
            // The expected filler is the opposite of the one encryptSeqNumber writes for the same
            // flag, because the field was produced by the other side. A local initiator therefore
            // expects the acceptor's 0xFF.
            byte extra = (byte)(initiator ? (byte)-1 : (byte)0);
            byte[] cipher_seq_num = new byte[seq_num_data.length];
            // The work is done on a copy, so the caller's token bytes are never handed to the
            // cipher.
            System.arraycopy(seq_num_data, 0, cipher_seq_num, 0, seq_num_data.length);

            byte[] plain_seq_num = null;
            if(encryptionKey.getEType() == 16)
                plain_seq_num = des3Encrypt(cipher_seq_num, encryptionKey.getBytes(), iv, Cipher.DECRYPT_MODE);
            else
            if(encryptionKey.getEType() != 17 && encryptionKey.getEType() != 18)
            {
                Cipher cipher = Cipher.getInstance(strings[7]);
                IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 8);
                cipher.init(Cipher.DECRYPT_MODE, Krb5TokenBase.toDesKey(encryptionKey.getBytes()), ivSpec, new SecureRandom());
                plain_seq_num = cipher.doFinal(cipher_seq_num);
            }
            else
            {
                plain_seq_num = cipher_seq_num;
            }
            if(plain_seq_num.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10], new Integer[] {
                    new Integer(plain_seq_num.length), new Integer(8)
                });
            debug.out(Debug.OPTS_CAT_UNMARSHAL, (strings[6] + hexEncoder.encode(plain_seq_num)));

            // A filler that does not match the peer's role is raised as BAD_MIC.
            for(int i = 4; i < 8; i++)
                if(plain_seq_num[i] != extra)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[8]);

            // Only the first four bytes carry the number, so for example {07, 00, 00, 00, FF, FF,
            // FF, FF} yields 7.
            int seq_num = Krb5TokenBase.readIntLittleEndian(plain_seq_num);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, (strings[9] + seq_num));
            return seq_num;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new String[] {
                e.toString()
            });
            return -1;
        }
    }

    /**
     * Reads the sequence number from an unencrypted type 17 or 18 field of exactly 8 bytes,
     * without checking the filler.
     */
    int checksumSeqNumber(byte[] seq_num_data, boolean initiator, EncryptionKey encryptionKey) throws GSSException {
        try
        {
            byte[] seq_num_copy = new byte[seq_num_data.length];
            System.arraycopy(seq_num_data, 0, seq_num_copy, 0, seq_num_data.length);
            // Other encryption types leave seq_num null and end in the error below.
            byte[] seq_num = null;
            if(encryptionKey.getEType() == 17 || encryptionKey.getEType() == 18)
                seq_num = seq_num_copy;
            if(seq_num.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new Integer[] {
                    new Integer(seq_num.length), new Integer(8)
                });
            debug.out(Debug.OPTS_CAT_UNMARSHAL, (strings[15] + hexEncoder.encode(seq_num)));

            // The number comes from bytes 0 to 3, little-endian, the same layout encodeSeqNumber
            // writes.
            int seqNum = Krb5TokenBase.readIntLittleEndian(seq_num);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, (strings[12] + seqNum));
            return seqNum;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13], new String[] {
                e.toString()
            });
            return -1;
        }
    }

    /**
     * Runs triple-DES over message in the direction given by encrypt, which is Cipher.ENCRYPT_MODE
     * or Cipher.DECRYPT_MODE as passed by the callers. An IV shorter than 8 bytes is rejected.
     */
    private byte[] des3Encrypt(byte[] message, byte[] key, byte[] iv, int encrypt) throws Exception {
        if(iv.length < 8)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new Integer[] {
                new Integer(iv.length), new Integer(8)
            });
        // Only the first 8 bytes of iv are copied, so a longer array can be passed and is cut down
        // to one block.
        byte[] ivLocal = new byte[8];
        System.arraycopy(iv, 0, ivLocal, 0, 8);
        return Des3EType.des3encrypt(message, ivLocal, key, encrypt);
    }


}
