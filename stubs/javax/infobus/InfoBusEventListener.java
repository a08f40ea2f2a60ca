// Stand-in for javax.infobus.InfoBusEventListener (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A listener for events on an InfoBus. It also follows changes of its own "InfoBus" property, so it
 * can move its registration when the bus is replaced.
 */
public interface InfoBusEventListener extends java.util.EventListener, java.beans.PropertyChangeListener {
}
