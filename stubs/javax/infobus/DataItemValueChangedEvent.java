// Stand-in for javax.infobus.DataItemValueChangedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * The value of a data item has changed.
 */
public class DataItemValueChangedEvent extends DataItemChangeEvent {

    public DataItemValueChangedEvent(Object aSource, Object aChangedItem, java.util.Map aProperties) {
        super(aSource, aChangedItem, aProperties);
    }
}
