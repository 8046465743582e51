/*
 * Converts a KRB-ERROR message between DER bytes and fields for the server time, its microseconds,
 * the error code, the server name, the text and the data. Decoding picks each field by its context
 * number, so the optional client fields 2, 3, 7 and 8 are accepted but dropped. Encoding writes
 * only tags 4, 5, 6, 9 and 10, plus 11 and 12 when they are non-null, and takes the realm from
 * sname.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos error message (RFC 4120 5.9.1).
 *
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (30), ctime [2] KerberosTime OPTIONAL,
 *     cusec [3] Microseconds OPTIONAL, stime [4] KerberosTime, susec [5] Microseconds, error-code [6] Int32,
 *     crealm [7] Realm OPTIONAL, cname [8] PrincipalName OPTIONAL, realm [9] Realm, sname [10] PrincipalName,
 *     e-text [11] KerberosString OPTIONAL, e-data [12] OCTET STRING OPTIONAL }
 */
public class KRBError {

    public static final int KRB_ERROR = 30;

    public KerberosTime sTime;
    public int suSec;
    public int errorCode;
    public PrincipalName sname;
    public String eText;
    public byte[] eData;

    public KRBError(KerberosTime sTime, int suSec, int errorCode, PrincipalName sname, String eText, byte[] eData) {
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] encoding) throws IOException, Asn1Exception {
        Realm realm = null;
        DerValue snameValue = null;
        for (DerValue field : Asn1Message.fields(encoding, KRB_ERROR, 7)) {
            // The low five bits of the tag give the context number, e.g. a field tagged 0xA4
            // yields 4.
            int number = field.getTag() & 0x1f;
            DerValue v = field.getExplicit(number);
            switch (number) {
            case 4:
                sTime = new KerberosTime(v);
                break;
            case 5:
                suSec = v.getInteger();
                break;
            case 6:
                errorCode = v.getInteger();
                break;
            case 9:
                try {
                    realm = new Realm(v.getGeneralString());
                } catch (RealmException e) {
                    throw new Asn1Exception(906);
                }
                break;
            case 10:
                // The name stays raw until the loop ends, so it is built with the realm whatever
                // order fields 9 and 10 arrive in.
                snameValue = v;
                break;
            case 11:
                eText = v.getGeneralString();
                break;
            case 12:
                eData = v.getOctetString();
                break;
            default:
                break;
            }
        }
        // Only the server time and name are required; a missing suSec or errorCode is left at 0,
        // and a missing realm at null.
        if (sTime == null || snameValue == null) {
            throw new Asn1Exception(906);
        }
        sname = new PrincipalName(snameValue, realm);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = Asn1Message.header(KRB_ERROR);
        out.putExplicit(4, sTime.asn1Encode());
        out.putExplicitInteger(5, suSec);
        out.putExplicitInteger(6, errorCode);
        out.putExplicit(9, sname.getRealm().asn1Encode());
        out.putExplicit(10, sname.asn1Encode());
        // e-text and e-data are optional, so null leaves them out, and decoding such a message
        // leaves these fields null again.
        if (eText != null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putGeneralString(eText);
            out.putExplicit(11, temp.toByteArray());
        }
        if (eData != null) {
            out.putExplicitOctetString(12, eData);
        }
        return out.toSequence(KRB_ERROR);
    }
}
