package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * The Kerberos settings read from the [libdefaults] section of a krb5.conf-style file, whose path is the system
 * property java.security.krb5.conf (default /etc/krb5.conf). A missing file means no settings: no default realm.
 */
public class Config {

    public static final String CONFIG_PROPERTY = "java.security.krb5.conf";
    static final String DEFAULT_PATH = "/etc/krb5.conf";

    private static Config instance;

    private final String path;
    private String defaultRealm;
    private boolean noAddresses = true;

    private Config(String path) throws KrbException {
        this.path = path;
        // Invalid UTF-8 makes the reader throw, which ends up as the KrbException below.
        try (BufferedReader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            String section = "";
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // "[ libdefaults ]" still names libdefaults.
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                // Keys outside [libdefaults], lines without '=' and comment lines are skipped.
                if (!section.equals("libdefaults") || eq < 0 || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                // Split at the first '=', so "a = b=c" gives value "b=c"; a later line for the
                // same key wins.
                String value = line.substring(eq + 1).trim();
                if (key.equals("default_realm")) {
                    defaultRealm = value;
                } else if (key.equals("noaddresses")) {
                    // Only "false" or "no", in any case, turn addresses on; any other value keeps
                    // the default of none.
                    noAddresses = !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
                }
            }
        } catch (NoSuchFileException e) {
            // no file: no settings
        } catch (IOException e) {
            // Code 0 for any read error other than a missing file.
            throw new KrbException(0, "Cannot read the Kerberos configuration " + path + ": " + e);
        }
    }

    /** The settings of the configured file, read again when the path setting changes. */
    public static synchronized Config getInstance() throws KrbException {
        String path = System.getProperty(CONFIG_PROPERTY, DEFAULT_PATH);
        // A changed file at the same path is not read again until the property names another path.
        if (instance == null || !instance.path.equals(path)) {
            instance = new Config(path);
        }
        return instance;
    }

    /** The default realm, or null when none is set. */
    public String getDefaultRealm() {
        return defaultRealm;
    }

    /** Whether requests carry this host's addresses ([libdefaults] noaddresses = false). */
    public boolean useAddresses() {
        return !noAddresses;
    }
}
