/*
 * Checks the binary credential cache format written by CCacheOutputStream and read by
 * CCacheInputStream. Each version from 0x0501 to 0x0504 round-trips a principal and a fully
 * populated credential. Exact bytes are fixed for a version 3 principal, the start of the version
 * 1 layout and the version 3 keyblock. The test also parses a hand-built version 4 header and
 * confirms that FileCredentialsCache.open returns null for a file with a version it does not know.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCacheFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a cache image in memory: the version, for 0x0504 a header, the default principal, and
     * then the credential when one is given.
     */
    static byte[] write(int version, PrincipalName p, Credential c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CCacheOutputStream out = new CCacheOutputStream(bytes, version);
        out.writePrincipal(p);
        if (c != null) {
            out.writeCredential(c);
        }
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void everyVersionReadsBackWhatItWrote() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName service = new PrincipalName("HTTP/www.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST);
        TicketFlags flags = new TicketFlags();
        flags.set(TicketFlags.FORWARDABLE, true);
        flags.set(TicketFlags.RENEWABLE, true);
        // The end time of 3000000000000 ms is 3000000000 seconds, above 2147483647, so it only
        // survives if the seconds are stored unsigned.
        Credential cred = new Credential(client, service, new EncryptionKey(new byte[] { 9, 8, 7 }, 18, null),
                new KerberosTime(1000000000000L), new KerberosTime(1000000001000L), new KerberosTime(3000000000000L),
                new KerberosTime(1000000009000L), true, flags,
                new HostAddresses(new HostAddress[] { new HostAddress(2, new byte[] { 10, 0, 0, 1 }) }),
                new Credential.AuthData[] { new Credential.AuthData(1, new byte[] { 5 }) },
                new byte[] { 0x61, 0 }, new byte[] { 0x61, 1 });
        // The loop covers four versions, inclusive at both ends.
        for (int version = 0x0501; version <= 0x0504; version++) {
            CCacheInputStream in = new CCacheInputStream(new ByteArrayInputStream(write(version, client, cred)));
            assertEquals(version, in.readVersion());
            if (version == 0x0504) {
                // Version 0x0504 writes a header whose DELTA_TIME field is eight zero bytes.
                assertArrayEquals(new byte[8], in.readHeader().fields.get(CacheHeader.DELTA_TIME));
            }
            PrincipalName p = in.readPrincipal();
            assertEquals(client, p);
            // Version 1 stores no name type, so the client reads back with type 0; later versions
            // keep type 1.
            assertEquals(version == 0x0501 ? 0 : 1, p.getNameType());
            Credential c = in.readCred();
            // Nothing remains after readCred, so the reader consumed exactly what was written.
            assertEquals(0, in.available());
            assertEquals(service, c.sname);
            assertEquals(18, c.key.getEType());
            assertArrayEquals(new byte[] { 9, 8, 7 }, c.key.getBytes());
            assertEquals(1000000001000L, c.starttime.getTime());
            assertEquals(3000000000000L, c.endtime.getTime()); // past 2038: an unsigned 32-bit count
            assertEquals(1000000009000L, c.renewTill.getTime());
            assertTrue(c.isEncInSKey);
            // The flags set as FORWARDABLE and RENEWABLE read back at bits 1 and 8, and bit 3
            // stays clear.
            assertTrue(c.flags.get(1) && c.flags.get(8) && !c.flags.get(3));
            assertArrayEquals(new byte[] { 10, 0, 0, 1 }, c.caddr.getAddresses()[0].address);
            assertEquals(1, c.authorizationData[0].type);
            assertArrayEquals(new byte[] { 5 }, c.authorizationData[0].data);
            assertArrayEquals(new byte[] { 0x61, 0 }, c.ticket);
            assertArrayEquals(new byte[] { 0x61, 1 }, c.secondTicket);
        }
    }

    @Test
    public void layoutFollowsTheMitFormat() throws Exception {
        PrincipalName p = new PrincipalName("ab@XY");
        byte[] v3 = write(0x0503, p, null);
        // Big-endian: version 5, 3; name type 1 in four bytes; one component; realm length 2 with
        // "XY"; then component length 2 with "ab". That is 22 bytes.
        assertArrayEquals(new byte[] { 5, 3, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 2, 'X', 'Y', 0, 0, 0, 2, 'a', 'b' }, v3);
        // version 1: native byte order, no name type, the realm counted among the components
        byte[] v1 = write(0x0501, p, null);
        // 2 + 4 + 4 + 2 + 4 = 16 bytes. The count of 2 is the realm plus the single component, and
        // the lengths follow the platform's byte order.
        ByteBuffer expected = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
        expected.put((byte) 5).put((byte) 1).putInt(2).putInt(2).put((byte) 'X').put((byte) 'Y').putInt(2);
        assertArrayEquals(expected.array(), Arrays.copyOf(v1, 16));
        // version 3 writes the keyblock's enctype twice
        Credential c = new Credential(p, p, new EncryptionKey(new byte[] { 7 }, 23, null), new KerberosTime(0),
                null, new KerberosTime(0), null, false, null, null, null, new byte[0], null);
        // The default principal takes 22 bytes including the 2-byte version. Client and service
        // are written as the same principal without the version, 20 bytes each, so at = 22 + 40 =
        // 62.
        int at = v3.length + 2 * (v3.length - 2); // after the default, client and service principals
        byte[] key = Arrays.copyOfRange(write(0x0503, p, c), at, at + 9);
        // Etype 23 appears twice as 16-bit values, then the 4-byte key length 1, then the key byte
        // 7.
        assertArrayEquals(new byte[] { 0, 23, 0, 23, 0, 0, 0, 1, 7 }, key);

        // a 0x0504 header: its length, then tag, length, value fields, unknown tags kept too
        byte[] v4 = { 5, 4, 0, 18, 0, 2, 0, 2, 'x', 'y', 0, 1, 0, 8, 0, 0, 0, 1, 0, 0, 0, 2 };
        // Version 5, 4, then header length 18 = (2 + 2 + 2) + (2 + 2 + 8). Tag 2 carries "xy" and
        // tag 1 carries eight bytes, which is the DELTA_TIME lookup below.
        CCacheInputStream in = new CCacheInputStream(new ByteArrayInputStream(v4));
        in.readVersion();
        CacheHeader header = in.readHeader();
        assertArrayEquals(new byte[] { 'x', 'y' }, header.fields.get(2));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 2 }, header.fields.get(CacheHeader.DELTA_TIME));

        File file = tmp.newFile();
        byte[] unknown = v3.clone();
        // Changing the second byte makes the version 0x0505.
        unknown[1] = 5;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(unknown);
        }
        // A version the reader does not know gives null rather than an exception.
        assertNull(FileCredentialsCache.open(null, file.getPath()));
    }
}
