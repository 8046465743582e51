/*
 * Collects the fields of a KDC request body and writes them as DER in tag order 0 to 11, skipping
 * each optional field that is null. Only the encryption type array is copied; the other arrays and
 * objects are kept as given.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The body of a KDC request (RFC 4120 5.4.1).
 *
 * KDC-REQ-BODY ::= SEQUENCE {
 *     kdc-options [0] KDCOptions, cname [1] PrincipalName OPTIONAL, realm [2] Realm,
 *     sname [3] PrincipalName OPTIONAL, from [4] KerberosTime OPTIONAL, till [5] KerberosTime,
 *     rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32, etype [8] SEQUENCE OF Int32,
 *     addresses [9] HostAddresses OPTIONAL, enc-authorization-data [10] EncryptedData OPTIONAL,
 *     additional-tickets [11] SEQUENCE OF Ticket OPTIONAL }
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // Null encryption types become an empty array, so field 8 is always written, possibly as
        // an empty SEQUENCE.
        this.eTypes = eTypes == null ? new int[0] : eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, options.asn1Encode());
        if (cname != null) {
            out.putExplicit(1, cname.asn1Encode());
        }
        // The realm field comes from cname when there is one, else from sname, so at least one
        // name must be set and the chosen one must carry a realm.
        out.putExplicit(2, (cname != null ? cname : sname).getRealm().asn1Encode());
        if (sname != null) {
            out.putExplicit(3, sname.asn1Encode());
        }
        if (from != null) {
            out.putExplicit(4, from.asn1Encode());
        }
        // till is not optional here and is always written.
        out.putExplicit(5, till.asn1Encode());
        if (rtime != null) {
            out.putExplicit(6, rtime.asn1Encode());
        }
        // Masks the nonce to its unsigned value, so an int of -1 is written as 4294967295.
        out.putExplicitInteger(7, nonce & 0xffffffffL);
        DerOutputStream types = new DerOutputStream();
        for (int eType : eTypes) {
            types.putInteger(eType);
        }
        out.putExplicit(8, types.toSequence(-1));
        if (addresses != null) {
            out.putExplicit(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            out.putExplicit(10, encAuthorizationData.asn1Encode());
        }
        // A null array leaves out field 11. Otherwise each ticket's encoding goes into one
        // SEQUENCE in array order.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                tickets.write(ticket.asn1Encode());
            }
            out.putExplicit(11, tickets.toSequence(-1));
        }
        return out.toSequence(-1);
    }
}
