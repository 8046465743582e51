/*
 * Decodes the bytes KrbAsReq produces to check the AS-REQ it builds. It covers protocol version
 * and message type, the body fields, the default ticket-granting service name, the requested
 * etypes, and the encrypted-timestamp pre-authentication that is present only when a key is given.
 * It also checks which KDC options and client principals the constructor refuses. For the whole
 * class the config property names a file that does not exist, so no local configuration is read,
 * and @AfterClass clears the property.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.CipherOperation;
import com.ibm.security.util.DerValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KrbAsReqTest {

    @BeforeClass
    public static void noConfigFile() {
        System.setProperty(Config.CONFIG_PROPERTY, "/nonexistent/krb5.conf");
    }

    @AfterClass
    public static void restore() {
        System.clearProperty(Config.CONFIG_PROPERTY);
    }

    /** The fields of the KDC-REQ inside the AS-REQ, by their tag number. */
    private static DerValue[] request(KrbAsReq req) throws Exception {
        // The first two elements must be explicit [1] with value 5 and [2] with value 10. The
        // third is padata [3] when a key was given, otherwise the body [4].
        DerValue[] fields = new DerValue(req.encodeRequest()).getElements(10);
        assertEquals(5, fields[0].getExplicit(1).getInteger());
        assertEquals(10, fields[1].getExplicit(2).getInteger());
        return fields;
    }

    @Test
    public void encodesTheRequestForTheTicketGrantingService() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // No key is given, so the request holds only the version, the message type and the body.
        // The etype order 18, 17 must survive encoding.
        DerValue[] fields = request(new KrbAsReq(null, null, client, null, null, null, null, new int[] { 18, 17 }, null));
        assertEquals("no pre-authentication without a key", 3, fields.length);
        // The body's fields have explicit tags cname [1], realm [2], sname [3], till [5], nonce
        // [7] and etype [8]. Tags [4] and [6] are absent because no times were given.
        DerValue[] body = fields[2].getExplicit(4).getElements(-1);
        assertEquals("options, cname, realm, sname, till, nonce, etype", 7, body.length);
        assertEquals("alice", new PrincipalName(body[1].getExplicit(1), null).getNameString());
        assertEquals("EXAMPLE.COM", body[2].getExplicit(2).getGeneralString());
        // Without a service name the request asks for krbtgt in the client's own realm.
        assertEquals("krbtgt/EXAMPLE.COM", new PrincipalName(body[3].getExplicit(3), null).getNameString());
        // With no end time supplied, till is encoded as time 0.
        assertEquals(0L, new KerberosTime(body[4].getExplicit(5)).getTime());
        assertTrue(body[5].getExplicit(7).getInteger() >= 0);
        DerValue[] eTypes = body[6].getExplicit(8).getElements(-1);
        assertEquals(18, eTypes[0].getInteger());
        assertEquals(17, eTypes[1].getInteger());
    }

    @Test
    public void preAuthenticatesWithTheEncryptedTimestamp() throws Exception {
        byte[] keyBytes = new byte[32];
        keyBytes[0] = 7;
        EncryptionKey key = new EncryptionKey(keyBytes, 18, null);
        // The start time is rounded down to whole seconds because KerberosTime keeps seconds:
        // 12345678 ms becomes 12345000. Without this, a timestamp made in the same second could
        // fail the lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        DerValue[] fields = request(new KrbAsReq(key, new KDCOptions(), new PrincipalName("alice@EXAMPLE.COM"),
                null, null, null, null, new int[] { 18 }, null));
        // The first PA-DATA holds its type in [1] and, in [2], an octet string wrapping an
        // EncryptedData.
        DerValue paData = fields[2].getExplicit(3).getElements(-1)[0];
        DerValue[] pa = paData.getElements(-1);
        assertEquals("PA-ENC-TIMESTAMP", 2, pa[0].getExplicit(1).getInteger());
        EncryptedData enc = new EncryptedData(new DerValue(pa[1].getExplicit(2).getOctetString()));
        assertEquals(18, enc.getEType());
        CipherOperation aes = new CipherOperation();
        // Key usage 1 is used for the encrypted timestamp; the raw key bytes are enough to decrypt
        // it.
        aes.decrypt(enc.getBytes(), keyBytes, null, 1);
        DerValue[] ts = new DerValue(aes.decryptedData(null)).getElements(-1);
        long time = new KerberosTime(ts[0].getExplicit(0)).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void refusesTicketOptionsAndAClientWithoutRealm() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // Each of these option bits alone makes the constructor throw a KrbException with return
        // code 101.
        for (int option : new int[] { 2, 4, 28, 30, 31 }) {
            KDCOptions options = new KDCOptions();
            options.set(option, true);
            try {
                new KrbAsReq(null, options, client, null, null, null, null, new int[] { 18 }, null);
                fail("option " + option + " accepted");
            } catch (KrbException e) {
                assertEquals(101, e.returnCode());
            }
        }
        try {
            // A client name with no realm cannot be turned into a request and fails with
            // RealmException.
            new KrbAsReq(null, null, new PrincipalName("alice"), null, null, null, null, new int[] { 18 }, null);
            fail("client without realm accepted");
        } catch (RealmException expected) {
        }
        KDCOptions postdated = new KDCOptions();
        // Option bit 6 is set and a from time of 86400000 ms is given. The same time is also
        // passed as the later time argument, and that one is not encoded.
        postdated.set(6, true);
        KerberosTime from = new KerberosTime(86400000L);
        DerValue[] body = request(new KrbAsReq(null, postdated, client, null, from, null, from, new int[] { 18 }, null))[2]
                .getExplicit(4).getElements(-1);
        assertEquals("from kept, rtime dropped", 8, body.length);
        // The from field [4] is byte-for-byte the encoding of the time that was passed in.
        assertArrayEquals(from.asn1Encode(), body[4].getExplicit(4).toByteArray());
    }
}
