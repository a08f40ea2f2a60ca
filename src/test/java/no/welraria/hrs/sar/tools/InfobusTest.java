/*
 * Drives FactString and list producers on InfoBus instances named per test, with FactListener and
 * InfobusConsumer subclasses that write each callback into synchronized lists. Value changes are
 * delivered on other threads, so each check after a change calls settle first, while announcements
 * and revocations are checked straight away through getDataItem. Each test uses its own bus name
 * so items from one do not appear in another, and each ends by stopping its listeners and
 * destroying or stopping its producers.
 */
package no.welraria.hrs.sar.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.infobus.DataItem;
import javax.swing.SwingUtilities;

import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactString;

import org.junit.Test;

/**
 * Facts on a named InfoBus reach FactListeners, whether announced before or after the
 * listener asks; value changes follow, and change events arrive in the order they were made.
 */
public class InfobusTest {

    /** Waits until the event handler thread and the Swing thread have delivered what was queued. */
    private static void settle() throws Exception {
        // The sleep gives the event thread time to deliver; the empty invokeAndWait then returns
        // only after everything already queued on the Swing thread has run.
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    private static class Recorder implements FactChangeListenerInterface {
        /**
         * Synchronized because callbacks arrive on threads other than the test's.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Casts to FactString, so only string facts can be recorded with it.
         */
        public void factFound(Fact aFact) { calls.add("found " + ((FactString) aFact).getStringValue()); }
        public void listeningFactChanged(Fact aFact) { calls.add("changed " + ((FactString) aFact).getStringValue()); }
    }

    @Test
    public void factReachesListener() throws Exception {
        Recorder early = new Recorder();
        FactListener before = new FactListener("testbus1", "item", early);
        // Nothing is on the bus yet, so the listener has no item.
        assertNull(before.getDataItem());

        // Bus testbus1, item name item and start value A; the other arguments play no part in the
        // checks.
        FactString fact = new FactString("testbus1", "item", 1, 1, "Test", false, "", true, "o", 0, "A");
        fact.start();                                   // announced after the listener asked
        assertSame(fact, before.getDataItem());
        // No settle is needed here: found is already recorded when start returns.
        assertEquals("[found A]", early.calls.toString());

        Recorder late = new Recorder();
        FactListener after = new FactListener("testbus1", "item", late);   // announced before
        // late joins after the announcement, yet its list below still begins with found A.
        assertSame(fact, after.getDataItem());

        fact.setValueAndNotify("B");
        settle();
        assertEquals("[found A, changed B]", early.calls.toString());
        assertEquals("[found A, changed B]", late.calls.toString());

        fact.stop();                                    // revoked: listeners drop it
        assertNull(before.getDataItem());
        // After stop, change C must not reach early, whose list stays at found A and changed B.
        fact.setValueAndNotify("C");
        settle();
        assertEquals(2, early.calls.size());

        before.stopListening();
        after.stopListening();
        fact.destroy();
    }

    /** A producer that only announces added elements. */
    private static class ListProducer extends InfobusProducer {
        ListProducer(String aBus, String aItem) { super(aBus, aItem); }
        void add(Object o) { notifyAdd(o, null); }
        /**
         * Empty stubs; only the announcements from add matter to the test.
         */
        public void setValue(Object value) {}
        public Object getProperty(String propertyName) { return null; }
        public Object getValueAsObject() { return null; }
        public String getValueAsString() { return ""; }
        public String toString() { return getItemName(); }
        protected Object getInternalValue() { return null; }
    }

    @Test
    public void changesArriveInOrder() throws Exception {
        final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        InfobusConsumer consumer = new InfobusConsumer("testbus2", "list") {
            protected void setDisplayValue(Object obj) {}
            protected void createDisplayValue(DataItem obj) {}
            // Only additions are recorded, in the order they arrive.
            protected void addDataItem(Collection c, Object added) { got.add(added); }
            protected void removeDataItem(Collection c, Object removed) {}
        };
        // The consumer is started before the producer exists and so is listening when the item is
        // announced.
        consumer.start();
        ListProducer producer = new ListProducer("testbus2", "list");
        producer.start();
        // Fifty additions in a row; after settle their order is checked element by element.
        for (int i = 0; i < 50; i++) producer.add(Integer.valueOf(i));
        settle();
        assertEquals(50, got.size());
        for (int i = 0; i < 50; i++) assertEquals(Integer.valueOf(i), got.get(i));
        consumer.stop();
        producer.destroy();
    }

    @Test
    public void getterFindsItemByName() {
        FactString fact = new FactString("testbus3", "x", 1, 1, "X", false, "", true, "x", 0, "v");
        fact.start();
        assertSame(fact, new InfobusDataItemGetter().getItemFromInfobus("testbus3", "x"));
        // An unknown name on the same bus gives null.
        assertNull(new InfobusDataItemGetter().getItemFromInfobus("testbus3", "y"));
        fact.destroy();
    }
}
