/*
 * Checks that ChangeObject values survive the XML of an update document. Some updates are
 * hand-written and parsed; others are written with getAsXmlElement and parsed back. Each
 * update_object holds the old value element followed by the new one. The document's datetime_data
 * is the change time, and it stands in as the given time when none is set. Cases cover string,
 * number, date, list-with-location, location, relation, alarm and area-corner changes.
 */
package no.welraria.hrs.sar.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.tools.Pair;
import no.welraria.tools.XmlTool;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ChangeObject read from the update documents the facts send, and written and read back through
 * SARparse (the change path of the server's Logger and of the client sessions).
 */
public class ChangeObjectTest {

    /**
     * Parses the whole update document with SARparseTest.parse and returns the changes it
     * collected, in document order.
     */
    private static List<ChangeObject> changes(String aXml) throws Exception {
        return SARparseTest.parse(aXml).changes;
    }

    private static String obj(String aAttrs, String aFrom, String aTo) {
        // Builds one update_object with fixed id op.f and original id f, with aFrom as the old
        // value element and aTo as the new one, in that order.
        return "<update_object id=\"op.f\" origId=\"f\" changed_by=\"ola\" " + aAttrs + ">" + aFrom + aTo + "</update_object>";
    }

    @Test
    public void readsFactChanges() throws Exception {
        // Four changes: a string with its own given time and comment, a number with an empty old
        // value, a date with an empty old value, and a list whose new entry carries a location.
        List<ChangeObject> l = changes("<update datetime_data=\"1000\">"
                + obj("fact_type=\"2\" fieldType=\"5\" given_time=\"900\" comment=\"ny\"",
                      "<string_data string_val=\"Ola\"/>", "<string_data string_val=\"Kari\"/>")
                + obj("fact_type=\"0\" fieldType=\"6\"", "<num_data format=\"double\" num_val=\"\"/>",
                      "<num_data format=\"double\" num_val=\"2.5\"/>")
                + obj("fact_type=\"1\"", "<datetime_data date_val=\"\"/>", "<datetime_data date_val=\"777\"/>")
                + obj("fact_type=\"6\" field=\"newListAndName\"",
                      "<list_data string_val=\"A\"/>",
                      "<list_data string_val=\"B\"><loc_el lat=\"59.5\" long=\"5.25\"/></list_data>")
                + "</update>");
        assertEquals(4, l.size());
        ChangeObject s = l.get(0);
        assertEquals("op.f", s.getObjID());
        assertEquals("Ola", s.getOldString());
        assertEquals("Kari", s.getNewString());
        assertEquals(900L, s.getGivenTime());
        assertEquals(1000L, s.getTime());
        assertEquals("ny", s.getComment());
        assertEquals(2, s.getFactType());
        // An empty num_val reads as NaN. JUnit's double assertEquals counts NaN as equal to NaN,
        // so a delta of 0.0 works here.
        assertEquals(Double.NaN, l.get(1).getOldDouble(), 0.0);
        assertEquals(2.5, l.get(1).getNewDouble(), 0.0);
        assertEquals(1000L, l.get(1).getGivenTime());           // no given_time: the document time
        assertEquals(-1L, l.get(2).getOldDateLong());            // empty date
        assertEquals(777L, l.get(2).getNewDateLong());
        // The new string is taken from the list entry. The old entry has no loc_el and gives an
        // empty list, while the new one's location becomes a Pair with latitude first.
        ChangeObject a = l.get(3);
        assertEquals("B", a.getNewString());
        assertEquals(0, a.getOldList().size());
        Pair p = (Pair) a.getNewList().get(0);
        assertEquals(59.5, ((Double) p.getFirst()).doubleValue(), 0.0);
    }

    @Test
    public void eachChangeKeepsItsUser() throws Exception {
        // Two changes by different users and locations; the first must keep its own changed_by and
        // changed_on_location.
        List<ChangeObject> l = changes("<update datetime_data=\"1000\">"
                + "<update_object id=\"a\" changed_by=\"ola\" changed_on_location=\"1\"><string_data string_val=\"x\"/><string_data string_val=\"y\"/></update_object>"
                + "<update_object id=\"b\" changed_by=\"kari\" changed_on_location=\"3\"><string_data string_val=\"x\"/><string_data string_val=\"y\"/></update_object></update>");
        assertEquals("ola", l.get(0).getChangedBy());
        assertEquals(Integer.valueOf(1), l.get(0).getChangeLocation());
    }

    @Test
    public void writtenAndReadBack() throws Exception {
        ChangeObject loc = new ChangeObject();                    // as FactLocation sends a move
        loc.setObjID("op.pos");
        loc.setOrigId("pos");
        loc.setFactType(5);
        loc.setOldLoc(58.1, 5.1);
        loc.setNewLoc(58.97123456, 5.60212345);
        loc.setNewDateLong(1778490000000L);
        loc.setGivenTime(1778490001000L);
        loc.setComment("flyttet");
        ChangeObject rel = new ChangeObject();                    // as SarBaseObjectImpl adds a relation
        rel.setObjID("op.obj");
        rel.setFieldName("add_relation");
        rel.setFactType(-1);
        // The relation ends are string arrays; the to array holds a relation name and an object
        // id.
        rel.setFromObj(new String[] {"*"});
        rel.setToObj(new String[] {"omr", "op.105"});
        ChangeObject unnamed = new ChangeObject();                // a relation with an empty name
        unnamed.setObjID("op.obj");
        unnamed.setFieldName("add_relation");
        unnamed.setFactType(-1);
        unnamed.setFromObj(new String[] {"*"});
        unnamed.setToObj(new String[] {"", "op.106"});
        ChangeObject alarm = new ChangeObject();                  // as ChecklistNode repeats an alarm
        alarm.setObjID("op.200");
        alarm.setFieldName("alarmTime");
        alarm.setNewString("true");
        alarm.setNewDateLong(1778497200000L);
        alarm.setNewInt(600);
        ChangeObject area = new ChangeObject();                   // an area's corners
        area.setObjID("op.omr");
        area.setFieldName("newList");
        area.setOldList(Arrays.asList(new Pair(59.0, 5.0)));
        area.setNewList(Arrays.asList(new Pair(59.0, 5.0), new Pair(59.5, 5.25)));

        // Elements are appended as loc, rel, alarm, unnamed, area, so they come back at indices 0
        // to 4, with the unnamed relation at 3.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rt = doc.createElement("update");
        rt.setAttribute("datetime_data", "1000");
        rt.appendChild(loc.getAsXmlElement(doc));
        rt.appendChild(rel.getAsXmlElement(doc));
        rt.appendChild(alarm.getAsXmlElement(doc));
        rt.appendChild(unnamed.getAsXmlElement(doc));
        rt.appendChild(area.getAsXmlElement(doc));
        doc.appendChild(rt);
        // The document goes to a string and through the same parser as the hand-written updates.
        List<ChangeObject> l = changes(XmlTool.xmlDocToString(doc));

        ChangeObject back = l.get(0);
        assertEquals("op.pos", back.getObjID());
        assertEquals("pos", back.getOrigId());
        assertEquals(5, back.getFactType());
        // Latitude returns through getOldLat and getNewLat, longitude through getOldDouble and
        // getNewDouble. Exact equality shows that all eight decimals survive the round trip.
        assertEquals(58.1, back.getOldLat(), 0.0);
        assertEquals(5.1, back.getOldDouble(), 0.0);
        assertEquals(58.97123456, back.getNewLat(), 0.0);
        assertEquals(5.60212345, back.getNewDouble(), 0.0);
        assertEquals(1778490000000L, back.getNewDateLong());
        assertEquals(1778490001000L, back.getGivenTime());
        assertEquals("flyttet", back.getComment());

        assertEquals(-1, l.get(1).getFactType());
        assertArrayEquals(new String[] {"omr", "op.105"}, (String[]) l.get(1).getToObject());
        assertArrayEquals(new String[] {"*"}, (String[]) l.get(1).getFromObject());
        // An empty relation name comes back as an empty string and is not dropped.
        assertArrayEquals(new String[] {"", "op.106"}, (String[]) l.get(3).getToObject());

        back = l.get(2);
        assertEquals("alarmTime", back.getFieldName());
        assertEquals("true", back.getNewString());
        // The alarm's flag, int and time each travel in their own field and all come back.
        assertEquals(600, back.getNewInt());
        assertEquals(1778497200000L, back.getNewDateLong());

        // Writing leaves the source object's list as it was.
        assertEquals(2, area.getNewList().size());
        back = l.get(4);
        assertEquals(1, back.getOldList().size());
        assertEquals(2, back.getNewList().size());
        // The second corner's longitude, 5.25, comes back as the second value of its Pair.
        assertEquals(5.25, ((Double) ((Pair) back.getNewList().get(1)).getSecond()).doubleValue(), 0.0);
    }
}
