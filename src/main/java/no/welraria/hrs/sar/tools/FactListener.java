package no.welraria.hrs.sar.tools;

import java.util.Collection;

import javax.infobus.DataItem;

import no.welraria.hrs.sar.model.Fact;

/**
 * An InfoBus consumer that listens to one fact, named by its item name on a bus.
 * The listener is told when the fact is found (factFound) and when its value changes
 * (listeningFactChanged).
 */
public class FactListener extends InfobusConsumer {

    /**
     * Transient like the member support of InfobusConsumer: a deserialized listener is not on a bus.
     */
    private transient FactChangeListenerInterface mListener;

    /**
     * Creates the listener and starts listening at once.
     * @param aBusName the name of the infobus
     * @param aItemName the item name of the fact
     * @param aListener told about the fact
     */
    public FactListener(String aBusName, String aItemName, FactChangeListenerInterface aListener) {
        // Listening starts at once; use the four-argument constructor to delay it.
        this(aBusName, aItemName, aListener, true);
    }

    /**
     * Creates the listener.
     * @param aStart if false, listening starts first when startInfobus() is called
     */
    public FactListener(String aBusName, String aItemName, FactChangeListenerInterface aListener,
            boolean aStart) {
        // The bus and item name are fixed here; startInfobus only connects.
        super(aBusName, aItemName);
        mListener = aListener;
        if (aStart) {
            startInfobus();
        }
    }

    /**
     * Registers as consumer on the bus and asks for the fact.
     */
    public void startInfobus() {
        start();
    }

    /**
     * Stops listening and leaves the bus.
     */
    public void stopListening() {
        stop();
    }

    /**
     * The fact has been found on the bus.
     */
    protected void createDisplayValue(DataItem obj) {
        if (obj instanceof Fact) {
            // Other data items with the same item name are ignored.
            mListener.factFound((Fact) obj);
        }
    }

    /**
     * The value of the fact has changed.
     */
    protected void setDisplayValue(Object obj) {
        if (obj instanceof Fact) {
            // Values that are not facts do not reach the listener.
            mListener.listeningFactChanged((Fact) obj);
        }
    }

    /**
     * Elements added to a fact (area points, track positions) count as a change of the fact.
     */
    protected void addDataItem(Collection aCollection, Object addedItem) {
        // The listener gets the whole fact, not the added element, and cannot tell additions from
        // other changes.
        setDisplayValue(mDataItem);
    }

    /**
     * Elements removed from a fact count as a change of the fact.
     */
    protected void removeDataItem(Collection aCollection, Object removedItem) {
        // As with additions, the listener gets the whole fact.
        setDisplayValue(mDataItem);
    }
}
