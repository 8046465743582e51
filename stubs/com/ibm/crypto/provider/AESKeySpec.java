/*
 * Stand-in for the maker's com.ibm.crypto.provider.AESKeySpec (outside code, not part of this library):
 * the key specification of an AES key, handed on to the JDK's SecretKeySpec.
 */
package com.ibm.crypto.provider;

import javax.crypto.spec.SecretKeySpec;

public class AESKeySpec extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    public AESKeySpec(byte[] key) {
        super(key, "AES");
    }
}
