/*
 * Feeds SARparse DOM documents and captures what it dispatches through a Collector subclass of
 * DefaultElementDispatcher. Each document is either a classpath resource or an inline XML string.
 * Each test parses first and then reads the collector's fields. Facts, checklist nodes and
 * messages are also written back with getAsXmlElement and read again through SARparse.createFact,
 * createCheck or addMessage, to show that the round trip keeps type, name and value.
 */
package no.welraria.hrs.sar.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactCombo;
import no.welraria.hrs.sar.model.FactLocation;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.FactNumerical;
import no.welraria.hrs.sar.model.FactString;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SARparse: an operation document (src/test/resources/sara/operasjon.xml) into the model, each
 * fact type read and written back, and the delete and faulty update documents.
 */
public class SARparseTest {

    /**
     * Expected names of nested items are this id, a dot and the item's own id, such as OP + ".100"
     * for fact 100.
     */
    static final String OP = "00120260000000042";

    /** Keeps what the parser dispatches. */
    static class Collector extends DefaultElementDispatcher {
        /**
         * Only the last dispatched operation is kept, because a later addOperation overwrites it.
         */
        Operation op;
        /**
         * Set only for a fact list dispatched with an empty id; lists with any other id are
         * dropped.
         */
        List topFacts;
        /**
         * Overwritten on each addChecklist call, together with frontUrl, so only the last
         * checklist and its url remain.
         */
        List checks;
        String frontUrl;
        /**
         * Appended in dispatch order. The tests read index 1 as the message added again by hand,
         * which holds while the document gives one message.
         */
        List<Message> messages = new ArrayList<Message>();
        List<ChangeObject> changes = new ArrayList<ChangeObject>();
        /**
         * One pipe-joined string per delete call, so a whole sequence compares through toString,
         * e.g. [delete a.b||99|feil|5].
         */
        List<String> calls = new ArrayList<String>();
        public void addOperation(Operation o) { op = o; }
        public void addFactList(List l, String id) { if (id.equals("")) topFacts = l; }
        public void addChecklist(List l, String url, String id) { checks = l; frontUrl = url; }
        public void addMessage(Message m, String id) { messages.add(m); }
        public void change(ChangeObject c) { changes.add(c); }
        /**
         * Returns true so each delete is reported as done to the parser.
         */
        public boolean delete(String id, String field, int type, String comment, long time) {
            calls.add("delete " + id + "|" + field + "|" + type + "|" + comment + "|" + time);
            return true;
        }
    }

    /**
     * A string starting with '<' is parsed as UTF-8 XML text; anything else is taken as a
     * classpath resource path such as /sara/operasjon.xml.
     */
    static Collector parse(String aResourceOrXml) throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = aResourceOrXml.startsWith("<")
                ? db.parse(new ByteArrayInputStream(aResourceOrXml.getBytes("UTF-8")))
                : db.parse(SARparseTest.class.getResourceAsStream(aResourceOrXml));
        Collector c = new Collector();
        // The collector is handed to SARparse before myParse walks the document and calls back
        // into it. The same flag and the name "parsebus" are used for every SARparse here.
        new SARparse(c, true, "parsebus").myParse(doc);
        return c;
    }

    @Test
    public void buildsOperationFromDocument() throws Exception {
        Collector c = parse("/sara/operasjon.xml");
        assertEquals(OP, c.op.getItemName());
        assertEquals("vakt1", c.op.getCreator());
        assertEquals(1778493600000L, c.op.getStartTime());
        // 13 facts, the one with a bad pos1 is logged and left out
        List facts = (List) c.op.getFacts().getValueAsObject();
        assertEquals(12, facts.size());
        // Looking up id 110 gives null, which fits that fact being the one dropped.
        assertNull(c.op.getFact("110"));
        // Facts are looked up by their short id but named with the operation prefix.
        assertEquals(OP + ".100", ((Fact) c.op.getFact("100")).getItemName());

        // a fact outside any operation (a marine call) keeps its own id
        assertEquals(1, c.topFacts.size());
        FactMarineCall call = (FactMarineCall) c.topFacts.get(0);
        assertEquals("500", call.getItemName());
        assertEquals("257123000", call.getMMSI());
        assertEquals(Integer.valueOf(1), call.getResponsible());

        assertEquals("forside.htm", c.frontUrl);
        ChecklistNode check = (ChecklistNode) c.checks.get(0);
        assertEquals(OP + ".200", check.getItemName());
        // Compared as epoch milliseconds, so the local time zone does not matter.
        assertEquals(1778497200000L, check.getAlarmTime().getTimeInMillis());

        Message m = c.messages.get(0);
        assertEquals(OP + ".300", m.getItemName());
        assertEquals("Mannskap er på vei", m.getText());
        assertEquals("Politiet", m.getFrom());
        // written back with its action text
        new SARparse(c, true, "parsebus").addMessage(m.getAsXmlElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()), OP);
        assertEquals("Sendt RS", c.messages.get(1).getActionText());
    }

    /**
     * Parses inline XML and returns its root, to build single fact elements without an operation
     * document.
     */
    private static Element el(String aXml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(aXml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void eachFactTypeReadAndWrittenBack() throws Exception {
        Collector c = parse("/sara/operasjon.xml");
        // Pairs of fact id and expected class simple name, one for each fact type in the document;
        // the OPTYPE and LOCATION ids come from SpecialFacts.
        String[][] lTypes = {{SpecialFacts.OPTYPE, "FactComboOpType"}, {"100", "FactString"}, {"101", "FactNumerical"},
            {"102", "FactDate"}, {SpecialFacts.LOCATION, "FactLocation"}, {"103", "FactList"}, {"104", "FactText"},
            {"105", "FactArea"}, {"106", "FactTrack"}, {"107", "FactDistRing"}, {"108", "FactDistBearing"},
            {"109", "FactDistMultiRing"}};
        // A single document owns every element written in this test.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        for (String[] t : lTypes) {
            Fact f = (Fact) c.op.getFact(t[0]);
            assertEquals(t[1], f.getClass().getSimpleName());
            // createFact picks the class again from the written element alone. Equal simple names
            // on both sides show that the written form reads back as the same type.
            Fact back = SARparse.createFact(f.getAsXmlElement(doc), OP, "parsebus");
            assertEquals(t[1], back.getClass().getSimpleName());
            assertEquals(f.getItemName(), back.getItemName());
            // t[1] is the assertion message, so a failure names the fact type.
            assertEquals(t[1], f.getValueAsString(), back.getValueAsString());
        }
        // texts are written as they are (the DOM escapes them)
        assertEquals("Vær & vind", SARparse.createFact(new FactString("b", "9", 1, 0, "Vær & vind", false, "", true, "9", 0, "x")
                .getAsXmlElement(doc), OP, "parsebus").getLabel());
        Date lNow = new Date();
        // The url holds '&' between its query parameters. Getting it back unchanged through
        // getMultMUrl shows that it is neither cut nor escaped twice.
        new SARparse(c, true, "parsebus").addMessage(new Message("b", "7", "7", "Skøyta", "HRS", lNow, lNow, lNow, "", "",
                "http://h/r?a=1&b=2", OP, 0, "").getAsXmlElement(doc), OP);
        assertEquals("http://h/r?a=1&b=2", c.messages.get(1).getMultMUrl());
        // the choice text is trimmed and matched by selectedItem
        assertEquals(1, ((FactCombo) c.op.getFact(SpecialFacts.OPTYPE)).getSelectedIndex());
        // A delta of 0.0 demands the exact parsed value.
        assertEquals(2.0, ((FactNumerical) c.op.getFact("101")).getDoubleValue(), 0.0);
        // location type and time at the position are kept, also after writing
        FactLocation loc = (FactLocation) c.op.getFact(SpecialFacts.LOCATION);
        // Only the copy is asserted, so these checks cover writing and reading together.
        loc = (FactLocation) SARparse.createFact(loc.getAsXmlElement(doc), OP, "parsebus");
        assertEquals(2, loc.getLocationType());
        assertEquals(1778490000000L, loc.getTimeAtPos().getTimeInMillis());
        assertEquals(58.9712, loc.getLatValue(), 0.0);
        // "0" as a coordinate means no position; an unreadable number gives NaN
        loc = (FactLocation) SARparse.createFact(el("<fact id='9' pos1='1' pos2='0'><loc_fact lat_value='0' long_value='10.5'/></fact>"), "", "b");
        // lat_value '0' gives NaN; the longitude of 10.5 is not asserted.
        assertTrue(Double.isNaN(loc.getLatValue()));
        FactNumerical num = (FactNumerical) SARparse.createFact(
                el("<fact id='9' pos1='1' pos2='0'><num_fact value='mange' min='0' max='9' antdec='0'/></fact>"), "", "b");
        // 'mange' is not a number, so the value becomes NaN and no exception is thrown.
        assertTrue(Double.isNaN(num.getDoubleValue()));
    }

    @Test
    public void checkNodeWrittenAndReadBack() throws Exception {
        Calendar lAlarm = Calendar.getInstance();
        lAlarm.setTimeInMillis(1778497200000L);
        ChecklistNode n = new ChecklistNode("parsebus", OP + ".201", "201", "Varsle politiet", "Ring politiet", "", 0, 2, 2, 2,
                lAlarm, true, 15, "", null);
        // The node is written with a null document, which getAsXmlElement accepts here.
        ChecklistNode back = SARparse.createCheck(n.getAsXmlElement(null), OP, "parsebus");
        assertEquals(1778497200000L, back.getAlarmTime().getTimeInMillis());
        // The repeat flag and the 15-minute delay given to the constructor come back through the
        // XML.
        assertTrue(back.isAlarmRepeats());
        assertEquals(15, back.getAlarmDelayInMinutes());
        assertEquals("Ring politiet", back.getActionText());
    }

    @Test
    public void deleteAndFaultyUpdate() throws Exception {
        Collector c = parse("<delete datetime_data=\"5\"><delete_object id=\"a.b\" comment=\"feil\"/></delete>");
        // The field is empty (shown as '||') and the type comes out as 99. The delete element's
        // datetime_data of 5 becomes the time argument.
        assertEquals("[delete a.b||99|feil|5]", c.calls.toString());
        // an update without its time is logged, nothing is dispatched
        c = parse("<update><update_object id=\"a.b\"><string_data string_val=\"\"/><string_data string_val=\"x\"/></update_object></update>");
        assertTrue(c.changes.isEmpty());
    }
}
