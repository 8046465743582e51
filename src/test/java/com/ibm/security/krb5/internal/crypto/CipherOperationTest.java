/*
 * Checks CipherOperation and NFold against fixed known-answer vectors: AES ciphertext stealing in
 * both directions, n-fold of short strings to several output lengths, and key derivation from
 * AES-128 and AES-256 keys. The hex helper turns each vector string into a byte array.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherOperationTest {

    /**
     * A "1" is put in front so that leading zero bytes survive BigInteger, and the first byte is
     * then dropped. Example: "00ff" becomes 0x100ff, which gives bytes {1, 0, ff} and then {0,
     * ff}. This holds when s has an even number of digits.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** RFC 3962 appendix B: AES-CTS, key "chicken teriyaki", ivec zero. */
    @Test
    public void ctsVectors() throws Exception {
        byte[] key = "chicken teriyaki".getBytes(StandardCharsets.US_ASCII);
        byte[] text = "I would like the General Gau's Chicken, please, and wonton soup."
                .getBytes(StandardCharsets.US_ASCII);
        String[][] vectors = {
            { "17", "c6353568f2bf8cb4d8a580362da7ff7f97" },
            { "31", "fc00783e0efdb2c1d445d4c8eff7ed2297687268d6ecccc0c07b25e25ecfe5" },
            { "32", "39312523a78662d5be7fcbcc98ebf5a897687268d6ecccc0c07b25e25ecfe584" },
            { "47", "97687268d6ecccc0c07b25e25ecfe584b3fffd940c16a18c1b5549d2f838029e39312523a78662d5be7fcbcc98ebf5" },
            { "64", "97687268d6ecccc0c07b25e25ecfe58439312523a78662d5be7fcbcc98ebf5a8"
                    + "4807efe836ee89a526730dbc2f7bc8409dad8bbb96c4cdc03bc103e1a194bbd8" } };
        for (String[] v : vectors) {
            // Plaintext prefixes of 17, 31, 32, 47 and 64 bytes cover a partial second block, one
            // byte short of two blocks, and exact multiples of the block size.
            byte[] plain = Arrays.copyOf(text, Integer.parseInt(v[0]));
            // true encrypts and false decrypts. Each expected ciphertext is exactly as long as its
            // plaintext, for example 34 hex digits for 17 bytes, so no padding is added.
            assertArrayEquals(v[0], hex(v[1]), CipherOperation.cts(plain, key, null, true));
            assertArrayEquals(v[0], plain, CipherOperation.cts(hex(v[1]), key, null, false));
        }
    }

    /** RFC 3961 appendix A.1. */
    @Test
    public void nFoldVectors() {
        String[][] vectors = {
            { "012345", "be072631276b1955" },
            { "password", "78a07b6caf85fa" },
            { "password", "59429585e66c284b061919421d2cd1ba90a53a4477" },
            { "Q", "518a54a215a8452a518a54a215a8452a518a54a215" },
            { "kerberos", "6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4" } };
        for (String[] v : vectors) {
            // The requested length in bytes is half the hex length: "be072631276b1955" has 16
            // digits, so the input is folded to 8 bytes.
            assertArrayEquals(v[0], hex(v[1]), new NFold(v[0]).fold(v[1].length() / 2));
        }
    }

    /** DK(key, usage 2 | kind), the published KRB5KDF vectors (MIT krb5 t_derive, OpenSSL). */
    @Test
    public void deriveKeyVectors() throws Exception {
        byte[] aes128 = hex("42263c6e89f4fc28b8df68ee09799f15");
        byte[] aes256 = hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161");
        // The same key and usage 2 give different results for kind bytes 0x99 and 0xAA. The
        // 32-byte AES-256 key yields a 32-byte derived key.
        assertArrayEquals(hex("34280a382bc92769b2da2f9ef066854b"), CipherOperation.deriveKey(aes128, 2, (byte) 0x99));
        assertArrayEquals(hex("5b14fc4e250e14ddf9dccf1af6674f53"), CipherOperation.deriveKey(aes128, 2, (byte) 0xAA));
        assertArrayEquals(hex("bfab388bdcb238e9f9c98d6a878304f04d30c82556375ac507a7a852790f4674"),
                CipherOperation.deriveKey(aes256, 2, (byte) 0x99));
    }
}
