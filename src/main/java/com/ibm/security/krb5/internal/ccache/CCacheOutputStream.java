/*
 * Writes the format that CCacheInputStream reads, with the integer order fixed from the version at
 * construction. The constructor emits the version bytes and, for 0x0504, a 12 byte header; callers
 * then write the principal and the credentials. Output passes through a BufferedOutputStream and
 * reaches the target only when flushed or closed.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a credentials cache in the MIT file format, versions 0x0501 to 0x0504: the version
 * (and for 0x0504 a header holding a zero KDC time offset) first, then the principal and credentials.
 */
public class CCacheOutputStream extends FilterOutputStream {

    private final int version;
    private final boolean bigEndian;

    public CCacheOutputStream(OutputStream os, int version) throws IOException {
        super(new BufferedOutputStream(os));
        this.version = version;
        this.bigEndian = version >= 0x0503 || ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        out.write(version >> 8);
        out.write(version);
        if (version == 0x0504) {
            // The header has a total length of 12, then one field: tag DELTA_TIME, length 8, and
            // two zero integers for seconds and microseconds.
            writeInt(12, 2);
            writeInt(CacheHeader.DELTA_TIME, 2);
            writeInt(8, 2);
            writeInt(0, 4);
            writeInt(0, 4);
        }
    }

    /** Writes a principal; version 0x0501 has no name type and counts the realm among the components. */
    public void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (version != 0x0501) {
            writeInt(p.getNameType(), 4);
        }
        // In 0x0501 the count includes the realm, e.g. two components are written as 3, matching
        // readPrincipal; a null realm becomes an empty string.
        writeInt(names.length + (version == 0x0501 ? 1 : 0), 4);
        writeString(p.getRealm() == null ? "" : p.getRealmString());
        for (String name : names) {
            writeString(name);
        }
    }

    public void writeCredential(Credential c) throws IOException {
        writePrincipal(c.cname);
        writePrincipal(c.sname);
        writeInt(c.key.getEType(), 2);
        if (version == 0x0503) {
            writeInt(c.key.getEType(), 2); // the enctype is written twice in this version
        }
        writeData(c.key.getBytes());
        for (KerberosTime t : new KerberosTime[] { c.authtime, c.starttime, c.endtime, c.renewTill }) {
            // Times are stored as whole seconds, e.g. 1500 ms becomes 1, and a null time is
            // written as 0.
            writeInt(t == null ? 0 : (int) (t.getTime() / 1000), 4);
        }
        out.write(c.isEncInSKey ? 1 : 0);
        int bits = 0;
        for (int i = 0; i < 32; i++) {
            // Flag i goes to bit 31 - i, the inverse of readCred; null flags give 0.
            bits |= c.flags != null && c.flags.get(i) ? 1 << 31 - i : 0;
        }
        writeInt(bits, 4);
        HostAddress[] addresses = c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
        writeInt(addresses.length, 4);
        for (HostAddress a : addresses) {
            writeInt(a.addrType, 2);
            writeData(a.address);
        }
        writeInt(c.authorizationData.length, 4);
        for (Credential.AuthData a : c.authorizationData) {
            writeInt(a.type, 2);
            writeData(a.data);
        }
        writeData(c.ticket);
        // Credential stores an empty array for a null second ticket, so this then writes a zero
        // length.
        writeData(c.secondTicket);
    }

    private void writeInt(int value, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // out.write keeps only the low eight bits of each shifted value, e.g. 0x0102 with size
            // 2 big-endian gives 0x01 then 0x02.
            out.write(value >> 8 * (bigEndian ? size - 1 - i : i));
        }
    }

    private void writeString(String s) throws IOException {
        writeData(s.getBytes(StandardCharsets.UTF_8));
    }

    private void writeData(byte[] data) throws IOException {
        writeInt(data.length, 4);
        out.write(data);
    }
}
