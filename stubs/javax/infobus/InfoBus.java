// Stand-in for javax.infobus.InfoBus (the InfoBus library is not served); written from the callers in
// no.welraria.hrs.sar.tools (InfobusProducer, InfobusConsumer, InfobusDataItemGetter).
package javax.infobus;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named bus inside this JVM. Members join it by name through {@link InfoBusMemberSupport}; producers
 * announce and revoke data items on it, consumers ask for items by name. Events are delivered at once,
 * on the caller's thread, in the order the producers and consumers were added. When the last member
 * leaves, the bus is closed (stale) and the next join by that name gets a new bus.
 */
public class InfoBus {

    private static final Map<String, InfoBus> buses = new HashMap<String, InfoBus>();

    private final String name;
    private int members = 0;
    private boolean stale = false;
    private final List<InfoBusDataProducer> producers = new ArrayList<InfoBusDataProducer>();
    private final List<InfoBusDataConsumer> consumers = new ArrayList<InfoBusDataConsumer>();

    private InfoBus(String aName) {
        name = aName;
    }

    /**
     * Returns the open bus of this name, made if there is none, and counts one more member on it.
     */
    static InfoBus get(String aName) {
        // The library's InfoBus.get(String) is public; here get is package-private, so a bus can
        // only be had by joining through InfoBusMemberSupport.
        synchronized (buses) {
            InfoBus bus = buses.get(aName);
            if (bus == null) {
                bus = new InfoBus(aName);
                buses.put(aName, bus);
            }
            bus.members++;
            return bus;
        }
    }

    /**
     * Counts one member less; the bus is closed when none is left.
     */
    void release() {
        synchronized (buses) {
            if (members > 0 && --members == 0) {
                stale = true;
                buses.remove(name);
                synchronized (this) {
                    producers.clear();
                    consumers.clear();
                }
            }
        }
    }

    public synchronized void addDataProducer(InfoBusDataProducer aProducer) throws StaleInfoBusException {
        if (stale) throw new StaleInfoBusException("InfoBus " + name + " er lukket");
        if (!producers.contains(aProducer)) producers.add(aProducer);
    }

    public synchronized void removeDataProducer(InfoBusDataProducer aProducer) {
        producers.remove(aProducer);
    }

    public synchronized void addDataConsumer(InfoBusDataConsumer aConsumer) throws StaleInfoBusException {
        if (stale) throw new StaleInfoBusException("InfoBus " + name + " er lukket");
        if (!consumers.contains(aConsumer)) consumers.add(aConsumer);
    }

    public synchronized void removeDataConsumer(InfoBusDataConsumer aConsumer) {
        consumers.remove(aConsumer);
    }

    /**
     * Tells every consumer that the item is available from aSource.
     * @param flavors the formats offered; not used, consumers request the item as it is.
     */
    public void fireItemAvailable(String aItemName, DataFlavor[] flavors, InfoBusDataProducer aSource) {
        InfoBusItemAvailableEvent e = new InfoBusItemAvailableEvent(aItemName, aSource);
        for (InfoBusDataConsumer c : consumerCopy()) {
            c.dataItemAvailable(e);
        }
    }

    /**
     * Tells every consumer that aSource no longer offers the item.
     */
    public void fireItemRevoked(String aItemName, InfoBusDataProducer aSource) {
        InfoBusItemRevokedEvent e = new InfoBusItemRevokedEvent(aItemName, aSource);
        for (InfoBusDataConsumer c : consumerCopy()) {
            c.dataItemRevoked(e);
        }
    }

    /**
     * Asks the producers, in the order they were added, for the named item.
     * @param flavors the formats wanted; not used, producers give their items as they are.
     * @return the first item a producer gives, or null when none answers.
     */
    public Object findDataItem(String aItemName, DataFlavor[] flavors, InfoBusDataConsumer aConsumer) {
        List<InfoBusDataProducer> lProducers;
        synchronized (this) {
            lProducers = new ArrayList<InfoBusDataProducer>(producers);
        }
        for (InfoBusDataProducer p : lProducers) {
            InfoBusItemRequestedEvent e = new InfoBusItemRequestedEvent(aItemName, aConsumer != null ? aConsumer : this);
            p.dataItemRequested(e);
            if (e.getDataItem() != null) return e.getDataItem();
        }
        return null;
    }

    private synchronized List<InfoBusDataConsumer> consumerCopy() {
        return new ArrayList<InfoBusDataConsumer>(consumers);
    }
}
