/*
 * Checks that a PositionOccurrence written to a DOM element reads back equal. This is tried with a
 * time and a comment holding XML special characters, and without either. It also checks that the
 * older list_el element with lat and long attributes is still read.
 */
package no.welraria.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PositionOccurrence written as XML and read back, with and without time and comment, and the
 * older list_el form.
 */
public class PositionOccurrenceTest {

    /**
     * A fresh, empty DOM document to create elements in.
     */
    private static Document newDoc() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void xmlBothWays() throws Exception {
        Document doc = newDoc();
        // The comment holds & and <, so the round trip must keep XML special characters.
        PositionOccurrence p = new PositionOccurrence(59.25, 5.125, Long.valueOf(1178800000000L), "Observasjon & <ting>");
        Element e = p.getAsXmlElement(doc);
        assertEquals("position_occurrence", e.getNodeName());
        PositionOccurrence back = new PositionOccurrence(e);
        assertEquals(p, back);
        // The time comes back both as milliseconds and as a Calendar at the same instant.
        assertEquals(1178800000000L, back.getTime().longValue());
        assertEquals(1178800000000L, back.getTimeInPos().getTimeInMillis());
        assertEquals("Observasjon & <ting>", back.getComment());

        PositionOccurrence q = new PositionOccurrence(new Position(-10.5, 20.75));
        Element e2 = q.getAsXmlElement(doc);
        // Without a time, no time attribute is written. The object read back reports no time, a
        // null Calendar and an empty formatted time.
        assertFalse(e2.hasAttribute("time"));
        PositionOccurrence back2 = new PositionOccurrence(e2);
        assertEquals(q, back2);
        assertFalse(back2.hasTime());
        assertNull(back2.getTimeInPos());
        assertEquals("", back2.getFormattedTime());
        assertFalse(back2.hasComment());
    }

    @Test
    public void readsOldElement() throws Exception {
        Element old = newDoc().createElement("list_el");
        old.setAttribute("lat", "60.5");
        old.setAttribute("long", "10.25");
        PositionOccurrence p = new PositionOccurrence(old);
        assertEquals(60.5, p.getLatitude().doubleValue(), 0.0);
        assertEquals(10.25, p.getLongitude().doubleValue(), 0.0);
        // The table cell form writes 60.5 as 60°30.000'N and 10.25 as 010°15.000'E, with the
        // apostrophe written as &#39;.
        assertTrue(p.toString(true).startsWith("<TD>60°30.000&#39;N 010°15.000&#39;E</TD>"));
    }
}
