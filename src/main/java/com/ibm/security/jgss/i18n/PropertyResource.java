package com.ibm.security.jgss.i18n;

/**
 * Looks up the text of a message key. No message texts are shipped: a key stands for itself.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    /**
     * One shared instance; getString returns the key unchanged, so every message reads as its key.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        return key;
    }
}
