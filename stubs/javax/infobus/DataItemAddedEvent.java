// Stand-in for javax.infobus.DataItemAddedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

import java.util.Collection;

/**
 * An element has been added to a collection held by a data item.
 */
public class DataItemAddedEvent extends DataItemChangeEvent {

    private final Collection changedCollection;

    public DataItemAddedEvent(Object aSource, Object aChangedItem, Collection aChangedCollection,
            java.util.Map aProperties) {
        super(aSource, aChangedItem, aProperties);
        changedCollection = aChangedCollection;
    }

    /**
     * @return the collection the element was added to (may be null)
     */
    public Collection getChangedCollection() {
        return changedCollection;
    }
}
