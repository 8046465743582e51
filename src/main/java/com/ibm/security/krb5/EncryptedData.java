/*
 * Builds encrypted data in one of two ways: by encrypting plain bytes under a key, or by parsing a
 * received DER SEQUENCE. In both cases asn1Encode writes it back as DER. When encrypting, the
 * cipher code is chosen by the key's encryption type and key length, and the key version number is
 * taken from the key. When parsing, the fields are read strictly in tag order, and the version
 * number is kept only when field 1 is present.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.CipherOperation;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * Encrypted data of RFC 4120:
 *
 * EncryptedData ::= SEQUENCE {
 *     etype  [0] Int32,
 *     kvno   [1] UInt32 OPTIONAL,
 *     cipher [2] OCTET STRING }
 */
public class EncryptedData {

    /** RFC 4120 KDC_ERR_ETYPE_NOSUPP. */
    private static final int ETYPE_NOSUPP = 14;

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /**
     * Encrypts plain with the key, for the key usage.
     *
     * @param ivec the initial cipher state (may be null)
     */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        byte[] keyBytes = key.getBytes();
        try {
            // Type 16 goes to Des3EType. Types 17 and 18 go to CipherOperation only when the key
            // length matches: 16 bytes for 17 and 32 bytes for 18. So a 32-byte key of type 17 is
            // refused.
            if (eType == 16) {
                cipher = new Des3EType().encrypt(plain, keyBytes, ivec, usage);
            } else if ((eType == 17 && keyBytes.length == 16) || (eType == 18 && keyBytes.length == 32)) {
                cipher = new CipherOperation().encrypt(plain, keyBytes, ivec, usage);
            } else {
                // Any other type, or a mismatched key size, ends here with error code 14, and no
                // cipher is produced.
                throw new KrbException(ETYPE_NOSUPP, "Cannot encrypt with a key of encryption type " + eType
                        + " and " + keyBytes.length + " bytes");
            }
        } finally {
            // getBytes handed back a copy of the key, and this zeroes that copy whether encryption
            // succeeded or threw.
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    /** Parses the DER encoding of an EncryptedData. */
    public EncryptedData(DerValue encoding) throws IOException {
        if (encoding.tag != DerValue.tag_Sequence) {
            throw new IOException("EncryptedData is not a SEQUENCE");
        }
        DerValue der = encoding.data.getDerValue();
        if (!der.isContextSpecific((byte) 0)) {
            throw new IOException("EncryptedData has no etype");
        }
        eType = der.data.getInteger();
        // Reads the next field. If it is tagged 1, it is the optional kvno, and one more read is
        // needed to reach the cipher field.
        der = encoding.data.getDerValue();
        if (der.isContextSpecific((byte) 1)) {
            kvno = der.data.getInteger();
            der = encoding.data.getDerValue();
        } else {
            kvno = null;
        }
        // Without kvno, the field read at the step above must be the cipher; any other tag is
        // rejected.
        if (!der.isContextSpecific((byte) 2)) {
            throw new IOException("EncryptedData has no cipher");
        }
        cipher = der.data.getOctetString();
        // Bytes left after the cipher field make the whole encoding invalid.
        if (encoding.data.available() != 0) {
            throw new IOException("Extra data in EncryptedData");
        }
    }

    /** @return the cipher bytes */
    public byte[] getBytes() {
        // Returns a copy, so callers cannot change the stored cipher.
        return cipher.clone();
    }

    public int getEType() {
        return eType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** @return the DER encoding; kvno is written when known */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(0, eType);
        // A null kvno leaves out field 1, so a parsed value without kvno encodes back the same
        // way.
        if (kvno != null) {
            out.putExplicitInteger(1, kvno);
        }
        out.putExplicitOctetString(2, cipher);
        return out.toSequence(-1);
    }

    /** @return true for rc4-hmac (23) and rc4-hmac-exp (24) */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }

    /** @return true for des-cbc-crc (1), des-cbc-md4 (2) and des-cbc-md5 (3) */
    public static boolean isDesEncType(int eType) {
        return eType >= 1 && eType <= 3;
    }
}
