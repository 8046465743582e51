package com.ibm.security.krb5;

/**
 * This class is used to represent an exception associated with 
 * ASN.1 encoding related operations like decoding, parsing and so on.
 */
public class Asn1Exception extends KrbException{
	
	private static final long serialVersionUID = -1976048972908891791L;

	private static final String message = decode("");


    /**
     * Constructs an Asn1Exception.
     *
     * @param type the type of error associated with an Asn1Exception.
     */
    public Asn1Exception(int type) {
	super(message, type);
    }

    /**
     * Reverses the XOR masking applied to the message constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
            case 0:
                key = 13;
                break;
            case 1:
                key = 107;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 2;
                break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
