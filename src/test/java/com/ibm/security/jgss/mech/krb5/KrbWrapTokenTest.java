/*
 * Tests wrap tokens for the AES etypes 17 and 18, written by KrbWrapToken2 and KrbWrapToken3 and
 * read by both of them and by the stream-based WrapTokenReader. For every key and privacy setting
 * it checks the 8-byte header, and checks that both writers give identical unsealed tokens that
 * end in the expected 12-byte checksum. Every reader must recover the message, the privacy flag
 * and sequence number 9. A second test corrupts the checksum, the ciphertext, the token id and the
 * clear sequence number, and expects a specific GSSException major for each.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CipherOperation;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class KrbWrapTokenTest {

    private static final byte[] MSG = "some application data".getBytes();

    /**
     * A key of the length each AES etype takes, filled with 7, so every run produces the same
     * tokens.
     */
    private static EncryptionKey key(int etype) {
        byte[] keyBytes = new byte[etype == 17 ? 16 : 32];
        Arrays.fill(keyBytes, (byte) 7);
        return new EncryptionKey(keyBytes, etype, null);
    }

    /** The initiator's token, written by KrbWrapToken2. */
    private static byte[] wrap(EncryptionKey key, boolean sealed) throws GSSException {
        // A mode-1 writer with sequence number 9. The one-byte last argument is 2 when sealed and
        // 0 otherwise, the same value the header test expects in the flags byte.
        return new KrbWrapToken2(1, MSG, 0, MSG.length, new MessageProp(0, false), 9, true, key,
                new byte[] { (byte) (sealed ? 2 : 0) }).wrap();
    }

    /**
     * Reads a raw, unframed token with a mode-2 KrbWrapToken2 and returns what unwrap produces.
     */
    private static TokenBase unwrap(byte[] token, EncryptionKey key) throws GSSException {
        return (TokenBase) new KrbWrapToken2(2, token, 0, token.length, new MessageProp(0, false), 0, false, key,
                null).unwrap();
    }

    @Test
    public void bothWritersAndReadersAgree() throws Exception {
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = key(etype);
            for (boolean sealed : new boolean[] { false, true }) {
                byte[] t2 = wrap(key, sealed);
                // KrbWrapToken3 gets exactly the same inputs, so its output can be compared byte
                // for byte.
                byte[] t3 = new KrbWrapToken3(1, MSG, 0, MSG.length, new MessageProp(0, false), 9, true, key,
                        new byte[] { (byte) (sealed ? 2 : 0) }).wrap();
                // TOK_ID 05 04, Flags (Sealed), filler FF, EC (checksum length unless sealed), RRC 0
                byte[] header = { 5, 4, (byte) (sealed ? 2 : 0), -1, 0, (byte) (sealed ? 0 : 12), 0, 0 };
                // Only the first 8 bytes are compared, because bytes 8 to 15 hold the sequence
                // number.
                assertArrayEquals(header, Arrays.copyOf(t2, 8));
                if (!sealed) {
                    // Unsealed output of the two writers must be identical; sealed tokens are
                    // checked only through what the readers recover.
                    assertArrayEquals(t2, t3);
                    // checksum over data then header with EC zero, usage 24 (initiator seal)
                    byte[] signed = Arrays.copyOf(MSG, MSG.length + 16);
                    System.arraycopy(t2, 0, signed, MSG.length, 16);
                    // Offset 5 of the header copy is the EC byte, which is 12 in the sent token;
                    // setting it to zero gives the bytes the checksum covers.
                    signed[MSG.length + 5] = 0;
                    // The checksum is the token's last 12 bytes.
                    assertArrayEquals(CipherOperation.checksum(key.getBytes(), 24, signed),
                            Arrays.copyOfRange(t2, t2.length - 12, t2.length));
                }
                // All three readers take the same token. The stream reader gets t2 as two streams
                // joined after byte 10, so its read must continue across the break.
                TokenBase[] readers = {
                    new KrbWrapToken2(2, t2, 0, t2.length, new MessageProp(0, false), 0, false, key, null),
                    new KrbWrapToken3(2, t3, 0, t3.length, new MessageProp(0, false), 0, false, key, null),
                    // a stream whose bytes come in two parts
                    new WrapTokenReader(2, null, new SequenceInputStream(new ByteArrayInputStream(t2, 0, 10),
                            new ByteArrayInputStream(t2, 10, t2.length - 10)), new MessageProp(0, false), 0, false,
                            key) };
                for (TokenBase reader : readers) {
                    TokenBase in = (TokenBase) reader.unwrap();
                    assertArrayEquals(MSG, in.getPayload());
                    // The recovered privacy flag must equal the sealed setting the writer was
                    // given.
                    assertEquals(sealed, in.messageProp.getPrivacy());
                    assertEquals(9, in.seqNum);
                }
            }
        }
    }

    @Test
    public void changedTokensAreRefused() throws Exception {
        EncryptionKey key = key(17);
        byte[] plain = wrap(key, false);
        // Corrupts the last checksum byte of an unsealed token.
        plain[plain.length - 1] ^= 1;
        byte[] sealed = wrap(key, true);
        // Byte 20 lies past the 16-byte header, inside the sealed part.
        sealed[20] ^= 1;
        byte[] notWrap = wrap(key, false);
        // Changes the token id from 05 04 to 04 04, the id of the MIC tokens in KrbTokenTest.
        notWrap[0] = 4;
        // Expected majors, in the order of tokens: BAD_MIC for the checksum, FAILURE for the
        // changed ciphertext, DEFECTIVE_TOKEN for the wrong id.
        int[] majors = { GSSException.BAD_MIC, GSSException.FAILURE, GSSException.DEFECTIVE_TOKEN };
        byte[][] tokens = { plain, sealed, notWrap };
        for (int i = 0; i < tokens.length; i++) {
            try {
                unwrap(tokens[i], key);
                fail("a changed token was accepted");
            } catch (GSSException e) {
                assertEquals(majors[i], e.getMajor());
            }
        }
        // a sealed token whose clear SND_SEQ no longer matches its encrypted header copy
        sealed = wrap(key, true);
        // Byte 8 is the first byte of the clear sequence number; the sealed part is left
        // unchanged.
        sealed[8] ^= 1;
        TokenBase[] readers = {
            new KrbWrapToken2(2, sealed, 0, sealed.length, new MessageProp(0, false), 0, false, key, null),
            new KrbWrapToken3(2, sealed, 0, sealed.length, new MessageProp(0, false), 0, false, key, null) };
        for (TokenBase reader : readers) {
            try {
                reader.unwrap();
                fail("a changed header was accepted");
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
        }
    }
}
