/*
 * Holds a list of Kerberos host addresses and encodes it as a DER SEQUENCE of each address's own
 * encoding, in list order. The array is copied in the constructor and again in getAddresses.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list of host addresses (HostAddresses ::= SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /** The addresses of this host's name. */
    public static HostAddresses getLocalAddresses() throws IOException {
        // A LinkedHashSet drops repeated addresses, compared by type and bytes, while keeping the
        // order in which the lookup returned them.
        Set<HostAddress> found = new LinkedHashSet<>();
        InetAddress local = InetAddress.getLocalHost();
        // Resolves every address of the local host name, not only the single one getLocalHost
        // returned.
        for (InetAddress a : InetAddress.getAllByName(local.getHostName())) {
            found.add(new HostAddress(a));
        }
        return new HostAddresses(found.toArray(new HostAddress[0]));
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        for (HostAddress address : addresses) {
            out.write(address.asn1Encode());
        }
        return out.toSequence(-1);
    }
}
