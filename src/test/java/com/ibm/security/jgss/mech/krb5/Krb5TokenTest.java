/*
 * Exercises Krb5Token, the factory and codec for tokens made with DES3 (etype 16), DES (etype 3)
 * and RC4 (etype 23) keys. It checks how a QOP and a key map to a context's sign and seal
 * algorithms, which class create and createFromStream return, and the eight-byte header each
 * wrapper builds. It also checks how parseToken splits a raw token into header, sequence number,
 * checksum and payload. Finally, wrap and unwrap from an array or from a stream must each end in a
 * FAILURE whose minor string names NoSuchAlgorithmException. Helpers build wrappers and synthetic
 * tokens whose fields are told apart by fill bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5TokenTest {

    /**
     * Keys of etypes 16, 3 and 23, with 24, 8 and 16 key bytes; in these tests the etype alone
     * decides the algorithms and token classes.
     */
    private static final EncryptionKey DES3 = new EncryptionKey(new byte[24], 16, null);
    private static final EncryptionKey DES = new EncryptionKey(new byte[8], 3, null);
    private static final EncryptionKey RC4 = new EncryptionKey(new byte[16], 23, null);
    /**
     * Headers that buildHeader must produce for a sealing wrapper of each key.
     * parseTokenSplitsFields also feeds DES3_HEADER back in, and from it parseToken reports sign
     * algorithm 5 and seal algorithm 8.
     */
    private static final byte[] DES3_HEADER = { 2, 1, 4, 0, 2, 0, -1, -1 };
    private static final byte[] DES_HEADER = { 2, 1, 0, 0, 0, 0, -1, -1 };
    private static final byte[] RC4_HEADER = { 2, 1, 0x11, 0, 0x10, 0, -1, -1 };

    /** qop 0 follows the key's etype, 9 keeps the key's sign algorithm unsealed, 6 to 8 are fixed. */
    @Test
    public void selectAlgorithm() throws GSSException {
        // Example row {9, 23, 4, 9}: QOP 9 with the RC4 key keeps the sign algorithm 4 that QOP 0
        // gives RC4, and reports 9 as the seal value.
        int[][] cases = { // qop, etype, sign algorithm, seal algorithm
            { 0, 16, 5, 8 }, { 0, 23, 4, 7 }, { 0, 3, 2, 6 }, { 6, 16, 2, 6 }, { 7, 3, 4, 7 }, { 8, 23, 5, 8 },
            { 9, 16, 5, 9 }, { 9, 23, 4, 9 }, { 9, 3, 2, 9 } };
        for (int[] c : cases) {
            // The nested conditional maps the etype column to a key constant; any etype other than
            // 16 or 23 falls through to DES.
            Krb5Context context = Krb5Token.selectAlgorithm(c[0], c[1] == 16 ? DES3 : c[1] == 23 ? RC4 : DES);
            assertEquals(c[2], context.getAlgorithm());
            assertEquals(c[3], context.getQop());
        }
        try {
            // QOP 1 matches no row of the table and must be rejected with BAD_QOP.
            Krb5Token.selectAlgorithm(1, DES3);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }

    @Test
    public void createPicksTokenClassByKey() throws GSSException {
        // Parallel arrays: index i gives the key, the expected array-based class and the expected
        // stream-based class. DES3 and DES share classes, while RC4 gets its own.
        EncryptionKey[] keys = { DES3, DES, RC4 };
        Class<?>[] arrays = { ByteArrayWrapToken.class, ByteArrayWrapToken.class, Krb5WrapToken.class };
        Class<?>[] streams = { StreamWrapToken.class, StreamWrapToken.class, Rc4StreamWrapToken.class };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(arrays[i], wrapper(keys[i], true).getClass());
            // The stream is empty, so the expected class here depends on the key alone.
            assertEquals(streams[i], Krb5Token.createFromStream(2, new ByteArrayInputStream(new byte[0]),
                    new MessageProp(true), 0, true, keys[i]).getClass());
        }
    }

    @Test
    public void buildHeader() throws GSSException {
        assertArrayEquals(DES3_HEADER, wrapper(DES3, true).buildHeader());
        assertArrayEquals(DES_HEADER, wrapper(DES, true).buildHeader());
        // With privacy off, bytes 4 and 5 of the RC4 wrapper's header are 0xFF, where the sealing
        // RC4_HEADER has 0x10 and 0.
        assertArrayEquals(new byte[] { 2, 1, 0x11, 0, -1, -1, -1, -1 }, wrapper(RC4, false).buildHeader());
    }

    /** The checksum is 20 bytes for DES3-KD sealing or an unsealed token of a DES3 context, else 8. */
    @Test
    public void parseTokenSplitsFields() throws Exception {
        Krb5Token des3 = wrapper(DES3, true);
        // This token is 41 bytes: the 8 header bytes, eight 1s as the sequence number, twenty 2s
        // as the checksum and five 3s as the payload, so each getter is checked by its fill value.
        ParsedToken2 parsed = des3.parseToken(token(DES3_HEADER, 20, 5));
        assertEquals(5, parsed.getAlgorithm());
        assertEquals(8, parsed.getSealAlgorithm());
        assertArrayEquals(DES3_HEADER, parsed.getHeader());
        assertArrayEquals(filled(8, 1), parsed.getSeqNumber());
        assertArrayEquals(filled(20, 2), parsed.getChecksum());
        assertArrayEquals(filled(5, 3), parsed.getPayload());
        byte[] unsealed = { 2, 1, 4, 0, -1, -1, -1, -1 };
        // The unsealed header on the DES3 wrapper still yields a 20-byte checksum, as the method
        // comment requires.
        assertArrayEquals(filled(20, 2), des3.parseToken(token(unsealed, 20, 0)).getChecksum());
        // For the DES header the checksum is 8 bytes, at offsets 16 to 23, and the 8 bytes after
        // it are payload.
        parsed = wrapper(DES, true).parseToken(token(DES_HEADER, 8, 8));
        assertArrayEquals(filled(8, 2), parsed.getChecksum());
        assertArrayEquals(filled(8, 3), parsed.getPayload());
        try {
            // A 19-byte checksum with no body makes a 35-byte token, one byte short of the 36 that
            // a 20-byte checksum needs, so parseToken must report DEFECTIVE_TOKEN.
            des3.parseToken(token(DES3_HEADER, 19, 0));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    /** Wrapping, and unwrapping from an array or a stream, end at the first hidden algorithm name. */
    @Test
    public void wrapAndUnwrapEndAtHiddenNames() throws GSSException {
        EncryptionKey[] keys = { DES3, DES, RC4 };
        // Each token pairs a header with a checksum of the length that header needs, plus 16
        // payload bytes.
        byte[][] tokens = { token(DES3_HEADER, 20, 16), token(DES_HEADER, 8, 16), token(RC4_HEADER, 8, 16) };
        for (int i = 0; i < keys.length; i++) {
            EncryptionKey key = keys[i];
            // Both unwrap paths read the mechanism framing, so each raw token is wrapped in a
            // TokenHeader with the Kerberos mechanism OID.
            byte[] framed = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokens[i]).asn1Encode();
            // key and framed are fresh locals on each pass, so the lambdas capture this
            // iteration's values.
            endsAtHiddenName(() -> wrapper(key, true).wrap());
            endsAtHiddenName(() -> Krb5Token.create(2, framed, 0, framed.length, new MessageProp(true), 0, true, key)
                    .unwrap());
            endsAtHiddenName(() -> Krb5Token.createFromStream(2, new ByteArrayInputStream(framed),
                    new MessageProp(true), 0, true, key).unwrap());
        }
    }

    private interface Op {
        void run() throws Exception;
    }

    /**
     * Passes only when op throws a GSSException with major FAILURE whose minor string contains
     * NoSuchAlgorithmException. A normal return fails the test, and so does any other exception.
     * The minor string serves as the assertion message.
     */
    private static void endsAtHiddenName(Op op) {
        try {
            op.run();
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
            assertTrue(e.getMinorString(), e.getMinorString().contains("NoSuchAlgorithmException"));
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    private static Krb5Token wrapper(EncryptionKey key, boolean privacy) throws GSSException {
        // A mode-1 wrapper, the mode these tests use to build outgoing tokens, over five zero
        // bytes with sequence number 7 and the given privacy flag.
        return Krb5Token.create(1, new byte[5], 0, 5, new MessageProp(privacy), 7, true, key);
    }

    /**
     * Layout: header at 0 to 7, 1s at 8 to 15, then checksumLength 2s, then bodyLength 3s. Only
     * the first 8 header bytes are copied, so the header must be at least 8 long.
     */
    private static byte[] token(byte[] header, int checksumLength, int bodyLength) {
        byte[] token = new byte[16 + checksumLength + bodyLength];
        System.arraycopy(header, 0, token, 0, 8);
        Arrays.fill(token, 8, 16, (byte) 1);
        Arrays.fill(token, 16, 16 + checksumLength, (byte) 2);
        Arrays.fill(token, 16 + checksumLength, token.length, (byte) 3);
        return token;
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
