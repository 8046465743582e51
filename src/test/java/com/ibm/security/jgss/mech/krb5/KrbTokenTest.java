/*
 * Tests KrbToken, the MIC token for the AES etypes 17 and 18. A token written by wrapToken in mode
 * 1 is framed, read back through readToken in mode 2 and unwrapped. processPayload then checks the
 * message against the token's checksum. The tests also pin the exact 16-byte header and the
 * 12-byte checksum, require that unmarshal tracing prints the message but not the key, and require
 * that a DES3 key is refused with BAD_QOP on both the write and the read side.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CipherOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class KrbTokenTest {

    private static final byte[] MSG = "a message to sign".getBytes();

    /**
     * Reads a framed token from a stream with a mode-2 reader with privacy off, and casts what
     * unwrap returns back to KrbToken.
     */
    private static KrbToken read(byte[] framed, EncryptionKey key) throws GSSException {
        return (KrbToken) KrbToken.readToken(2, new ByteArrayInputStream(framed), new MessageProp(0, false), 0,
                false, key, null).unwrap();
    }

    @Test
    public void micTokensOfBothAesKeysVerify() throws Exception {
        for (int etype : new int[] { 17, 18 }) {
            // The key length follows the etype: 16 bytes for 17 and 32 for 18. Filling with the
            // etype value makes the two keys differ.
            byte[] keyBytes = new byte[etype == 17 ? 16 : 32];
            Arrays.fill(keyBytes, (byte) etype);
            EncryptionKey key = new EncryptionKey(keyBytes, etype, null);
            // Sequence number 0x01020304 makes its big-endian bytes 1, 2, 3, 4 easy to spot at the
            // end of the header.
            KrbToken out = KrbToken.wrapToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 0x01020304, true,
                    key, new byte[] { 0 });
            byte[] token = out.wrap();
            // 28 bytes is the 16-byte header plus the 12-byte checksum; the message itself is not
            // carried in the token.
            assertEquals(28, token.length);
            byte[] header = Arrays.copyOf(token, 16);
            // TOK_ID 04 04, Flags, 5 filler bytes, 64-bit big-endian SND_SEQ
            assertArrayEquals(new byte[] { 4, 4, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 1, 2, 3, 4 }, header);
            // SGN_CKSUM: hmac-sha1-96-aes over message then header, usage 25 (initiator sign)
            byte[] signed = Arrays.copyOf(MSG, MSG.length + 16);
            // Builds the expected checksum input by copying the header after the message, in a
            // buffer sized for both.
            System.arraycopy(header, 0, signed, MSG.length, 16);
            assertArrayEquals(CipherOperation.checksum(keyBytes, 25, signed), Arrays.copyOfRange(token, 16, 28));

            // out.wrapToken adds the mechanism framing that readToken expects on the stream.
            KrbToken in = read(out.wrapToken(token), key);
            // The original message must verify, after which the sequence number written by the
            // sender can be read.
            in.processPayload(MSG, 0, MSG.length);
            assertEquals(0x01020304, in.getSeqNumber());
            byte[] changed = MSG.clone();
            // Flipping one bit of the first message byte must make verification fail with BAD_MIC.
            changed[0] ^= 1;
            try {
                in.processPayload(changed, 0, changed.length);
                fail("a changed message verified");
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
        }
    }

    /** Unmarshal tracing dumps the message and checksums, never the session key. */
    @Test
    public void tracingLeavesTheKeyOut() throws Exception {
        // A 0x5a fill makes the key easy to recognise, because its hex dump contains "5A 5A 5A
        // 5A", the text the last assertion looks for.
        byte[] keyBytes = new byte[16];
        Arrays.fill(keyBytes, (byte) 0x5a);
        EncryptionKey key = new EncryptionKey(keyBytes, 17, null);
        KrbToken out = KrbToken.wrapToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 1, true, key,
                new byte[] { 0 });
        // The token is built and read before tracing is switched on, so only processPayload's
        // output is captured.
        KrbToken in = read(out.wrapToken(out.wrap()), key);
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing PrintStream makes each trace line reach printed before the assertions
        // run.
        System.setOut(new PrintStream(printed, true));
        // The finally block clears this category and restores System.out even if processPayload
        // throws, so no other test runs with tracing on or with stdout redirected.
        Krb5TokenBase.debug.set(Debug.OPTS_CAT_UNMARSHAL);
        try {
            in.processPayload(MSG, 0, MSG.length);
        } finally {
            Krb5TokenBase.debug.unset(Debug.OPTS_CAT_UNMARSHAL);
            System.setOut(saved);
        }
        // The message must appear in the trace, matched on its first 16 characters.
        assertTrue(printed.toString().contains("a message to sig"));
        assertFalse(printed.toString().contains("5A 5A 5A 5A"));
    }

    @Test
    public void otherEncryptionTypesAreRefused() throws Exception {
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        try {
            // etype 16 is not one of the two AES types, so wrapToken must refuse it with BAD_QOP.
            KrbToken.wrapToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 1, true, des3, null);
            fail("a des3 key wrapped");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
        try {
            // The stream is empty, yet the expected major is BAD_QOP, so the key is refused before
            // any token byte matters.
            KrbToken.readToken(2, new ByteArrayInputStream(new byte[0]), new MessageProp(0, false), 0, false, des3,
                    null);
            fail("a des3 key read");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }
}
