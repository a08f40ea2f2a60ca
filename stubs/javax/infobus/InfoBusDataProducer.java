// Stand-in for javax.infobus.InfoBusDataProducer (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Offers data items on an InfoBus; answers a request for an item by name.
 */
public interface InfoBusDataProducer extends InfoBusEventListener {

    /**
     * Called when a consumer asks for an item; a producer of that item puts it in the event.
     */
    void dataItemRequested(InfoBusItemRequestedEvent e);
}
