package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

/**
 * A failure of a cryptographic operation, reported as KRB_ERR_GENERIC (60).
 */
public class KrbCryptoException extends KrbException {

    /**
     * Fixed, so serialized forms keep matching while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /** RFC 4120 KRB_ERR_GENERIC. */
    private static final int KRB_ERR_GENERIC = 60;

    /**
     * @param message the message text, or a message key when plain is false
     * @param plain true when message is the text itself
     */
    public KrbCryptoException(String message, boolean plain) {
        // Every instance carries KRB_ERR_GENERIC, whatever the message.
        super(KRB_ERR_GENERIC, plain ? message : PropertyResource.getGeneralInstance().getString(message));
    }

    /**
     * @param key the message key
     * @param args arguments shown after the message
     */
    public KrbCryptoException(String key, Integer[] args) {
        // The arguments follow the message in Arrays.toString form, for example "text [1, 2]". A
        // null array shows as "null".
        super(KRB_ERR_GENERIC, PropertyResource.getGeneralInstance().getString(key) + " " + Arrays.toString(args));
    }
}
