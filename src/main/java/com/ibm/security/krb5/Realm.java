/*
 * Wraps a non-empty realm name, compared and hashed by the exact string with case counting. It is
 * encoded as a lone GeneralString, not a SEQUENCE.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A Kerberos realm name (Realm ::= KerberosString).
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        // A null or empty name fails with RealmException code 600, so every Realm has a name that
        // toString and equals can use.
        if (name == null || name.isEmpty()) {
            throw new RealmException(600, "A realm name is needed");
        }
        this.name = name;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(name);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
