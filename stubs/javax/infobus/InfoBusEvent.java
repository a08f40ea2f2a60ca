// Stand-in for javax.infobus.InfoBusEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * Base of the InfoBus events about one data item, named by {@link #getDataItemName()}.
 */
public abstract class InfoBusEvent extends java.util.EventObject {

    private final String dataItemName;

    protected InfoBusEvent(String aItemName, Object aSource) {
        super(aSource);
        dataItemName = aItemName;
    }

    public String getDataItemName() {
        return dataItemName;
    }
}
