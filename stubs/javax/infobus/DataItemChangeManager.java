// Stand-in for javax.infobus.DataItemChangeManager (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A data item that tells registered listeners about changes to it.
 */
public interface DataItemChangeManager {

    void addDataItemChangeListener(DataItemChangeListener l);

    void removeDataItemChangeListener(DataItemChangeListener l);
}
