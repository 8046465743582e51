/*
 * Holds 32 Kerberos flags as booleans indexed by flag number and encodes them as a DER BIT STRING;
 * an index outside 0 to 31 throws ArrayIndexOutOfBoundsException.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The 32-bit flag sets of Kerberos (KerberosFlags ::= BIT STRING), bit 0 first.
 */
public class KerberosFlags {

    public static final int NUM_FLAGS = 32;

    protected final boolean[] bits = new boolean[NUM_FLAGS];

    public boolean get(int index) {
        return bits[index];
    }

    public void set(int index, boolean value) {
        bits[index] = value;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // All 32 bits are always written, so the content is a zero unused-bit count and four
        // bytes, with flag 0 in the top bit of the first.
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }
}
