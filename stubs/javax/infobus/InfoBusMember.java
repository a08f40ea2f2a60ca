// Stand-in for javax.infobus.InfoBusMember (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * A member of an InfoBus. Its "InfoBus" property is set by {@link InfoBusMemberSupport} when it joins
 * (the bus) and leaves (null).
 */
public interface InfoBusMember {

    void setInfoBus(InfoBus aBus) throws java.beans.PropertyVetoException;

    InfoBus getInfoBus();
}
