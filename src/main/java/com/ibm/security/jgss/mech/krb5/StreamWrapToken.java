/*
 * Represents a wrap token whose data is read from an InputStream rather than a byte array. The
 * constructor passes its checks to the base class and then requires a non-null stream. unwrap
 * accepts only variant 2, hands the stored stream to the inherited unwrapTokenStream, and returns
 * what finishUnwrap makes of that result.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends ByteArrayWrapToken
{
  private InputStream input;
  private static final String[] messages;

  static
  {
    String[] encoded = { "", "" };
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      messages[i] = decode(encoded[i]);
    }
  }

  // Message strings are stored XOR-masked with a repeating five-value mask
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 94;
        break;
      case 1:
        mask = 10;
        break;
      case 2:
        mask = 17;
        break;
      case 3:
        mask = 45;
        break;
      default:
        mask = 120;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  protected StreamWrapToken(int variant, InputStream inputStream, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey sessionKey, Krb5Context algorithm)
    throws GSSException
  {
    // The base checks run first, so a bad variant, property set, context or key is reported before
    // a null stream.
    super(variant, messageProp, seqNumber, initiator, sessionKey, algorithm);

    if (inputStream != null)
      this.input = inputStream;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
  }

  @Override
  Krb5TokenBase unwrap()
    throws GSSException
  {
    // Any variant other than 2 raises FAILURE, and the error text includes that variant number.
    if (this.variant != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] { new Integer(this.variant) });
    }

    return finishUnwrap(unwrapTokenStream(this.input));
  }
}
