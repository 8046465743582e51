/*
 * Runs a self-contained demonstration with no external KDC or files. It saves a credentials cache
 * holding one credential under a random aes256 key, reads the cache back, encodes an AS-REQ for
 * the client, and wraps then unwraps a short message with that same key. The printed lines report
 * the cache contents, the AS-REQ size, and the round-tripped text with its privacy flag and
 * sequence number.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.crypto.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ietf.jgss.MessageProp;

/**
 * A short tour on input it makes itself: a credentials cache written to a temporary folder and read back, an AS-REQ
 * for its principal, and a message wrapped and unwrapped with an RFC 4121 wrap token under an aes256 key.
 *
 * Run: mvn -B -q compile && java -cp target/classes com.ibm.security.jgss.mech.krb5.KerberosExample
 */
public class KerberosExample {

    public static void main(String[] args) throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName tgs = PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM");
        // The 32 random bytes with encryption type 18 form an aes256 key, which is the only kind,
        // besides 17, that ChecksumComputer accepts.
        EncryptionKey key = new EncryptionKey(RandomGenerator.getRandomBytes(32), 18, null);

        String path = Files.createTempDirectory("krb5cc").resolve("krb5cc_alice").toString();
        CredentialsCache cache = CredentialsCache.forCachePath(client, path);
        long now = System.currentTimeMillis();
        // The ticket's encrypted part is 16 zero bytes under the key; this demonstration never
        // decrypts it.
        byte[] ticket = new Ticket(tgs, new EncryptedData(key, new byte[16], 2)).asn1Encode();
        // The credential is valid from now until now plus 36,000,000 ms, which is ten hours.
        cache.addCredential(new Credential(client, tgs, key, new KerberosTime(now), null,
                new KerberosTime(now + 36000000L), null, false, new TicketFlags(), null, null, ticket, null));
        cache.save();
        // The cache is read back by path after save(), so the printed principal and credential
        // count come from the written file.
        CredentialsCache read = CredentialsCache.forName(path);
        System.out.println("Credentials cache " + path + ": principal " + read.getPrincipal() + ", "
                + read.getCredentials().length + " credential, TGT found: " + (read.getTgt() != null));

        // The encryption types 18 and 17 are listed in preference order.
        byte[] asReq = new KrbAsReq(key, null, client, null, null, null, null, new int[] { 18, 17 }, null)
                .encodeRequest();
        System.out.println("AS-REQ for " + client + " with PA-ENC-TIMESTAMP: " + asReq.length + " bytes");

        byte[] message = "Hello, Kerberos".getBytes(StandardCharsets.UTF_8);
        // Variant 1 wraps the message as the initiator, with privacy requested and sequence number
        // 42.
        byte[] token = new KrbWrapToken2(1, message, 0, message.length, new MessageProp(0, true), 42, true, key,
                null).wrap();
        // Variant 2 unwraps the token on the acceptor side (initiator false), using the same key.
        KrbWrapToken2 unwrapped = (KrbWrapToken2) new KrbWrapToken2(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).unwrap();
        System.out.println("Wrap token: " + token.length + " bytes; unwrapped \""
                + new String(unwrapped.getPayload(), StandardCharsets.UTF_8) + "\", privacy "
                + unwrapped.messageProp.getPrivacy() + ", sequence number " + unwrapped.seqNum);
        read.destroy();
    }
}
