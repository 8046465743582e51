/*
 * Carries a return code and message for a realm failure; Ticket and KRBError turn it into
 * Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A missing or malformed realm.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int returnCode, String message) {
        super(returnCode, message);
    }
}
