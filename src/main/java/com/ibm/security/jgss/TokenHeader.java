/*
 * Builds and parses the framing of an initial context token: tag byte 0x60, a DER length, then the
 * mechanism OID followed by the inner token. The byte-array constructor hands its bytes to the
 * stream constructor, which reads exactly the encoded length, and in strict mode then refuses any
 * bytes left over. asn1Encode writes the same layout back, with length fields of up to three
 * bytes.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial GSS-API token (RFC 2743 section 3.1):
 * [APPLICATION 0] IMPLICIT SEQUENCE { thisMech MechType, innerToken ANY }.
 */
public class TokenHeader {

    private static final int TOKEN_TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        // The array is cloned so that later changes to the caller's array cannot alter this token.
        this.mechToken = mechToken.clone();
    }

    /** Parses a framed token; when strict, bytes after the token are refused. */
    public TokenHeader(byte[] token, boolean strict) throws IOException, GSSException {
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        TokenHeader parsed = new TokenHeader(in, strict);
        // On a ByteArrayInputStream, available() counts the bytes left after the framed token, so
        // any trailing byte fails strict parsing.
        if (strict && in.available() > 0) {
            throw new IOException("Extra bytes after the GSS token");
        }
        // The fields are copied from a temporary token because this(...) would have to be the
        // first statement, and the stream is still needed afterwards for the trailing-byte check.
        this.mechanism = parsed.mechanism;
        this.mechToken = parsed.mechToken;
    }

    /** Reads one framed token from the stream, to its encoded length. */
    public TokenHeader(InputStream stream, boolean strict) throws IOException, GSSException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readUnsignedByte() != TOKEN_TAG) {
            throw new IOException("Not a GSS initial context token");
        }
        int length = readLength(in);
        byte[] body = new byte[length];
        // readFully throws EOFException when the input is shorter than the declared length.
        in.readFully(body);
        ByteArrayInputStream bodyIn = new ByteArrayInputStream(body);
        // The OID parses its own DER encoding from the body, and whatever is left is the inner
        // token.
        this.mechanism = new Oid(bodyIn);
        this.mechToken = bodyIn.readAllBytes();
    }

    /**
     * DER length: a first byte below 0x80 is the length itself; otherwise its low 7 bits count the
     * big-endian length bytes that follow. For example, 0x82 0x01 0x2C gives 300, while a count of
     * 0 or above 3 is refused.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 3) {
            throw new IOException("Unsupported GSS token length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | in.readUnsignedByte();
        }
        return length;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    /**
     * A copy is returned so callers cannot change the stored inner token.
     */
    public byte[] getMechToken() {
        return mechToken.clone();
    }

    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mechanism.getDER();
        int length = oid.length + mechToken.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TOKEN_TAG);
        // The length covers the OID's DER bytes plus the inner token, and the shortest length form
        // is chosen. For example, 300 bytes is written as 0x82 0x01 0x2C, since write(int) keeps
        // only the low 8 bits of each shift.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }
}
