package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import javax.crypto.Mac;

/**
 * The RFC 4757 derivation of an RC4 key from a base key: HMAC-MD5 of the 4-byte
 * little-endian usage under the base key, then HMAC-MD5 of a source (a sequence
 * number or checksum) under that.
 */
class KeyedCipher {

    private final EncryptionKey key;
    private final byte[] source;
    private final int usage;

    KeyedCipher(EncryptionKey key, byte[] source, int usage) {
        this.key = key;
        this.source = source;
        this.usage = usage;
    }

    byte[] derive() throws Exception {
        // A new Mac on each call, since a Mac holds state between operations.
        Mac mac = Mac.getInstance("HmacMD5");
        // First HMAC keys on the usage constant; the second, under that result, covers the source.
        byte[] usageKey = CryptoUtils.hmac(mac, key.getBytes(), CryptoUtils.getConstant(usage));
        return CryptoUtils.hmac(mac, usageKey, source);
    }
}
