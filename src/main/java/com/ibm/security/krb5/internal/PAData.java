/*
 * Holds one pre-authentication type and value and encodes them as a sequence with context tags 1
 * and 2.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * One pre-authentication entry.
 *
 * PA-DATA ::= SEQUENCE {
 *     padata-type  [1] Int32,
 *     padata-value [2] OCTET STRING }
 */
public class PAData {

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        // The value is cloned, so later changes to the caller's array do not reach the encoding.
        this.value = value.clone();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(1, type);
        out.putExplicitOctetString(2, value);
        return out.toSequence(-1);
    }
}
