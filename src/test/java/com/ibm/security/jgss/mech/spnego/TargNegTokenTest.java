/*
 * Checks the SPNEGO target negotiation token in three ways: encoding with every field set and
 * parsing it back, the effect of the interop system property on the MIC field, and rejection of an
 * unknown context tag. The property is JVM-wide state, so the @After method clears it and no
 * test's setting carries into the next.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.After;
import org.junit.Test;

public class TargNegTokenTest {

    /**
     * RESPONSE and MIC differ in length and content, so a response and MIC that came back swapped
     * would fail the array comparisons.
     */
    private static final byte[] RESPONSE = { 1, 2, 3 };
    private static final byte[] MIC = { 9, 8 };

    @After
    public void interopOff() {
        System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
    }

    @Test
    public void encodesAndParsesEveryField() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, RESPONSE, MIC).encode();
        // With all four fields present, the last sequence element has tag 0xa3 (0x80
        // context-specific, plus 0x20 constructed, plus 3), the [3] slot the MIC is encoded in.
        DerValue[] fields = new DerInputStream(encoded).getSequence(4);
        assertEquals(4, fields.length);
        assertEquals((byte) 0xa3, fields[3].getTag());

        TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
        // getNegResult returns a boxed Integer, so the expected int is boxed as well to make
        // equals compare values.
        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE), parsed.getNegResult());
        assertEquals(krb5, parsed.getSupportedMech());
        assertArrayEquals(RESPONSE, parsed.getResponseToken());
        assertArrayEquals(MIC, parsed.getMechListMIC());
        assertNotNull(parsed.toString());
    }

    @Test
    public void microsoftInteropCopiesTheResponseAndSkipsTheMic() throws Exception {
        System.setProperty(GSSUtil.MS_INTEROP_PROPERTY, "true");
        byte[] noMic = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, RESPONSE, null).encode();
        byte[] withMic = new TargNegToken(null, null, RESPONSE, MIC).encode();
        // Parsing while the property is set yields no MIC, even though withMic was encoded with
        // one.
        assertNull(new TargNegToken(new DerInputStream(withMic)).getMechListMIC());

        System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
        // noMic was encoded while the property was set and without a MIC. Parsed after the
        // property is cleared, its MIC field holds the response bytes.
        assertArrayEquals(RESPONSE, new TargNegToken(new DerInputStream(noMic)).getMechListMIC());
        // With the property off at encode time, a token with result 0 and no MIC parses with a
        // null MIC.
        assertNull(new TargNegToken(new DerInputStream(
                new TargNegToken(0, null, RESPONSE, null).encode())).getMechListMIC());
    }

    @Test
    public void refusesAnUnexpectedField() throws Exception {
        DerOutputStream inner = new DerOutputStream();
        inner.putOctetString(RESPONSE);
        DerOutputStream out = new DerOutputStream();
        // The only sequence element carries context-specific constructed tag [4], one past the [3]
        // MIC slot, and the parser must reject it with an IOException.
        out.putSequence(new DerValue[] { new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 4),
                inner.toByteArray()) });
        try {
            new TargNegToken(new DerInputStream(out.toByteArray()));
            fail("field [4] accepted");
        } catch (IOException expected) {
        }
    }
}
