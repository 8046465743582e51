/*
 * Turns a message key plus optional arguments into exception text and throws it as a GSSException,
 * IllegalArgumentException, UnsupportedOperationException, IOException or plain Exception. The key
 * text comes from PropertyResource, and the arguments are appended to it.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is made from a message key and its arguments.
 */
public class I18NException {

    private I18NException() {
    }

    /**
     * With key "Bad token padding" and null args, the message is the key's text alone. With args
     * {6}, "Seal algorithm not for DES or DES3 keys" becomes "Seal algorithm not for DES or DES3
     * keys [6]".
     */
    static String message(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        return args == null ? text : text + " " + Arrays.toString(args);
    }

    /**
     * Every throw method ends by throwing, which is why callers follow them with a return that is
     * never reached.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(message(key, args));
    }

    public static void throwException(String key, Object[] args) throws Exception {
        throw new Exception(message(key, args));
    }
}
