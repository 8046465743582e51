/*
 * Builds DER encodings in memory. Every value goes through write(tag, content), which emits the
 * tag, the length and then the content octets. Nested structures are built bottom-up: a field is
 * written into a temporary stream, and its bytes become the content of an outer tag. The same
 * steps wrap a finished body as a SEQUENCE or an [APPLICATION n] value. The length forms written
 * here match the one to three length bytes that DerInputStream reads back.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Writes DER (X.690) values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value with the given tag and content octets. */
    public void write(byte tag, byte[] content) throws IOException {
        write(tag);
        writeLength(content.length);
        write(content, 0, content.length);
    }

    /** Writes a value with the given tag whose content is what the other stream holds. */
    public void write(byte tag, DerOutputStream content) throws IOException {
        write(tag, content.toByteArray());
    }

    /**
     * Short form below 0x80, otherwise 0x81, 0x82 or 0x83 followed by that many big-endian bytes.
     * For example, 200 gives 81 C8 and 300 gives 82 01 2C. Each write(int) keeps only the low
     * eight bits, which supplies the byte masking.
     */
    private void writeLength(int length) {
        if (length < 0x80) {
            write(length);
        } else if (length < 0x100) {
            write(0x81);
            write(length);
        } else if (length < 0x10000) {
            write(0x82);
            write(length >> 8);
            write(length);
        } else {
            write(0x83);
            write(length >> 16);
            write(length >> 8);
            write(length);
        }
    }

    public void putInteger(BigInteger value) throws IOException {
        // BigInteger.toByteArray gives the minimal two's-complement form DER requires, e.g. 128
        // becomes 00 80 so it is not read as negative, and -1 becomes FF.
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putInteger(int value) throws IOException {
        putInteger(BigInteger.valueOf(value));
    }

    public void putEnumerated(BigInteger value) throws IOException {
        write(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.getEncoding());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putGeneralString(String s) throws IOException {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    public void putGeneralizedTime(Date d) throws IOException {
        // The Date is formatted in UTC with DerValue's shared pattern, giving fourteen digits
        // followed by Z.
        String text = DerValue.GENERALIZED_TIME.format(d.toInstant().atOffset(ZoneOffset.UTC));
        write(DerValue.tag_GeneralizedTime, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a BIT STRING of the given bits, most significant first. */
    public void putUnalignedBitString(boolean[] bits) throws IOException {
        // The first content byte counts the unused trailing bits. For 32 bits that is (8 - 0) % 8
        // = 0 with four data bytes; for 5 bits it is 3 with one data byte. Bit i sets mask 0x80 >>
        // (i % 8) in data byte i / 8.
        byte[] content = new byte[1 + (bits.length + 7) / 8];
        content[0] = (byte) ((8 - bits.length % 8) % 8);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                content[1 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        write(DerValue.tag_BitString, content);
    }

    /** Writes an encoded value under a context-specific [number] EXPLICIT tag. */
    public void putExplicit(int number, byte[] encoding) throws IOException {
        // The class and constructed bit give 0xA0 + number, e.g. [1] becomes A1, and the complete
        // inner encoding is its content.
        write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) number), encoding);
    }

    public void putExplicitInteger(int number, long value) throws IOException {
        // The INTEGER is encoded on its own first, because the explicit tag's length must cover
        // the inner tag and length bytes too.
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(value));
        putExplicit(number, temp.toByteArray());
    }

    public void putExplicitOctetString(int number, byte[] octets) throws IOException {
        DerOutputStream temp = new DerOutputStream();
        temp.putOctetString(octets);
        putExplicit(number, temp.toByteArray());
    }

    /** Returns what this stream holds as a SEQUENCE, under [APPLICATION application] when that is not negative. */
    public byte[] toSequence(int application) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        // The SEQUENCE takes everything written to this stream so far as its content, so all
        // fields must be written before this call.
        seq.write(DerValue.tag_Sequence, this);
        if (application < 0) {
            return seq.toByteArray();
        }
        DerOutputStream app = new DerOutputStream();
        // APPLICATION class with the constructed bit gives 0x60 + application, e.g. 14 becomes 6E,
        // wrapped around the complete SEQUENCE encoding.
        app.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) application), seq);
        return app.toByteArray();
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream content = new DerOutputStream();
        for (DerValue v : values) {
            // Each element is re-encoded from its stored tag and content into a temporary stream,
            // so the SEQUENCE length can be written before them.
            v.encode(content);
        }
        write(DerValue.tag_Sequence, content);
    }
}
