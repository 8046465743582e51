/*
 * Checks SequenceNumberCipher for AES keys, where a sequence number becomes eight bytes that
 * checksumSeqNumber and decryptSeqNumber both turn back into the number. For DES and DES3 keys,
 * encrypting and decrypting a sequence number must each end in FAILURE, and checksumSeqNumber must
 * also fail with FAILURE for a DES3 key.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class SequenceNumberCipherTest {

    @Test
    public void aesSequenceNumbersComeBack() throws Exception {
        // One instance serves both AES etypes, so it holds no per-key state that these calls
        // disturb.
        SequenceNumberCipher cipher = new SequenceNumberCipher();
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = new EncryptionKey(new byte[etype == 17 ? 16 : 32], etype, null);
            byte[] seq = cipher.encodeSeqNumber(0x01020304, true, key);
            // 0x01020304 comes out as its little-endian bytes 4, 3, 2, 1 followed by four zero
            // bytes.
            assertArrayEquals(new byte[] { 4, 3, 2, 1, 0, 0, 0, 0 }, seq);
            assertEquals(0x01020304, cipher.checksumSeqNumber(seq, false, key));
            // decryptSeqNumber returns the number even with a null third argument.
            assertEquals(0x01020304, cipher.decryptSeqNumber(seq, false, null, key));
        }
    }

    @Test
    public void desAndDes3EndAtTheHiddenCipherNames() throws Exception {
        SequenceNumberCipher cipher = new SequenceNumberCipher();
        EncryptionKey des = new EncryptionKey(new byte[8], 3, null);
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        for (EncryptionKey key : new EncryptionKey[] { des, des3 }) {
            try {
                // For DES and DES3 both directions must fail with FAILURE.
                cipher.encryptSeqNumber(5, true, new byte[8], key);
                fail("hidden cipher name reached no exception");
            } catch (GSSException e) {
                assertEquals(GSSException.FAILURE, e.getMajor());
            }
            try {
                cipher.decryptSeqNumber(new byte[8], true, new byte[8], key);
                fail("hidden cipher name reached no exception");
            } catch (GSSException e) {
                assertEquals(GSSException.FAILURE, e.getMajor());
            }
        }
        try {
            // checksumSeqNumber is expected to fail with FAILURE for a DES3 key.
            cipher.checksumSeqNumber(new byte[8], true, des3);
            fail("only AES sequence numbers are read as they are");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
