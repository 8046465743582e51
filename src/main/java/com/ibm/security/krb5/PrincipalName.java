/*
 * Represents a principal as a name type, one or more name parts and an optional realm. It can be
 * built from a name/instance@REALM string, from explicit parts, or from a DER encoding. The realm
 * is never part of the DER form: asn1Encode writes only the type and the parts, and the parsing
 * constructor takes the realm as a separate argument. equals and hashCode go through toString, so
 * the name type plays no part in them.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name with its realm.
 *
 * PrincipalName ::= SEQUENCE {
 *     name-type   [0] Int32,
 *     name-string [1] SEQUENCE OF KerberosString }
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    private final int nameType;
    private final String[] nameStrings;
    private final Realm realm;

    public PrincipalName(String[] nameStrings, int nameType, Realm realm) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
        this.realm = realm;
    }

    /** Parses name/instance@REALM; without @REALM the name has no realm. */
    public PrincipalName(String name, int nameType) throws RealmException {
        int at = name.lastIndexOf('@');
        this.realm = at < 0 ? null : new Realm(name.substring(at + 1));
        this.nameStrings = (at < 0 ? name : name.substring(0, at)).split("/");
        this.nameType = nameType;
    }

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /** Parses the DER encoding; the realm travels beside it in the messages. */
    public PrincipalName(DerValue encoding, Realm realm) throws IOException {
        // Expects exactly two fields, tagged 0 and 1. The name strings inside field 1 are read as
        // GeneralString values, in order.
        DerValue[] fields = new DerInputStream(encoding.toByteArray()).getSequence(2);
        if (fields.length != 2 || !fields[0].isContextSpecific((byte) 0) || !fields[1].isContextSpecific((byte) 1)) {
            throw new IOException("Bad PrincipalName encoding");
        }
        this.nameType = fields[0].data.getInteger();
        List<String> names = new ArrayList<>();
        for (DerValue v : fields[1].data.getSequence(2)) {
            names.add(v.getGeneralString());
        }
        this.nameStrings = names.toArray(new String[0]);
        this.realm = realm;
    }

    /** The ticket-granting service krbtgt/REALM1@REALM2. */
    public static PrincipalName tgsService(String realm1, String realm2) throws KrbException {
        // The first realm becomes the second name part, and the second realm becomes the realm;
        // krbtgt/A@B is a ticket-granting service of realm B for realm A.
        return new PrincipalName(new String[] { TGS_DEFAULT_SRV_NAME, realm1 }, KRB_NT_SRV_INST, new Realm(realm2));
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    /** The same name strings and, where both have one, the same realm. */
    public boolean match(PrincipalName other) {
        if (other == null || !Arrays.equals(nameStrings, other.nameStrings)) {
            return false;
        }
        return realm == null || other.realm == null || realm.equals(other.realm);
    }

    public String getNameString() {
        return String.join("/", nameStrings);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, nameType);
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings) {
            names.putGeneralString(name);
        }
        out.putExplicit(1, names.toSequence(-1));
        return out.toSequence(-1);
    }

    /** The same name strings and realm. */
    @Override
    public boolean equals(Object other) {
        // Compares the toString forms, so two names with different name types but the same parts
        // and realm are equal; hashCode uses the same string to stay consistent.
        return other instanceof PrincipalName && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }
}
