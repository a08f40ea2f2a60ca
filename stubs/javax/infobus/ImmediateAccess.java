// Stand-in for javax.infobus.ImmediateAccess (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Marks a data item whose value can be read and set at once (the producers in the model).
 */
public interface ImmediateAccess {
}
