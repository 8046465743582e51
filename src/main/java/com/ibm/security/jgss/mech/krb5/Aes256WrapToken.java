/*
 * Computes and verifies checksum-only tokens keyed by an EncryptionKey, with tokenType selecting
 * the role: type 1 is outgoing, type 2 is received input and type 3 is a parsed token ready to be
 * checked. wrap writes the header followed by a checksum over the header and the data. unwrap
 * passes the received bytes to parseToken, which reads the header and sequence number and builds a
 * type 3 token holding those bytes, the checksum and the header. processPayload and finishChecksum
 * accept only such type 3 tokens. They check a checksum against the received one and return the
 * stored payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

//
// Wrap token carrying application data together with a checksum computed
// over the token header and the data.
//
class Aes256WrapToken extends KrbToken {

    /**
     * Copy of the received bytes, filled by init only for type 3 tokens and returned by
     * finishChecksum; null for other types.
     */
    private byte payload[];
    
    /**
     * After init, data holds exactly length bytes starting at index 0, so offset is always 0 and
     * callers can use the whole array.
     */
    private byte[] data;
    private int offset;
    private int length;
  
    /**
     * Builds a token over a slice of caller data; init checks the slice and copies it unless it is
     * the whole array.
     */
    protected Aes256WrapToken(int tokType, byte[] data, int offset, int len,
			      MessageProp msgProp, int seqNum,
			      boolean isClient, EncryptionKey key,
			      byte flags[])
	throws GSSException {
	super(tokType, msgProp, seqNum, isClient, key, flags);
	init(data, offset, len, flags);
    }
  
    /**
     * Leaves data unset, for tokens whose bytes arrive later, as Aes256InputToken reads its stream
     * in unwrap.
     */
    protected Aes256WrapToken(int tokType, 
			      MessageProp msgProp, int seqNum,
			      boolean isClient, EncryptionKey key,
			      byte flags[])
	throws GSSException {
	super(tokType, msgProp, seqNum, isClient, key, flags);
    }

    /**
     * Used only by parseToken, with the checksum and header taken from the parsed token.
     */
    private Aes256WrapToken(int tokType, byte[] data, int offset, int len,
			    MessageProp msgProp, int seqNum, boolean isClient,
			    EncryptionKey key, byte[] flags,
			    byte checkSum[], byte[] confounder)
	throws GSSException {
	super(tokType, msgProp, seqNum, isClient, key, checkSum,
	      confounder, flags);
	init(data, offset, len, confounder);
    }

    private void init(byte[] data, int offset, int len, byte[] confounder)
	throws GSSException {

	if (data == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[8]);
	}

	try {
	    this.data = data;
	    this.offset = offset;
	    this.length = len;

	    // copy the data unless it is exactly the whole given array
	    if (offset != 0 || ((data.length - offset) != len)) {
		// For a 10-byte array, offset 2 and len 5, 8 bytes remain, so bytes 2 to 6 go into a new
		// 5-byte array; with offset 6 only 4 remain and the call fails with 10, 6 and 5. Negative
		// values fail in the array calls instead.
		if ((data.length - offset) < len) {
		    I18NException.throwGSSException(GSSException.FAILURE, 0,
		        messages[7], new Integer[] {new Integer(data.length),
			                            new Integer(offset),
			                            new Integer(len)});
		}
		this.data = new byte[len];
		System.arraycopy(data, offset, this.data, 0, len);
		this.offset = 0;
	    }

	    if (confounder != null) {
		flags = confounder;
	    }

	    // The payload copy comes from the normalized array, so it holds exactly length bytes.
	    if (tokenType == 3) {
		payload = new byte[length];
		System.arraycopy(this.data, this.offset, payload, 0, length);
	    }
	} catch (GSSException e) {
	    throw e;
	}
    }

    @Override
    byte[] wrap() throws GSSException {
	if (tokenType != 1) {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					    messages[5], new Integer[] {new Integer(tokenType)});
	}

	try {
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, 
		    messages[2] + length +
			  messages[3] + offset +
			  messages[6]);
		debug.out(Debug.OPTS_CAT_MARSHAL, data);
	    }	  

	    // build token in data stream
	    ByteArrayOutputStream out = new ByteArrayOutputStream();

	    // The header is both written out and checksummed, so the output is the header followed by
	    // the checksum, without the data.
	    byte[] header = buildHeader();
	    out.write(header);

	    // key usage: 25 for the initiator, 23 for the acceptor
	    int usage;
	    if (initiator) { 
		usage = KG_USAGE_INITIATOR_SIGN;
	    } else {
		usage = KG_USAGE_ACCEPTOR_SIGN;
	    }

	    // checksum the application data and header with session key
	    byte[] cRes = computeChecksum(header, data, key, usage, true);

	    out.write(cRes);

	    return (out.toByteArray());
	} catch (GSSException e) { 
	    throw e; 
	} catch (Exception e) { 
	    // Other failures, such as an IOException declared by the stream writes, become FAILURE
	    // with the exception text.
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
	        messages[4], 
		    new String[] {e.toString()});
	    return null;
	}
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
	// Parses the bytes held in data, where Aes256InputToken reads a stream instead.
	if (tokenType != 2) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
	        messages[10], 
		    new Integer[] {new Integer(tokenType)});
	}
	
	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		      messages[9]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
	}
	return parseToken(data);
    }

    protected Krb5TokenBase parseToken(byte[] data) throws GSSException {
        try {
	    ParsedToken token = parseHeader(data);
	
	    // parse the token data - unwrap and check seq numbers
	    // SND_SEQ is big-endian: the 4 byte seq number is its last half
	    int seqNum = readIntBigEndian
		(Arrays.copyOfRange(token.getSeqNumber(), 4, 8));

	    // A fresh MessageProp has QOP 0 and privacy off.
	    MessageProp msgProp = new MessageProp(false);

	    // The whole received array is passed, so init keeps it uncopied and fills payload; the
	    // parsed header goes in the confounder position.
	    return (new Aes256WrapToken(3, data, 0,
		        data.length, msgProp, seqNum, initiator,
		        key, token.getFlags(), token.getChecksum(), token.getHeader()));
	} catch (GSSException e) { 
	    throw e; 
	} catch (Exception e) { 
	    // Arrays.copyOfRange throws when the sequence field is shorter than 4 bytes; that and
	    // other runtime errors become FAILURE.
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
	        messages[1], 
		    new String[] {e.toString()});
	    return null;
	}
    }

    @Override
    void processPayload(byte[] data, int offset, int len) throws GSSException {

	if (tokenType != 3) {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
	        messages[11], 
		    new Integer[] {new Integer(tokenType)});
	}

	// A slice outside data makes arraycopy throw an unchecked exception rather than a
	// GSSException.
	byte[] msg = new byte[len];
	System.arraycopy(data, offset, msg, 0, len);

	// key usage: 23 for the initiator, 25 for the acceptor
	int usage;
	// Usages are swapped against wrap because the checksum was made by the peer: what the
	// initiator receives was signed under the acceptor usage.
	if (initiator) {
	    usage = KG_USAGE_ACCEPTOR_SIGN;
	} else {
	    usage = KG_USAGE_INITIATOR_SIGN;
	}

	// extraChecksum takes the place the header has as first checksum input in wrap.
	byte[] cRes = computeChecksum(extraChecksum, msg, key, usage, true);

	if ( debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		messages[12] +
		Thread.currentThread().getName() +
		messages[19]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		messages[18]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, cRes);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		messages[16]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, msg);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		messages[13]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, Integer.toString(key.getEType()));
            debug.out(Debug.OPTS_CAT_UNMARSHAL, 
                    messages[17] + usage);
	}
	// A mismatch is reported as BAD_MIC; the debug output shows the received checksum before the
	// computed one.
	if (!MessageDigest.isEqual(cRes, checksum)) {
	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL, 
		    messages[15]);
		debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		debug.out(Debug.OPTS_CAT_UNMARSHAL, cRes);
	    }
	    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
	        messages[14]);
	}
    }

    @Override
    byte[] finishChecksum()
	throws GSSException {

	// Returns the internal payload array itself, so a caller that modifies it changes this token's
	// copy.
	if (tokenType == 3) {
	    return payload;
	}
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
	    messages[0], new Integer[] {new Integer(tokenType)});
	return null;
    }
    

  /**
   * Holds the 20 message texts indexed 0 to 19 by the calls above.
   */
  private static final String[] messages;

  // decodes the obfuscated strings
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each character is XORed with a mask picked by its position modulo 5, so the masks repeat
    // every five characters; interning lets equal texts share one String.
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length)
      {
        int mask;
        switch (pos % 5)
        {
        case 0: 
          mask = 111;
          break;
        case 1: 
          mask = 31;
          break;
        case 2: 
          mask = 47;
          break;
        case 3: 
          mask = 25;
          break;
        default: 
          mask = 119;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }
}
