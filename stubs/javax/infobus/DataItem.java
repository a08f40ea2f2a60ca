// Stand-in for javax.infobus.DataItem (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Marks an object handed out on an InfoBus as a data item.
 */
public interface DataItem {
}
