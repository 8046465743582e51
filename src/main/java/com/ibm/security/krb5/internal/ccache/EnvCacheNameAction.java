package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gets the configured cache name: the system property KRB5CCNAME, else the
 * environment variable, without a leading "FILE:".
 */
class EnvCacheNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // The system property takes precedence over the environment variable.
        String name = System.getProperty("KRB5CCNAME");
        if (name == null) {
            name = System.getenv("KRB5CCNAME");
        }
        // Only a "FILE:" prefix is removed, so "FILE:/tmp/krb5cc" gives "/tmp/krb5cc"; other
        // values, including null, are returned unchanged.
        return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
    }
}
