// Stand-in for javax.infobus.InfoBusItemRequestedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A request for an item by name, handed to producers; the producer of the item sets it here.
 */
public class InfoBusItemRequestedEvent extends InfoBusEvent {

    private Object dataItem = null;

    /**
     * @param aSource the asking consumer
     */
    public InfoBusItemRequestedEvent(String aItemName, Object aSource) {
        super(aItemName, aSource);
    }

    public void setDataItem(Object aItem) {
        dataItem = aItem;
    }

    public Object getDataItem() {
        return dataItem;
    }
}
