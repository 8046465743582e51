/*
 * Exercises CredentialsCache end to end on temporary files. Tests create a cache for a principal,
 * add and save credentials, reopen the file by path, stream or default location, look credentials
 * up by service and by login options, replace a credential for the same service, and destroy the
 * file. The cred helper builds credentials that differ only in service, end time and flags. It
 * puts the end time's low byte into the ticket, so a ticket read back shows which credential it
 * came from. One test points KRB5CCNAME at a file and restores the property's old value
 * afterwards.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialsCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Used as both auth time and start time. End times are offsets from it in milliseconds:
     * 3600000 is one hour and 36000000 is ten hours.
     */
    private static final long AUTH = 1700000000000L;

    /** Flags 9 and 10 are initial and pre-authent. */
    static final int[] TGT_FLAGS = { TicketFlags.FORWARDABLE, TicketFlags.RENEWABLE, 9, 10 };
    static final int[] HTTP_FLAGS = { TicketFlags.PROXIABLE, 10 };

    /**
     * Key bytes and etype 17 are fixed. Only the service, the end time and the flag bits vary, and
     * (byte) end becomes the ticket's third byte.
     */
    static Credential cred(PrincipalName client, PrincipalName service, long end, int[] flagBits) {
        TicketFlags flags = new TicketFlags();
        for (int bit : flagBits) {
            flags.set(bit, true);
        }
        return new Credential(client, service, new EncryptionKey(new byte[] { 1, 2, 3, 4 }, 17, null),
                new KerberosTime(AUTH), new KerberosTime(AUTH), new KerberosTime(end), null, false, flags,
                null, null, new byte[] { 0x61, 1, (byte) end }, null);
    }

    @Test
    public void storesAndFindsCredentials() throws Exception {
        PrincipalName user = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName krbtgt = PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM");
        PrincipalName http = new PrincipalName("HTTP/www.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST);
        String path = new File(tmp.getRoot(), "cc").getPath();

        CredentialsCache cache = CredentialsCache.forCachePath(user, path);
        // A fresh cache returns null from getCredentials, not an empty array.
        assertNull(cache.getCredentials());
        cache.addCredential(cred(user, krbtgt, AUTH + 36000000, TGT_FLAGS));
        cache.addCredential(cred(user, http, AUTH + 3600000, HTTP_FLAGS));
        cache.save();

        // Reopening by path reads back only what save wrote to disk.
        cache = CredentialsCache.forName(path);
        assertTrue(user.match(cache.getPrincipal()));
        assertEquals(2, cache.getCredentials().length);
        assertEquals(krbtgt, cache.getTgt().sname);
        Credential c = cache.getCredential(http);
        assertEquals(user, c.cname);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, c.key.getBytes());
        assertEquals(17, c.key.getEType());
        assertEquals(AUTH, c.authtime.getTime());
        assertEquals(AUTH + 3600000, c.endtime.getTime());
        // The third ticket byte is the low byte of AUTH + 3600000, which identifies the one-hour
        // credential.
        assertArrayEquals(new byte[] { 0x61, 1, (byte) (AUTH + 3600000) }, c.ticket);
        // login options pick the credential whose forwardable, proxiable and renewable flags equal them
        LoginOptions none = new LoginOptions();
        // With no flags requested, neither credential matches: the TGT carries forwardable and
        // renewable, and the HTTP credential carries proxiable.
        assertNull(cache.getCredentialWithOptions(none, krbtgt));
        assertNull(cache.getCredentialWithOptions(none, http));
        LoginOptions forwardable = new LoginOptions();
        forwardable.set(TicketFlags.FORWARDABLE, true);
        // Forwardable alone still differs from the TGT, which is also renewable.
        assertNull(cache.getCredentialWithOptions(forwardable, krbtgt));
        assertNull(cache.getCredentialWithOptions(forwardable, http));
        forwardable.set(TicketFlags.RENEWABLE, true);
        // Forwardable plus renewable now equals the TGT's flag set.
        assertEquals(krbtgt, cache.getCredentialWithOptions(forwardable, krbtgt).sname);
        LoginOptions proxiable = new LoginOptions();
        proxiable.set(TicketFlags.PROXIABLE, true);
        // The same object comes back as from getCredential, so lookups return the stored instance.
        assertSame(c, cache.getCredentialWithOptions(proxiable, http));
        // With null options the HTTP credential is still returned.
        assertSame(c, cache.getCredentialWithOptions(null, http));

        // a newer credential for the same service replaces the older
        cache.addCredential(cred(user, http, AUTH + 7200000, HTTP_FLAGS));
        // The count stays at 2 because the new HTTP credential takes the old one's place.
        assertEquals(2, cache.getCredentials().length);
        assertEquals(AUTH + 7200000, cache.getCredential(http).endtime.getTime());

        assertNotNull(CredentialsCache.forPrincipalAndName(user, path));
        // A cache whose principal is not the one asked for gives null.
        assertNull(CredentialsCache.forPrincipalAndName(new PrincipalName("bob@EXAMPLE.COM"), path));
        try (InputStream in = new FileInputStream(path)) {
            CredentialsCache stream = CredentialsCache.fromStream(user, in);
            assertEquals(krbtgt, stream.getTgt().sname);
            // Destroying a cache read from a stream leaves the file in place, as the next check
            // shows.
            stream.destroy();
        }
        assertTrue(new File(path).exists());

        CredentialsCache.forName(path).destroy();
        assertFalse(new File(path).exists());
    }

    /** Saving or destroying a cache touches its own file, whatever cache was opened after it. */
    @Test
    public void eachCacheKeepsItsOwnFile() throws Exception {
        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName bob = new PrincipalName("bob@EXAMPLE.COM");
        String a = new File(tmp.getRoot(), "a").getPath();
        String b = new File(tmp.getRoot(), "b").getPath();
        CredentialsCache cacheA = CredentialsCache.forCachePath(alice, a);
        // The cache for bob is opened after cacheA, but cacheA must still save to and destroy file
        // a.
        CredentialsCache.forCachePath(bob, b);
        cacheA.addCredential(cred(alice, PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM"), AUTH + 1, TGT_FLAGS));
        cacheA.save();
        assertTrue(bob.match(CredentialsCache.forName(b).getPrincipal()));
        assertEquals(1, CredentialsCache.forName(a).getCredentials().length);
        // Opening b again between save and destroy must not redirect cacheA's destroy.
        CredentialsCache.forName(b);
        cacheA.destroy();
        assertFalse(new File(a).exists());
        assertTrue(new File(b).exists());
    }

    @Test
    public void defaultCacheFollowsKrb5ccname() throws Exception {
        PrincipalName user = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName krbtgt = PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM");
        File file = new File(tmp.getRoot(), "default");
        String old = System.getProperty("KRB5CCNAME");
        // The value has a "FILE:" prefix. getCacheFileName reports the canonical path without it.
        System.setProperty("KRB5CCNAME", "FILE:" + file);
        try {
            CredentialsCache cache = CredentialsCache.forDefaultPath(user);
            cache.addCredential(cred(user, krbtgt, AUTH + 36000000, TGT_FLAGS));
            cache.save();
            assertEquals(file.getCanonicalPath(), CredentialsCache.getCacheFileName());
            assertEquals(krbtgt, CredentialsCache.getDefault().getTgt().sname);
            assertEquals(krbtgt, CredentialsCache.forPrincipal(user).getTgt().sname);
            // The default cache belongs to alice, so asking for bob gives null.
            assertNull(CredentialsCache.forPrincipal(new PrincipalName("bob@EXAMPLE.COM")));
        } finally {
            // The previous value is restored, or the property cleared if there was none, so later
            // tests see the environment they started with.
            if (old == null) {
                System.clearProperty("KRB5CCNAME");
            } else {
                System.setProperty("KRB5CCNAME", old);
            }
        }
    }
}
