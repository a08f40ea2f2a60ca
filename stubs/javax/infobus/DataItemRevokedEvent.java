// Stand-in for javax.infobus.DataItemRevokedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A data item has been withdrawn by its producer.
 */
public class DataItemRevokedEvent extends DataItemChangeEvent {

    public DataItemRevokedEvent(Object aSource, Object aChangedItem, java.util.Map aProperties) {
        super(aSource, aChangedItem, aProperties);
    }
}
