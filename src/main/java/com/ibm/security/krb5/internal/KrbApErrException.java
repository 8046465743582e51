package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

/**
 * A KRB_AP_ERR_* failure (RFC 4120 error codes 31 to 52), e.g. 31 for a
 * message whose integrity check failed.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    /**
     * @param code the RFC 4120 error code
     * @param key the message key (may be null)
     * @param args arguments shown after the message (may be null)
     */
    public KrbApErrException(int code, String key, Object[] args) {
        // The message is the text looked up for key, then the arguments after a space. For
        // example, {"a", 1} adds " [a, 1]". A null key gives no message.
        super(code, key == null ? null
                : PropertyResource.getGeneralInstance().getString(key) + (args == null ? "" : " " + Arrays.toString(args)));
    }
}
