// Stand-in for javax.infobus.DataItemChangeEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Base of the events about a change to a data item. The source is the item (its producer) that
 * changed; the changed item is the element or value concerned.
 */
public abstract class DataItemChangeEvent extends java.util.EventObject {

    private final Object changedItem;

    /**
     * @param aProperties extra properties of the event; the callers give none, so they are not kept
     */
    protected DataItemChangeEvent(Object aSource, Object aChangedItem, java.util.Map aProperties) {
        super(aSource);
        changedItem = aChangedItem;
    }

    public Object getChangedItem() {
        return changedItem;
    }
}
