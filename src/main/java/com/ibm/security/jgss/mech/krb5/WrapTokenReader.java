/*
 * Reads a wrap token whose body comes from an InputStream and not from a byte array. The
 * constructor passes the header values to KrbWrapToken2 and requires a non-null stream. unwrap
 * accepts only token type 2, drains the stream and hands the bytes to the inherited unwrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapTokenReader extends KrbWrapToken2
{
  private InputStream input;
  
  /**
   * A null stream fails construction with FAILURE, so unwrap can read from input without a null
   * check.
   */
  protected WrapTokenReader(int tokenID, byte[] tokenBytes, InputStream is, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey sessionKey)
    throws GSSException
  {
    super(tokenID, tokenBytes, msgProp, seqNumber, initiator, sessionKey);
    if (is != null) {
      this.input = is;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[2]);
    }
  }
  
  @Override
  Krb5TokenBase unwrap() throws GSSException
  {
    byte[] b = null;
    
    // Any other token type fails with FAILURE, and the message carries the offending type value.
    if (this.tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[0], new Integer[] { new Integer(this.tokenType) });
    }
    
    try
    {
      // Reads every remaining byte until end of stream, so the stream must end where the token
      // body ends. An IOException becomes FAILURE without the original cause.
      b = this.input.readAllBytes();
    } catch (IOException e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[1]);
    }
    
    return unwrapToken(b);
  }
  
  
  private static final String[] messages2 = { decode(""), decode(""), decode("") };
  
  // Undoes the per-character XOR masking of the message keys.
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 92;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 31;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
