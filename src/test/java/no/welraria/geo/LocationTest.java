/*
 * Checks the text forms of Location. It writes latitude and longitude as degrees and decimal
 * minutes with hemisphere letters, then reads that text back. It also reads other written forms
 * and refuses text that is not a valid position.
 */
package no.welraria.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/**
 * Location: writing positions and reading them back in the forms the callers use, and the errors.
 */
public class LocationTest {

    /**
     * Tolerance in degrees, far below a thousandth of a minute.
     */
    private static final double EPS = 1e-6;

    @Test
    public void writesDegreesAndMinutes() {
        // 0.2057 degree x 60 = 12.342 minutes. Longitude is written with three degree digits, and
        // three minute decimals by default.
        assertEquals("59°12.342'N 005°07.100'E", Location.latLongToString(59.2057, 5.118333333));
        // A negative latitude gives S and a negative longitude gives W; the second argument sets
        // the number of minute decimals.
        assertEquals("33°30.00'S", Location.latitudeToString(-33.5, 2));
        assertEquals("010°15.00'W", Location.longitudeToString(-10.25, 2));
        // 59.9999999 is 59 degrees 59.999994 minutes, which rounds to 60.000 and carries over into
        // 60 degrees.
        assertEquals("60°00.000'N", Location.latitudeToString(59.9999999));
    }

    @Test
    public void readsWhatItWrites() throws ParseException {
        double[] ll = new double[2];
        // The joint form must read back within 1e-4 degrees, and its two halves, split on the
        // space, must each be read alone.
        Location.convertPosition(Location.latLongToString(-33.9249, 151.1), ll);
        assertEquals(-33.9249, ll[0], 1e-4);
        assertEquals(151.1, ll[1], 1e-4);
        String[] parts = Location.latLongToString(59.2, 5.2).split(" ");
        assertEquals(59.2, Location.string2latitude(parts[0]), EPS);
        assertEquals(5.2, Location.string2longitude(parts[1]), EPS);
    }

    @Test
    public void readsOtherForms() throws ParseException {
        // Accepted forms: plain decimal degrees, a leading letter with degrees and minutes, a
        // comma as decimal mark, seconds, a trailing W, Ø for east, and a minus sign.
        assertEquals(60.1, Location.string2latitude("60.1"), EPS);
        assertEquals(-60.5, Location.string2latitude("S60 30"), EPS);
        assertEquals(59.5, Location.string2latitude("59°30,0'N"), EPS);
        // 20 seconds are 20/3600 degree.
        assertEquals(59.5 + 20.0 / 3600, Location.string2latitude("59°30'20\"N"), EPS);
        assertEquals(-10.5, Location.string2longitude("10.5W"), EPS);
        assertEquals(10.5, Location.string2longitude("10°30'Ø"), EPS);
        assertEquals(-10.5, Location.string2longitude("-10.5"), EPS);
        double[] ll = new double[2];
        // 7.1 minutes are 7.1 / 60 = 0.118333 degree.
        Location.convertPosition("N59 12.342 E005 07.1", ll);
        assertEquals(59.2057, ll[0], EPS);
        assertEquals(5.118333, ll[1], EPS);
        Location.convertPosition("60.1 10.5", ll);
        assertEquals(60.1, ll[0], EPS);
        assertEquals(10.5, ll[1], EPS);
    }

    @Test
    public void rejectsBadText() {
        // Refused: empty, not a number, over 90, 60 minutes, minutes after decimal degrees, a
        // minus sign with S, and the longitude letter E.
        String[] badLat = {"", "abc", "91", "59 60", "59.5 30", "-59S", "59E"};
        for (String s : badLat) {
            try {
                Location.string2latitude(s);
                fail("latitude accepted: " + s);
            } catch (ParseException e) {
                // expected
            }
        }
        // A position needs both halves, and the longitude must be within 180.
        String[] badPos = {"", "59.1", "59N", "59N 181E"};
        for (String s : badPos) {
            try {
                Location.convertPosition(s, new double[2]);
                fail("position accepted: " + s);
            } catch (ParseException e) {
                // expected
            }
        }
    }
}
