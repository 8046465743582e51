package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 5.5.1).
 *
 * Authenticator ::= [APPLICATION 2] SEQUENCE {
 *     authenticator-vno [0] INTEGER (5), crealm [1] Realm, cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 *     cusec [4] Microseconds, ctime [5] KerberosTime, subkey [6] EncryptionKey OPTIONAL,
 *     seq-number [7] UInt32 OPTIONAL, authorization-data [8] AuthorizationData OPTIONAL }
 */
public class Authenticator {

    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final byte[] authorizationData;

    /** The authorization data, where given, is already DER encoded. */
    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, byte[] authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public byte[] asn1Encode() throws IOException {
        // Fields go out in ascending tag order; an optional field that is null is left out.
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, 5);
        // crealm comes from cname, so cname must have a realm; without one this throws
        // NullPointerException.
        out.putExplicit(1, cname.getRealm().asn1Encode());
        out.putExplicit(2, cname.asn1Encode());
        if (cksum != null) {
            out.putExplicit(3, cksum.asn1Encode());
        }
        out.putExplicitInteger(4, cusec);
        out.putExplicit(5, ctime.asn1Encode());
        if (subKey != null) {
            out.putExplicit(6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            // Written as unsigned 32 bits: -1 goes out as 4294967295.
            out.putExplicitInteger(7, seqNumber & 0xffffffffL);
        }
        if (authorizationData != null) {
            // Inserted as given, so it must already be a complete AuthorizationData encoding.
            out.putExplicit(8, authorizationData);
        }
        // 2 is the APPLICATION tag of the Authenticator.
        return out.toSequence(2);
    }
}
