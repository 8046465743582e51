package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

/**
 * A <code>Krb5TokenErrorUtil</code> object is used to determine if the token
 * obtained is actually an error token.  If it is, the object can be used to
 * obtain all the relevant information from the error token.
 */
public class Krb5TokenErrorUtil {
  // The token type for which we are parsing
  static final int tokenType = 2;
  // The parser instance that will be used to parse the token.
  private TokenParser parser = null;
  // The error object, if it is in error.
  private KRBError error = null;
  // The error code, if it is in error.
  public int errorCode = -1;
  // The error text, if it is in error.
  public String eText = null;
  // The error data, if it is in error.
  public byte[] eData = null;
  // An internal flag to determine if it is in error.
  private boolean isError = false;

  /**
   * Parses the given token bytes.
   */
  public Krb5TokenErrorUtil(byte[] buffer,
                            int offset,
                            int len) throws Exception {
    try {
      parser = new TokenParser(tokenType, buffer, offset, len);
      TokenParser parsed = (TokenParser)parser.unwrap();
      int ttype = parsed.getState();
      try {
        if (ttype == 3) {
          error = parsed.getKrbError();
          isError = true;
          errorCode = error.errorCode;
          eText = error.eText;
          eData = error.eData;
          return;
        }
      } catch (Exception ex) {
        throw ex;
      }
      isError = false;
    } catch (Exception e) {
      I18NException.throwException(errorMessage,
        new String [] { e.toString() });
    }
  }

  public final boolean isErrorToken() {
    return isError;
  }

  public final int getErrorCode() {
    return errorCode;
  }

  public final String getErrorString() {
    return eText;
  }

  public final byte[] getEData() {
    return eData;
  }

  static private final String errorMessage =
    "".intern();
}
