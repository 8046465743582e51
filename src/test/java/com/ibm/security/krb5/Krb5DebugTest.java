/*
 * Drives Krb5Debug's category switches and output. Messages, exceptions and byte arrays print only
 * while their category is set, the EXCEPTION category prints regardless, and printed lines carry
 * the prefix and the thread name. set on one instance is seen through the static on(), so the
 * setting is shared. For that reason @After unsets ALL before giving the original streams back.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {

    /**
     * The original streams are kept per test instance so that restore can reinstall them after
     * capture has replaced them.
     */
    private final PrintStream saved = System.out;
    private final PrintStream savedErr = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // stdout and stderr both write to one buffer, so the assertions need not know which stream
        // a category writes to.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        new Krb5Debug().unset(Krb5Debug.ALL);
        System.setOut(saved);
        System.setErr(savedErr);
    }

    @Test
    public void tracesCategoriesExceptionsAndBytes() {
        Krb5Debug debug = new Krb5Debug("[krb5]");
        assertFalse("nothing is on while the setting is unset", Krb5Debug.on());
        debug.out(Krb5Debug.AS, "hidden");
        // Exceptions in an unset category are also suppressed, not only text.
        debug.out(Krb5Debug.AS, new IllegalStateException("hidden too"));

        debug.set(Krb5Debug.AS);
        assertTrue(Krb5Debug.on(Krb5Debug.AS));
        debug.out(Krb5Debug.AS, "request sent");
        debug.out(Krb5Debug.AS, new byte[] { 0x7f, 0x01 });
        // OFF prints nothing even while AS is set.
        debug.out(Krb5Debug.OFF, "never");
        String text = printed.toString();
        assertFalse(text.contains("hidden"));
        assertFalse(text.contains("never"));
        assertTrue(text.contains("[krb5] " + Thread.currentThread().getName() + " request sent"));
        // Byte arrays print as uppercase hex pairs separated by spaces: 0x7f, 0x01 becomes "7F
        // 01".
        assertTrue(text.contains("7F 01"));

        // the exception category is printed whatever is on
        debug.out(Krb5Debug.EXCEPTION, new IllegalStateException("bad ticket"));
        debug.exception(Krb5Debug.EXCEPTION, new IllegalArgumentException("bad key"));
        text = printed.toString();
        assertTrue(text.contains("IllegalStateException: bad ticket"));
        assertTrue(text.contains("IllegalArgumentException: bad key"));
        // The stack trace is printed as well, including frames from this test class.
        assertTrue(text.contains("at " + Krb5DebugTest.class.getName()));

        debug.unset(Krb5Debug.AS);
        assertFalse(Krb5Debug.on(Krb5Debug.AS));
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        // Even after set(99), unset(ALL) leaves KDC off.
        debug.set(99);
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        // toString gives the same text for the "[krb5]" prefix and for a null prefix.
        assertEquals(debug.toString(), new Krb5Debug(null).toString());
    }
}
