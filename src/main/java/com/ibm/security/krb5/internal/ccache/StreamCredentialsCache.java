package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credentials cache read from a stream. It has the lookups of a file cache
 * but writes and deletes no file.
 */
public class StreamCredentialsCache extends FileCredentialsCache {

    public StreamCredentialsCache(PrincipalName username, InputStream cachefile) throws IOException, KrbException {
        // The principal is set before the stream is loaded.
        principal = username;
        load(new CCacheInputStream(cachefile));
    }

    @Override
    public void save() throws IOException {
        // This always fails, because there is no file behind the cache.
        throw new IOException("A credentials cache read from a stream cannot be saved");
    }

    @Override
    public void destroy() {
        // Only the in-memory state is dropped; no file is touched.
        credentials.clear();
        principal = null;
    }
}
