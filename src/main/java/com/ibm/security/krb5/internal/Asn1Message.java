package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The frame the Kerberos messages share: [APPLICATION msg-type] SEQUENCE { pvno [0] 5, msg-type [1] msg-type, ... }.
 */
final class Asn1Message {

    private Asn1Message() {
    }

    /** Starts a message: its pvno and msg-type fields. */
    static DerOutputStream header(int msgType) throws IOException {
        DerOutputStream out = new DerOutputStream();
        // pvno is always 5; KDC-REQ numbers its fields from [1] and cannot use this.
        out.putExplicitInteger(0, 5);
        out.putExplicitInteger(1, msgType);
        return out;
    }

    /** Parses a message of the given type and returns its fields; it must have at least minFields of them. */
    static DerValue[] fields(byte[] encoding, int msgType, int minFields) throws IOException, Asn1Exception {
        DerValue[] f = new DerValue(encoding).getElements(msgType);
        // Only a lower bound, so extra fields pass; fewer fields, a pvno other than 5 or a wrong
        // msg-type give Asn1Exception 906.
        if (f.length < minFields || f[0].getExplicit(0).getInteger() != 5
                || f[1].getExplicit(1).getInteger() != msgType) {
            throw new Asn1Exception(906);
        }
        return f;
    }
}
