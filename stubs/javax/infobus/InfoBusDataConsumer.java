// Stand-in for javax.infobus.InfoBusDataConsumer (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Takes data items from an InfoBus; is told when items become available and when they are revoked.
 */
public interface InfoBusDataConsumer extends InfoBusEventListener {

    void dataItemAvailable(InfoBusItemAvailableEvent e);

    void dataItemRevoked(InfoBusItemRevokedEvent e);
}
