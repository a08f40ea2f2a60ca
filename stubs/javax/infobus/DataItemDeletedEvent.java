// Stand-in for javax.infobus.DataItemDeletedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

import java.util.Collection;

/**
 * An element has been removed from a collection held by a data item.
 */
public class DataItemDeletedEvent extends DataItemChangeEvent {

    private final Collection changedCollection;

    public DataItemDeletedEvent(Object aSource, Object aChangedItem, Collection aChangedCollection,
            java.util.Map aProperties) {
        super(aSource, aChangedItem, aProperties);
        changedCollection = aChangedCollection;
    }

    /**
     * @return the collection the element was removed from (may be null)
     */
    public Collection getChangedCollection() {
        return changedCollection;
    }
}
