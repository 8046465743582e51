package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The stream form of the RC4-HMAC MIC token (sign algorithm 4, RFC 4757).
 */
class DefaultStreamWrapToken extends ConfidentialStreamWrapToken {

    DefaultStreamWrapToken(int mode, InputStream strIn, MessageProp prop, int seqNumber, boolean initiator,
            EncryptionKey key, Krb5Context context) throws GSSException {
        // Adds nothing; all behaviour comes from ConfidentialStreamWrapToken and the mode and
        // context passed in.
        super(mode, strIn, prop, seqNumber, initiator, key, context);
    }
}
