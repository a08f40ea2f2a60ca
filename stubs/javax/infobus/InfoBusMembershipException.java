// Stand-in for javax.infobus.InfoBusMembershipException (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Joining or leaving an InfoBus is not possible (already on another bus, or on none).
 */
public class InfoBusMembershipException extends Exception {

    public InfoBusMembershipException(String aMessage) {
        super(aMessage);
    }
}
