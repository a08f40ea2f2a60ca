// Stand-in for javax.infobus.DataItemChangeListener (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Told about changes to a data item: a new value, or an element added to or removed from it.
 */
public interface DataItemChangeListener extends java.util.EventListener {

    void dataItemValueChanged(DataItemValueChangedEvent e);

    void dataItemAdded(DataItemAddedEvent e);

    void dataItemDeleted(DataItemDeletedEvent e);
}
