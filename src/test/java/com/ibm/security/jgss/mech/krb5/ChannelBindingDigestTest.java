/*
 * Checks ChannelBindingDigest, which turns a GSS ChannelBinding into a little-endian byte
 * encoding, compares two bindings by content and verifies digests against a binding. The single
 * test builds a binding that has only an initiator IPv4 address and two bytes of application data.
 * It reads the encoding field by field, then checks equality, the zero digest, and the failures of
 * computeDigest and verify.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.Test;

public class ChannelBindingDigestTest {

    @Test
    public void encodesAddressesAndApplicationData() throws Exception {
        InetAddress initiator = InetAddress.getByAddress(new byte[] { 10, 0, 0, 1 });
        ChannelBindingDigest cbd = new ChannelBindingDigest(new ChannelBinding(initiator, null, new byte[] { 7, 8 }));
        ByteBuffer enc = ByteBuffer.wrap(cbd.encode()).order(ByteOrder.LITTLE_ENDIAN);
        // The expected 26 bytes are the address type (4), the address length (4), the four address
        // bytes (4), a zero type and length for the absent acceptor (8), the application-data
        // length (4) and the two data bytes (2).
        assertEquals(4 + 4 + 4 + 8 + 4 + 2, enc.remaining());
        assertEquals("IPv4 address type", 2, enc.getInt());
        assertEquals(4, enc.getInt());
        // From here on the reads are absolute and do not move the position: offset 8 is the first
        // address byte, 12 to 19 are the empty acceptor fields, 20 is the data length and 25 is
        // the second data byte, 8.
        assertEquals(10, enc.get(8));
        assertEquals("no acceptor address", 0L, enc.getLong(12));
        assertEquals(2, enc.getInt(20));
        assertEquals(8, enc.get(25));

        assertTrue(cbd.equals(new ChannelBindingDigest(new ChannelBinding(initiator, null, new byte[] { 7, 8 }))));
        // Dropping the initiator address or shortening the data must each break equality, so
        // equals compares every encoded field.
        assertFalse(cbd.equals(new ChannelBindingDigest(new ChannelBinding(null, null, new byte[] { 7, 8 }))));
        assertFalse(cbd.equals(new ChannelBindingDigest(new ChannelBinding(initiator, null, new byte[] { 7 }))));
        assertArrayEquals(new byte[16], ChannelBindingDigest.zeroDigest());
        // With no binding object, verify accepts sixteen zero bytes, the same value zeroDigest
        // returns.
        assertTrue("no bindings to check", ChannelBindingDigest.verify(null, new byte[16]));
        try {
            // computeDigest must throw a GSSException with major FAILURE instead of returning a
            // digest.
            cbd.computeDigest();
            fail("the digest name is hidden");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        try {
            // A null digest to check against is refused with FAILURE and is not treated as a
            // match.
            ChannelBindingDigest.verify(cbd, null);
            fail("no digest to check");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
