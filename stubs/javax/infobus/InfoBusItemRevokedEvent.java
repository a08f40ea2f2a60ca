// Stand-in for javax.infobus.InfoBusItemRevokedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Sent to consumers when a producer no longer offers an item.
 */
public class InfoBusItemRevokedEvent extends InfoBusEvent {

    public InfoBusItemRevokedEvent(String aItemName, InfoBusDataProducer aSource) {
        super(aItemName, aSource);
    }
}
