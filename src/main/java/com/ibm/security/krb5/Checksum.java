/*
 * Holds a checksum value with its type and writes them as a DER SEQUENCE, type under tag 0 and
 * value under tag 1. The constructor copies the bytes, so later changes to the caller's array do
 * not alter the encoding.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A checksum and its type.
 *
 * Checksum ::= SEQUENCE {
 *     cksumtype [0] Int32,
 *     checksum  [1] OCTET STRING }
 */
public class Checksum {

    private final byte[] checksum;
    private final int type;

    public Checksum(byte[] checksum, int type) {
        this.checksum = checksum.clone();
        this.type = type;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, type);
        out.putExplicitOctetString(1, checksum);
        return out.toSequence(-1);
    }
}
