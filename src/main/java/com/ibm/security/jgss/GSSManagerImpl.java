package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API mechanisms this library offers.
 */
public class GSSManagerImpl {

    /** The Kerberos V5 mechanism, 1.2.840.113554.1.2.2 (RFC 1964). */
    public static final Oid MECH_TYPE_KRB5;

    static {
        try {
            MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            // A malformed OID here is fatal: the class cannot initialise without its mechanism
            // constant.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Holds constants only and is never instantiated.
     */
    private GSSManagerImpl() {
    }
}
