/*
 * Builds or parses an AP-REP whose only content is its encrypted part. Parsing goes through
 * Asn1Message.fields, which checks pvno 5, msg-type 15 and at least three fields, then reads the
 * EncryptedData under tag 2. Encoding starts from the shared pvno and msg-type header and adds
 * that same field.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application reply (RFC 4120 5.5.2).
 *
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (15), enc-part [2] EncryptedData }
 */
public class APRep {

    public static final int KRB_AP_REP = 15;

    public EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    public APRep(byte[] encoding) throws IOException, Asn1Exception {
        DerValue[] f = Asn1Message.fields(encoding, KRB_AP_REP, 3);
        this.encPart = new EncryptedData(f[2].getExplicit(2));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = Asn1Message.header(KRB_AP_REP);
        out.putExplicit(2, encPart.asn1Encode());
        return out.toSequence(KRB_AP_REP);
    }
}
