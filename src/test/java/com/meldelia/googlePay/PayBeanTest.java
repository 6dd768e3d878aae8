/*
 * Checks that a PayBean reports itself complete only while its required fields are filled, and
 * that an IabException built from a code and a message exposes that message directly and through
 * its result.
 */
package com.meldelia.googlePay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayBeanTest {

    @Test
    public void completeNeedsEveryRequiredField() {
        PayBean bean = new PayBean("key", "secret", 0, "order1", "USD", "a@b.c", "Gem pack", "100 gems",
                "MIIB", "gems_100", null);
        assertTrue(bean.isComplete());
        // An empty currency string is enough on its own to make the bean incomplete.
        bean.setMcurrency("");
        assertFalse(bean.isComplete());
    }

    @Test
    public void exceptionCarriesResultMessage() {
        IabException e = new IabException(6, "Error refreshing inventory");
        assertEquals("Error refreshing inventory", e.getMessage());
        assertEquals("Error refreshing inventory", e.getResult().getMessage());
    }
}
