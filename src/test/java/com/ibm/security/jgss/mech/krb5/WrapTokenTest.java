/*
 * Tests WrapToken, the MIC path for DES3, DES and RC4 keys. It covers how selectTokenType maps a
 * QOP and a key to algorithms, the class createWrapToken returns, the header assembleToken emits,
 * and how parseHeader splits a token. It also checks which operations end in a
 * NoSuchAlgorithmException, and that only tokens of sign algorithm 4 are accepted for that
 * algorithm. For RC4, receive verifies a fixed checksum over a fixed message, and a one-bit change
 * must give BAD_MIC. Helpers build tokens in modes 1 to 3 and synthetic tokens with fill bytes.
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
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class WrapTokenTest {

    private static final EncryptionKey DES3 = new EncryptionKey(new byte[24], 16, null);
    private static final EncryptionKey DES = new EncryptionKey(new byte[8], 3, null);
    /**
     * An RC4 key with distinct bytes; the fixed checksum in rc4ReceiveChecksHmacMd5Checksum
     * verifies only with this key.
     */
    private static final EncryptionKey RC4 = new EncryptionKey(HexFormat.of().parseHex("0102030405060708090a0b0c0d0e0f10"),
            23, null);
    /**
     * Headers assembleToken must emit: the id bytes 1 1, two bytes that depend on the key, then
     * four 0xFF bytes.
     */
    private static final byte[] DES3_HEADER = { 1, 1, 4, 0, -1, -1, -1, -1 };
    private static final byte[] DES_HEADER = { 1, 1, 0, 0, -1, -1, -1, -1 };
    private static final byte[] RC4_HEADER = { 1, 1, 0x11, 0, -1, -1, -1, -1 };

    @Test
    public void selectTokenType() throws GSSException {
        int[][] cases = { // qop, etype, sign algorithm, seal algorithm
            { 0, 16, 5, 8 }, { 0, 23, 4, 7 }, { 0, 3, 2, 6 }, { 2, 16, 2, 6 }, { 4, 3, 4, 7 }, { 5, 23, 5, 8 } };
        for (int[] c : cases) {
            Krb5Context context = WrapToken.selectTokenType(c[0], c[1] == 16 ? DES3 : c[1] == 23 ? RC4 : DES);
            assertEquals(c[2], context.getAlgorithm());
            assertEquals(c[3], context.getQop());
        }
        try {
            // QOP 3 has no row and must be rejected with BAD_QOP.
            WrapToken.selectTokenType(3, DES3);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }

    @Test
    public void createWrapTokenPicksClassByKey() throws GSSException {
        EncryptionKey[] keys = { DES3, DES, RC4 };
        // Parallel arrays: mode 1 over an array gives the first class, mode 2 over an empty stream
        // gives the second, and DES3 and DES share both classes.
        Class<?>[] arrays = { ConfidentialWrapToken.class, ConfidentialWrapToken.class, DefaultWrapToken.class };
        Class<?>[] streams = { ConfidentialStreamWrapToken.class, ConfidentialStreamWrapToken.class,
            DefaultStreamWrapToken.class };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(arrays[i], mic(1, keys[i], new byte[5]).getClass());
            assertEquals(streams[i], WrapToken.createWrapToken(2, new ByteArrayInputStream(new byte[0]),
                    new MessageProp(false), 0, true, keys[i]).getClass());
        }
    }

    @Test
    public void assembleToken() throws GSSException {
        assertArrayEquals(DES3_HEADER, mic(1, DES3, new byte[5]).assembleToken());
        assertArrayEquals(DES_HEADER, mic(1, DES, new byte[5]).assembleToken());
        assertArrayEquals(RC4_HEADER, mic(1, RC4, new byte[5]).assembleToken());
    }

    /** The checksum is 20 bytes for sign algorithm 5, else 8. */
    @Test
    public void parseHeaderSplitsFields() throws Exception {
        WrapToken token = mic(1, DES3, new byte[5]);
        // This token is 36 bytes: the header, eight 1s as sequence bytes and twenty 2s as the
        // checksum. getMac returns the header and getPayload returns the checksum.
        TokenFields fields = token.parseHeader(token(DES3_HEADER, 20));
        assertEquals(5, fields.getTokenType());
        assertArrayEquals(DES3_HEADER, fields.getMac());
        assertArrayEquals(filled(8, 1), fields.getSeqBytes());
        assertArrayEquals(filled(20, 2), fields.getPayload());
        // The RC4 header gives type 4 and therefore an 8-byte checksum.
        fields = token.parseHeader(token(RC4_HEADER, 8));
        assertEquals(4, fields.getTokenType());
        assertArrayEquals(filled(8, 2), fields.getPayload());
        try {
            // A DES3 header needs 20 checksum bytes; with only 8 the token is 12 bytes short, and
            // parseHeader reports FAILURE.
            token.parseHeader(token(DES3_HEADER, 8));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }

    /** wrap, unwrap (array and stream) and receive end at the first hidden algorithm name. */
    @Test
    public void operationsEndAtHiddenNames() throws GSSException {
        EncryptionKey[] keys = { DES3, DES, RC4 };
        byte[][] tokens = { token(DES3_HEADER, 20), token(DES_HEADER, 8), token(RC4_HEADER, 8) };
        for (int i = 0; i < keys.length; i++) {
            EncryptionKey key = keys[i];
            byte[] token = tokens[i];
            // Both unwrap paths read the mechanism framing, so the token is wrapped with the
            // Kerberos OID.
            byte[] framed = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, token).asn1Encode();
            endsAtHiddenName(() -> mic(1, key, new byte[5]).wrap());
            endsAtHiddenName(() -> mic(2, key, framed).unwrap());
            endsAtHiddenName(() -> WrapToken.createWrapToken(2, new ByteArrayInputStream(framed),
                    new MessageProp(false), 0, true, key).unwrap());
            // receive is tried only for DES3 and DES; for RC4 it verifies the checksum instead, as
            // rc4ReceiveChecksHmacMd5Checksum shows.
            if (key != RC4) {
                // The token's header with an 8-byte zero checksum, checked against five message
                // bytes.
                endsAtHiddenName(() -> received(key, token, new byte[8]).receive(new byte[5], 0, 5));
            }
        }
    }

    /** Only a token made for sign algorithm 4 accepts it. */
    @Test
    public void signAlgorithm4OnlyForRc4Tokens() throws GSSException {
        byte[] framed = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, token(RC4_HEADER, 8)).asn1Encode();
        try {
            // The RC4 header asks for sign algorithm 4, which the DES token must refuse with
            // BAD_QOP.
            mic(2, DES, framed).unwrap();
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }

    /** The RC4-HMAC MIC checksum (RFC 4757, usage 15) needs no hidden name: receive checks it. */
    @Test
    public void rc4ReceiveChecksHmacMd5Checksum() throws GSSException {
        byte[] message = "message".getBytes();
        // The expected checksum of "message" under the RC4 key; receive must accept it as given.
        byte[] checksum = HexFormat.of().parseHex("ee813e05417bde44");
        received(RC4, RC4_HEADER, checksum).receive(message, 0, message.length);
        // Flips the lowest bit of the first checksum byte, so verification must fail with BAD_MIC.
        checksum[0] ^= 1;
        try {
            received(RC4, RC4_HEADER, checksum).receive(message, 0, message.length);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MIC, e.getMajor());
        }
    }

    private interface Op {
        void run() throws Exception;
    }

    /**
     * Passes only when op throws a GSSException with major FAILURE whose minor string contains
     * NoSuchAlgorithmException; a normal return or any other exception fails the test.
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

    private static WrapToken mic(int mode, EncryptionKey key, byte[] data) throws GSSException {
        // Privacy off and sequence number 7. The mode decides the role: 1 builds a token over
        // data, 2 reads framed data, and 3 is used by received.
        return WrapToken.createWrapToken(mode, data, 0, data.length, new MessageProp(false), 7, true, key);
    }

    /** A received token holding the header and checksum that unwrap would have parsed. */
    private static WrapToken received(EncryptionKey key, byte[] token, byte[] checksum) throws GSSException {
        // A mode-3 token over empty data. Its signature field is then set to the token's first 8
        // bytes and its data field to the checksum, the two fields receive checks.
        WrapToken received = mic(3, key, new byte[0]);
        received.signature = Arrays.copyOf(token, 8);
        received.data = checksum;
        return received;
    }

    private static byte[] token(byte[] header, int checksumLength) {
        // Layout: the 8 header bytes, eight 1s, then checksumLength 2s; for example
        // token(RC4_HEADER, 8) is 24 bytes.
        byte[] token = new byte[16 + checksumLength];
        System.arraycopy(header, 0, token, 0, 8);
        Arrays.fill(token, 8, 16, (byte) 1);
        Arrays.fill(token, 16, token.length, (byte) 2);
        return token;
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
