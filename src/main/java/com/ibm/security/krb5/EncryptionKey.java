/*
 * Holds a key's bytes, encryption type and optional version number, and writes only the type and
 * bytes as DER; the version number is not encoded. The bytes are copied in the constructor and on
 * every getBytes call, so a caller may zero its copy without harm.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A Kerberos key: its encryption type, key bytes and key version number.
 *
 * EncryptionKey ::= SEQUENCE {
 *     keytype  [0] Int32,
 *     keyvalue [1] OCTET STRING }
 */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * Returns the same value as getKeyType.
     */
    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, keyType);
        out.putExplicitOctetString(1, keyValue);
        return out.toSequence(-1);
    }
}
