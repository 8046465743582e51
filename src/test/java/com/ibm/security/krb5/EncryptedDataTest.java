/*
 * Exercises EncryptedData together with CipherOperation. AES data encrypted under a key usage
 * decrypts back using only the raw key bytes and that usage. Its ASN.1 encoding round-trips etype,
 * key version and cipher bytes. One flipped bit makes decryption fail, and unsupported etype and
 * key combinations are refused when the object is built.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CipherOperation;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EncryptedDataTest {

    /**
     * The plaintext is 31 bytes, not a multiple of the 16-byte AES block, so the cipher must
     * handle a partial final block.
     */
    private static final byte[] PLAIN = "an authenticator of 31 bytes ..".getBytes(StandardCharsets.US_ASCII);

    /**
     * Every byte equals the key length, so the 16- and 32-byte keys differ and stay the same from
     * run to run.
     */
    private static byte[] key(int size) {
        byte[] key = new byte[size];
        Arrays.fill(key, (byte) size);
        return key;
    }

    @Test
    public void aesEncryptsDecryptsAndEncodes() throws Exception {
        for (int size : new int[] { 16, 32 }) {
            // Etype 17 with a 16-byte key carries key version 3, and etype 18 with a 32-byte key
            // carries none, so the encoding is checked with the version both present and absent.
            EncryptionKey key = new EncryptionKey(key(size), size == 16 ? 17 : 18, size == 16 ? 3 : null);
            EncryptedData data = new EncryptedData(key, PLAIN, 11);

            CipherOperation op = new CipherOperation();
            // Decryption uses the same key usage 11 as encryption; with any other usage the
            // derived keys would not match.
            op.decrypt(data.getBytes(), key(size), null, 11);
            assertArrayEquals(PLAIN, op.decryptedData(null));
            // decrypt is given no etype, yet the operation reports the one the data was made with.
            assertEquals(key.getEType(), op.eType());
            // 16 + 31 + 12 = 59 bytes: a 16-byte confounder ahead of the plaintext and a 12-byte
            // checksum after it, with no padding.
            assertEquals(16 + PLAIN.length + 12, data.getBytes().length);

            EncryptedData parsed = new EncryptedData(new DerValue(data.asn1Encode()));
            assertEquals(key.getEType(), parsed.getEType());
            assertEquals(key.getKeyVersionNumber(), parsed.getKeyVersionNumber());
            assertArrayEquals(data.getBytes(), parsed.getBytes());
        }
    }

    @Test
    public void changedByteIsRefused() throws Exception {
        byte[] cipher = new EncryptedData(new EncryptionKey(key(16), 17, null), PLAIN, null, 22).getBytes();
        // One bit is flipped near the start and one in the final byte, which lies in the trailing
        // checksum. Each change must be refused with return code 31.
        for (int at : new int[] { 3, cipher.length - 1 }) {
            byte[] changed = cipher.clone();
            changed[at] ^= 1;
            try {
                new CipherOperation().decrypt(changed, key(16), null, 22);
                fail();
            } catch (KrbApErrException e) {
                assertEquals(31, e.returnCode());
            }
        }
    }

    @Test
    public void otherEncryptionTypes() throws Exception {
        // des3-cbc-sha1-kd reaches Des3EType.encrypt, which ends at its hidden cipher name
        try {
            new EncryptedData(new EncryptionKey(key(24), 16, null), PLAIN, 1);
            fail();
        } catch (KrbCryptoException expected) {
        }
        // rc4-hmac, and an aes128 etype with a 32 byte key, are refused
        for (EncryptionKey key : new EncryptionKey[] { new EncryptionKey(key(16), 23, null),
                new EncryptionKey(key(32), 17, null) }) {
            try {
                // Both keys must be refused with return code 14 before any data is produced.
                new EncryptedData(key, PLAIN, 1);
                fail();
            } catch (KrbException e) {
                assertEquals(14, e.returnCode());
            }
        }
    }
}
