package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class KrbToken extends Krb5TokenBase {

  // Bytes for the token id
  protected static final byte[] ID_BYTES = { (byte)0x04, (byte)0x04 };

  // The default flag value
  protected byte[] flags = { (byte)0x00 };

  // The filler bytes, always 0xff
  protected static final byte[] filler = { (byte)0xff, (byte)0xff, (byte)0xff,
    (byte)0xff, (byte)0xff
  };

  // The sequence number
  protected int seqNumber = 0;

  // Token properties
  protected MessageProp messageProp = null;
  protected EncryptionKey key = null;
  protected boolean initiator = true;

  // The checksum
  protected byte[] checksum = null;

  // The extra checksum
  protected byte[] extraChecksum = null;

  // The token type (1, 2 or 3)
  protected int tokenType = 0;

  // Messages used for errors and debug output
  private static final String[] messages = {
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
  };

  // Factory method for returning an output token. This method instantiates
  // the correct class based on the encryption type of the key.
  static KrbToken wrapToken(int tokenType,
                           byte[] data,
                           int offset,
                           int len,
                           MessageProp msgProp,
                           int seqNum,
                           boolean initiator,
                           EncryptionKey key,
                           byte[] flags) throws GSSException {
    int etype = key.getEType();
    try {
      switch (etype) {
      case 17: // aes128-cts-hmac-sha1-96
        return new Aes256WrapToken(tokenType, data, offset, len, msgProp,
          seqNum, initiator, key, flags);
      case 18: // aes256-cts-hmac-sha1-96
        return new Aes256WrapToken(tokenType, data, offset, len, msgProp,
          seqNum, initiator, key, flags);
      default:
        // Unsupported encryption type
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
          messages[0],
          new Integer[] { new Integer(etype) });
      }
    } catch (GSSException gsse) {
      throw gsse;
    }
    return null;
  }

  // Factory method for reading in a token. This method instantiates the
  // correct class based on the encryption type of the key.  A GSSException
  // is thrown if the encryption type is not supported.
  static KrbToken readToken(int tokenType,
                           InputStream tokenStream,
                           MessageProp msgProp,
                           int seqNum,
                           boolean initiator,
                           EncryptionKey key,
                           byte[] flags) throws GSSException {
    int etype = key.getEType();
    try {
      switch (etype) {
      case 17: // aes128-cts-hmac-sha1-96
        return new Aes256InputToken(tokenType, tokenStream, msgProp,
          seqNum, initiator, key, flags);
      case 18: // aes256-cts-hmac-sha1-96
        return new Aes256InputToken(tokenType, tokenStream, msgProp, seqNum,
          initiator, key, flags);
      default:
        // Unsupported encryption type
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
          messages[1],
          new Integer[] { new Integer(etype) });
      }
    } catch (GSSException gsse) {
      throw gsse;
    }
    return null;
  }

  // Constructor used in the output case. The flags field can be specified
  // to replace the default value of 0x00.
  protected KrbToken(int tokenType, MessageProp msgProp, int seqNum,
                     boolean initiator, EncryptionKey key,
                     byte[] flags) throws GSSException {

    // Check that the type of the token is valid
    if ((tokenType != 1) &&
        (tokenType != 2) &&
        (tokenType != 3)) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        messages[4],
        new Integer[] { new Integer(tokenType) });
    }
    this.tokenType = tokenType;
    if (key == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        messages[3]);
    }
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
        messages[2]);
    }
    this.messageProp = msgProp;
    this.seqNumber = seqNum;
    this.initiator = initiator;
    this.key = key;

    // Update the default flags fields if we are to use a value
    // other than 0x00.
    if (flags != null) {
      this.flags = flags;
    }
  }

  // Constructor that also sets the checksum and the extra checksum.
  protected KrbToken(int tokenType, MessageProp msgProp, int seqNum,
                     boolean initiator, EncryptionKey key, byte[] chksum,
                     byte[] extraChksum, byte[] flags) throws GSSException {
    this(tokenType, msgProp, seqNum, initiator, key, flags);
    this.checksum = chksum;
    this.extraChecksum = extraChksum;
  }

  // Build the header for the token
  protected byte[] buildHeader() throws GSSException {
    byte[] token = new byte[16];
    int pos = 0;

    // First, copy over the ID bytes
    System.arraycopy(ID_BYTES, 0, token, pos, ID_BYTES.length);
    pos += ID_BYTES.length;

    // Then, copy over the flag bytes
    System.arraycopy(flags, 0, token, pos, flags.length);
    pos += flags.length;

    // Now, copy over the filler bytes
    System.arraycopy(filler, 0, token, pos, filler.length);
    pos += filler.length;

    // Now, write the 8 byte BIG ENDIAN SND_SEQ: the 4 byte seq number last
    byte[] intBytes = new byte[4];
    writeIntBigEndian(seqNumber, intBytes);
    System.arraycopy(intBytes, 0, token, pos + 4, intBytes.length);
    pos += intBytes.length;
    return token;
  }

  // Writes the header to the given stream
  protected void writeHeader(ByteArrayOutputStream baos)
    throws GSSException {
    if (baos == null) {
      I18NException.throwIllegalArgumentException(messages[16]);
    }
    byte[] headerBytes = buildHeader();
    baos.write(headerBytes, 0, headerBytes.length);
  }

  // Parses the header fields of an incoming token
  protected ParsedToken parseHeader(byte[] input) throws Exception {
    // The entire header is 16 bytes
    byte[] header = new byte[16];
    System.arraycopy(input, 0, header, 0, header.length);

    // The current position in the incoming buffer
    int pos = 0;

    // First, we extract the 'token id', which is the first 2 bytes.
    // The ID field should be 04 04.
    byte[] bytes = new byte[ID_BYTES.length];
    try {
      System.arraycopy(input, pos, bytes, 0, ID_BYTES.length);
      if (!Arrays.equals(bytes, ID_BYTES)) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
          messages[14]);
      }
    } catch (Exception e) {
      throw e;
    }
    pos += ID_BYTES.length;

    // Next is the one-byte token flags field.
    byte[] tokflags = new byte[1];
    System.arraycopy(input, pos, tokflags, 0, tokflags.length);
    pos += tokflags.length;
    flags = tokflags;

    // Move past the filler bytes.
    pos += filler.length;

    // Next, extract the 8-byte sequence number of the message
    byte[] sndSeqNum = new byte[8];
    System.arraycopy(input, pos, sndSeqNum, 0, sndSeqNum.length);
    pos += sndSeqNum.length;
    int bytesToRead = 0;

    // What follows is the checksum field, which is either 12 or 8 bytes.
    int etype = key.getEType();
    if (etype == 17) {
      bytesToRead = 12;
    } else if (etype == 18) {
      bytesToRead = 12;
    } else {
      bytesToRead = 8;
    }
    try {
      if ((pos + bytesToRead) > input.length) {
        I18NException.throwGSSException(GSSException.FAILURE, 0,
        messages[13]);
      }
    } catch (Exception e) {
      throw e;
    }
    byte[] checksum = new byte[bytesToRead];
    System.arraycopy(input, pos, checksum, 0, checksum.length);
    pos += checksum.length;
    return new ParsedToken(etype, header, sndSeqNum, checksum, flags);
  }

  byte[] getChecksum() throws GSSException {
    if (tokenType != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
        messages[12],
        new Integer [] { new Integer(tokenType) });
    }
    return checksum;
  }

  int getSeqNumber() {
    return seqNumber;
  }

  MessageProp getMessageProp() {
    return messageProp;
  }

  byte[] getExtraChecksum() throws GSSException {
    if (tokenType != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
        messages[15],
        new Integer [] { new Integer(tokenType) });
    }
    return extraChecksum;
  }

  abstract void processPayload(byte[] data,
                               int offset,
                               int length) throws GSSException;

  abstract byte[] finishChecksum() throws GSSException; 

  protected byte[] computeChecksum(byte[] header,
                                   byte[] data,
                                   EncryptionKey key,
                                   int bodyType,
                                   boolean wrapType)
    throws GSSException { 
    return computeKeyedChecksum(header, data, key, bodyType, wrapType);
  }

  protected byte[] computeKeyedChecksum(byte[] header,
                                        byte[] data,
                                        EncryptionKey key,
                                        int bodyType,
                                        boolean wrapType)
    throws GSSException { 
    byte[] checksum = new ChecksumComputer(header, data, key,
                                           wrapType, bodyType).compute();
    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
        messages[8] +
        Thread.currentThread().getName() + messages[10]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, header);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7] + bodyType);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[11]);
    }
    return checksum;
  }
}
