/*
 * Builds and parses the fixed 8-byte header of wrap tokens and picks the concrete token class for
 * a requested QOP. The static factories create and createFromStream turn the message's QOP into a
 * Krb5Context through selectAlgorithm, then choose a byte-array or stream subclass from that
 * context's QOP. The checking constructor validates variant, message properties, context and key
 * and stores them in protected fields that subclasses read. buildHeader and writeTo serialize the
 * header, and parseToken splits a received token into header, sequence bytes, checksum and body.
 * Error texts come from a static table filled in the static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token extends Krb5TokenBase
{
  /**
   * Set by the checking constructor and returned by getSeqNumber; stays 0 for tokens built with
   * the no-argument constructor.
   */
  protected int seqNumber = 0;

  /**
   * Chosen by selectAlgorithm; buildHeader takes its mech and seal bytes from it, and parseToken
   * reads its QOP when sealalg is 9.
   */
  protected Krb5Context algorithm = null;

  protected MessageProp messageProp = null;

  protected boolean initiator = true;

  protected EncryptionKey sessionKey = null;

  protected byte[] buffer = null;

  /**
   * The checking constructor accepts only 1, 2 or 3; StreamWrapToken.unwrap further requires 2.
   */
  protected int variant;
  private static final String[] messages;
  protected static final byte[] TOKEN_ID;
  protected static final byte[] FILLER;
  protected static final byte[] NO_PRIVACY_FILLER;
  private static Debug debug3 = new Debug();

  abstract byte[] getPayload()
    throws GSSException;

  /**
   * Checks run in the order variant, messageProp, algorithm, sessionKey, so the first bad argument
   * sets the error code: an unknown variant or a null key gives FAILURE, and a null messageProp or
   * algorithm gives BAD_QOP. The fields are assigned only after every check.
   */
  protected Krb5Token(int variant, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey sessionKey, Krb5Context algorithm)
    throws GSSException
  {
    if ((variant == 1) || (variant == 2) || (variant == 3))
      this.variant = variant;
    else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] { new Integer(variant) });
    }

    if (messageProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);
    }
    if (algorithm == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3]);
    }
    if (sessionKey == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4]);
    }
    this.messageProp = messageProp;
    this.algorithm = algorithm;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.sessionKey = sessionKey;
  }

  /**
   * Leaves every field at its default, including a null algorithm and messageProp, which
   * buildHeader dereferences.
   */
  protected Krb5Token()
  {
  }

  /**
   * A context QOP of 6, 8 or 9 yields a ByteArrayWrapToken, 7 yields a Krb5WrapToken, and any
   * other value raises BAD_QOP.
   */
  static Krb5Token create(int variant, byte[] tokenBuffer, int offset, int length, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey sessionKey)
    throws GSSException
  {
    Krb5Context algorithm = selectAlgorithmFor(messageProp, sessionKey);

    switch (algorithm.getQop())
    {
    case 6:
    case 8:
    case 9:
      return new ByteArrayWrapToken(variant, tokenBuffer, offset, length, messageProp, seqNumber, initiator, sessionKey, algorithm);
    case 7:
      return new Krb5WrapToken(variant, tokenBuffer, offset, length, messageProp, seqNumber, initiator, sessionKey, algorithm);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] { new Integer(algorithm.getQop()) });

    // Needed for the method to compile, because the compiler sees the call above as an ordinary
    // method call.
    return null;
  }

  /**
   * Uses the same QOP mapping as create but reads the token from a stream: 6, 8 or 9 give
   * StreamWrapToken and 7 gives Rc4StreamWrapToken.
   */
  static Krb5Token createFromStream(int variant, InputStream inputStream, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey sessionKey)
    throws GSSException
  {
    Krb5Context algorithm = selectAlgorithmFor(messageProp, sessionKey);

    switch (algorithm.getQop())
    {
    case 6:
    case 8:
    case 9:
      return new StreamWrapToken(variant, inputStream, messageProp, seqNumber, initiator, sessionKey, algorithm);
    case 7:
      return new Rc4StreamWrapToken(variant, inputStream, messageProp, seqNumber, initiator, sessionKey, algorithm);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[21], new Integer[] { new Integer(algorithm.getQop()) });

    return null;
  }

  /**
   * QOP 0 takes both algorithm and QOP from the key: encryption type 16 gives Krb5Context(5, 8),
   * an RC4-HMAC type gives (4, 7), and any other type gives (2, 6), so the key must be non-null
   * there. Explicit QOPs 8, 6 and 7 map to algorithms 5, 2 and 4 and keep their own QOP. QOP 9
   * picks the algorithm from the key like QOP 0 but keeps 9 in the context, so a type-16 key gives
   * (5, 9). Any other QOP raises BAD_QOP.
   */
  static Krb5Context selectAlgorithm(int qop, EncryptionKey sessionKey)
    throws GSSException
  {
    int ealg = 0;

    if (qop == 0) {
      if (sessionKey == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
      }

      int encType = sessionKey.getEType();

      // Default QOP: pick algorithm and QOP from the session key's encryption type
      Krb5Context context;
      if (encType == 16)
        context = new Krb5Context(5, 8);
      else if (EncryptedData.isRc4HMacEncType(encType))
        context = new Krb5Context(4, 7);
      else {
        context = new Krb5Context(2, 6);
      }

      debug3.out(Debug.OPTS_CAT_MARSHAL, messages[8] + context + messages[7] + encType);

      return context;
    }

    if (qop == 8)
      ealg = 5;
    else if (qop == 6)
      ealg = 2;
    else if (qop == 7)
      ealg = 4;
    else if (qop == 9)
    {
      int encType = sessionKey.getEType();

      if (encType == 16)
        ealg = 5;
      else if (EncryptedData.isRc4HMacEncType(encType))
        ealg = 4;
      else
        ealg = 2;
    }
    else {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[10], new Integer[] { new Integer(qop) });
    }

    Krb5Context context = new Krb5Context(ealg, qop);

    debug3.out(Debug.OPTS_CAT_MARSHAL, messages[11] + context);

    return context;
  }

  /**
   * A null messageProp raises BAD_QOP before its QOP is read.
   */
  private static Krb5Context selectAlgorithmFor(MessageProp messageProp, EncryptionKey sessionKey)
    throws GSSException
  {
    if (messageProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12]);
    }

    int qop = messageProp.getQOP();
    return selectAlgorithm(qop, sessionKey);
  }

  protected byte[] buildHeader()
    throws GSSException
  {
    // With the static arrays this is 2 + 2 + 2 + 2 = 8, so the length check below fails only if
    // TOKEN_ID or FILLER change size.
    byte[] headerBuffer = new byte[TOKEN_ID.length + 2 + 2 + FILLER.length];

    if (headerBuffer.length != 8) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] { new Integer(headerBuffer.length), new Integer(8) });
    }

    // The layout is bytes 0-1 TOKEN_ID, 2-3 mech algorithm, 4-5 seal algorithm, 6-7 FILLER.
    System.arraycopy(TOKEN_ID, 0, headerBuffer, 0, TOKEN_ID.length);
    int pos = TOKEN_ID.length;

    byte[] tokenIdentifier = this.algorithm.getMechAlgorithmBytes();
    System.arraycopy(tokenIdentifier, 0, headerBuffer, pos, tokenIdentifier.length);
    pos += tokenIdentifier.length;
    byte[] sealAlg;
    // Without privacy the seal field carries NO_PRIVACY_FILLER instead of the context's seal
    // algorithm bytes.
    if (this.messageProp.getPrivacy()) {
      sealAlg = this.algorithm.getSealAlgorithmBytes();
    }
    else
    {
      sealAlg = NO_PRIVACY_FILLER;
    }
    System.arraycopy(sealAlg, 0, headerBuffer, pos, sealAlg.length);
    pos += sealAlg.length;

    System.arraycopy(FILLER, 0, headerBuffer, pos, FILLER.length);

    return headerBuffer;
  }

  /**
   * Rejects a null stream with IllegalArgumentException, then writes only the 8 header bytes.
   */
  protected void writeTo(ByteArrayOutputStream out)
    throws GSSException
  {
    if (out == null) {
      I18NException.throwIllegalArgumentException(messages[1]);
    }
    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }

  /**
   * Reads fields in wire order and advances pos past each one: 2 ID bytes, 2 mech bytes, 2 seal
   * bytes, 2 filler bytes, 8 sequence bytes, then a checksum sized by the seal algorithm.
   * Everything after the checksum becomes the body.
   */
  protected ParsedToken2 parseToken(byte[] token)
    throws Exception
  {
    if (token == null) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[20]);
    }

    // The minimum is 16 bytes, 8 header plus 8 sequence bytes; a shorter token raises
    // DEFECTIVE_TOKEN with no message text.
    if (token.length < TOKEN_ID.length + 2 + 2 + FILLER.length + 8) {
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }

    // The untouched header is copied here so ParsedToken2 carries it unchanged.
    byte[] wholeHeader = new byte[8];
    System.arraycopy(token, 0, wholeHeader, 0, 8);

    int pos = 0;

    byte[] tokenID = new byte[TOKEN_ID.length];
    System.arraycopy(token, pos, tokenID, 0, TOKEN_ID.length);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, tokenID);

    if (!Arrays.equals(tokenID, TOKEN_ID)) {
      // The error text shows both ID bytes as decimal numbers joined with no separator.
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14], new String[] { Byte.toString(tokenID[0]) + Byte.toString(tokenID[1]) });
    }

    pos += TOKEN_ID.length;

    byte[] rawMechalg = new byte[2];
    System.arraycopy(token, pos, rawMechalg, 0, 2);
    int mechalg = Krb5Context.decodeMechAlgorithm(rawMechalg);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[15] + mechalg);

    pos += 2;

    byte[] rawSealalg = new byte[2];
    System.arraycopy(token, pos, rawSealalg, 0, 2);
    int sealalg = Krb5Context.decodeSealAlgorithm(rawSealalg);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[17] + sealalg);

    pos += 2;

    // The filler bytes are skipped without being checked
    pos += FILLER.length;

    byte[] seqNumber = new byte[8];
    System.arraycopy(token, pos, seqNumber, 0, 8);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, seqNumber);
    pos += 8;

    // Seal algorithm 8 gives a 20-byte checksum; 9 gives 20 only when this token's context QOP is
    // 8, otherwise 8; every other value gives 8. For example, a 40-byte token with sealalg 8 has
    // pos 16 here, a 20-byte checksum and a 4-byte body.
    int checksumSize = 0;
    if (sealalg == 8)
      checksumSize = 20;
    else if (sealalg == 9)
    {
      if (this.algorithm.getQop() == 8)
        checksumSize = 20;
      else
        checksumSize = 8;
    }
    else {
      checksumSize = 8;
    }
    // Guards the checksum copy; a token that holds the sequence bytes but is shorter than the
    // checksum is DEFECTIVE_TOKEN.
    if (token.length - pos < checksumSize) {
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
    byte[] checksum = new byte[checksumSize];

    System.arraycopy(token, pos, checksum, 0, checksumSize);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[18]);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, checksum);

    pos += checksumSize;

    // The body can be empty when the token ends right after the checksum.
    int bodySize = token.length - pos;

    byte[] body = new byte[bodySize];

    System.arraycopy(token, pos, body, 0, bodySize);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
    debug3.out(Debug.OPTS_CAT_UNMARSHAL, body);

    return new ParsedToken2(mechalg, sealalg, wholeHeader, seqNumber, checksum, body);
  }

  int getSeqNumber()
  {
    return this.seqNumber;
  }

  /**
   * Fills the message table before any factory or constructor can use it, and sets TOKEN_ID to {2,
   * 1} and both fillers to {-1, -1}.
   */
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      messages[i] = decode(encoded[i]);
    }
    TOKEN_ID = new byte[] { 2, 1 };
    FILLER = new byte[] { -1, -1 };
    NO_PRIVACY_FILLER = new byte[] { -1, -1 };
  }

  // Message strings are stored XOR-masked with a repeating five-value mask
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 76;
        break;
      case 1:
        mask = 22;
        break;
      case 2:
        mask = 101;
        break;
      case 3:
        mask = 123;
        break;
      default:
        mask = 44;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
