package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class is a streaming version of the confidential per message token wrap
 * and unwrap implementation used by the Kerberos V5 GSS-API mechanism.
 */
class ConfidentialStreamWrapToken extends ConfidentialWrapToken {
	// The source of the stream data.
	private InputStream stream;

	private static final String[] messages4;
	static {
		String[] strings = new String[2];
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
							cckey = ',';
							break;
						case 1:
							cckey = '3';
							break;
						case 2:
							cckey = '\2';
							break;
						case 3:
							cckey = '9';
							break;
						default:
							cckey = '7';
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
						messages4 = strings;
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
	 * Creates the confidential stream token that reads its data from the given
	 * input stream.
	 * 
	 * @param strIn
	 *                  The InputStream input for reading the raw data.
	 * @param prop
	 *                  The MessageProp struct used to return QOP and other status
	 *                  information to the caller.
	 * @param seqNumber
	 *                  The sequence number to set into the token.
	 * @param key
	 *                  The key used to create the sequence number encryption and
	 *                  for the token ticket encryption.
	 * @exception GSSException
	 *                              When there is a problem creating this token.
	 */
	protected ConfidentialStreamWrapToken (int version,
			InputStream strIn,
			MessageProp prop, int seqNumber, boolean initiator,
			EncryptionKey key,
			Krb5Context context) throws GSSException {
		super (version, prop, seqNumber, initiator, key, context);

		if (strIn != null)
			this.stream = strIn;
		else
			I18NException.throwGSSException (GSSException.FAILURE,
			0, messages4[0]);
	}

	// javadoc inherited from superclass
	@Override
	Krb5TokenBase unwrap () throws GSSException {
		// First perform some sanity checks.
		if (mode != 2)
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages4[1],
					new Integer[]{ new Integer (mode) }
			);

		return parseToken (unwrapTokenStream (stream));
	}
}
