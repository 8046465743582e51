/*
 * An exception that carries a Kerberos error code. Both argument orders of the two-argument
 * constructors build the same object.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos error, with its RFC 4120 error code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode) {
        this(returnCode, null);
    }

    public KrbException(String message, int returnCode) {
        this(returnCode, message);
    }

    public KrbException(int returnCode, String message) {
        // A null or empty message becomes a generic one built from the code; for example, code 14
        // gives "Kerberos error 14".
        super(message == null || message.isEmpty() ? "Kerberos error " + returnCode : message);
        this.returnCode = returnCode;
    }

    public int returnCode() {
        return returnCode;
    }
}
