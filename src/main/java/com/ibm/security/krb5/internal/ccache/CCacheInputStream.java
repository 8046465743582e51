/*
 * Parses the binary credentials cache format into principals, a header and credentials.
 * readVersion must run first: the version it stores picks the principal layout and the repeated
 * key type, and from 0x0503 on it switches integers to big-endian. Every length and count passes
 * through readInt and readData, which reject negative values and throw EOFException when the
 * stream ends early.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a credentials cache in the MIT file format, versions 0x0501 to 0x0504.
 * Versions 0x0501 and 0x0502 hold integers in the host's byte order, the later ones big-endian.
 */
public class CCacheInputStream extends PushbackInputStream {

    private int version;
    /**
     * Starts as the host's order, so versions 0x0501 and 0x0502 read integers in the order the
     * host wrote them.
     */
    private boolean bigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    public CCacheInputStream(InputStream is) {
        super(is);
    }

    /** Reads the two version bytes (0x05, then 1 to 4). */
    public int readVersion() throws IOException {
        byte[] b = readData(2);
        // Two bytes form the version, e.g. 0x05 0x04 gives 0x0504.
        version = (b[0] & 0xff) << 8 | (b[1] & 0xff);
        bigEndian |= version >= 0x0503;
        return version;
    }

    /** Reads the header of a version 0x0504 file: its length, then tag, length and value fields. */
    public CacheHeader readHeader() throws IOException {
        byte[] b = readData(readInt(2));
        CacheHeader header = new CacheHeader();
        for (int pos = 0; pos < b.length; ) {
            // Each field has a two byte tag and a two byte length; -1 marks a field whose four
            // prefix bytes do not fit in what remains.
            int length = pos + 4 > b.length ? -1 : (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
            if (length < 0 || pos + 4 + length > b.length) {
                throw new IOException("Bad credentials cache header");
            }
            // E.g. a 12 byte header holding tag 1, length 8 and eight value bytes gives one entry
            // and leaves pos at 12; a repeated tag replaces the earlier value.
            header.fields.put((b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff),
                    Arrays.copyOfRange(b, pos + 4, pos + 4 + length));
            pos += 4 + length;
        }
        return header;
    }

    /** Reads a principal; version 0x0501 has no name type and counts the realm among the components. */
    public PrincipalName readPrincipal() throws IOException, RealmException {
        int nameType = version == 0x0501 ? PrincipalName.KRB_NT_UNKNOWN : readInt(4);
        // In 0x0501 the stored count includes the realm, so 3 means a realm and two components.
        int count = readInt(4) - (version == 0x0501 ? 1 : 0);
        if (count < 0) {
            throw new IOException("Bad principal in credentials cache");
        }
        String realm = readString();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        return new PrincipalName(names, nameType, realm.isEmpty() ? null : new Realm(realm));
    }

    /** Reads one credential. */
    public Credential readCred() throws IOException, RealmException {
        PrincipalName cname = readPrincipal();
        PrincipalName sname = readPrincipal();
        int keyType = readInt(2);
        if (version == 0x0503) {
            // The second copy is read and dropped so that the key length after it lines up.
            readInt(2); // the enctype is written twice in this version
        }
        EncryptionKey key = new EncryptionKey(readData(readInt(4)), keyType, null);
        KerberosTime authtime = readTime();
        KerberosTime starttime = readTime();
        KerberosTime endtime = readTime();
        KerberosTime renewTill = readTime();
        boolean isEncInSKey = readData(1)[0] != 0;
        int bits = readInt(4);
        TicketFlags flags = new TicketFlags();
        for (int i = 0; i < TicketFlags.NUM_FLAGS; i++) {
            // Flag i sits at bit 31 - i, so flag 0 is the most significant bit and FORWARDABLE (1)
            // is 0x40000000.
            flags.set(i, (bits & 1 << 31 - i) != 0);
        }
        List<HostAddress> addresses = new ArrayList<>();
        for (int i = readCount(); i > 0; i--) {
            addresses.add(new HostAddress(readInt(2), readData(readInt(4))));
        }
        List<Credential.AuthData> authData = new ArrayList<>();
        for (int i = readCount(); i > 0; i--) {
            authData.add(new Credential.AuthData(readInt(2), readData(readInt(4))));
        }
        // Zero addresses yield null rather than an empty HostAddresses; the last two reads are the
        // ticket and then the second ticket, each prefixed with its length.
        return new Credential(cname, sname, key, authtime, starttime, endtime, renewTill, isEncInSKey, flags,
                addresses.isEmpty() ? null : new HostAddresses(addresses.toArray(new HostAddress[0])),
                authData.toArray(new Credential.AuthData[0]), readData(readInt(4)), readData(readInt(4)));
    }

    /** The bytes left; where the stream cannot tell, 1 if a byte is left, else 0. */
    @Override
    public int available() throws IOException {
        int n = super.available();
        if (n > 0) {
            return n;
        }
        // When the underlying stream reports 0, one byte is read and pushed back, so 1 is returned
        // only if a byte really exists.
        int b = read();
        if (b < 0) {
            return 0;
        }
        unread(b);
        return 1;
    }

    private int readInt(int size) throws IOException {
        byte[] b = readData(size);
        int value = 0;
        for (int i = 0; i < size; i++) {
            // E.g. bytes 0x01 0x02 with size 2 give 0x0102 big-endian and 0x0201 otherwise; four
            // bytes with the top bit set give a negative int.
            value |= (b[i] & 0xff) << 8 * (bigEndian ? size - 1 - i : i);
        }
        return value;
    }

    private int readCount() throws IOException {
        int count = readInt(4);
        if (count < 0) {
            throw new IOException("Bad count in credentials cache");
        }
        return count;
    }

    private KerberosTime readTime() throws IOException {
        // The 32-bit seconds are taken as unsigned before scaling, so 0xFFFFFFFF means 4294967295
        // seconds rather than -1.
        return new KerberosTime((readInt(4) & 0xffffffffL) * 1000);
    }

    private String readString() throws IOException {
        return new String(readData(readInt(4)), StandardCharsets.UTF_8);
    }

    private byte[] readData(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Bad length in credentials cache");
        }
        // readNBytes returns fewer bytes only at the end of the stream, so a short array means the
        // file was cut off.
        byte[] b = readNBytes(length);
        if (b.length != length) {
            throw new EOFException("Credentials cache ends early");
        }
        return b;
    }
}
