/*
 * Checks findObject on a list sorted by text: it returns the index and sets the flag when the key
 * is found.
 */
package org.tordetor.tools;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import no.welraria.tools.BoolObj;
import no.welraria.tools.MyString;

import org.junit.Test;

/** BinSearch: index when found, insertion point when not. */
public class BinSearchTest {

    @Test
    public void foundAndInsertionPoint() {
        List lList = Arrays.asList(new MyString("b"), new MyString("d"), new MyString("f"));
        BoolObj lFound = new BoolObj(false);
        assertEquals(1, BinSearch.findObject("d", lFound, lList));
        assertTrue(lFound.booleanValue());
        // When the key is missing, the flag is cleared and the index where it would go is
        // returned.
        assertEquals(0, BinSearch.findObject("a", lFound, lList));
        assertFalse(lFound.booleanValue());
        // "e" falls between "d" and "f", so 2; "g" falls past the end, so 3, the list size.
        assertEquals(2, BinSearch.findObject("e", lFound, lList));
        assertEquals(3, BinSearch.findObject("g", lFound, lList));
        assertEquals(0, BinSearch.findObject("a", lFound, Arrays.asList()));
    }
}
