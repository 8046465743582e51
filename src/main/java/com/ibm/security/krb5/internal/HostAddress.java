/*
 * Holds an address type and its raw bytes, encodes them as a DER SEQUENCE, and compares by both
 * type and content, which lets HostAddresses drop repeats through a set.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address as Kerberos carries it.
 *
 * HostAddress ::= SEQUENCE {
 *     addr-type [0] Int32,
 *     address   [1] OCTET STRING }
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress inet) {
        // An IPv4 address gets type 2 with its 4 bytes; any other InetAddress, such as IPv6, gets
        // type 24 with its bytes.
        this(inet instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6, inet.getAddress());
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // Copies the bytes so the caller's array can change afterwards; a null array stays null.
        this.address = address == null ? null : address.clone();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, addrType);
        out.putExplicitOctetString(1, address);
        return out.toSequence(-1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal addresses always hash alike.
        return addrType * 31 + Arrays.hashCode(address);
    }
}
