package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC MIC token (sign algorithm 4, RFC 4757): a ConfidentialWrapToken made
 * for sign algorithm 4, whose checksum TokenEncryptor computes with HMAC MD5.
 */
class DefaultWrapToken extends ConfidentialWrapToken {

    DefaultWrapToken(int mode, byte[] token, int offset, int len, MessageProp prop, int seqNumber,
            boolean initiator, EncryptionKey key, Krb5Context context) throws GSSException {
        // Only passes its arguments on; ConfidentialWrapToken and the context decide what it does.
        super(mode, token, offset, len, prop, seqNumber, initiator, key, context);
    }
}
