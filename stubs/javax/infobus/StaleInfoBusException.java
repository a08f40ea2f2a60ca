// Stand-in for javax.infobus.StaleInfoBusException (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * The InfoBus has been closed since its last member left.
 */
public class StaleInfoBusException extends Exception {

    public StaleInfoBusException(String aMessage) {
        super(aMessage);
    }
}
