/*
 * Converts a KRB-CRED message between its DER bytes and a ticket array with one encrypted part.
 * Decoding takes the tickets from field 2 and the encrypted part from field 3 of what
 * Asn1Message.fields returns. asn1Encode writes them back after the header that Asn1Message.header
 * builds for tag 22.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A message forwarding credentials (RFC 4120 5.8).
 *
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (22), tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData }
 */
public class KRBCred {

    public static final int KRB_CRED = 22;

    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        // The array is cloned, so replacing an element in the caller's array does not change this
        // message, though the Ticket objects themselves are shared.
        this.tickets = tickets.clone();
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws IOException, Asn1Exception {
        DerValue[] f = Asn1Message.fields(encoding, KRB_CRED, 4);
        DerValue[] t = new DerInputStream(f[2].getExplicit(2).toByteArray()).getSequence(1);
        this.tickets = new Ticket[t.length];
        for (int i = 0; i < t.length; i++) {
            tickets[i] = new Ticket(t[i]);
        }
        this.encPart = new EncryptedData(f[3].getExplicit(3));
    }

    public byte[] asn1Encode() throws IOException, Asn1Exception {
        DerOutputStream out = Asn1Message.header(KRB_CRED);
        DerOutputStream t = new DerOutputStream();
        // Each ticket's own encoding is appended, then the whole is wrapped once as the SEQUENCE
        // OF.
        for (Ticket ticket : tickets) {
            t.write(ticket.asn1Encode());
        }
        out.putExplicit(2, t.toSequence(-1));
        out.putExplicit(3, encPart.asn1Encode());
        return out.toSequence(KRB_CRED);
    }
}
