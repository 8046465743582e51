package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS-API tracing setting, the system property com.ibm.security.jgss.debug.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.jgss.debug";

    @Override
    public String run() {
        // Returns null when the property is unset, so callers must handle null.
        return System.getProperty(PROPERTY);
    }
}
