package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The aes128-cts-hmac-sha1-96 (17) and aes256-cts-hmac-sha1-96 (18) encryption
 * types of RFC 3962, built on the simplified profile of RFC 3961. The type is
 * chosen by the key length (16 or 32 bytes). The cipher text is
 * AES-CTS(Ke, confounder | plaintext) | HMAC-SHA1-96(Ki, confounder | plaintext).
 */
public final class CipherOperation extends EncryptionType {

    /** AES block size, also the confounder size. */
    public static final int BLOCK_SIZE = 16;

    /** Size in bytes of the truncated HMAC-SHA1. */
    public static final int HMAC_SIZE = 12;

    private static final byte[] ZERO_IV = new byte[BLOCK_SIZE];

    /** Size of the key last used. */
    private int keySize = 32;

    /** Save decrypted part of message locally. */
    private byte[] decrypted = null;

    @Override
    public int eType() {
        // The type follows the key size of the last encrypt or decrypt, so it is 18 before any
        // call. This state is shared by all callers of the instance.
        return keySize == 16 ? 17 : 18;
    }

    @Override
    public byte[] decryptedData(byte[] cipherText) {
        // The argument is ignored. This returns the plaintext of the last successful decrypt, or
        // null before any.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        // CTS handles any length of one block or more, so no padding is added.
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int key_usage) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("An AES checksum needs a key: use CipherOperation.checksum");
        return null;
    }

    @Override
    public int checksumSize() {
        return HMAC_SIZE;
    }

    @Override
    public int checksumType() {
        // eType 17 maps to checksum 15, and 18 to 16.
        return eType() == 17 ? 15 : 16;
    }

    @Override
    public int keyType() {
        return eType();
    }

    @Override
    public int keySize() {
        return keySize;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("AES encryption needs a key usage");
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("AES encryption needs a key usage");
        return null;
    }

    @Override
    public void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException("AES decryption needs a key usage");
    }

    @Override
    public void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException("AES decryption needs a key usage");
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] baseKey, int key_usage) throws KrbCryptoException {
        // A null ivec means a zero initial vector.
        return encrypt(data, baseKey, null, key_usage);
    }

    @Override
    public void decrypt(byte[] cipherText, byte[] baseKey, int key_usage) throws KrbApErrException,
            KrbCryptoException {
        decrypt(cipherText, baseKey, null, key_usage);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] baseKey, byte[] ivec, int key_usage) throws KrbCryptoException {
        // This also records the key size that eType reports.
        checkInputs(data, baseKey, ivec);
        byte[] Ke = null;
        byte[] Ki = null;
        try {
            Ke = deriveKey(baseKey, key_usage, Des3EType.KD_ENCRYPTION);
            Ki = deriveKey(baseKey, key_usage, Des3EType.KD_INTEGRITY);
            // A 16-byte random confounder goes before the data. For example, 5 data bytes give 21
            // plain bytes, 21 cipher bytes and 33 in all. Empty data still makes one full block,
            // as cts needs.
            byte[] plain = new byte[BLOCK_SIZE + data.length];
            System.arraycopy(RandomGenerator.getRandomBytes(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
            System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
            byte[] encrypted = cts(plain, Ke, ivec, true);
            byte[] eText = Arrays.copyOf(encrypted, encrypted.length + HMAC_SIZE);
            // The HMAC covers the plaintext with its confounder, not the cipher text.
            System.arraycopy(hmac(plain, Ki), 0, eText, encrypted.length, HMAC_SIZE);
            return eText;
        } finally {
            // The derived keys are zeroed even when encryption fails; baseKey is left as it is.
            clear(Ke);
            clear(Ki);
        }
    }

    @Override
    public void decrypt(byte[] cipherText, byte[] baseKey, byte[] ivec, int key_usage)
            throws KrbApErrException, KrbCryptoException {
        checkInputs(cipherText, baseKey, ivec);
        // At least 28 bytes are needed, one confounder block plus the MAC; anything shorter fails
        // with code 31.
        if (cipherText.length < BLOCK_SIZE + HMAC_SIZE) {
            throw new KrbApErrException(31, "The AES cipher text is too short", null);
        }
        byte[] Ke = null;
        byte[] Ki = null;
        try {
            Ke = deriveKey(baseKey, key_usage, Des3EType.KD_ENCRYPTION);
            Ki = deriveKey(baseKey, key_usage, Des3EType.KD_INTEGRITY);
            int ctLength = cipherText.length - HMAC_SIZE;
            // The MAC covers the plaintext, so decryption must come before the check.
            byte[] plain = cts(Arrays.copyOf(cipherText, ctLength), Ke, ivec, false);
            // isEqual compares in time independent of where the bytes differ. On a mismatch,
            // decrypted keeps its earlier value.
            if (!MessageDigest.isEqual(hmac(plain, Ki), Arrays.copyOfRange(cipherText, ctLength, cipherText.length))) {
                throw new KrbApErrException(31);
            }
            // Skip the confounder
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        } finally {
            clear(Ke);
            clear(Ki);
        }
    }

    /**
     * The key derivation DK(baseKey, usage | kind) of RFC 3961 section 5.1:
     * the 5 byte constant is n-folded to a block, then encrypted over and over
     * until there are enough bytes for a key.
     *
     * @param kind Des3EType.KD_ENCRYPTION, KD_INTEGRITY or KD_CHECKSUM
     */
    public static byte[] deriveKey(byte[] baseKey, int usage, byte kind) throws KrbCryptoException {
        // The usage goes into four bytes, most significant first, and the kind into the fifth; for
        // example, usage 3 gives 00 00 00 03 then the kind.
        byte[] constant = new byte[5];
        Des3EType.intToBytesMSBF(usage, constant);
        constant[4] = kind;
        byte[] block = new NFold(constant).fold(BLOCK_SIZE);
        byte[] key = new byte[baseKey.length];
        // A 16-byte key takes one round and a 32-byte key two. The derived key has the length of
        // the base key.
        for (int done = 0; done < key.length; done += BLOCK_SIZE) {
            // On exactly one block, cts is AES-CBC with a zero IV, that is, plain AES of the
            // block.
            block = cts(block, baseKey, null, true);
            System.arraycopy(block, 0, key, done, Math.min(BLOCK_SIZE, key.length - done));
        }
        return key;
    }

    /**
     * The hmac-sha1-96-aes128 (15) and hmac-sha1-96-aes256 (16) checksums of
     * RFC 3962: HMAC-SHA1 keyed with Kc = DK(baseKey, usage | 0x99), first 12
     * bytes.
     */
    public static byte[] checksum(byte[] baseKey, int usage, byte[] data) throws KrbCryptoException {
        byte[] Kc = deriveKey(baseKey, usage, Des3EType.KD_CHECKSUM);
        try {
            return hmac(data, Kc);
        } finally {
            clear(Kc);
        }
    }

    /**
     * AES in CBC mode with ciphertext stealing as RFC 3962 defines it (the
     * last two blocks swapped, the last one cut to the data length).
     *
     * @param data at least one block
     * @param ivec the initial cipher state, zero when null
     * @param encrypt true to encrypt, false to decrypt
     */
    static byte[] cts(byte[] data, byte[] key, byte[] ivec, boolean encrypt) throws KrbCryptoException {
        if (data.length < BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException("AES-CTS needs at least one block of data");
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivec == null ? ZERO_IV : ivec);
            // This rounds up; for example, 21 bytes give 2 blocks.
            int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            // One full block needs no stealing.
            if (blocks == 1) {
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, iv);
                return c.doFinal(data);
            }
            // For example, 21 bytes give last = 5 and swap = 0, and 32 bytes give last = 16 and
            // swap = 0.
            int last = data.length - (blocks - 1) * BLOCK_SIZE; // 1 to 16 bytes
            int swap = (blocks - 2) * BLOCK_SIZE; // start of the last two blocks
            if (encrypt) {
                // CBC over the zero padded data, then swap the last two blocks
                c.init(Cipher.ENCRYPT_MODE, k, iv);
                // The data is zero-padded to whole blocks, so 21 bytes become 32.
                byte[] out = c.doFinal(Arrays.copyOf(data, blocks * BLOCK_SIZE));
                byte[] result = Arrays.copyOf(out, data.length);
                // The final full cipher block moves to the second-last position.
                System.arraycopy(out, swap + BLOCK_SIZE, result, swap, BLOCK_SIZE);
                // Only the first last bytes of the second-last cipher block are kept, as the short
                // final block.
                System.arraycopy(out, swap, result, swap + BLOCK_SIZE, last);
                return result;
            }
            // The tail of the stolen block is the tail of the last block decrypted alone
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(ZERO_IV));
            // The padding was zero, so this block decrypted with a zero IV ends with the cut-off
            // tail of the previous cipher block.
            byte[] tail = c.doFinal(data, swap, BLOCK_SIZE);
            byte[] in = new byte[blocks * BLOCK_SIZE];
            System.arraycopy(data, 0, in, 0, swap);
            // The short final block is the head of the previous cipher block.
            System.arraycopy(data, swap + BLOCK_SIZE, in, swap, last);
            // This rebuilds the bytes that encryption cut off.
            System.arraycopy(tail, last, in, swap + last, BLOCK_SIZE - last);
            // The last cipher block goes back to the end, undoing the swap.
            System.arraycopy(data, swap, in, swap + BLOCK_SIZE, BLOCK_SIZE);
            c.init(Cipher.DECRYPT_MODE, k, iv);
            // The padding bytes after data.length are dropped.
            return Arrays.copyOf(c.doFinal(in), data.length);
        } catch (GeneralSecurityException exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    /** HMAC-SHA1 truncated to 12 bytes. */
    private static byte[] hmac(byte[] data, byte[] key) throws KrbCryptoException {
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(new SecretKeySpec(key, "HmacSHA1"));
            // This keeps the first 12 of the 20 HMAC-SHA1 bytes.
            return Arrays.copyOf(m.doFinal(data), HMAC_SIZE);
        } catch (GeneralSecurityException exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    /** Checks the inputs of encrypt and decrypt and notes the key size. */
    private void checkInputs(byte[] data, byte[] key, byte[] ivec) {
        if (data == null) {
            I18NException.throwIllegalArgumentException("The data is null");
        }
        // A 16-byte key selects type 17 and a 32-byte key type 18.
        if (key == null || (key.length != 16 && key.length != 32)) {
            I18NException.throwIllegalArgumentException("An AES key must have 16 or 32 bytes");
        }
        if (ivec != null && ivec.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException("The AES ivec must have 16 bytes");
        }
        // The key size is recorded only after every check has passed.
        keySize = key.length;
    }

    private static void clear(byte[] key) {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
    }
}
