package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The encrypted timestamp of PA-ENC-TIMESTAMP, taken at construction.
 *
 * PA-ENC-TS-ENC ::= SEQUENCE {
 *     patimestamp [0] KerberosTime,
 *     pausec      [1] Microseconds OPTIONAL }
 */
public class PAEncTSEnc {

    /**
     * The time is taken once, so encoding this object twice gives the same timestamp.
     */
    private final KerberosTime timestamp = KerberosTime.now();

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, timestamp.asn1Encode());
        // pausec comes from the same instant as patimestamp, so the two fields agree.
        out.putExplicitInteger(1, timestamp.getMicroSeconds());
        return out.toSequence(-1);
    }
}
