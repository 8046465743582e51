/*
 * Builds the byte form of a GSS channel binding (initiator address, acceptor address, application
 * data) and checks a received digest against a digest of that form. The constructor copies a
 * caller's ChannelBinding into HostAddress fields and a private data copy. The order is encode,
 * then computeDigest, then compare; verifyDigest runs these steps lazily and caches each result.
 * The static verify entry point treats a missing binding as a pass. equals compares the converted
 * fields, so a plain ChannelBinding can match one of these.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingDigest extends ChannelBinding
{
  /**
   * Cached output of encode(); computeDigest throws UNAVAILABLE while this is still null, so
   * encode must run first.
   */
  private byte[] encoded = null;
  /**
   * Cached digest; once set, verifyDigest reuses it, so later edits to the address or data fields
   * do not change what is compared.
   */
  private byte[] digest = null;
  HostAddress initiatorAddress = null;
  HostAddress acceptorAddress = null;
  byte[] applicationData = null;
  /**
   * Four zero bytes, written in place of a length or type field that has no value.
   */
  final static byte[] zeroBytes = new byte[4];
  private static Debug debug;
  
  /**
   * The application data is copied into a new array, so later changes to the caller's array cannot
   * alter the encoding. Each address is converted only when present and otherwise stays null.
   */
  ChannelBindingDigest(ChannelBinding cb) {
    super(cb.getInitiatorAddress(), cb.getAcceptorAddress(), cb.getApplicationData());
    InetAddress ia = cb.getInitiatorAddress();
    InetAddress aa = cb.getAcceptorAddress();
    byte[] bb = cb.getApplicationData();
    
    if (ia != null)
      this.initiatorAddress = new HostAddress(ia);
    if (aa != null)
      this.acceptorAddress = new HostAddress(aa);
    if (bb != null)
    {
      this.applicationData = new byte[bb.length];
      System.arraycopy(bb, 0, this.applicationData, 0, bb.length);
    }
  }
  
  /**
   * Each address is written as its type, its length and its bytes, each through
   * Krb5TokenBase.intToBytes. The application data follows as its length and then its bytes.
   */
  byte[] encode() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    if (this.initiatorAddress != null) {
      byte[] tmp = Krb5TokenBase.intToBytes(this.initiatorAddress.addrType);
      bos.write(tmp, 0, tmp.length);
      if (this.initiatorAddress.address != null) {
        tmp = Krb5TokenBase.intToBytes(this.initiatorAddress.address.length);
        
        bos.write(tmp, 0, tmp.length);
        bos.write(this.initiatorAddress.address, 0, this.initiatorAddress.address.length);
      }
      else {
        bos.write(zeroBytes, 0, zeroBytes.length);
      }
    } else {
      // An absent address writes two zero blocks for type and length, so with no addresses and no
      // data the result is 4+4+4+4+4 = 20 zero bytes.
      bos.write(zeroBytes, 0, zeroBytes.length);
      bos.write(zeroBytes, 0, zeroBytes.length);
    }
    if (this.acceptorAddress != null) {
      byte[] tmp = Krb5TokenBase.intToBytes(this.acceptorAddress.addrType);
      bos.write(tmp, 0, tmp.length);
      if (this.acceptorAddress.address != null) {
        tmp = Krb5TokenBase.intToBytes(this.acceptorAddress.address.length);
        
        bos.write(tmp, 0, tmp.length);
        bos.write(this.acceptorAddress.address, 0, this.acceptorAddress.address.length);
      }
      else {
        bos.write(zeroBytes, 0, zeroBytes.length);
      }
    } else {
      bos.write(zeroBytes, 0, zeroBytes.length);
      bos.write(zeroBytes, 0, zeroBytes.length);
    }
    if (this.applicationData != null) {
      byte[] tmp = Krb5TokenBase.intToBytes(this.applicationData.length);
      bos.write(tmp, 0, tmp.length);
      bos.write(this.applicationData, 0, this.applicationData.length);
    }
    else {
      bos.write(zeroBytes, 0, zeroBytes.length);
    }
    this.encoded = bos.toByteArray();
    debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
    debug.out(Debug.OPTS_CAT_MARSHAL, this.encoded);
    return this.encoded;
  }
  
  /**
   * Hashes the cached encoding with the algorithm named by messages[5] and demands a 16-byte
   * result. Any other exception is rethrown as FAILURE carrying e.toString().
   */
  byte[] computeDigest() throws GSSException {
    try {
      if (this.encoded == null) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2]);
      MessageDigest md5 = MessageDigest.getInstance(messages[5]);
      try {
        md5.update(this.encoded);
        this.digest = md5.digest();
        if (this.digest.length != 16) {
          this.digest = null;
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] { new Integer(this.digest.length), new Integer(16) });
        }
      }
      catch (GSSException e) {
        throw e;
      }
      
      
      debug.out(Debug.OPTS_CAT_MARSHAL, messages[3]);
      debug.out(Debug.OPTS_CAT_MARSHAL, this.digest);
      return this.digest;
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] { e.toString() }); }
    return null;
  }
  
  
  /**
   * Sixteen zero bytes, the same length that computeDigest requires of a real digest.
   */
  static byte[] zeroDigest()
  {
    byte[] b = new byte[16];
    for (int i = 0; i < b.length; i++) {
      b[i] = 0;
    }
    debug.out(Debug.OPTS_CAT_MARSHAL, messages[0]);
    return b;
  }
  
  /**
   * A null input is rejected with FAILURE. Otherwise the encoding and digest are built if not yet
   * cached. Arrays.equals then returns false on any length or byte mismatch.
   */
  private boolean verifyDigest(byte[] in) throws GSSException {
    try {
      if (in == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7]);
      }
    } catch (GSSException e) {
      throw e;
    }
    if (this.encoded == null) {
      encode();
    }
    
    try
    {
      if (this.digest == null) computeDigest();
    } catch (GSSException e) {
      throw e;
    }
    
    return Arrays.equals(this.digest, in);
  }
  
  /**
   * A null cbd means no binding is set on this side, so any input, even null, passes.
   */
  protected static boolean verify(ChannelBindingDigest cbd, byte[] in) throws GSSException {
    boolean result = true;
    
    
    if (cbd != null)
    {
      result = cbd.verifyDigest(in);
    }
    
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    try {
      if ((obj == null) || (!(obj instanceof ChannelBinding))) {
        return super.equals(obj);
      }
      
      // A plain ChannelBinding is wrapped so both sides are compared through the same HostAddress
      // and copied-data fields.
      ChannelBindingDigest cbd = (obj instanceof ChannelBindingDigest) ? (ChannelBindingDigest)obj
        : new ChannelBindingDigest((ChannelBinding)obj);
      
      
      if (!Arrays.equals(this.applicationData, cbd.applicationData)) {
        return false;
      }
      boolean addrMatch;
      // Two null addresses count as a match; exactly one null is a mismatch.
      try { if ((this.initiatorAddress != null) || (cbd.initiatorAddress != null)) {
          addrMatch = (this.initiatorAddress != null) && (this.initiatorAddress.equals(cbd.initiatorAddress));
          if (!addrMatch)
            return false;
        }
      } catch (Exception e) {
        throw e;
      }
      
      try { if ((this.acceptorAddress != null) || (cbd.acceptorAddress != null)) {
          addrMatch = (this.acceptorAddress != null) && 
            (this.acceptorAddress.equals(cbd.acceptorAddress));
          if (!addrMatch) {
            return false;
          }
        }
      } catch (Exception e) {
        throw e;
      }
      
      return true;
    } catch (Exception e) {}
    return false;
  }
  
  
  HostAddress getInitiatorHost()
  {
    return this.initiatorAddress;
  }
  
  static {
    zeroBytes[0] = 0;
    zeroBytes[1] = 0;
    zeroBytes[2] = 0;
    zeroBytes[3] = 0;
    
    debug = new Debug();
  }
  
  private static final String[] messages = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
  
  // Undoes the per-character XOR masking of the message keys.
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key depends on the character position modulo 5, so the pattern repeats every five
      // characters.
      switch (i % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 3;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 41;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
