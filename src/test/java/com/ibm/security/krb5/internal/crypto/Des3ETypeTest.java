/*
 * Tests that Des3EType operations fail with the expected exception types; each case is a lambda
 * handed to expect, which runs it and checks that what it threw is an instance of the given class.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

public class Des3ETypeTest {

    private static final byte[] KEY = new byte[24];

    /**
     * Lets the lambdas throw checked exceptions, which Runnable cannot.
     */
    private interface Op {
        void run() throws Exception;
    }

    private static void expect(Class<? extends Exception> type, Op... ops) {
        for (Op op : ops) {
            try {
                op.run();
                // fail throws AssertionError, an Error, so the catch below cannot swallow it, and
                // a call that returns normally fails the test.
                fail();
            } catch (Exception e) {
                // An exception of any other type fails the test with its text.
                if (!type.isInstance(e)) {
                    fail(e.toString());
                }
            }
        }
    }

    /** Each operation runs up to the hidden cipher name, where it ends. */
    @Test
    public void operationsEndAtHiddenCipherName() {
        Des3EType des3 = new Des3EType();
        expect(KrbCryptoException.class,
                () -> des3.encrypt(new byte[5], KEY, 11),
                () -> des3.decrypt(new byte[32], KEY, 11),
                () -> Des3EType.deriveKey(KEY, 11),
                () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
    }

    @Test
    public void argumentChecks() {
        Des3EType des3 = new Des3EType();
        // Null data, a 16-byte key instead of the 24-byte KEY, and a 19-byte ciphertext must each
        // be rejected.
        expect(IllegalArgumentException.class,
                () -> des3.encrypt(null, KEY, 1),
                () -> des3.encrypt(new byte[5], new byte[16], 1),
                () -> des3.decrypt(new byte[19], KEY, 1));
    }
}
