/*
 * Holds a time as epoch milliseconds plus the microseconds within its second, and writes it as a
 * GeneralizedTime.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time (KerberosTime ::= GeneralizedTime, whole seconds) with its microseconds.
 */
public class KerberosTime {

    private final long millis;
    private final int microSeconds;

    public KerberosTime(long millis) {
        // The microseconds come from the millisecond part, e.g. 1500 ms gives 500000; floorMod
        // keeps them in 0 to 999000 for negative times, so -1 ms gives 999000.
        this(millis, (int) Math.floorMod(millis, 1000L) * 1000);
    }

    private KerberosTime(long millis, int microSeconds) {
        this.millis = millis;
        this.microSeconds = microSeconds;
    }

    public KerberosTime(DerValue encoding) throws IOException {
        this(encoding.getGeneralizedTime().getTime());
    }

    public static KerberosTime now() {
        java.time.Instant now = java.time.Instant.now();
        // Dividing nanoseconds by 1000 keeps full microsecond precision, e.g. 123456789 ns gives
        // 123456, which is finer than the millisecond value.
        return new KerberosTime(now.toEpochMilli(), now.getNano() / 1000);
    }

    public long getTime() {
        return millis;
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        return microSeconds;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(new Date(millis));
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return new Date(millis).toString();
    }
}
