package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents input tokens parsed from InputStream.
 *
 */
class Aes256InputToken extends Aes256WrapToken {

  // parsed input, undecoded token input stream
  private InputStream stream;
  
  /**
   * Constructor.
   * 
   * @param tokType A JGSS Krb5 token type.
   * @param stream An input stream where token is read from.
   * @param msgProp A MessageProperty object.
   * @param seqNum A sequence number to be used.
   * @param isClient true if the caller is the initiator.
   * @param key Encryption key.
   * @throws GSSException  
   */
  protected Aes256InputToken(int tokType, 
                          InputStream stream,
                          MessageProp msgProp, 
                          int seqNum,
                          boolean isClient, 
                          EncryptionKey key,
                          byte[] flags)
      throws GSSException {

    super(tokType, msgProp, seqNum, isClient, key, flags);
    if (stream != null) {
      this.stream = stream;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
          messages[0]);
    }
  }

  /**
   * Unwraps the input token.
   * 
   * @return Krb5TokenBase A JGSS Krb5 token object.
   * @throws GSSException  
   */
  @Override
  Krb5TokenBase unwrap() throws GSSException {
    
    if (tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
          messages[1],
              new Integer[] {new Integer(tokenType)});
    }

    return parseToken(unwrapTokenStream(stream));
  }
  
  private static final String[] messages;

  // decodes the obfuscated strings
  static
  {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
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
          mask = 52;
          break;
        case 1: 
          mask = 77;
          break;
        case 2: 
          mask = 101;
          break;
        case 3: 
          mask = 61;
          break;
        default: 
          mask = 62;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }

}
