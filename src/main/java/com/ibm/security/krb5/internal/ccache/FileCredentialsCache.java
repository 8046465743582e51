/*
 * Keeps a credentials cache in a file. Static helpers either read an existing file into a new
 * instance (open, openDefault) or, through create, truncate the file, write only the principal and
 * read it back (openFile, openDefaultFile). Paths come from resolvePath, which canonicalizes them,
 * or from getDefaultCachePath, which falls back from a configured name to a file in the home or
 * temporary directory. Once loaded, the in-memory vector is changed by addCredential, searched by
 * the getters and written back in full by save, while destroy clears the instance and may delete
 * the file. Every factory overwrites the static cacheFileName and reports an IOException or
 * KrbException by returning null.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * This class reads, writes and deletes a credentials cache kept in a file.
 */

public class FileCredentialsCache extends CredentialsCache implements CacheProvider {

    // the file this cache was opened or created from
    private String fileName;

    public FileCredentialsCache() {

    }

    /**
     * Returns null when the path cannot be resolved, when the file does not exist, or when reading
     * throws IOException or KrbException; those exceptions are printed only when cache debugging
     * is on.
     */
    public static FileCredentialsCache open(PrincipalName username, String filename) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            if (filename == null) {
                cacheFileName = getDefaultCachePath();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    Krb5Debug d = new Krb5Debug(stringTable[7] + Thread.currentThread().getName() + stringTable[8]);
                    d.out(Krb5Debug.CCACHE, stringTable[6] + cacheFileName);
                }
            } else {
                cacheFileName = resolvePath(filename);
            }
            if (cacheFileName == null) {
                return null;
            }
            if (!(new File(cacheFileName).exists())) {
                return null;
            }
            // A preset principal makes load reject a file stored for a different client.
            if (username != null) {
                cache.principal = username;
            }
            cache.fileName = cacheFileName;
            CCacheInputStream cis = new CCacheInputStream(new FileInputStream(cache.fileName));
            // The stream is closed even when load throws, before the exception reaches the catch
            // blocks below.
            try {
                cache.load(cis);
            } finally {
                cis.close();
            }
            return cache;
        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e);
            }
        } catch (KrbException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e);
            }
        }
        return null;
    }

    public static FileCredentialsCache openDefault() {
        return open(null, null);
    }

    /**
     * Creates or truncates the file at the resolved path, so any credentials already stored there
     * are lost; unlike open, failures here are swallowed without any debug output.
     */
    static FileCredentialsCache openFile(PrincipalName username, String filename) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cacheFileName = resolvePath(filename);
            if (cacheFileName == null) {
                return null;
            }
            cache.create(username, cacheFileName);
            return cache;
        } catch (IOException e) {
        } catch (KrbException e) {
        }

        return null;
    }

    /**
     * The default path is not passed through resolvePath again, so a configured name arrives
     * already resolved but a path built from the home directory is not checked for an existing
     * parent.
     */
    static FileCredentialsCache openDefaultFile(PrincipalName username) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cacheFileName = getDefaultCachePath();
            cache.create(username, cacheFileName);
            return cache;
        } catch (IOException e) {
        } catch (KrbException e) {
        }

        return null;
    }

    boolean fileExists(String fileName) {
        if (new File(fileName).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Writes a file holding only the principal at version 1283, then loads it back so that
     * version, header, principal and credentials match what is on disk; because principal is set
     * first, the match check in load compares the principal with its own written copy.
     */
    synchronized void create(PrincipalName username, String filename) throws IOException, KrbException {
        principal = username;
        version = 1283;
        fileName = filename;
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(filename), version);
        try {
            cos.writePrincipal(principal);
        } finally {
            cos.close();
        }

        CCacheInputStream cis = new CCacheInputStream(new FileInputStream(filename));
        try {
            load(cis);
        } finally {
            cis.close();
        }
    }

    /**
     * Entries are keyed by name strings and realm, both compared without case. A matching entry is
     * replaced only when the new end time is equal or later: with an old end time of 1000, a new
     * one of 2000 removes the old entry and appends the new one, while 500 leaves the cache
     * unchanged and drops the new credential. Replacements move to the end, which is where getTgt
     * starts searching.
     */
    @Override
    public void addCredential(Credential cred) {
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
        } else {
            Credential cred0 = null;
            boolean found = false;
            for (int i = 0; i < credentials.size(); i++) {
                cred0 = credentials.elementAt(i);
                if (sameNameStrings(cred.sname.getNameStrings(), cred0.sname.getNameStrings())
                        && (cred.sname.getRealmString().equalsIgnoreCase(cred0.sname.getRealmString()))) {
                    found = true;
                    if (cred.endtime.getTime() >= cred0.endtime.getTime()) {
                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                            Krb5Debug d = new Krb5Debug(stringTable[5] + Thread.currentThread().getName() + stringTable[1]);
                            d.out(Krb5Debug.CCACHE, stringTable[4]);
                        }
                        credentials.removeElementAt(i);
                        credentials.addElement(cred);
                    }
                }
            }

            /*
            No credential for this service is in the cache yet.
            */
            if (!found) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    Krb5Debug d = new Krb5Debug(stringTable[0] + Thread.currentThread().getName() + stringTable[2]);
                    d.out(Krb5Debug.CCACHE, stringTable[3]);
                }
                credentials.addElement(cred);
            }
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Truncates the file and writes the principal, then every credential in vector order, using
     * the version set by load or create; when the vector is empty getCredentials returns null, so
     * only the principal is written.
     */
    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(fileName), version);
        try {
            cos.writePrincipal(principal);
            Credential[] creds = getCredentials();
            if (creds != null) {
                for (int i = 0; i < creds.length; i++) {
                    cos.writeCredential(creds[i]);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            cos.close();
        }
    }

    /**
     * Returns the first credential in vector order whose service name matches; returns null when
     * nothing matches or the cache is empty.
     */
    @Override
    public Credential getCredential(PrincipalName sname) {

        Credential[] tgts = getCredentials();
        if (tgts == null) {
            return null;
        }

        for (int i = 0; i < tgts.length; i++) {
            if (sname.match(tgts[i].sname)) {
                return tgts[i];
            }
        }
        return null;
    }

    /**
     * Gets the credentials that have the same service name, realm and
     * LoginOptions setting as those specified by parameters
     */
    @Override
    public Credential getCredentialWithOptions(LoginOptions options, PrincipalName sname) {

        // Null options mean no flag filter, so the lookup reduces to getCredential.
        if (options == null) {
            return getCredential(sname);
        }

        Credential[] tgts = getCredentials();
        if (tgts == null) {
            return null;
        }

        for (int i = 0; i < tgts.length; i++) {
            // Both the service name and the ticket flags must match the requested options, and the
            // first such entry wins.
            if (sname.match(tgts[i].sname) && tgts[i].flags.match(options)) {
                return tgts[i];
            }
        }
        return null;
    }

    /**
     * Example: ["HOST","srv"] and ["host","SRV"] match, while ["host"] and ["host","srv"] fail on
     * length before any element is compared.
     */
    boolean sameNameStrings(String[] str1, String[] str2) {

        if (str1.length != str2.length) {
            return false;
        }

        for (int i = 0; i < str1.length; i++) {
            if (!str1[i].equalsIgnoreCase(str2[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Credential[] getCredentials() {
        // Returns null rather than an empty array, and every caller in this class checks for that;
        // the array is a new snapshot, so later changes to the vector do not affect it.
        if (credentials.isEmpty()) {
            return null;
        }

        Credential[] creds = new Credential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            creds[i] = credentials.elementAt(i);
        }
        return creds;
    }

    /*
    This method finds the most recently added credential whose service name
    has the expected prefix and whose second name component equals its realm.
    */
    @Override
    public Credential getTgt() {
        Credential[] tgts = getCredentials();
        if (tgts == null) {
            return null;
        }

        // Scanning from the end returns the most recently added candidate, which after
        // addCredential is also the latest replacement. A candidate's string form must start with
        // a table entry, and its second name component must equal the realm exactly, case
        // included.
        for (int i = tgts.length - 1; i >= 0; i--) {
            if ((tgts[i].sname.toString()).startsWith(stringTable[9]) && tgts[i].sname.getNameStrings()[1].equals(tgts[i].sname.getRealm().toString())) {
                return tgts[i];
            }
        }
        return null;
    }

    @Override
    public void destroy() {

        // In-memory state is cleared first, whether or not the file is later deleted.
        credentials = null;
        principal = null;
        String cacheName = AccessController.doPrivileged(
                new CacheNameAction(this));
        //Delete the cache file
        if (cacheName != null && cacheName.startsWith(stringTable[14])) {
            File cacheFile = new File(fileName);
            if (cacheFile.exists()) {
                cacheFile.delete();

                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    Krb5Debug d = new Krb5Debug(stringTable[15] + Thread.currentThread().getName() + stringTable[16]);
                    d.out(Krb5Debug.CCACHE, stringTable[17] + fileName);
                }
            }
        }
    }

    /**
     * Locates the default credentials cache file, either from the configured
     * cache name or from the user's home (or temporary) directory.
     */
    public static String getDefaultCachePath() {
        // A configured name is used if resolvePath accepts it; one it rejects is discarded and the
        // path is rebuilt. For home directory /home/u and user bob, the result joins /home/u, the
        // separator, the prefix and bob; without a user name, the path ends with the prefix.
        String prefix = stringTable[12];

        // get the configured cache name
        String cache = (String)
                AccessController.doPrivileged(
                        new EnvCacheNameAction());

        // resolve any escaped path
        if (cache != null) {
            cache = resolvePath(cache);
        }

        // else, build the cache name from the user name and home directory
        if (cache == null) {
            String user = (String)
                    AccessController.doPrivileged(
                            new UserNameAction());

            String homeDir = (String)
                    AccessController.doPrivileged(
                            new UserHomeAction());
            // Falls back to the temporary directory when no home directory is available.
            if (homeDir == null) {
                homeDir = (String)
                        AccessController.doPrivileged(
                                new TempDirAction());
            }
            if (user != null) {
                cache = homeDir + File.separator + prefix + "" + user;

            } else {
                cache = homeDir + File.separator + prefix;
            }
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            Krb5Debug d = new Krb5Debug(stringTable[11] + Thread.currentThread().getName() + stringTable[13]);
            d.out(Krb5Debug.CCACHE, stringTable[10] + cache);

        }
        return cache;
    }

    /**
     * Example: /tmp/new is returned in canonical form when /tmp exists, while /nope/new yields
     * null; an IOException during canonicalization also yields null.
     */
    static String resolvePath(String name) {
        String resolvedName = null;

        if (name == null) {
            return null;
        }

        try {
            File file = new File(name);
            resolvedName = file.getCanonicalPath();
            File canonicalFile = new File(resolvedName);
            if (!canonicalFile.exists()) {
                File parentFile = new File(canonicalFile.getParent());
                // a missing file is accepted only if its parent is a directory
                if (!parentFile.isDirectory()) {
                    resolvedName = null;
                }
            }
        } catch (IOException e) {
            resolvedName = null;
        }
        return resolvedName;
    }

    private static final String[] stringTable;

    // Decodes the XOR-masked string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] source = encoded[n].toCharArray();
            for (int offset = 0; offset < source.length; offset++) {
                int xorRound;
                // The key cycles every five characters as in CredentialsCache, but with different
                // values, so the two tables are not interchangeable.
                switch (offset % 5) {
                    case 0:
                        xorRound = 88;
                        break;
                    case 1:
                        xorRound = 32;
                        break;
                    case 2:
                        xorRound = 33;
                        break;
                    case 3:
                        xorRound = 43;
                        break;
                    default:
                        xorRound = 32;
                        break;
                }
                source[offset] ^= xorRound;
            }
            strings[n] = new String(source).intern();
        }
        stringTable = strings;
    }
}
