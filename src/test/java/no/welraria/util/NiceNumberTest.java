/*
 * Checks fixed expected values for NiceNumber steps and scales, and SmartStringArray splitting.
 */
package no.welraria.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** Nice steps and scales, and literal splitting. */
public class NiceNumberTest {

    @Test
    public void niceNumbers() {
        // 1000 / 6.0 is about 166.67, which is expected to give 200.
        assertEquals(200, NiceNumber.niceNum(1000 / 6.0, true), 1e-9);
        assertEquals(500, NiceNumber.niceNum(201, false), 1e-9);
        assertEquals(25000, NiceNumber.niceScale(30000, true), 1e-9);
        assertEquals(50000, NiceNumber.niceScale(26000, false), 1e-9);
        // Empty fields, the trailing one included, are kept.
        assertArrayEquals(new String[] {"a", "", "b.c", ""}, SmartStringArray.split(",", "a,,b.c,"));
    }
}
