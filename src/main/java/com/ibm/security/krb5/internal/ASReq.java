/*
 * Encodes an AS-REQ. Its KDC-REQ fields start at tag 1, not at the tag 0 that Asn1Message.header
 * uses, so it writes its own pvno and msg-type under tags 1 and 2. Nothing here parses a reply.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * An authentication service request (RFC 4120 5.4.1).
 *
 * AS-REQ ::= [APPLICATION 10] KDC-REQ
 * KDC-REQ ::= SEQUENCE {
 *     pvno [1] INTEGER (5), msg-type [2] INTEGER (10),
 *     padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY }
 */
public class ASReq {

    public static final int KRB_AS_REQ = 10;

    private final PAData[] paData;
    private final KDCReqBody body;

    public ASReq(PAData[] paData, KDCReqBody body) {
        this.paData = paData;
        this.body = body;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicitInteger(1, 5);
        out.putExplicitInteger(2, KRB_AS_REQ);
        // Null pre-authentication data leaves out field 3, but an empty array still writes an
        // empty SEQUENCE under it.
        if (paData != null) {
            DerOutputStream entries = new DerOutputStream();
            for (PAData entry : paData) {
                entries.write(entry.asn1Encode());
            }
            out.putExplicit(3, entries.toSequence(-1));
        }
        // The body is required; each entry and the body supply their own encodings.
        out.putExplicit(4, body.asn1Encode());
        return out.toSequence(KRB_AS_REQ);
    }
}
