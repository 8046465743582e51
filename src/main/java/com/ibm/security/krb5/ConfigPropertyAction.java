package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos tracing setting, the system property com.ibm.security.krb5.debug.
 */
class ConfigPropertyAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.krb5.debug";

    @Override
    public String run() {
        // Null when the property is not set.
        return System.getProperty(PROPERTY);
    }
}
