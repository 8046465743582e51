/*
 * Converts a ticket between DER bytes and a server name, which carries the ticket's realm, plus
 * the ticket's encrypted part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 5.3).
 *
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *     tkt-vno [0] INTEGER (5), realm [1] Realm, sname [2] PrincipalName, enc-part [3] EncryptedData }
 */
public class Ticket {

    public final PrincipalName sname;
    public final EncryptedData encPart;

    public Ticket(PrincipalName sname, EncryptedData encPart) {
        this.sname = sname;
        this.encPart = encPart;
    }

    public Ticket(DerValue encoding) throws IOException, Asn1Exception {
        DerValue[] f = encoding.getElements(1);
        // Only exactly four fields, with version 5 in the first, are accepted; this and a realm
        // that Realm rejects both become Asn1Exception.
        if (f.length != 4 || f[0].getExplicit(0).getInteger() != 5) {
            throw new Asn1Exception(906);
        }
        Realm realm;
        try {
            realm = new Realm(f[1].getExplicit(1).getGeneralString());
        } catch (RealmException e) {
            throw new Asn1Exception(906);
        }
        // The realm from field 1 is attached to sname, which is where asn1Encode reads it back
        // from.
        this.sname = new PrincipalName(f[2].getExplicit(2), realm);
        this.encPart = new EncryptedData(f[3].getExplicit(3));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // Fields go out in tag order 0 to 3 with the version always 5, which is what the decoding
        // constructor checks.
        out.putExplicitInteger(0, 5);
        out.putExplicit(1, sname.getRealm().asn1Encode());
        out.putExplicit(2, sname.asn1Encode());
        out.putExplicit(3, encPart.asn1Encode());
        return out.toSequence(1);
    }
}
