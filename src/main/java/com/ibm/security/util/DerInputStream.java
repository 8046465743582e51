/*
 * Reads a private copy of a DER buffer with a single forward cursor. getDerValue reads a one-byte
 * tag, then a length, then copies that many content bytes into a DerValue. Every other reader is
 * built on getDerValue, so values must be read in the order they were written. The typed getters
 * leave the tag check to DerValue. Running out of data or meeting an unsupported form throws
 * IOException.
 */
package com.ibm.security.util;

import java.io.IOException;

/**
 * Reads DER (X.690) values one after another from a byte array.
 */
public class DerInputStream {

    private final byte[] buffer;
    /**
     * Index of the next unread byte, moved forward by each read.
     */
    private int pos;

    public DerInputStream(byte[] data) {
        this.buffer = data.clone();
    }

    public int available() {
        return buffer.length - pos;
    }

    /** The tag of the next value, not consumed. */
    public int peekByte() throws IOException {
        if (pos >= buffer.length) {
            throw new IOException("End of DER data");
        }
        return buffer[pos] & 0xff;
    }

    public DerValue getDerValue() throws IOException {
        byte tag = (byte) peekByte();
        pos++;
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("Multi-byte DER tags are not supported");
        }
        int length = readLength();
        // Checked before copying, so a claimed length larger than what remains fails with
        // IOException instead of reading past the buffer.
        if (length > available()) {
            throw new IOException("DER length " + length + " past the end of the data");
        }
        byte[] content = new byte[length];
        System.arraycopy(buffer, pos, content, 0, length);
        pos += length;
        return new DerValue(tag, content);
    }

    private int readLength() throws IOException {
        int first = peekByte();
        pos++;
        // Short form: a byte below 0x80 is the length itself. Long form: the low seven bits count
        // the big-endian length bytes that follow, e.g. 82 01 2C gives 300. Only one to three
        // length bytes are accepted.
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 3) {
            throw new IOException("Unsupported DER length form");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | peekByte();
            pos++;
        }
        return length;
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int expectedSize) throws IOException {
        DerValue seq = getDerValue();
        if (seq.tag != DerValue.tag_Sequence) {
            throw new IOException("Not a SEQUENCE");
        }
        java.util.List<DerValue> items = new java.util.ArrayList<>(expectedSize);
        // Reads the SEQUENCE's own data stream until it is used up, so each element is taken in
        // order; expectedSize only sets the list's starting capacity.
        while (seq.data.available() > 0) {
            items.add(seq.data.getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }

    public int getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public java.math.BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }
}
