/*
 * Tests TokenParser, which builds and parses the context-establishment tokens: an AP-REQ with a
 * GSS checksum, AP-REP and KRB-ERROR, each starting with a two-byte token id. The AP-REQ tests
 * decrypt the authenticator with the shared session key through CipherOperation and inspect its
 * DER fields, including the client realm chosen with and without a krb5.conf. Other tests cover
 * dispatch on the token id, the 24-byte checksum data read by parseFields, Krb5TokenErrorUtil on
 * error tokens, and mechanism framing in Krb5TokenBase.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.CipherOperation;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenParserTest {

    /**
     * A 32-byte session key of etype 18, used for tickets, credentials, the AP-REP and the
     * authenticator decryption.
     */
    static final byte[] SESSION_KEY = new byte[32];
    static final EncryptionKey KEY = new EncryptionKey(SESSION_KEY, 18, null);

    static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name);
    }

    /**
     * Returns a new array of the token id followed by the body.
     */
    static byte[] concat(byte[] id, byte[] body) {
        return ByteBuffer.allocate(id.length + body.length).put(id).put(body).array();
    }

    private static byte[] errorToken() throws Exception {
        // An error with code 41, text "integrity" and e-data {1, 2}; later tests read these values
        // back.
        KRBError error = new KRBError(new KerberosTime(1000L), 5, 41, name("host/server@EXAMPLE.COM"), "integrity",
                new byte[] { 1, 2 });
        return concat(TokenParser.TOK_ID_KRB_ERROR, error.asn1Encode());
    }

    private static byte[] repToken() throws Exception {
        // An AP-REP whose encrypted part is made with KEY, so its etype reads back as 18.
        return concat(TokenParser.TOK_ID_AP_REP, new APRep(new EncryptedData(KEY, new byte[] { 5 }, 12)).asn1Encode());
    }

    @Test
    public void buildsTheApReqTokenWithTheGssChecksum() throws Exception {
        PrincipalName server = name("host/server@EXAMPLE.COM");
        Ticket ticket = new Ticket(server, new EncryptedData(KEY, new byte[] { 1, 2, 3 }, 2));
        Credentials creds = new Credentials(ticket, name("alice@EXAMPLE.COM"), server, KEY);
        // A mode-1 parser that builds an AP-REQ from the credentials, with sequence number 7 and
        // flags 0x22; both values are found again inside the authenticator.
        byte[] token = new TokenParser(1, null, creds, 7, null, 0x22, null, null).wrap();
        assertArrayEquals(TokenParser.TOK_ID_AP_REQ, new byte[] { token[0], token[1] });

        // The AP-REQ DER begins after the two-byte token id.
        APReq req = new APReq(java.util.Arrays.copyOfRange(token, 2, token.length));
        assertEquals("host/server@EXAMPLE.COM", req.ticket.sname.toString());
        DerValue[] auth = authenticatorOf(token);
        // Authenticator element 3 holds the checksum: its first field is the type 0x8003 and its
        // second is the checksum data.
        DerValue[] cksum = auth[3].getExplicit(3).getElements(-1);
        assertEquals(0x8003, cksum[0].getExplicit(0).getInteger());
        ByteBuffer data = ByteBuffer.wrap(cksum[1].getExplicit(1).getOctetString()).order(ByteOrder.LITTLE_ENDIAN);
        // 24 bytes: a 4-byte little-endian length of 16, sixteen zero bytes (the same value as
        // ChannelBindingDigest.zeroDigest), then the 4-byte flags at offset 20.
        assertEquals(24, data.remaining());
        assertEquals(16, data.getInt());
        assertArrayEquals(new byte[16], java.util.Arrays.copyOfRange(data.array(), 4, 20));
        assertEquals(0x22, data.getInt(20));
        // Authenticator element 6, explicit tag 7, holds the sequence number 7 given to the
        // constructor.
        assertEquals("seq-number", 7, auth[6].getExplicit(7).getInteger());
    }

    /**
     * Strips the token id, parses the AP-REQ, decrypts its authenticator with SESSION_KEY and key
     * usage 11, and returns the DER elements of the plaintext.
     */
    private static DerValue[] authenticatorOf(byte[] token) throws Exception {
        APReq req = new APReq(java.util.Arrays.copyOfRange(token, 2, token.length));
        CipherOperation aes = new CipherOperation();
        aes.decrypt(req.authenticator.getBytes(), SESSION_KEY, null, 11);
        return new DerValue(aes.decryptedData(null)).getElements(2);
    }

    @Test
    public void realmlessClientTakesTheDefaultRealmElseTheServers() throws Exception {
        java.io.File conf = java.io.File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        // A temporary krb5.conf whose only setting is a default realm.
        java.nio.file.Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = DEFAULT.TEST\n");
        PrincipalName server = name("host/server.example.com@EXAMPLE.COM");
        Ticket ticket = new Ticket(server, new EncryptedData(KEY, new byte[] { 1 }, 2));
        // The client principal has no realm, so the parser has to pick one.
        Credentials creds = new Credentials(ticket, name("carol"), server, KEY);
        String[] expected = { "DEFAULT.TEST", "EXAMPLE.COM" };
        // The second path does not exist; with no configuration found, the client realm must fall
        // back to the server's realm.
        String[] confs = { conf.getPath(), "/nonexistent/krb5.conf" };
        try {
            for (int i = 0; i < confs.length; i++) {
                // The config path is read from this system property. The finally block clears it
                // so later tests do not pick up the temporary file.
                System.setProperty(Config.CONFIG_PROPERTY, confs[i]);
                DerValue[] auth = authenticatorOf(new TokenParser(1, null, creds, 0, null, 0, null, null).wrap());
                // Authenticator element 1, explicit tag 1, holds the client realm.
                assertEquals(expected[i], auth[1].getExplicit(1).getGeneralString());
            }
        } finally {
            System.clearProperty(Config.CONFIG_PROPERTY);
        }
    }

    @Test
    public void parsesEachTokenKindByItsId() throws Exception {
        PrincipalName server = name("host/server@EXAMPLE.COM");
        Ticket ticket = new Ticket(server, new EncryptedData(KEY, new byte[] { 1 }, 2));
        byte[] reqToken = new TokenParser(1, null, new Credentials(ticket, name("alice@EXAMPLE.COM"), server, KEY),
                0, null, 0, null, null).wrap();
        // A mode-2 parser over the whole token; unwrap picks the token kind from the id and
        // records it as the state.
        TokenParser req = (TokenParser) new TokenParser(2, reqToken, 0, reqToken.length).unwrap();
        assertEquals(TokenParser.TYPE_AP_REQ, req.getState());
        assertNotNull(req.getApReq());

        byte[] rep = repToken();
        TokenParser parsedRep = (TokenParser) new TokenParser(2, rep, 0, rep.length).unwrap();
        assertEquals(TokenParser.TYPE_AP_REP, parsedRep.getState());
        assertEquals(18, parsedRep.getApRep().encPart.getEType());

        byte[] err = errorToken();
        // The error token sits behind two filler bytes and is parsed from offset 2 with its own
        // length, so the parser must honour the offset.
        byte[] framed = concat(new byte[] { 9, 9 }, err);
        TokenParser parsedErr = (TokenParser) new TokenParser(2, framed, 2, err.length).unwrap();
        assertEquals(41, parsedErr.getKrbError().errorCode);
        try {
            // Asking an error token for the AP-REQ must fail with UNAVAILABLE instead of returning
            // null.
            parsedErr.getApReq();
            fail("an error token has no AP-REQ");
        } catch (GSSException e) {
            assertEquals(GSSException.UNAVAILABLE, e.getMajor());
        }

        // Id 05 00 is none of the three known ids, so unwrap must report DEFECTIVE_TOKEN.
        byte[] unknown = { 5, 0, 0x30, 0 };
        try {
            new TokenParser(2, unknown, 0, unknown.length).unwrap();
            fail("unknown token id accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
        try {
            // A mode-1 parser must refuse to unwrap with FAILURE even though the AP-REP token
            // itself is valid.
            new TokenParser(1, rep, 0, rep.length).unwrap();
            fail("only a version-2 parser parses");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }

    @Test
    public void parseFieldsReadsConfounderAndFlags() throws Exception {
        // Layout parseFields reads, little-endian: length 16, a 16-byte confounder holding 1 to
        // 16, then the flags 0x3e.
        ByteBuffer data = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(16).put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }).putInt(0x3e);
        // Mode 3 with a null AP-REQ; parseFields works on the bytes it is given.
        TokenParser parser = new TokenParser(3, (APReq) null);
        parser.parseFields(data.array());
        assertEquals(0x3e, parser.getFlags());
        // The confounder keeps its byte order, so its last byte is 16.
        assertEquals(16, parser.getConfounder()[15]);
        try {
            // 20 bytes is shorter than the 24 the layout needs, so parseFields must report
            // DEFECTIVE_TOKEN.
            parser.parseFields(new byte[20]);
            fail("short data accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
        // The data is still 24 bytes long, but its stated confounder length becomes 12 instead of
        // 16.
        data.putInt(0, 12);
        try {
            parser.parseFields(data.array());
            fail("wrong confounder length accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void errorUtilTellsErrorTokens() throws Exception {
        byte[] err = errorToken();
        // The utility takes the id-prefixed error token by array, offset and length.
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(err, 0, err.length);
        assertTrue(util.isErrorToken());
        assertEquals(41, util.getErrorCode());
        assertEquals("integrity", util.getErrorString());
        assertArrayEquals(new byte[] { 1, 2 }, util.getEData());
        byte[] rep = repToken();
        // An AP-REP token must not be taken for an error token.
        assertFalse(new Krb5TokenErrorUtil(rep, 0, rep.length).isErrorToken());
    }

    @Test
    public void framesTokensWithTheKerberosMechanism() throws Exception {
        // A 300-byte body is longer than 127 bytes, so the framing needs DER's long length form;
        // the 4 in the last byte shows whether the body comes back whole.
        byte[] body = new byte[300];
        body[299] = 4;
        // Frames the body with the Kerberos mechanism header; 0x60 is the DER application tag that
        // starts a GSS token.
        byte[] framed = new TokenParser(2, body, 0, 1).wrapToken(body);
        assertEquals(0x60, framed[0]);
        // The array and stream unwrappers must both return exactly the original body.
        assertArrayEquals(body, Krb5TokenBase.unwrapToken(framed, 0, framed.length));
        assertArrayEquals(body, Krb5TokenBase.unwrapTokenStream(new ByteArrayInputStream(framed)));

        // The same body, framed under another mechanism's OID.
        byte[] other = new com.ibm.security.jgss.TokenHeader(new Oid("1.3.6.1.5.5.2"), body).asn1Encode();
        try {
            Krb5TokenBase.unwrapToken(other, 0, other.length);
            fail("another mechanism's token accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
        try {
            // An unframed body on the stream path fails with FAILURE, where the wrong OID on the
            // array path gives DEFECTIVE_TOKEN.
            Krb5TokenBase.unwrapTokenStream(new ByteArrayInputStream(body));
            fail("an unframed token accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
