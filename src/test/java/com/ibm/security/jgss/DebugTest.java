/*
 * Tests the debug tracer by sending System.out to an in-memory buffer and checking what it prints.
 * The first test expects that only the application category is on by default. It also expects that
 * tracing in an off category, or with the ALL option as the category, prints nothing, and that
 * set, unset, ALL and OFF toggle the categories. Printed lines should begin with the thread's
 * name, and byte arrays should appear as uppercase hex pairs. The second test expects that given
 * options are used exactly, with no default added.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest {

    /**
     * Taken when each test instance is created, so restore puts back the stream that was in place
     * before that test.
     */
    private final PrintStream saved = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush makes each printed line reach the buffer before the assertions read it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(saved);
    }

    @Test
    public void tracesOnlyTheCategoriesThatAreOn() {
        Debug debug = new Debug();
        assertTrue("application category is on by default", debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));

        debug.out(Debug.OPTS_CAT_WRAP, "not printed");
        debug.out(Debug.OPTS_CAT_APPLICATION, "hello");
        debug.set(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x0a, 0x1b });
        // The test expects OPTS_ALL, used as a category, to print nothing even while other
        // categories are on.
        debug.out(Debug.OPTS_ALL, "category ALL is never printed");
        String text = printed.toString();
        assertFalse(text.contains("not printed"));
        assertFalse(text.contains("never printed"));
        assertTrue(text.contains(Thread.currentThread().getName() + " hello"));
        assertTrue(text.contains("0A 1B"));

        debug.unset(Debug.OPTS_CAT_APPLICATION);
        debug.unset(Debug.OPTS_CAT_WRAP);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        assertNotNull(debug.toString());
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
    }

    @Test
    public void givenOptionsAreUsedAsTheyAre() {
        java.util.BitSet options = new java.util.BitSet();
        options.set(Debug.OPTS_CAT_QOP);
        Debug debug = new Debug(options);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        assertFalse(debug.on(Debug.OPTS_CAT_APPLICATION));
        // Expects a null byte array to print just an empty line, so the buffer holds only the line
        // separator.
        debug.out(Debug.OPTS_CAT_QOP, (byte[]) null);
        assertEquals(System.lineSeparator(), printed.toString());
    }
}
