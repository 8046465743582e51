package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4-HMAC helpers of RFC 4757: usage constants, RC4 and keyed HMACs.
 */
public final class CryptoUtils {

    /** The RFC 4757 signing-key constant: "signaturekey" and its terminating 0 byte. */
    public static final byte[] SIGNING_CONSTANT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtils() {
    }

    /**
     * Returns a key usage number as the 4-byte little-endian prefix RFC 4757 hashes
     * ahead of token data (e.g. 13 for the wrap token, 15 for the MIC token).
     */
    public static byte[] getConstant(int usage) {
        // Little-endian, low byte first: usage 13 gives 0D 00 00 00. The unsigned shifts write the
        // top byte exactly as given.
        return new byte[] { (byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24) };
    }

    /**
     * RC4-encrypts (or decrypts: the same stream) len bytes of data from off.
     */
    public static byte[] cipher(byte[] key, byte[] data, int off, int len, boolean encrypt) throws Exception {
        // A new Cipher on every call, so calls share no cipher state.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        // RC4 is a stream cipher with no padding, so the result is exactly len bytes.
        return rc4.doFinal(data, off, len);
    }

    /**
     * Returns the HMAC of data under key, with the given Mac's algorithm.
     */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws Exception {
        // The Mac is re-keyed on each call, so one Mac must not be shared by calls running at the
        // same time.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
