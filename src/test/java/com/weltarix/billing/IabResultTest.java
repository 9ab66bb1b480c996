/*
 * Checks how IabResult composes its message from ResponseCodes and that only code 0 counts as
 * success.
 */
package com.weltarix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {
    @Test
    public void messageCarriesTheCodeAndOnlyZeroSucceeds() {
        // A blank message gives the description alone, a real one gets it appended in parentheses,
        // and -1002, outside 0 to 8, falls to the text that names the code.
        IabResult ok = new IabResult(0, " ");
        IabResult canceled = new IabResult(1, "Purchase failed");
        IabResult unknown = new IabResult(-1002, null);

        assertEquals(ResponseCodes.getResponseDesc(0), ok.getMessage());
        assertEquals("Purchase failed (response: " + ResponseCodes.getResponseDesc(1) + ")", canceled.getMessage());
        assertTrue(ResponseCodes.getResponseDesc(1).contains("Canceled"));
        assertTrue(unknown.getMessage().contains("-1002"));
        assertTrue(ok.isSuccess());
        assertTrue(canceled.isFailure());
        assertFalse(unknown.isSuccess());
    }
}
