package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {

    // Key usage values
    /**
     * AS-REQ PA-ENC-TIMESTAMP padata timestamp, encrypted with the client key
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    /**
     * AS-REP Ticket and TGS-REP Ticket (includes tgs session key or application
     * session key), encrypted with the service key
     */
    public static final int KD_KDC_REP_TICKET = 2;
    /**
     * AS-REP encrypted part (includes tgs session key or application session
     * key), encrypted with the client key
     */
    public static final int KD_AS_REP_ENCPART = 3;
    /**
     * TGS-REQ KDC-REQ-BODY AuthorizationData, encrypted with the tgs session
     * key
     */
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    /**
     * TGS-REQ KDC-REQ-BODY AuthorizationData, encrypted with the tgs
     * authenticator subkey
     */
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    /**
     * TGS-REQ PA-TGS-REQ padata AP-REQ Authenticator cksum, keyed with tgs
     * session key
     */
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    /**
     * TGS-REQ PA-TGS-REQ padata AP-REQ Authenticator (includes tgs
     * authenticator subkey), encrypted with the tgs session key
     */
    public static final int KD_TGS_REQ_AUTH = 7;
    /**
     * TGS-REP encrypted part (includes application session key), encrypted with
     * the tgs session key
     */
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    /**
     * TGS-REP encrypted part (includes application session key), encrypted with
     * the tgs authenticator subkey
     */
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    /**
     * AP-REQ Authenticator cksum, keyed with the application session key
     */
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    /**
     * AP-REQ Authenticator (includes application authenticator subkey),
     * encrypted with the application session key
     */
    public static final int KD_AP_REQ_AUTH = 11;
    /**
     * AP-REP encrypted part (includes application session subkey), encrypted
     * with the application session key
     */
    public static final int KD_AP_REP_ENCPART = 12;
    /**
     * KRB-PRIV encrypted part, encrypted with a key chosen by the application
     */
    public static final int KD_KRB_PRIV_ENCPART = 13;
    /**
     * KRB-CRED encrypted part, encrypted with a key chosen by the application
     */
    public static final int KD_KRB_CRED_ENCPART = 14;
    /**
     * KRB-SAFE cksum, keyed with a key chosen by the application
     */
    public static final int KD_KRB_SAFE_CKSUM = 15;
    /**
     * Data which is defined by some mechanism using these values to be
     * encrypted
     */
    public static final int KD_APP_DATA_ENCRYPT = 16;
    /**
     * Data which is defined by some mechanism using these values to be
     * checksummed
     */
    public static final int KD_APP_DATA_CKSUM = 17;
    /** KRB-ERROR checksum */
    public static final int KD_KRB_ERROR_CKSUM = 18;
    /** AD-KDCIssued checksum */
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    /** Checksum for Mandatory Ticket Extensions */
    public static final int KD_AD_MTE = 20;
    /** Checksum in Interpretation of Ticket Extensions */
    public static final int KD_AD_ITE = 21;
    /**
     * Encryption for gss-api using CFX.
     */
    public static final int KD_GSS_DES_WRAP = 22;
    /**
     * Checksum for gss-api using CFX.
     */
    public static final int KD_GSS_DES_MIC = 23;
    /**
     * Sequence number for gss-api using CFX.
     */
    public static final int KD_GSS_DES_SEQ = 24;

    /** Key derivation constant for checksum keys. */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    /** Key derivation constant for encryption keys. */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    /** Key derivation constant for integrity keys. */
    public static final byte KD_INTEGRITY = 0x55;

    /** Des3 key size (Note: 168 bits in store actually 192 bits) */
    public static final int KEY_SIZE = 24; /* bytes */

    /** Size in bytes of the n-fold output. */
    public static final int NFOLD_SIZE = 21;

    /** Length of each block for this cipher of Des3 type. */
    public static final int BLOCK_SIZE = 8;

    /** Digest size of SHA1. */
    public static final int SHA1_DIGEST_SIZE = 20;

    /**
     * Constant used for generating the key in stringToKey().
     */
    private static final byte[] KERBEROS = new byte[] {};

    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /** Debugging component string. */
    private static String DES3 = null;

    /** Save decrypted part of message locally. */
    private byte[] decrypted = null;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        String[] temp = new String[49];
        for (int index = 0; index < temp.length; index++) {
            temp[index] = decode(encoded[index]);
        }
        strings = temp;
        DES3 = decode("");
    }

    /** Reverses the XOR masking applied to the string constants. */
    private static String decode(String tempstrings) {
        char[] t = tempstrings.toCharArray();
        for (int i = 0; i < t.length; i++) {
            t[i] ^= ((i % 5) == 0 ? 'l' : (((i % 5) == 1) ? '5' : (((i % 5) == 2) ? '^'
                    : (((i % 5) == 3) ? '!' : '\\'))));
        }
        return new String(t).intern();
    }

    // Inherited abstract methods

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte[] cipherText) {
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int key_usage) throws KrbCryptoException {
        // Not implemented yet
        return null;
    }

    @Override
    public int checksumSize() {
        // Not implemented yet
        return -1;
    }

    @Override
    public int checksumType() {
        // Not implemented yet
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[19]);
        // Not implemented
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[18]);

        // Not implemented
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[3]);
        // Not implemented
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[17]);
        // Not implemented
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int key_usage) throws KrbApErrException,
            KrbCryptoException {
        decrypt(cipherText, key, null, key_usage);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] baseKey, byte[] ivec, int key_usage)
            throws KrbApErrException, KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[40] + Thread.currentThread().getName() + strings[31]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[33] + key_usage);
        }

        // Check for required inputs
        checkInputs(cipherText, baseKey, ivec, key_usage);

        // Check cipherText for hmac
        if (cipherText.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(strings[38]);
        }

        if (ivec == null) {
            ivec = ZERO_IV;
        }

        byte[] Ke = null;
        byte[] Ki = null;

        try {

            // Convert keyusage to byte[]
            byte[] keyData = new byte[5];
            intToBytesMSBF(key_usage, keyData);

            int ctLength = cipherText.length - SHA1_DIGEST_SIZE;
            byte[] ddata = new byte[ctLength];
            System.arraycopy(cipherText, 0, ddata, 0, ctLength);

            // Derive Ke
            keyData[keyData.length - 1] = KD_ENCRYPTION;
            Ke = deriveKey(baseKey, keyData);

            // Decrypt data in CBC mode
            byte[] temp = des3encrypt(ddata, ivec, Ke, Cipher.DECRYPT_MODE);

            // Extract HMAC checksum from the cipher text
            byte[] ctHmacSha1 = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipherText, ctLength, ctHmacSha1, 0, SHA1_DIGEST_SIZE);

            // Derive Ki
            keyData[keyData.length - 1] = KD_INTEGRITY;
            Ki = deriveKey(baseKey, keyData);

            byte[] hmacSHA1 = hmacSha1(temp, Ki);

            // Compare checksums
            if (!MessageDigest.isEqual(hmacSHA1, ctHmacSha1)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[29]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[36]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[32] + (new HexDumpEncoder()).encodeBuffer(ctHmacSha1));
                }

                throw new KrbApErrException(31);
            }

            if (temp.length < 8) {
                throw new KrbApErrException(31, strings[37], null);
            }

            // Copy decoded data (skip confounder)
            byte[] temp1 = new byte[temp.length - 8];
            System.arraycopy(temp, 8, temp1, 0, temp1.length);
            decrypted = temp1;

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[35]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[39]);
                debug.out(Krb5Debug.CRYPTO, decrypted);
            }

        } catch (KrbCryptoException cryptExc) {
            throw cryptExc;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
        finally {
            if (Ke != null) {
                Arrays.fill(Ke, (byte) 0);
            }

            if (Ki != null) {
                Arrays.fill(Ki, (byte) 0);
            }
        }

    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] baseKey, int key_usage) throws KrbCryptoException {
        return encrypt(data, baseKey, null, key_usage);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] baseKey, byte[] ivec, int key_usage) throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[6] + key_usage);
        }

        checkInputs(data, baseKey, ivec, key_usage);

        if (ivec == null) {
            ivec = ZERO_IV;
        }

        byte[] Ke = null;
        byte[] Ki = null;
        try {
            // Derive Ke
            byte[] keyData = new byte[5];
            intToBytesMSBF(key_usage, keyData);
            keyData[keyData.length - 1] = KD_ENCRYPTION;
            Ke = deriveKey(baseKey, keyData);

            // Derive Ki
            keyData[keyData.length - 1] = KD_INTEGRITY;
            Ki = deriveKey(baseKey, keyData);

            // Compute padding to a whole number of blocks
            int blockLen = data.length % 8;
            int pad = 0;
            if (blockLen != 0) {
                pad = 8 - blockLen;
            }

            // Generate confounder (random bytes)
            byte[] confounder = RandomGenerator.getRandomBytes(BLOCK_SIZE);

            byte[] temp = new byte[confounder.length + data.length + pad];
            System.arraycopy(confounder, 0, temp, 0, confounder.length);
            System.arraycopy(data, 0, temp, confounder.length, data.length);
            if (pad != 0) {
                // Fill pad with 0s
                Arrays.fill(temp, confounder.length + data.length, temp.length, (byte) 0);
            }

            // Encrypt data in CBC mode
            byte[] eData = des3encrypt(temp, ivec, Ke, Cipher.ENCRYPT_MODE);

            // Compute HMAC checksum
            byte[] hmacSHA1 = hmacSha1(temp, Ki);

            byte[] eText = new byte[eData.length + hmacSHA1.length];
            System.arraycopy(eData, 0, eText, 0, eData.length);
            System.arraycopy(hmacSHA1, 0, eText, eData.length, hmacSHA1.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[9]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[4]);
                debug.out(Krb5Debug.CRYPTO, eText);
            }

            return eText;
        } catch (KrbCryptoException cryptExc) {
            throw cryptExc;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
        finally {
            if (Ke != null) {
                Arrays.fill(Ke, (byte) 0);
            }

            if (Ki != null) {
                Arrays.fill(Ki, (byte) 0);
            }
        }

    }

    /**
     * Checks inputs for decrypt and encrypt.
     * 
     * @param data byte[]
     * @param key byte[]
     * @param ivec byte[]
     */
    private void checkInputs(byte[] data, byte[] key, byte[] ivec, int key_usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(strings[28]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[25]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[27], new Integer[] { new Integer(KEY_SIZE),
                    new Integer(key.length) });
        }

        // Assume that the block size of this cipher is BLOCK_SIZE
        if ((ivec != null) && (ivec.length != BLOCK_SIZE)) {
            I18NException.throwIllegalArgumentException(strings[26], new Integer[] { new Integer(BLOCK_SIZE),
                    new Integer(ivec.length) });
        }

    }

    /**
     * Encrypt (1) or decrypt (2) data with the given key and ivec.
     * 
     * @param plainText byte[]
     * @param ivec byte[]
     * @param staticKey byte[]
     * @param opmode int
     * @return byte[]
     * @exception KrbCryptoException
     */
    public static final byte[] des3encrypt(byte[] plainText, byte[] ivec, byte[] staticKey, int opmode)
            throws KrbCryptoException {
        try {
            Cipher c;
            c = Cipher.getInstance(strings[22]);
            SecretKeySpec k = new SecretKeySpec(staticKey, strings[24]);
            if (ivec == null) {
                ivec = ZERO_IV;
            }

            IvParameterSpec iv = new IvParameterSpec(ivec);

            SecureRandom sr = new SecureRandom();
            c.init(opmode, k, iv, sr);
            byte[] result = c.doFinal(plainText);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[23] + Thread.currentThread().getName() + strings[21]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[20]);
                debug.out(Krb5Debug.CRYPTO, result);
            }

            return result;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }

    }

    /**
     * Create a hash using HMAC using SHA1 as the hash function and a key for
     * the hash.
     * 
     * @param data byte[]
     * @param key byte[]
     * @return byte[]
     * @exception KrbCryptoException
     */
    static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {

        Mac m = null;
        byte[] result = null;
        try {
            m = Mac.getInstance(strings[13]);
            SecretKeySpec k = new SecretKeySpec(key, strings[14]);
            m.init(k);
            m.update(data);
            result = m.doFinal();
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }

        if (result.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[16], new Integer[] { new Integer(result.length),
                    new Integer(SHA1_DIGEST_SIZE) });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[12]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[15]);
            debug.out(Krb5Debug.CRYPTO, result);
        }

        return result;
    }

    /**
     * Get the integer encoded as bytes in MSB order.
     * 
     * @param n The integer to encode.
     * @param b The byte to place the encoding in. Must be of size >= 4.
     */
    static final void intToBytesMSBF(int n, byte[] b) {
        b[0] = (byte) (n >>> 24);
        b[1] = (byte) (n >>> 16);
        b[2] = (byte) (n >>> 8);
        b[3] = (byte) (n);
    }

    /**
     * Get the 4 byte int encoded in MS byte first format and places it in a
     * byte[] that will be returned.
     * 
     * @param n The int to be encoded.
     * @return byte[] containing the encoded int.
     */
    private static final byte[] intToBytesMSBF(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n >>> 24);
        b[1] = (byte) (n >>> 16);
        b[2] = (byte) (n >>> 8);
        b[3] = (byte) (n);
        return b;
    }

    //
    // OPERATIONS for generating cryptographic keys
    //

    /**
     * Generate a Key given the plain text password.
     * 
     * @param password The password (with any salt already appended) the key
     *            is generated for.
     * @exception KrbCryptoException
     * @return The key in byte form for the Des3 cipher.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {

        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[10]);
        }

        NFold nf = new NFold(password);

        // This is the intermediate key
        byte[] key = nf.fold(NFOLD_SIZE);
        return deriveKey(makeKey(key), KERBEROS);
    }

    /**
     * Generate a Key given the plain text password.
     * 
     * @param password The password of the client the key is generated for.
     * @param salt The salt to append to password (can be null)
     * @exception KrbCryptoException
     * @return The key in byte form for the Des3 cipher.
     */
    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {

        if (salt != null) {
            return stringToKey(password + salt);
        } else {
            return stringToKey(password);
        }

    }

    /**
     * Encrypt (E) using nontrivial operation with passed in key.
     * 
     * @param key byte[]
     * @param well_known_string String
     * @return byte[]
     * @exception KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] key, String well_known_string) throws KrbCryptoException {
        try {
            if (well_known_string == null) {
                I18NException.throwIllegalArgumentException(strings[0]);
            }
        } catch (Exception exc) {
            throw exc;
        }

        byte[] well_known_bytes = null;
        try {
            if (EncodingPolicy.useFirstEncoding()) {
                well_known_bytes = well_known_string.getBytes(strings[1]);
            } else {
                well_known_bytes = well_known_string.getBytes(strings[2]);
            }
        } catch (Exception e) {
            well_known_bytes = well_known_string.getBytes();
        }

        // Derive the key and return it
        return deriveKey(key, well_known_bytes);
    }

    /**
     * Convert int to byte[] in MS byte first 4 byte format and then derive the
     * key.
     * 
     * @param key byte[]
     * @param well_known_int int
     * @return byte[]
     * @exception KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] key, int well_known_int) throws KrbCryptoException {
        return deriveKey(key, intToBytesMSBF(well_known_int));
    }

    /**
     * Derive the key: 1) Encrypt the constant K with the passed in key in CBC
     * mode using a zero initial cipher state (ivec). 2) Concatenate K1 through
     * Kn generating n blocks. Ki = E(K(i-1))
     * 
     * @param key The base key.
     * @param well_known_bytes The constant K (n-folded to a block if needed).
     * @return The key in byte form for the Des3 cipher.
     * @exception KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] key, byte[] well_known_bytes) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[46]);
        }

        if (well_known_bytes == null) {
            I18NException.throwIllegalArgumentException(strings[45]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[44], new Integer[] { new Integer(KEY_SIZE),
                    new Integer(key.length) });
        }

        byte[] temp = null;
        byte[] block = new byte[NFOLD_SIZE];

        if (well_known_bytes.length == BLOCK_SIZE) { // if n-fold is not needed
            temp = new byte[BLOCK_SIZE];
            System.arraycopy(well_known_bytes, 0, temp, 0, BLOCK_SIZE);
        } else {
            temp = (new NFold(well_known_bytes)).fold(BLOCK_SIZE);
        }

        byte[] cipherText = null;

        for (int blocks = 0; blocks < NFOLD_SIZE; blocks += BLOCK_SIZE) {

            cipherText = des3encrypt(temp, null, key, Cipher.ENCRYPT_MODE);
            if ((NFOLD_SIZE - blocks) <= BLOCK_SIZE) {
                System.arraycopy(cipherText, 0, block, blocks, NFOLD_SIZE - blocks);
                break;
            }
            System.arraycopy(cipherText, 0, block, blocks, BLOCK_SIZE);

            System.arraycopy(cipherText, 0, temp, 0, BLOCK_SIZE); // transfer plaintext
            // into next
            // iteration
            // cipher
            // starting points
        }
        Arrays.fill(temp, (byte) 0);
        Arrays.fill(cipherText, (byte) 0);

        // Expand the 21 derived bytes into a 24 byte key with parity
        byte[] plainText = makeKey(block);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[41] + Thread.currentThread().getName() + strings[43]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[42]);
        }

        return plainText;
    }

    /**
     * Convert the 21 byte input into a 24 byte key: each 7 byte group is
     * extended by an eighth byte built from the low bits, then parity is set.
     * 
     * @param binary byte[] the n-fold of the client key + salt combined
     * @return byte[] The key that will be passed to the Cipher creator.
     */
    private static final byte[] makeKey(byte[] binary) {

        if (binary == null) {
            I18NException.throwIllegalArgumentException(strings[48]);
        }

        if (binary.length != 21) {
            I18NException.throwIllegalArgumentException(strings[47], new Integer[] { new Integer(binary.length), new Integer(21) });
        }

        byte[] binarykey = new byte[KEY_SIZE];

        for (int i = 0; i < 3; ++i) {
            System.arraycopy(binary, (i * 7), binarykey, (i * 8), 7);

            binarykey[(i * 8) + 7] = (byte) ((((binarykey[i * 8]) & 0xFF) & 0x01) << 1
                    | (((binarykey[(i * 8) + 1]) & 0xFF) & 0x01) << 2
                    | (((binarykey[(i * 8) + 2]) & 0xFF) & 0x01) << 3
                    | (((binarykey[(i * 8) + 3]) & 0xFF) & 0x01) << 4
                    | (((binarykey[(i * 8) + 4]) & 0xFF) & 0x01) << 5
                    | (((binarykey[(i * 8) + 5]) & 0xFF) & 0x01) << 6 | (((binarykey[(i * 8) + 6]) & 0xFF) & 0x01) << 7);
            DesParity.setParity(binarykey, i * BLOCK_SIZE);
        }
        return binarykey;
    }

}
