// Stand-in for javax.infobus.InvalidDataException (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A value given to a data item is not valid for it.
 */
public class InvalidDataException extends Exception {

    public InvalidDataException(String aMessage) {
        super(aMessage);
    }
}
