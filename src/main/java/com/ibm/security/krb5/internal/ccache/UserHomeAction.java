package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gets the user's home directory (the system property user.home).
 */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // This returns null if the property is not set.
        return System.getProperty("user.home");
    }
}
