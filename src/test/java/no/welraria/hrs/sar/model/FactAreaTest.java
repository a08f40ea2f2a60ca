/*
 * Builds a three-corner FactArea and sets its own corner list back on it, with and without a new
 * name, checking that three corners remain each time.
 */
package no.welraria.hrs.sar.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.welraria.geo.PositionOccurrence;

import org.junit.Test;
import org.tordetor.saraccess.model.TimePos;

/** An area's corners set locally, as a session applies them (no broadcast). */
public class FactAreaTest {

    @Test
    public void settingTheAreaKeepsTheCornersOfThisAndOtherAreas() {
        List<TimePos> lThree = Arrays.<TimePos>asList(new PositionOccurrence(59.0, 5.0, null, ""),
            new PositionOccurrence(59.1, 5.1, null, ""), new PositionOccurrence(59.0, 5.2, null, ""));
        FactArea lArea = new FactArea("b", "i", 9, 0, "Område", false, "", true, "i", 0, lThree, "Sone A", 0, "");
        lArea.setArea(lArea.getArea(), "Sone B", false);
        assertEquals(3, lArea.getArea().size());
        lArea.setAreaNoDist(lArea.getArea());
        assertEquals(3, lArea.getArea().size());

        FactArea lCopy = new FactArea("b", "j", 9, 0, "Område", false, "", true, "j", 0, lThree, "", 0, "");
        lCopy.copyValue(lArea);
        // Emptying the copy made by copyValue must leave the original's three corners in place.
        lCopy.setArea(new ArrayList<TimePos>(), false);
        assertEquals(3, lArea.getArea().size());
        assertEquals(0, lCopy.getArea().size());
    }
}
