/*
 * Builds or parses an AP-REQ carrying options, a ticket and an encrypted authenticator. Encoding
 * writes the header from Asn1Message.header, then fields 2, 3 and 4 in order. Parsing requires at
 * least five fields after the pvno and msg-type checks.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application request (RFC 4120 5.5.1).
 *
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (14), ap-options [2] APOptions,
 *     ticket [3] Ticket, authenticator [4] EncryptedData }
 */
public class APReq {

    public static final int KRB_AP_REQ = 14;

    public APOptions apOptions;
    public Ticket ticket;
    public EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        // A null options value becomes a fresh APOptions, so asn1Encode always has flags to write.
        this.apOptions = apOptions == null ? new APOptions() : apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws IOException, Asn1Exception {
        DerValue[] f = Asn1Message.fields(encoding, KRB_AP_REQ, 5);
        this.apOptions = new APOptions();
        boolean[] bits = f[2].getExplicit(2).getUnalignedBitString();
        // Copies the received bits into the flags, ignoring bits past NUM_FLAGS and leaving the
        // remaining flags unset when the bit string is shorter.
        for (int i = 0; i < bits.length && i < APOptions.NUM_FLAGS; i++) {
            apOptions.set(i, bits[i]);
        }
        this.ticket = new Ticket(f[3].getExplicit(3));
        this.authenticator = new EncryptedData(f[4].getExplicit(4));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = Asn1Message.header(KRB_AP_REQ);
        out.putExplicit(2, apOptions.asn1Encode());
        out.putExplicit(3, ticket.asn1Encode());
        out.putExplicit(4, authenticator.asn1Encode());
        return out.toSequence(KRB_AP_REQ);
    }
}
