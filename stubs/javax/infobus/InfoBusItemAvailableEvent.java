// Stand-in for javax.infobus.InfoBusItemAvailableEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

import java.awt.datatransfer.DataFlavor;

/**
 * Sent to consumers when a producer announces an item; the consumer may then request it.
 */
public class InfoBusItemAvailableEvent extends InfoBusEvent {

    public InfoBusItemAvailableEvent(String aItemName, InfoBusDataProducer aSource) {
        super(aItemName, aSource);
    }

    /**
     * Asks the announcing producer for the item.
     * @param flavors the formats wanted; not used, the producers give their items as they are
     * @return the item, or null if the producer does not give it
     */
    public Object requestDataItem(InfoBusDataConsumer aConsumer, DataFlavor[] flavors) {
        InfoBusItemRequestedEvent e = new InfoBusItemRequestedEvent(getDataItemName(),
                aConsumer != null ? aConsumer : getSource());
        ((InfoBusDataProducer) getSource()).dataItemRequested(e);
        return e.getDataItem();
    }
}
