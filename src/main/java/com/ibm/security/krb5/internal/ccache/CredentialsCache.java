/*
 * Provides static factories that hand out credentials-cache objects, plus the shared logic that
 * parses a cache stream into a version, an optional header, a default principal and a credential
 * list. The name and path factories strip a five-character prefix when it matches a table entry,
 * ignoring case, and then delegate to FileCredentialsCache, which either reads an existing file or
 * creates a new one. fromStream builds a StreamCredentialsCache instead. Subclasses implement
 * storage, lookup and deletion through the abstract methods, and they set principal before calling
 * load when the stored principal must match one supplied by the caller.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class represents the credentials cache.
 *
 * @see Credential
 */

public abstract class CredentialsCache {

    /**
     * Passes a null file name, so the cache is read from the default path; returns null when that
     * file is missing or reading it fails.
     */
    public static CredentialsCache forPrincipal(PrincipalName username) {
        return FileCredentialsCache.open(username, null);
    }

    /**
     * Obtains the credentials cache based on the name specified in the
     * <code>cacheName</code> parameter.
     *
     * @param cacheName if it starts with the five-character cache type prefix, the prefix is
     * removed and the rest of the <code>cacheName</code> is taken as the name of the cache file.
     * Otherwise the whole <code>cacheName</code> is taken as the name of the cache file.
     *
     */

    public static CredentialsCache forName(String cacheName) {
        // A name made of the five prefix characters followed by /tmp/cc opens /tmp/cc, while a
        // name shorter than five characters is used whole; a null name throws here from the length
        // call.
        if (cacheName.length() >= 5 && cacheName.substring(0, 5).equalsIgnoreCase(stringTable[7])) {
            return FileCredentialsCache.open(null, cacheName.substring(5));
        }

        return FileCredentialsCache.open(null, cacheName);
    }

    /**
     * Reads an existing cache with username preset, so load rejects a file whose stored principal
     * does not match; a null name falls through to the default path.
     */
    public static CredentialsCache forPrincipalAndName(PrincipalName username, String cacheName) {
        if (cacheName != null
                && cacheName.length() >= 5
                && cacheName.regionMatches(true, //ignoreCase
                0, //toffset
                stringTable[8], //other
                0, //offset
                5)) //len
        {
            return FileCredentialsCache.open(username, cacheName.substring(5));
        }
        return FileCredentialsCache.open(username, cacheName);
    }

    /**
     * Gets the default credentials cache.
     *
     * @return an instance of the default credentials cache.
     */

    public static CredentialsCache getDefault() {
        return FileCredentialsCache.openDefault();
    }

    public static CredentialsCache fromStream(PrincipalName username, InputStream cachefile) throws IOException, KrbException {
        return new StreamCredentialsCache(username, cachefile);
    }

    /**
     * Starting format version; load replaces it with the version read from the stream, and save
     * writes whatever value is current.
     */
    public int version = 1283;
    public CacheHeader header;
    public PrincipalName principal; // default client
    /**
     * Holds credentials in the order they were read or added; load replaces the whole vector
     * rather than appending to it.
     */
    Vector<Credential> credentials = new Vector();
    static CredentialsCache defaultCache;
    /**
     * Shared by every instance: each file-based factory call overwrites it, even when that call
     * then returns null, so it reflects the most recent attempt.
     */
    static String cacheFileName;

    public CredentialsCache() {

    }

    /**
     * Unlike forName, this creates a fresh cache file at the path through openFile instead of
     * reading an existing one.
     */
    public static CredentialsCache forCachePath(PrincipalName username, String cachePath) {
        if (cachePath.length() >= 5
                && cachePath.regionMatches(true, //ignoreCase
                0, //toffset
                stringTable[6], //other
                0, //offset
                5)) //len
        {
            return FileCredentialsCache.openFile(username, cachePath.substring(5));
        }

        return FileCredentialsCache.openFile(username, cachePath);
    }

    public static CredentialsCache forDefaultPath(PrincipalName username) {
        return FileCredentialsCache.openDefaultFile(username);
    }

    public static String getCacheFileName() {
        return cacheFileName;
    }

    public abstract void addCredential(Credential o);

    public abstract PrincipalName getPrincipal();

    public abstract void save() throws IOException, KrbException;

    public abstract Credential[] getCredentials();

    public abstract Credential getTgt();

    public abstract Credential getCredential(PrincipalName sname);

    public abstract Credential getCredentialWithOptions(LoginOptions options, PrincipalName sname);

    public abstract void destroy();

    /**
     * Reads in a fixed order: version, then the header for one version only, then the default
     * principal, then credentials until the stream reports nothing available; the version is
     * checked before anything else is read.
     */
    synchronized void load(CCacheInputStream cis) throws IOException, KrbException {
        version = cis.readVersion();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            Krb5Debug d = new Krb5Debug(stringTable[3] + Thread.currentThread().getName() + stringTable[2]);
            d.out(Krb5Debug.CCACHE, stringTable[4] + Integer.toHexString(version));
        }
        // Accepted versions are 1281 through 1284; any other value, such as 1285, is passed to
        // throwIOException together with its hex form.
        switch (version) {
            case 1281:
            case 1282: {
                break;
            }
            case 1283:
            case 1284: {
                break;
            }
            default: {
                I18NException.throwIOException(stringTable[0], new String[]{stringTable[1] + Integer.toHexString(version)});
                break;
            }
        }
        try {
            // only this format version carries a header
            if (version == 1284) {
                header = cis.readHeader();
            } else {
                header = null;
            }
        } catch (IOException e) {
            throw e;
        }
        // If the caller set principal beforehand, the stored principal must match it; otherwise
        // the stored one becomes the default client.
        PrincipalName anyPrincipal = cis.readPrincipal();
        try {
            if (principal == null) {
                principal = anyPrincipal;
            } else if (!principal.match(anyPrincipal)) {
                I18NException.throwIOException(stringTable[5]);
            }
        } catch (IOException e) {
            throw e;
        }
        Credential cred;
        // A fresh vector discards credentials from earlier loads, and null entries returned by
        // readCred are skipped.
        credentials = new Vector();
        while (cis.available() > 0) {
            cred = cis.readCred();
            if (cred != null) {
                credentials.addElement(cred);
            }
        }
    }

    private static final String[] stringTable;

    // Decodes the XOR-masked string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The key cycles every five characters, so positions 2 and 7 are masked with the
                // same value.
                switch (pos % 5) {
                    case 0: mask = 125; break;
                    case 1: mask = 96; break;
                    case 2: mask = 94; break;
                    case 3: mask = 46; break;
                    default: mask = 96; break;
                }
                chars[pos] ^= mask;
            }
            strings[n] = new String(chars).intern();
        }
        stringTable = strings;
        defaultCache = null;
    }

}
