package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The operations of one Kerberos encryption type (RFC 3961).
 */
public abstract class EncryptionType {

    /** @return the encryption type number */
    public abstract int eType();

    /** @return the plaintext of the last decrypt (the argument is not used) */
    public abstract byte[] decryptedData(byte[] cipherText);

    /**
     * Sizes are in bytes, like keySize.
     */
    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int key_usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    /** @return the key size in bytes */
    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] baseKey, int key_usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] baseKey, byte[] ivec, int key_usage)
            throws KrbCryptoException;

    /** Decrypts; the plaintext is then given by decryptedData. */
    public abstract void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException;

    /**
     * decryptedData holds only the latest result. Read it before the next decrypt on the same
     * instance, and do not share one instance between threads.
     */
    public abstract void decrypt(byte[] cipherText, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, int key_usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] baseKey, byte[] ivec, int key_usage)
            throws KrbApErrException, KrbCryptoException;
}
