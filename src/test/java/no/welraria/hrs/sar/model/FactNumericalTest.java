package no.welraria.hrs.sar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text of a number as sessions, notes and reports show it, and the values a user may enter. */
public class FactNumericalTest {

    @Test
    public void largeValuesAreWrittenOut() {
        // Values this large must come out written in full, not in exponent notation.
        assertEquals("257123457", new FactNumerical("b", "i", 9, 0, "MMSI", false, "", true, "i", 0, 0, 999999999, 0, 257123457).toString());
        assertEquals("12345678.5", new FactNumerical("b", "i", 9, 0, "Tall", false, "", true, "i", 0, 0, 1e9, 1, 12345678.5).toString());
    }

    @Test
    public void decimalBoundsMayBeEntered() {
        // The two decimal values given to the constructor must themselves pass isValid, not only
        // the values between them.
        FactNumerical lFact = new FactNumerical("b", "i", 9, 0, "Tid", false, "", true, "i", 0, 0.7, 99.9, 1);
        assertTrue(lFact.isValid("99.9"));
        assertTrue(lFact.isValid("0.7"));
    }
}
