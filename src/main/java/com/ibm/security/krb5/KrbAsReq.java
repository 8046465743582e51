/*
 * Builds a Kerberos AS request from the caller's options, principals, times, etypes and addresses.
 * The constructor rejects some options and drops times their flags don't allow. It adds a
 * pre-authentication entry when a key is given, fills in defaults and wraps everything in an ASReq
 * that the two accessors expose. The static block builds the message table and debug logger before
 * any constructor can use them.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{
    /**
     * Assigned once, at the end of the constructor, and only read afterwards.
     */
    private ASReq request;
    static Krb5Debug debug;

    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client, PrincipalName service, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses)
    throws KrbException, IOException
    {
        // A fresh KDCOptions replaces null so every options.get call below has a target.
        if ( options == null )
            options = new KDCOptions();

        /*
         *  Reject the forwarded (2), proxy (4), enc-tkt-in-skey (28),
         *  renew (30) and validate (31) options.
         */
        if ( options.get(2) || options.get(4) ||
             options.get(28) || options.get(30) || options.get(31) )
        {
            // The logged text names only the options actually set, and the request is refused
            // before any encoding work.
            debug.out(Krb5Debug.AS, strings[0] +
                    (options.get(2) ? strings[3] : "") +
                    (options.get(4) ? strings[1] : "") +
                    (options.get(28) ? strings[2] : "") +
                    (options.get(30) ? strings[6] : "") +
                    (options.get(31) ? strings[7] : ""));
            throw new KrbException(101);
        }

        /*
         *  The start time is only kept with postdated (6), the renew till
         *  time only with renewable (8).
         */
        if ( !options.get(6) && from != null )
            from = null;
        if ( !options.get(8) && rtime != null )
            rtime = null;

        /*
         *  With a key, pre-authenticate by sending the encrypted current
         *  time in a PAData entry.
         */
        PAData[] paData = null;
        // Without a key, paData stays null and the request carries no pre-authentication.
        if ( key != null )
        {
            debug.out(Krb5Debug.AS, strings[8]);
            int paType = 2;
            byte[] temp = new PAEncTSEnc().asn1Encode();
            // The encoded timestamp is encrypted under the caller's key, and the ciphertext is
            // itself ASN.1-encoded for the PAData value.
            byte[] pa = new EncryptedData(key, temp, 1).asn1Encode();

            paData = new PAData[1];
            paData[0] = new PAData(paType, pa);
        }

        /*
         *  Make sure we have the realm.
         */
        if ( client.getRealm() == null )
            throw new RealmException(601, strings[4]);

        /*
         *  Auto add local addresses only if we don't have any.
         */
        debug.out(Krb5Debug.AS, strings[5]);
        // Only null triggers the configuration lookup; a caller-supplied list is kept as is, and
        // if the setting is off, addresses stays null.
        if ( addresses == null )
        {
                if ( Config.getInstance().useAddresses() )
                        addresses = HostAddresses.getLocalAddresses();
        }

        PrincipalName peer = service;
        // With no service, the client's realm fills both realm arguments, so a client in
        // EXAMPLE.COM requests tgsService("EXAMPLE.COM", "EXAMPLE.COM").
        if ( peer == null )
        {
                // default to the ticket-granting service of the client's realm

                String realm = client.getRealmAsString();
                peer = PrincipalName.tgsService(realm, realm);
        }

        // A missing end time becomes a KerberosTime built from 0L, never null.
        if ( till == null )
                till = new KerberosTime(0L);

        // Nonce.value() is fetched per request, so each instance carries its own nonce.
        KDCReqBody requestBody = new KDCReqBody( options, client, peer, from, till, rtime, Nonce.value(), eTypes, addresses, null, null);
        request = new ASReq( paData, requestBody );
    }

    public byte[] encodeRequest() throws IOException, Asn1Exception
    {
        // The stored request is encoded again on every call.
        return request.asn1Encode();
    }

    /**
     * Package-private, so only classes in this package see the raw ASReq.
     */
    ASReq getRequest()
    {
        return request;
    }

    /**
     * Indexes 0 to 8 feed the constructor's debug messages, and 9 and 10 build the logger label.
     */
    private static final String[] strings;
    static
    {
        /*
         *  Each string is stored XOR-ed with a repeating five-value mask.
         */
        String encoded[] = { "", "", "", "", "", "", "", "", "", "", "" };
        // Decoded strings keep their positions, so the indexes used elsewhere stay valid.
        String rawstrings[] = new String[encoded.length];
        for ( int rawcase = 0; rawcase < encoded.length; rawcase++ )
        {
            char ach[] = encoded[rawcase].toCharArray();
            int i = 0;
            while ( i < ach.length )
            {
                int mask;
                // The mask cycles with position mod 5, so characters 0, 5 and 10 share a mask.
                switch ( i % 5 )
                {
                    case 0:
                        mask = 99;
                        break;

                    case 1:
                        mask = 96;
                        break;

                    case 2:
                        mask = 126;
                        break;

                    case 3:
                        mask = 67;
                        break;

                    default:
                        mask = 125;
                        break;
                }
                ach[i] ^= mask;
                i++;
            }
            rawstrings[rawcase] = (new String(ach)).intern();
        }
        strings = rawstrings;
        // The label embeds the name of whichever thread first initializes this class, not the
        // thread building a request.
        debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[9]);
    }
}
