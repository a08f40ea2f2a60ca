/*
 * Checks that DateSpinner and IntSpinner can hold no value, and how they step from it.
 */
package no.welraria.view;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Headless: DateSpinner and IntSpinner with no value. */
public class SpinnerTest {

    @Test
    public void dateSpinnerHoldsNoDateOrADate() {
        DateSpinner lSpinner = new DateSpinner();
        assertNull(lSpinner.getDate());
        assertNull(lSpinner.getCalendar());
        long lBefore = System.currentTimeMillis();
        // With no date, the next value is expected to be no earlier than the current time.
        assertTrue(((Date) lSpinner.getNextValue()).getTime() >= lBefore);
        Calendar lCal = Calendar.getInstance();
        lCal.set(2024, Calendar.JANUARY, 2, 3, 4, 0);
        // Zeroing milliseconds makes the Date comparison exact.
        lCal.set(Calendar.MILLISECOND, 0);
        lSpinner.setDate(lCal.getTime());
        assertEquals(lCal.getTime(), lSpinner.getDate());
        lSpinner.setDate(null);
        assertNull(lSpinner.getDate());
    }

    @Test
    public void intSpinnerNotSet() {
        IntSpinner lSpinner = new IntSpinner(1, 36, 1);
        lSpinner.setValue(null);
        assertNull(lSpinner.getValue());
        // An unset IntSpinner reads as 0 through intValue, and its next value is the minimum, 1.
        assertEquals(0, lSpinner.intValue());
        assertEquals(1, lSpinner.getNextValue());
        // 0 lies below the minimum of 1, yet intValue still gives 0 after commitEdit.
        lSpinner.setValue(0);
        lSpinner.commitEdit();
        assertEquals(0, lSpinner.intValue());
        lSpinner.setValue(36);
        // At the maximum, 36, there is no next value.
        assertNull(lSpinner.getNextValue());
    }
}
