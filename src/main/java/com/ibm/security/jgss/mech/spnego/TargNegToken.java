/*
 * Holds the four optional fields of a SPNEGO negotiation response and converts them to and from
 * DER. One constructor copies caller values in, and the other parses an encoded sequence, so
 * either yields the same state for encode, toString and the getters. Each field is written and
 * read as an explicit context tag [0] to [3] wrapping a complete DER element. When
 * GSSUtil.useMSInterop() is true, parsing ignores [3], and encoding writes the response token into
 * [3] if no MIC is set.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents SPNEGO negotiation response token. It has the
 * following ASN.1 format:
 *
 *  NegTokenResp ::= SEQUENCE {
 *     negResult            [0]             NegotiationResult   OPTIONAL,
 *     supportedMech        [1]             MechType            OPTIONAL,
 *     responseToken        [2]             OCTET STRING        OPTIONAL,
 *     mechListMIC          [3]             OCTET STRING        OPTIONAL    }
 *
 */
class TargNegToken {
    // masked string constants, unmasked at class initialization
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    //
    // The negotiation result field in a TargNegToken.
    //
    public static final int ACCEPT_COMPLETED = 0;
    /**
     * Values stored in negResult and written as an ENUMERATED inside [0]; parse accepts any
     * integer, not only these three.
     */
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    // values set in the negResult field.
    private Integer negResult = null;

    // mech oid
    private Oid supportedMech = null;
    
    // security token
    private byte[] responseToken = null;

    // mechListMIC
    private byte[] mechListMIC = null;

    /**
     * Shared by every instance; toHex uses hexEncoder for the debug output and for toString.
     */
    private static Debug debug = new Debug();
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Field initializers run before a constructor body, so this is already set when the parsing
     * constructor calls parse.
     */
    private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
    
    /**
     * Create a TargNegToken with given value.
     */
    public TargNegToken(Integer negResult, Oid supportedMech,
                        byte[] responseToken, byte[] mechListMIC) {
        // The Oid is kept by reference, while the byte arrays are cloned so later changes to the
        // caller's arrays do not alter this token.
        this.negResult = negResult;
        this.supportedMech = supportedMech;
        if(responseToken != null)
            this.responseToken = responseToken.clone();
        if(mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();
    }

    /**
     * Create a TargNegToken object from its DER encoding.
     */
    public TargNegToken(DerInputStream in) throws IOException, GSSException {
        // Fields whose tags are absent stay null.
        parse(in);
    }

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5 (index 7 uses
        // the key for case 2). XOR with the same key is its own inverse, so applying this twice
        // returns the input.
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
            case 0:
                key = 4;
                break;
            case 1:
                key = 86;
                break;
            case 2:
                key = 32;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 39;
                break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        // Interned, so each entry in strings is the canonical pooled instance.
        return new String(chars).intern();
    }


    private void parse(DerInputStream in) throws IOException, GSSException {
        // Each element is one explicitly tagged field of the sequence.
        DerValue[] contents = in.getSequence(3);

        // An empty sequence leaves every field null.
        if(contents.length > 0) {

            for(int i = 0; i < contents.length; i++) {
                // The low five bits of the identifier octet give the context tag number; for
                // example, 0xA2 & 0x1f = 2, the responseToken field. If a tag appears twice, the
                // later value overwrites the earlier.
                int tag = (contents[i].getTag()) & 0x1f;

                switch(tag) {
                case 0 : //negResult
                    // getData() exposes the inner element, here an ENUMERATED holding the result
                    // code.
                    negResult = new Integer(contents[i].getData().
                                            getEnumerated().intValue());
                    break;
                case 1 : // supportedMech
                    supportedMech = new Oid(contents[i].getData().
                                            getOID().toString());
                    break;
                case 2 : // responseToken
                    responseToken = contents[i].getData().getOctetString();
                    break;
                case 3 :  // mechListMIC
                    try {
                        // In interop mode the [3] element is skipped, and continue moves straight
                        // to the next element, so mechListMIC stays null.
                        if(GSSUtil.useMSInterop()) {
                            continue;
                        }
                        
                        mechListMIC = contents[i].getData().getOctetString();
                        if(debugEnabled)
                            debug.out(Debug.OPTS_CAT_CONTEXT, strings[6]+toHex(mechListMIC));
                    } catch (IOException e) {
                        throw e;
                    }
               break;
                default :    // contains unexpected fields
                    // Any tag number above 3 aborts parsing.
                    throw new IOException(strings[7]);
                }
            }
        }
    }

    /**
     * Returns the DER encoding for this object.
     */
    public byte[] encode() throws IOException {
        
        // Fields are added in tag order 0 to 3, matching the order of the ASN.1 sequence.
        ArrayList<DerValue> list = new ArrayList<DerValue>();
        
        if(negResult != null) {
            DerOutputStream temp = new DerOutputStream();
            // Converts the Integer through its decimal text; for example, ACCEPT_INCOMPLETE gives
            // an ENUMERATED with value 1.
            BigInteger negResInt = new BigInteger(negResult.toString());
            temp.putEnumerated(negResInt);
            // createTag with class 0x80 and constructed form gives 0xA0 plus the tag number; here
            // that is 0xA0, and the later fields get 0xA1, 0xA2 and 0xA3.
            DerValue res = new DerValue(DerValue.createTag((byte)0x80, true, 
                                                           (byte)0x0),
                                        temp.toByteArray());
            list.add(res);
        }

        if(supportedMech != null) {
            DerOutputStream temp = new DerOutputStream();
            ObjectIdentifier mechOid = new ObjectIdentifier(supportedMech.toString());
            temp.putOID(mechOid);
            DerValue mech = new DerValue(DerValue.createTag((byte)0x80, true, 
                                                            (byte)0x1),
                                         temp.toByteArray());
            list.add(mech);
        }

        if(responseToken != null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putOctetString(responseToken);
            DerValue res = new DerValue(DerValue.createTag((byte)0x80, true, 
                                                           (byte)0x2),
                                        temp.toByteArray());
            list.add(res);
        }

        // A set mechListMIC is always written as is; the interop branch applies only when it is
        // null.
        if(mechListMIC != null) {
            DerOutputStream temp = new DerOutputStream();

            temp.putOctetString(mechListMIC);
            DerValue res = new DerValue(DerValue.createTag((byte)0x80, true, 
                                                           (byte)0x3),
                                        temp.toByteArray());
            list.add(res);
        } else {
            try {
                // With a response token and no MIC, the output carries the same bytes twice, once
                // under [2] and once under [3].
                if(GSSUtil.useMSInterop()) {
                    // Microsoft interop: carry the response token in the mechListMIC field
                    if(responseToken != null) {
                        if(debugEnabled)
                            debug.out(Debug.OPTS_CAT_CONTEXT, strings[8]);

                        DerOutputStream temp = new DerOutputStream();
                        temp.putOctetString(responseToken);
                        DerValue res = new DerValue(DerValue.createTag((byte)0x80, true, 
                                                                       (byte)0x3),
                                                    temp.toByteArray());
                        list.add(res);
                    }
                }
            } catch (IOException e) {
                throw e;
            }
        }
 
 
        // Absent fields are simply left out, so a token with no fields set encodes as an empty
        // SEQUENCE.
        DerValue[] values = new DerValue[list.size()];
        list.toArray(values);
        DerOutputStream out = new DerOutputStream();
        out.putSequence(values);
        return out.toByteArray();
    }


    
    public Integer getNegResult() {
        return this.negResult;
    }

    public Oid getSupportedMech() {
        return this.supportedMech;
        
    }
    public byte[] getResponseToken() {
        return this.responseToken;
    }
    
    public byte[] getMechListMIC() {
        return this.mechListMIC;
    }

    @Override
	public String toString(){
        // Starts with a fixed label, adds a label and value for each non-null field in tag order,
        // and ends with a closing label; byte arrays are shown as hex dumps.
        StringBuffer buf = new StringBuffer();
        buf.append(strings[3]);
        if(negResult != null) {
            buf.append(strings[5]+negResult.toString());
        }
        if(supportedMech != null) {
            buf.append(strings[0]+supportedMech.toString());
        }
        if(responseToken != null) {
            buf.append(strings[4]+toHex(responseToken));
        }
        if(mechListMIC != null) {
            buf.append(strings[2]+toHex(mechListMIC));
        }
        buf.append(strings[1]);
        return buf.toString();
    }

    private String toHex(byte[] bytes) {
        // Produces a multi-line hex dump rather than a plain hex string.
        return hexEncoder.encode(bytes).toString();
    }

}
