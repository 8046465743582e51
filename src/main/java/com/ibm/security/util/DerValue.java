/*
 * Holds one parsed or built DER value as a tag byte plus a private copy of its content octets,
 * with a DerInputStream over that copy for reading nested values. The typed getters first check
 * the tag and then decode the content. Constructed values are opened with getElements or
 * getExplicit, which parse the content again with new streams. A value can be written back out
 * with encode or toByteArray. Tags and formats that are refused throw IOException.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * One DER (X.690) encoded value: its tag and its content octets.
 */
public class DerValue {

    public static final byte TAG_APPLICATION = (byte) 0x40;
    /**
     * As a byte this is negative (-128), so comparisons against a tag masked to an int must mask
     * it with 0xff.
     */
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    /**
     * Shared with DerOutputStream so that both sides write and read the same fourteen-digit form
     * ending in Z, taken as UTC.
     */
    static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");

    public final byte tag;
    private final byte[] value;
    /** The content octets, to be read in turn. */
    public final DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
        this.data = new DerInputStream(this.value);
    }

    /** Parses one whole DER value; trailing bytes are refused. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue parsed = in.getDerValue();
        // The single-value parse must use up the whole input; the tag and content are then taken
        // from the parsed value.
        if (in.available() != 0) {
            throw new IOException("Extra data after the DER value");
        }
        this.tag = parsed.tag;
        this.value = parsed.value;
        this.data = new DerInputStream(this.value);
    }

    public static byte createTag(byte tagClass, boolean form, byte val) {
        // Ors the class bits, the tag number and, when form is true, the constructed bit 0x20;
        // e.g. context class 0x80 with number 3 constructed gives A3. Only numbers up to 30 fit
        // the single-byte form.
        byte tag = (byte) (tagClass | val);
        if (form) {
            tag |= (byte) 0x20;
        }
        return tag;
    }

    public byte getTag() {
        return tag;
    }

    public DerInputStream getData() {
        return data;
    }

    public boolean isContextSpecific(byte number) {
        // The class is compared after masking, and the 0x1f mask ignores the constructed bit, so
        // both primitive and constructed forms of [number] match.
        return (tag & 0xC0) == (TAG_CONTEXT & 0xff) && (tag & 0x1f) == number;
    }

    public boolean isApplication(byte number) {
        return (tag & 0xC0) == TAG_APPLICATION && (tag & 0x1f) == number;
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + (tag & 0xff) + " where " + (expected & 0xff) + " was expected");
        }
    }

    public int getInteger() throws IOException {
        expect(tag_Integer);
        BigInteger v = new BigInteger(value);
        // A bit length of at most 31 keeps every accepted value within the int range, e.g. content
        // 00 80 gives 128, while a five-byte positive value is refused.
        if (v.bitLength() > 31) {
            throw new IOException("Integer too large");
        }
        return v.intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        expect(tag_Enumerated);
        return new BigInteger(value);
    }

    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId);
        return new ObjectIdentifier(value);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return value.clone();
    }

    public String getGeneralString() throws IOException {
        expect(tag_GeneralString);
        return new String(value, StandardCharsets.UTF_8);
    }

    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        try {
            LocalDateTime t = LocalDateTime.parse(new String(value, StandardCharsets.US_ASCII), GENERALIZED_TIME);
            return Date.from(t.toInstant(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            throw new IOException("Bad GeneralizedTime");
        }
    }

    /** Returns the bits of a BIT STRING, most significant first, unused bits dropped. */
    public boolean[] getUnalignedBitString() throws IOException {
        expect(tag_BitString);
        // The first content byte must be an unused-bit count from 0 to 7. For example, content 03
        // A8 gives (2 - 1) * 8 - 3 = 5 bits, read from A8 = 10101000 as 1, 0, 1, 0, 1.
        if (value.length == 0 || value[0] < 0 || value[0] > 7) {
            throw new IOException("Bad BIT STRING");
        }
        boolean[] bits = new boolean[(value.length - 1) * 8 - value[0]];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (value[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return bits;
    }

    /** Returns the elements of this SEQUENCE, or of the SEQUENCE inside this [APPLICATION application]. */
    public DerValue[] getElements(int application) throws IOException {
        DerValue seq = this;
        if (application >= 0) {
            if (!isApplication((byte) application)) {
                throw new IOException("Not an [APPLICATION " + application + "] value");
            }
            // Parses the value inside the application wrapper; getSequence below then checks that
            // it is a SEQUENCE.
            seq = new DerInputStream(value).getDerValue();
        }
        // The SEQUENCE is re-encoded and read by a fresh stream, so this value's own data stream
        // is not consumed; 4 is only a list capacity hint.
        return new DerInputStream(seq.toByteArray()).getSequence(4);
    }

    /** The value inside this context-specific [number] EXPLICIT field. */
    public DerValue getExplicit(int number) throws IOException {
        if (!isContextSpecific((byte) number)) {
            throw new IOException("Field [" + number + "] expected");
        }
        // A fresh stream is used, so repeated calls return the same inner value.
        return new DerInputStream(value).getDerValue();
    }

    public void encode(DerOutputStream out) throws IOException {
        out.write(tag, value);
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }
}
