package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * The SGN_CKSUM of an RFC 1964 / RFC 4757 token over its 8 header bytes and its
 * data, by the sign algorithm of the key: HMAC SHA1 DES3-KD for DES3 keys, HMAC MD5
 * for RC4-HMAC keys, DES MAC MD5 for the others.
 */
class TokenEncryptor {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final boolean mic;
    private byte[] checksum;

    /**
     * @param seqNo the token's sequence number, which these checksums do not cover
     * @param mic true for a MIC token, false for a wrap token (RFC 4757 usage 15 or 13)
     */
    TokenEncryptor(byte[] header, byte[] data, EncryptionKey key, int seqNo, boolean mic) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.mic = mic;
    }

    /** Returns the checksum of the header and data. */
    byte[] encrypt() throws GSSException {
        try {
            byte[] keyBytes = key.getBytes();
            // Header first, then data; both the sender and the receiver must use this order.
            byte[] message = new byte[header.length + data.length];
            System.arraycopy(header, 0, message, 0, header.length);
            System.arraycopy(data, 0, message, header.length, data.length);
            // DES3 is tested first; every other key that is not RC4-HMAC falls through to DES MAC
            // MD5.
            if (key.getEType() == Krb5TokenBase.ETYPE_DES3) {
                // Kc = DK(key, usage 23 | 0x99), then HMAC-SHA1 kept whole
                byte[] kc = Des3EType.deriveKey(keyBytes,
                        new byte[] { 0, 0, 0, Des3EType.KD_GSS_DES_MIC, Des3EType.KD_CHECKSUM });
                // The full 20-byte HMAC-SHA1, not truncated.
                return CryptoUtils.hmac(Mac.getInstance("HmacSHA1"), kc, message);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (EncryptedData.isRc4HMacEncType(key.getEType())) {
                Mac mac = Mac.getInstance("HmacMD5");
                // Ksign is HMAC-MD5 of the signing constant under the key.
                byte[] signKey = CryptoUtils.hmac(mac, keyBytes, CryptoUtils.SIGNING_CONSTANT);
                // Fed before the message, so the digest is MD5 of usage constant, header and data;
                // 15 for MIC, 13 for wrap.
                md5.update(CryptoUtils.getConstant(mic ? 15 : 13));
                // Only the first 8 bytes of the HMAC are kept.
                return Arrays.copyOf(CryptoUtils.hmac(mac, signKey, md5.digest(message)), 8);
            }
            // DES-CBC MAC (zero IV) of the MD5 digest: its last block
            byte[] digest = md5.digest(message);
            // The 16-byte digest is exactly two DES blocks, so NoPadding accepts it; output bytes
            // 8 to 15 are the second block. The key is used unchanged here, unlike in sealing.
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, Krb5TokenBase.toDesKey(keyBytes), new IvParameterSpec(new byte[8]));
            return Arrays.copyOfRange(des.doFinal(digest), 8, 16);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Computing the token checksum failed",
                    new String[] { e.toString() });
            return null;
        }
    }

    /** Computes the checksum of a received token, for verify() to compare. */
    TokenEncryptor decrypt() throws GSSException {
        // Despite its name it recomputes the checksum; verify needs this call first.
        checksum = encrypt();
        return this;
    }

    /** Whether the received checksum matches the one decrypt() computed. */
    boolean verify(byte[] received) {
        // MessageDigest.isEqual does not stop at the first differing byte; a length mismatch gives
        // false.
        return MessageDigest.isEqual(checksum, received);
    }
}
