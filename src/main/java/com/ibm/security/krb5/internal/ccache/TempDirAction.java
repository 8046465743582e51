package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gets the temporary directory (the system property java.io.tmpdir).
 */
class TempDirAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // This returns null if the property is not set.
        return System.getProperty("java.io.tmpdir");
    }
}
