package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gets the user's name (the system property user.name).
 */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // This returns null if the property is not set.
        return System.getProperty("user.name");
    }
}
