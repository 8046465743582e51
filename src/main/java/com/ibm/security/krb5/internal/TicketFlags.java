package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.util.KerberosFlags;

/**
 * The flags of a ticket (RFC 4120 5.3), bit 0 first.
 */
public class TicketFlags extends KerberosFlags {

    public static final int FORWARDABLE = 1;
    public static final int PROXIABLE = 3;
    public static final int RENEWABLE = 8;

    /**
     * Whether the forwardable, proxiable and renewable flags are each set
     * exactly as in the login options.
     */
    public boolean match(LoginOptions options) {
        // Only these three flags are compared; the others may differ. A flag set in the options
        // but clear in the ticket fails, and so does the reverse.
        for (int flag : new int[] { FORWARDABLE, PROXIABLE, RENEWABLE }) {
            if (options.get(flag) != get(flag)) {
                return false;
            }
        }
        return true;
    }
}
