/*
 * Looks up a named data item on a named InfoBus in one call: getItemFromInfobus joins the bus
 * through a fresh InfoBusMemberSupport, asks the bus for the item, leaves again and returns
 * whatever the bus gave back. The InfoBus callbacks and listener methods do nothing, and
 * setInfoBus only stores the bus in ib, which the lookup then reads. main starts a FactString on
 * bus "bus" and then looks up item "test" on that same bus.
 */
package no.welraria.hrs.sar.tools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.InfoBusMembershipException;

import no.welraria.hrs.sar.model.FactString;

public class InfobusDataItemGetter implements InfoBusDataConsumer, InfoBusMember{

	/**
	 * Set only through setInfoBus. getItemFromInfobus reads it right after joining, so the lookup
	 * depends on the join having delivered the bus here.
	 */
	InfoBus ib;
	
	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusDataConsumer#dataItemAvailable(javax.infobus.InfoBusItemAvailableEvent)
	 */
	public void dataItemAvailable(InfoBusItemAvailableEvent event) {
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusDataConsumer#dataItemRevoked(javax.infobus.InfoBusItemRevokedEvent)
	 */
	public void dataItemRevoked(InfoBusItemRevokedEvent event) {
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#setInfoBus(javax.infobus.InfoBus)
	 */
	public void setInfoBus(InfoBus infoBus) throws PropertyVetoException {
		ib = infoBus;
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#getInfoBus()
	 */
	public InfoBus getInfoBus() {
		return ib;
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#addInfoBusVetoableListener(java.beans.VetoableChangeListener)
	 */
	public void addInfoBusVetoableListener(VetoableChangeListener vetoableChangeListener) {
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#removeInfoBusVetoableListener(java.beans.VetoableChangeListener)
	 */
	public void removeInfoBusVetoableListener(VetoableChangeListener vetoableChangeListener) {
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#addInfoBusPropertyListener(java.beans.PropertyChangeListener)
	 */
	public void addInfoBusPropertyListener(PropertyChangeListener propertyChangeListener) {
	}

	/* (non-Javadoc)
	 * @see javax.infobus.InfoBusMember#removeInfoBusPropertyListener(java.beans.PropertyChangeListener)
	 */
	public void removeInfoBusPropertyListener(PropertyChangeListener propertyChangeListener) {
	}
	
	public Object getItemFromInfobus(String aBusName, String itemName){
		
		Object o = null;
		InfoBusMemberSupport mMemberSupport = new InfoBusMemberSupport(this); 
		
		try {
			// If joining fails, the exception is only printed, and the lookup below still runs
			// with whatever ib holds.
			mMemberSupport.joinInfoBus(aBusName);
		} catch (InfoBusMembershipException e) {
			e.printStackTrace();
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		
		// No data flavors are requested (null). The result is whatever a producer supplies for
		// itemName, or null when none answers.
		o = ib.findDataItem(itemName, null, this);
		
		try{
			// Any failure to leave is ignored, so the found item is still returned.
			mMemberSupport.leaveInfoBus();
		}catch(Exception e){}
	
		return o;
	}
	
	
	public static void main(String args[]){
		
		FactString st = new FactString("bus", "test", 1, 1, "Test", false ,null, true, "test", 0);
		
		st.start();
				
		InfobusDataItemGetter idig = new InfobusDataItemGetter();
		
		idig.getItemFromInfobus("bus", "test");
		
		
	}
}
