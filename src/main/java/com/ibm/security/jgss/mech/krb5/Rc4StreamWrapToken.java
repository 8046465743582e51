/*
 * Handles the stream variant of the RC4-HMAC wrap token, keeping an input stream and reading the
 * framed token from it only when unwrap runs.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The stream form of the RC4-HMAC wrap token: unwrap() reads the framed token from
 * the stream.
 */
class Rc4StreamWrapToken extends Krb5WrapToken {

    private InputStream input;

    Rc4StreamWrapToken(int variant, InputStream inputStream, MessageProp messageProp, int seqNumber,
            boolean initiator, EncryptionKey sessionKey, Krb5Context algorithm) throws GSSException {
        super(variant, messageProp, seqNumber, initiator, sessionKey, algorithm);
        // The null check happens at construction, so unwrap never faces a missing stream.
        if (inputStream == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "No input stream to read the token from");
        }
        this.input = inputStream;
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
        if (variant != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "The token is not for unwrapping",
                    new Integer[] { variant });
        }
        // unwrapTokenStream consumes the framed token from the stream, and unwrapToken then turns
        // those bytes into the unwrapped token.
        return unwrapToken(unwrapTokenStream(input));
    }
}
