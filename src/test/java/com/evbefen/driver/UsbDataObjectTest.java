/*
 * Checks that safeAlloc returns false for a size it cannot allocate, here Integer.MAX_VALUE, and
 * then true for 32 bytes on the same object.
 */
package com.evbefen.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsbDataObjectTest {
    @Test
    public void safeAllocReportsAnAllocationThatCannotBeMade() {
        UsbDataObject buffer = new UsbDataObject(new byte[16]);
        assertFalse(buffer.safeAlloc(Integer.MAX_VALUE));
        assertTrue(buffer.safeAlloc(32));
    }
}
