package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A concrete class for the confidential per message token that is wrapped for a
 * Kerberos V5 GSS-API mechanism. The token is sent out during wrap() calls and
 * received and un-wrapped during unwrap() calls.
 */

class ConfidentialWrapToken extends WrapToken {

	//  token data passed in before parsing into its leaf elements.
	private byte[] tokenBytes;
	private int offset;
	private int length;

	// Original message workpad
	private byte[] payload;

	private Debug debug = new Debug ();
	private static final String[] messages3;
	static {
		String[] strings = new String[16];
		String[] target = strings;
		int index = 0;
		String chunk = "";
		int prev = -1;
		decodeLoop: while (true) {
			char[] chars = chunk.toCharArray ();
			int count = chars.length;
			int indexC = 0;
			int flag = (count == 1) ? 0 : 1;
			while (true) {
				if (flag == 0) {
					int index2 = indexC;
					while (true) {
						char ccstr = chars[index2];
						// XOR key cycles over five values.
						char cckey;
						switch (indexC % 5) {
						case 0:
							cckey = '&';
							break;
						case 1:
							cckey = 'R';
							break;
						case 2:
							cckey = 23;
							break;
						case 3:
							cckey = 'k';
							break;
						default:
							cckey = '#';
							break;
						}
						chars[index2] = (char)(ccstr ^ cckey);
						indexC ++;
						if (count != 0)
							break;
						index2 = count;
					}
					flag = 1;
					continue;
				}
				if (count <= indexC) {
					String str = new String (chars).intern ();
					switch (prev) {
					case 0:
						target[index] = str;
						target = strings; index = 2; chunk = "";
						prev = 1;
						continue decodeLoop;
					case 1:
						target[index] = str;
						target = strings; index = 3; chunk = "";
						prev = 2;
						continue decodeLoop;
					case 2:
						target[index] = str;
						target = strings; index = 4; chunk = "";
						prev = 3;
						continue decodeLoop;
					case 3:
						target[index] = str;
						target = strings; index = 5; chunk = "";
						prev = 4;
						continue decodeLoop;
					case 4:
						target[index] = str;
						target = strings; index = 6; chunk = "";
						prev = 5;
						continue decodeLoop;
					case 5:
						target[index] = str;
						target = strings; index = 7; chunk = "";
						prev = 6;
						continue decodeLoop;
					case 6:
						target[index] = str;
						target = strings; index = 8; chunk = "";
						prev = 7;
						continue decodeLoop;
					case 7:
						target[index] = str;
						target = strings; index = 9; chunk = "";
						prev = 8;
						continue decodeLoop;
					case 8:
						target[index] = str;
						target = strings; index = 10; chunk = "";
						prev = 9;
						continue decodeLoop;
					case 9:
						target[index] = str;
						target = strings; index = 11; chunk = "";
						prev = 10;
						continue decodeLoop;
					case 10:
						target[index] = str;
						target = strings; index = 12; chunk = "";
						prev = 11;
						continue decodeLoop;
					case 11:
						target[index] = str;
						target = strings; index = 13; chunk = "";
						prev = 12;
						continue decodeLoop;
					case 12:
						target[index] = str;
						target = strings; index = 14; chunk = "";
						prev = 13;
						continue decodeLoop;
					case 13:
						target[index] = str;
						target = strings; index = 15; chunk = "";
						prev = 14;
						continue decodeLoop;
					case 14:
						target[index] = str;
						messages3 = strings;
						break decodeLoop;
					default:
						target[index] = str;
						target = strings; index = 1; chunk = "";
						prev = 0;
						continue decodeLoop;
					}
				}
				flag = 0;
			}
		}
	}

	/**
	 * Creates the confidential per message token with internal data members to
	 * be ready for wrapping.
	 * 
	 * @param token
	 *                  The token to parse and turn into a per message token.
	 * @param offset
	 *                  The beginning offset inside the above token byte array.
	 * @param len
	 *                  The amount of data to read from the above token.
	 * @param prop
	 *                  The MessageProp struct used to return QOP and other status
	 *                  information to the caller.
	 * @param seqNumber
	 *                  The sequence number to set into the token.
	 * @param key
	 *                  The key used to create the sequence number encryption and
	 *                  for the token ticket encryption.
	 * @exception GSSException
	 *                              When there is a problem creating this token
	 *                              object.
	 */
	protected ConfidentialWrapToken (int version,
			byte[] token, int offset, int len,
			MessageProp prop, int seqNumber, boolean initiator,
			EncryptionKey key,
			Krb5Context context) throws GSSException {
		super (version, prop, seqNumber, initiator, key, context);

		this.setToken (token, offset, len);
	}

	/**
	 * Creates the confidential per message token with internal data members to
	 * be ready for wrapping.
	 */
	protected ConfidentialWrapToken (int version,
			MessageProp prop, int seqNumber, boolean initiator,
			EncryptionKey key,
			Krb5Context context) throws GSSException {
		super (version, prop, seqNumber, initiator, key, context);
	}

	/**
	 * Creates the confidential per message token with internal data members to
	 * be ready for wrapping.
	 * @param token
	 *                  The token to parse and turn into a per message token.
	 * @param offset
	 *                  The beginning offset inside the above token byte array.
	 * @param len
	 *                  The amount of data to read from the above token.
	 * @param prop
	 *                  The MessageProp struct used to return QOP and other status
	 *                  information to the caller.
	 * @param seqNumber
	 *                  The sequence number to set into the token.
	 * @param key
	 *                  The key used to create the sequence number encryption and
	 *                  for the token ticket encryption.
	 * @param payload
	 *                  The token payload.
	 * @param signature
	 *                  The MAC checksum.
	 * @exception GSSException
	 *                              When there is a problem creating this token
	 *                              object.
	 */
	private ConfidentialWrapToken (int version, byte[] token, int offset, int len,
			MessageProp prop, int seqNumber, boolean initiator,
			EncryptionKey key, byte[] payload, byte[] signature,
			Krb5Context context) throws GSSException {
		super (version, prop, seqNumber, initiator, key, payload, signature, context);

		this.setToken (token, offset, len);
	}

	/**
	 * Sets the tokenBytes and its length and offset inside the larger array.
	 */
	private void setToken (byte[] token, int offset, int len) throws GSSException {
		if (token == null)
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages3[1]);

		tokenBytes = token;
		this.offset = offset;
		this.length = len;

		if (offset != 0 || token.length - offset != len) {
			if (token.length - offset < len)
				I18NException.throwGSSException (GSSException.FAILURE,
						0,
						messages3[0],
						new Integer[] { new Integer (token.length),
						new Integer (offset),
						new Integer (len)
				}
				);

			this.tokenBytes = new byte[this.length];
			System.arraycopy (token, offset, this.tokenBytes, 0, this.length);
			this.offset = 0;
		}

		if (mode == 3) {
			payload = new byte[this.length];
			System.arraycopy (this.tokenBytes, this.offset, payload, 0, this.length);
		}
	}

	// see javadoc inherited
	@Override
	byte[] wrap () throws GSSException {
		if (mode != 1)
			I18NException.throwGSSException (GSSException.UNAVAILABLE,
					0, messages3[5],
					new Integer[]{ new Integer (mode) }
			);

		try {
			if (debug.on (Debug.OPTS_CAT_MARSHAL)) {
				debug.out (Debug.OPTS_CAT_MARSHAL, messages3[2] + length + messages3[6] + offset + messages3[3]);
				debug.out (Debug.OPTS_CAT_MARSHAL, tokenBytes);
			}

			ByteArrayOutputStream token = new ByteArrayOutputStream ();

			// Assemble and write the token header
			final byte[] header = assembleToken ();
			token.write (header);

			// Create wrap token output buffer from the header and tokenBytes.

			final int seqNo = generateSeqNumber ();
			final byte[] wrapTokenOutput =
					new TokenEncryptor (header, tokenBytes, key, seqNo, true).encrypt ();

			// Encrypt seqNumber and assemble token.

			final byte[] encrSeqNum =
					new SequenceNumberCipher ().encryptSeqNumber (
							seqNumber, initiator, wrapTokenOutput, key
					);
			token.write (encrSeqNum);

			// Write wrap token output.
			token.write (wrapTokenOutput);

			return this.wrapToken (token.toByteArray ());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages3[4],
					new String[] { e.toString () }
			);
		}

		return null;
	}

	@Override
	Krb5TokenBase unwrap () throws GSSException {
		// First perform some sanity checks.
		if (mode != 2)
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages3[14],
					new Integer[]{ new Integer (mode) }
			);

		if (debug.on (Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out (Debug.OPTS_CAT_UNMARSHAL,
					messages3[11] + length + messages3[12] + offset + messages3[13]
			);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
		}

		return parseToken (unwrapToken (tokenBytes, offset, length));
	}

	protected Krb5TokenBase parseToken (byte[] input) throws GSSException {
		try {
			// Parse the raw byte array and turn it into a TokenFields
			// object.
			final TokenFields tf = this.parseHeader (input);
			final int tokenType = tf.getTokenType ();

			// throw error for any other token type unless this token is made for it.
			switch (tokenType) {
			case 2:
			case 5:
				break;

			default:
				if (tokenType != this.tokenType.getAlgorithm ())
				I18NException.throwGSSException (GSSException.BAD_QOP,
						0, messages3[8],
						new Integer[]{ new Integer (tokenType) }
				);
			}

			// Extract the sequence number value using the byte array in the
			// TokenFields object.
			final int seqNo =
					new SequenceNumberCipher ().decryptSeqNumber (
							tf.getSeqBytes (), initiator, tf.getPayload (), key
					);

			// Build the received token from the parsed fields.
			return new ConfidentialWrapToken (3, tf.getPayload (), 0, tf.getPayload ().length, 
					new MessageProp (false), seqNo, initiator,
					key, tf.getPayload (), tf.getMac (),
					selectTokenType (tokenType, key)
			);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages3[7],
					new String[] { e.toString () }
			);
		}

		return null;
	}

	// javadoc inherited from superclass
	@Override
	void receive (byte[]unwrapOut, int unwrapOff, int unwrapLen)
	throws GSSException {
		if (mode != 3)
			I18NException.throwGSSException (GSSException.UNAVAILABLE,
					0, messages3[9],
					new Integer[]{ new Integer (mode) }
			);

		// Copy the unwrapped input.
		final byte[] unwrappedInput = new byte[unwrapLen];
		System.arraycopy (unwrapOut, unwrapOff, unwrappedInput, 0, unwrapLen);
		final TokenEncryptor unwrapper =
				new TokenEncryptor (signature, unwrappedInput,
						key, generateSeqNumber (), true
				).decrypt ();

		if (!unwrapper.verify (data))
			I18NException.throwGSSException (GSSException.BAD_MIC,
					0, messages3[10]
			);
	}

	// javadoc inherited from superclass
	@Override
	byte[] getBody () throws GSSException {
		if (mode == 3)
			return payload;

		I18NException.throwGSSException (GSSException.UNAVAILABLE,
				0, messages3[15],
				new Integer[]{ new Integer (mode) }
		);

		return null;
	}

}
