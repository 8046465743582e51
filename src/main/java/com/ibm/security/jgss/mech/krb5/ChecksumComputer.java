package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CipherOperation;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 token: the checksum of the key's encryption
 * type (hmac-sha1-96-aes128 or hmac-sha1-96-aes256 of RFC 3962, keyed for the
 * key usage) over the data followed by the token header (RFC 4121 4.2.4).
 */
class ChecksumComputer {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int usage;

    /**
     * @param header   the token header, as it is to be checksummed
     * @param data     the application data
     * @param key      the session key (aes128 or aes256)
     * @param wrapType true for a token of RFC 4121; Wrap and MIC tokens are
     *                 checksummed alike
     * @param usage    the key usage
     */
    ChecksumComputer(byte[] header, byte[] data, EncryptionKey key, boolean wrapType, int usage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        int etype = key.getEType();
        // Only aes128-cts (17) and aes256-cts (18) have an RFC 4121 checksum here; any other key
        // type is BAD_QOP.
        if (etype != 17 && etype != 18)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                "No RFC 4121 checksum for encryption type", new Integer[] { etype });
        // Data comes first, then the header: 5 data bytes and a 16-byte header give 21 input
        // bytes, with the header at offset 5.
        byte[] input = new byte[data.length + header.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(header, 0, input, data.length, header.length);
        try {
            return CipherOperation.checksum(key.getBytes(), usage, input);
        } catch (KrbCryptoException e) {
            // Crypto failures reach the caller only as a GSSException with FAILURE.
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                "Cannot compute the token checksum", new String[] { e.toString() });
            return null;
        }
    }
}
