// Stand-in for javax.infobus.InfoBusMemberSupport (the InfoBus library is not served); written from the
// callers in no.welraria.hrs.sar.tools (InfobusProducer, InfobusConsumer, InfobusDataItemGetter).
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

/**
 * Keeps the "InfoBus" property of one member: joining and leaving a named bus, and the listeners
 * that may veto or follow a change of that property.
 */
public class InfoBusMemberSupport {

    private final InfoBusMember member;
    /** The "InfoBus" property. */
    private InfoBus infoBus = null;
    /** The bus joined by name, kept apart from the property so that any member can leave it. */
    private InfoBus joined = null;
    private String joinedName = null;
    private final PropertyChangeSupport propSupport;
    private final VetoableChangeSupport vetoSupport;

    public InfoBusMemberSupport(InfoBusMember aMember) {
        member = aMember;
        propSupport = new PropertyChangeSupport(aMember);
        vetoSupport = new VetoableChangeSupport(aMember);
    }

    /**
     * Joins the named bus: the member's setInfoBus is called with it. Joining the bus the member is
     * already on does nothing.
     * @throws InfoBusMembershipException if the member is already on another bus.
     */
    public synchronized void joinInfoBus(String aBusName) throws InfoBusMembershipException, PropertyVetoException {
        if (joined != null) {
            if (joinedName.equals(aBusName)) return;
            throw new InfoBusMembershipException("Allerede medlem av InfoBus " + joinedName + ", ikke " + aBusName);
        }
        InfoBus bus = InfoBus.get(aBusName);
        try {
            member.setInfoBus(bus);
        } catch (PropertyVetoException e) {
            bus.release();
            throw e;
        }
        joined = bus;
        joinedName = aBusName;
    }

    /**
     * Leaves the bus joined with joinInfoBus: the member's setInfoBus is called with null.
     * @throws InfoBusMembershipException if the member has not joined a bus.
     */
    public synchronized void leaveInfoBus() throws InfoBusMembershipException, PropertyVetoException {
        if (joined == null) {
            throw new InfoBusMembershipException("Ikke medlem av noen InfoBus");
        }
        member.setInfoBus(null);
        InfoBus bus = joined;
        joined = null;
        joinedName = null;
        bus.release();
    }

    /**
     * Sets the "InfoBus" property after asking the vetoable listeners, and tells the property
     * listeners.
     */
    public void setInfoBus(InfoBus aBus) throws PropertyVetoException {
        InfoBus old = infoBus;
        if (old == aBus) return;
        vetoSupport.fireVetoableChange("InfoBus", old, aBus);
        infoBus = aBus;
        propSupport.firePropertyChange("InfoBus", old, aBus);
    }

    public InfoBus getInfoBus() {
        return infoBus;
    }

    public void addInfoBusPropertyListener(PropertyChangeListener l) {
        propSupport.addPropertyChangeListener(l);
    }

    public void removeInfoBusPropertyListener(PropertyChangeListener l) {
        propSupport.removePropertyChangeListener(l);
    }

    public void addInfoBusVetoableListener(VetoableChangeListener l) {
        vetoSupport.addVetoableChangeListener(l);
    }

    public void removeInfoBusVetoableListener(VetoableChangeListener l) {
        vetoSupport.removeVetoableChangeListener(l);
    }
}
