/*
 * Wraps and unwraps byte-array tokens for DES and DES3 keys, in one of three roles set by the
 * variant. Variant 1 holds data to wrap, variant 2 a framed token to unwrap, and variant 3 the
 * result of unwrapping. wrap pads the data behind a random confounder, takes the checksum,
 * encrypts the sequence number under that checksum, and seals the body when privacy is asked for.
 * finishUnwrap runs these steps in reverse and returns a variant-3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 section 1.2.2 wrap token for DES and DES3 keys: header, encrypted
 * sequence number, SGN_CKSUM, then confounder, data and padding, sealed with DES
 * (seal algorithm 6) or DES3-KD (8), or left plain (9).
 */
class ByteArrayWrapToken extends Krb5Token {

    private static final int CONFOUNDER_LENGTH = 8;

    // Mode 1: the data to wrap; 2: the framed token; 3: the unwrapped data
    private byte[] data;
    /**
     * offset and length mark the slice of data that this token uses.
     */
    private int offset;
    private int length;

    ByteArrayWrapToken(int variant, byte[] data, int offset, int length, MessageProp messageProp,
            int seqNumber, boolean initiator, EncryptionKey sessionKey, Krb5Context algorithm)
            throws GSSException {
        super(variant, messageProp, seqNumber, initiator, sessionKey, algorithm);
        // The check is written as data.length - offset < length rather than offset + length >
        // data.length, so a large offset plus length cannot overflow int and slip through.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "The token data is missing or too short");
        }
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * This constructor leaves data unset; such a token can still call finishUnwrap, which takes
     * the token body as its argument.
     */
    ByteArrayWrapToken(int variant, MessageProp messageProp, int seqNumber, boolean initiator,
            EncryptionKey sessionKey, Krb5Context algorithm) throws GSSException {
        super(variant, messageProp, seqNumber, initiator, sessionKey, algorithm);
    }

    @Override
    byte[] getPayload() throws GSSException {
        if (variant != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Only an unwrapped token has a payload",
                    new Integer[] { variant });
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    @Override
    byte[] wrap() throws GSSException {
        if (variant != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "The token is not for wrapping",
                    new Integer[] { variant });
        }
        try {
            byte[] header = buildHeader();
            // The pad is always between 1 and BLOCK_SIZE, so a length that is already a multiple
            // gets a whole block of padding. Each pad byte holds the pad count. If BLOCK_SIZE were
            // 8, 13 bytes of data would get pad 3.
            int pad = BLOCK_SIZE - length % BLOCK_SIZE;
            byte[] plain = new byte[CONFOUNDER_LENGTH + length + pad];
            System.arraycopy(Confounder.bytes(CONFOUNDER_LENGTH), 0, plain, 0, CONFOUNDER_LENGTH);
            System.arraycopy(data, offset, plain, CONFOUNDER_LENGTH, length);
            Arrays.fill(plain, CONFOUNDER_LENGTH + length, plain.length, (byte) pad);
            // The checksum covers the header and the unsealed confounder, data and padding, so the
            // receiver can check it only after unsealing.
            byte[] checksum = new TokenEncryptor(header, plain, sessionKey, seqNumber, false).encrypt();
            // The sequence number is encrypted using the checksum, so the checksum must be
            // computed first.
            byte[] seq = new SequenceNumberCipher().encryptSeqNumber(seqNumber, initiator, checksum, sessionKey);
            // Seal algorithm 9 means no sealing, so the body stays plain even when privacy is
            // requested.
            boolean sealed = messageProp.getPrivacy() && algorithm.getQop() != 9;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            out.write(seq);
            out.write(checksum);
            out.write(sealed ? seal(plain, algorithm.getQop(), Cipher.ENCRYPT_MODE) : plain);
            return wrapToken(out.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // Only exceptions that are not already GSSExceptions are wrapped as FAILURE; the
            // return below is never reached.
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Wrapping the token failed",
                    new String[] { e.toString() });
            return null;
        }
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
        if (variant != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "The token is not for unwrapping",
                    new Integer[] { variant });
        }
        return finishUnwrap(unwrapToken(data, offset, length));
    }

    /** Checks and unseals the token body (without its GSS framing) into an unwrapped token. */
    Krb5TokenBase finishUnwrap(byte[] tokenBody) throws GSSException {
        try {
            ParsedToken2 token = parseToken(tokenBody);
            int sealAlg = token.getSealAlgorithm();
            // Seal algorithm 7 (RC4) and any other value are refused here as BAD_QOP.
            if (sealAlg != 6 && sealAlg != 8 && sealAlg != 9) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Seal algorithm not for DES or DES3 keys",
                        new Integer[] { sealAlg });
            }
            // The sequence number is decrypted with the received checksum, mirroring how wrap
            // encrypted it.
            int seq = new SequenceNumberCipher().decryptSeqNumber(token.getSeqNumber(), initiator,
                    token.getChecksum(), sessionKey);
            byte[] plain = sealAlg == 9 ? token.getPayload() : seal(token.getPayload(), sealAlg, Cipher.DECRYPT_MODE);
            if (!new TokenEncryptor(token.getHeader(), plain, sessionKey, seq, false).decrypt()
                    .verify(token.getChecksum())) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The token checksum does not match");
            }
            // A last byte of zero, a negative value (one with its high bit set), a value above
            // BLOCK_SIZE, or more padding than the body holds is reported as DEFECTIVE_TOKEN. The
            // check runs only after the checksum has matched.
            int pad = plain.length > CONFOUNDER_LENGTH ? plain[plain.length - 1] : 0;
            if (pad < 1 || pad > BLOCK_SIZE || plain.length < CONFOUNDER_LENGTH + pad) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token padding");
            }
            // The result holds the data between the confounder and the padding, and it reports
            // privacy as true unless the token used seal algorithm 9.
            return new ByteArrayWrapToken(3, plain, CONFOUNDER_LENGTH, plain.length - CONFOUNDER_LENGTH - pad,
                    new MessageProp(0, sealAlg != 9), seq, initiator, sessionKey,
                    new Krb5Context(token.getAlgorithm(), sealAlg));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Unwrapping the token failed",
                    new String[] { e.toString() });
            return null;
        }
    }

    /** Seals (or unseals) with DES3 and the key for seal algorithm 8, else DES and the key XOR F0; zero IV. */
    private byte[] seal(byte[] text, int sealAlg, int mode) throws Exception {
        // Seal algorithm 8 goes to DES3; every other value reaching here, which in practice is 6,
        // uses single DES with each key byte XORed with 0xF0. The cipher runs CBC with a zero IV
        // and no padding, so the text must already be whole blocks, which wrap's padding provides.
        byte[] keyBytes = sessionKey.getBytes();
        if (sealAlg == 8) {
            return Des3EType.des3encrypt(text, null, keyBytes, mode);
        }
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] ^= (byte) 0xf0;
        }
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(mode, toDesKey(keyBytes), new IvParameterSpec(new byte[IV_LENGTH]));
        return des.doFinal(text);
    }
}
