package no.welraria.hrs.sar.tools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Serializable;
import java.util.Collection;

import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.StaleInfoBusException;

import no.welraria.tools.Log;

/**
 * A default InfoBus consumer. Super class for all infobus consumers.
 * The consumer request data from an infobus.
 *
 */
public abstract class InfobusConsumer implements InfoBusMember,
											     DataItemChangeListener, InfoBusDataConsumer, Serializable {
    
    protected String mDataItemName = null;
    
    protected String mInfoBusName = null;
    
    /**
     * Transient: after deserialization the item is null and the member support too, so start()
     * must not be relied on without rebuilding it.
     */
    protected transient DataItem mDataItem = null;
    
    protected transient InfoBusMemberSupport mMemberSupport = null;
	   
    /**
     * Constructor.
     * @param    aBusName    The name of the infobus to be joined.
     * @param    aItemName    The name of the data item to be fetched when joined.
     */
    public InfobusConsumer(String aBusName, String aItemName) {
        
        
        mDataItemName = aItemName;
        mInfoBusName = aBusName;
        // The member support is created before joining, since joining and the property listener
        // registration both go through it.
        mMemberSupport = new InfoBusMemberSupport(this);
        
	    try {
	        // Join or listener failures are only logged, so the object can exist without a bus;
	        // start() then reads a null bus from the member support.
	        mMemberSupport.joinInfoBus(aBusName);
	        // Registering as property listener lets propertyChange move the consumer registration
	        // whenever the InfoBus property is replaced.
	        mMemberSupport.addInfoBusPropertyListener(this);
	        
	    } catch (Exception e) {
	        Log.printStackTrace(e);
	    }
	    
    }
    
    /**
     * Changes the InfoBus in the InfobusConsumer
     */
    public void setInfoBus(InfoBus b)
    	throws PropertyVetoException
	{
	   mMemberSupport.setInfoBus(b);
	}

	/**
	 * Get the infobus.
	 */
	public InfoBus getInfoBus()
	{
	   return mMemberSupport.getInfoBus();
	}
	
	/**
	 * @return the name of the InfoBusItem
	 */
	public String getItemName() {
	    return mDataItemName;
	}

	/**
	 * @return the name of the InfoBus.
	 */
	public String getBusName() {
	    return mInfoBusName;
	}
	
	/**
	 * @return the actual DataItem item that hs been fetched.
	 */
	public DataItem getDataItem() {
	    return mDataItem;
	}
	
	/**
	 * Adds a VetoablePropertyListener to the InfoBusMember.
	 * @see javax.infobus.InfoBusMember#addInfoBusVetoableListener(java.beans.VetoableChangeListener)
	 */
	public void addInfoBusVetoableListener(VetoableChangeListener l) {
	    mMemberSupport.addInfoBusVetoableListener(l);
	}

	/**
	 * Removes a VetoablePropertyListener from the InfoBusMember.
	 * @see javax.infobus.InfoBusMember#removeInfoBusVetoableListener(java.beans.VetoableChangeListener)
	 */
	public void removeInfoBusVetoableListener(VetoableChangeListener l) {
	    mMemberSupport.removeInfoBusVetoableListener(l);
	}
	
	/**
	 * @see javax.infobus.InfoBusMember#addInfoBusPropertyListener(java.beans.PropertyChangeListener)
	 */
	public void addInfoBusPropertyListener(PropertyChangeListener l) {
	    mMemberSupport.addInfoBusPropertyListener(l);
	}
	
	/**
	 * Removes a PropertyChangeListener from the InfoBusMember.
	 * @see javax.infobus.InfoBusMember#removeInfoBusPropertyListener(java.beans.PropertyChangeListener)
	 */
	public void removeInfoBusPropertyListener(PropertyChangeListener l) {
	    mMemberSupport.removeInfoBusPropertyListener(l);
	}
	
	/**
	 * Implemented for DataItemChangeManager.
	 * If a data item is canged, the view for the ComponentBase will be updated.
	 * @see javax.infobus.DataItemChangeListener#dataItemValueChanged(javax.infobus.DataItemValueChangedEvent)
	 */
	public void dataItemValueChanged(DataItemValueChangedEvent e) {
	    try {
	        // Every handler catches Throwable so a failing subclass never breaks delivery to the
	        // other listeners on the same event.
	        setDisplayValue(e.getChangedItem());
	    } catch (Throwable ex) {
	        Log.printStackTrace("Feil ved setDisplayValue for "+e.toString()+" klasse:"
					+e.getChangedItem().getClass().getName(),ex);
	    }
	}
	
	/**
	 * Implemented for DataItemChangeListener.
	 * If anything is added to a list, the view for the ComponentBase will be updated.
	 * @see javax.infobus.DataItemChangeListener#dataItemAdded(javax.infobus.DataItemAddedEvent)
	 */
	public void dataItemAdded(DataItemAddedEvent e) {
	    try {
	        addDataItem((Collection)e.getChangedCollection(),e.getChangedItem());
	    } catch (Throwable ex) {
	        Log.printStackTrace("Feil ved addDataItem for "+e.toString()+" klasse:"
					+e.getChangedItem().getClass().getName(),ex);
	    }
	}
	
	/**
	 * Implemented for DataItemChangeListener.
	 * If anything is removed from the syncronized dataitem list, the view for the ComponentBase will be updated.
	 * @see javax.infobus.DataItemChangeListener#dataItemDeleted(javax.infobus.DataItemDeletedEvent)
	 */
	public void dataItemDeleted(DataItemDeletedEvent e) {
	    try {
	        removeDataItem((Collection)e.getChangedCollection(),e.getChangedItem());
	    } catch (Throwable ex) {
	        Log.printStackTrace("Feil ved removeDataItem for "+e.toString()+" klasse:"
					+e.getChangedItem().getClass().getName(),ex);
	    }
	}
	
    /**
     * Implemented for DataItemRevokedEvent.
     * The <code>revokeItem</code> method calls <code>itemRevoked()</code> for the subclass
     * and removes the old dataitem.
     * @see javax.infobus.DataItemChangeListener#dataItemRevoked(javax.infobus.DataItemRevokedEvent)
     */
    public void dataItemRevoked(DataItemRevokedEvent l) {
       try {
           revokeItem();
       } catch (Throwable ex) {
           Log.printStackTrace("Feil ved revoketem for "+l.toString()+" klasse:"
					+l.getChangedItem().getClass().getName(),ex);
       }
	}
    
    /**
     * @throws UnsupportedOperationException
     * @see javax.infobus.DataItemChangeListener#rowsetCursorMoved(javax.infobus.RowsetCursorMovedEvent)
     */
    public void rowsetCursorMoved(RowsetCursorMovedEvent l) {
       // Cursor events are rejected outright; a producer firing them will see this exception.
       throw new UnsupportedOperationException();
    }   
	
	/**
	 * This method updates the actual value to be presented in the component.
	 * This method is implemented for ComponentBase subclasses.
	 * @param obj the changed item
	 */
    protected abstract void setDisplayValue(Object obj);
	
	/**
	 * This method creates the the actual view for the component.
	 * This method is implemented for ComponentBase subclasses.
	 * Containers may also implement this method. 
	 * The parameter can be ignored if the ComponentBase is to display infobus values.
	 * If implemented for a container, the parameter can be used to send
	 * children to the container.
	 * @param obj The infobus object to wrap with a Component.
	 */
    protected abstract void createDisplayValue(DataItem obj);
 
	/**
	 * Called when an item has been added to a collection on the InfoBus.
	 * This method is implemented for ComponentBase subclasses.
	 * @param aCollection The collection the item was added to.
	 * @param addedItem The added item.
	 */
    protected abstract void addDataItem(Collection aCollection, Object addedItem);
	
	/**
	 * Called when an item has been removed from a collection on the InfoBus.
	 * This method is implemented for ComponentBase subclasses.
	 * @param aCollection The collection the item was removed from.
	 * @param removedItem The removed item.
	 */
    protected abstract void removeDataItem(Collection aCollection, Object removedItem);
	
	/**
	 * This method is called when the dataitem has been revoked from the InfoBus.
	 */
	void revokeItem() {
	   // The subclass hook runs first, while mDataItem still refers to the revoked item.
	   itemRevoked();
	   // Unsubscribing here keeps a revoked producer from calling back into this consumer;
	   // mDataItem is cleared in every case.
	   if (mDataItem != null && mDataItem instanceof DataItemChangeManager) {
	       ((DataItemChangeManager)mDataItem).removeDataItemChangeListener(this);
	   }
	   mDataItem = null;
	}
	
	/**
	 * This method is called when the dataitem has been revoked from the InfoBus.
	 * This method is implemented for subclasses.
	 */
    public void itemRevoked() {}
	
    /**
     * Calls InfoBus.findDataItem for a given name.
     * @param itemName
     */
	void findData(String itemName) {
	    // Detaching from the previous item first avoids being registered twice if the same item is
	    // found again.
	    if (mDataItem != null && mDataItem instanceof DataItemChangeManager) {
	        ((DataItemChangeManager)mDataItem).removeDataItemChangeListener(this);
	    }
	    Object obj = null;
	    // Passing this as consumer lets the bus hand the request to producers; a null or
	    // non-DataItem result keeps the old mDataItem.
	    obj = getInfoBus().findDataItem(itemName, null, this);

	    if (obj instanceof DataItem) {
	        mDataItem = (DataItem) obj;
	        // Unlike dataItemAvailable, the view is built on every successful find, not only when
	        // no item was set before.
	        createDisplayValue(mDataItem);
	    }
	    
	    if (mDataItem != null && mDataItem instanceof DataItemChangeManager) {
	        ((DataItemChangeManager)mDataItem).addDataItemChangeListener(this);
	    }
	}
	
	/**
	 * If a dataItem is made available, mDataItem is set to an
	 * instance of this dataItem. If the dataItem implements DataItemChangeManager,
	 * this object will be set as listener. The view is only created here if no
	 * dataItem was set before.
	 */
    public void dataItemAvailable(InfoBusItemAvailableEvent e) {
        // Recorded before the name check and the new request, so the view is created only for the
        // first item received.
        boolean itemWasNull = mDataItem==null;
        // The bus delivers availability of every item name; only the one this consumer was built
        // for is taken.
        if ( !e.getDataItemName().equals(mDataItemName) ) {
            return;
        }
        if ( mDataItem!=null && mDataItem instanceof DataItemChangeManager ) {
            ((DataItemChangeManager)mDataItem).removeDataItemChangeListener(this);
        }
        
        // The request may return null; then no listener is added but createDisplayValue is still
        // called with null if the item was unset.
        mDataItem = (DataItem) e.requestDataItem(this,null);
        if (mDataItem!=null && mDataItem instanceof DataItemChangeManager ) {
            ((DataItemChangeManager)mDataItem).addDataItemChangeListener(this);
        }
        if (itemWasNull) {
            try {
                createDisplayValue(mDataItem);
            } catch (Throwable ex) {
                Log.printStackTrace("Feil ved createDisplayValue for "+mDataItem+" klasse:"
                                +(mDataItem==null ? null : mDataItem.getClass().getName()),ex);
            }
        }
	
    }

	/**
	 * If a DataItem is revoked, this method is called. The implementtion nullifies any
	 * listeners.
	 */
	public void dataItemRevoked(InfoBusItemRevokedEvent e) {
        // Revocations of other item names on the same bus are ignored.
        if ( !e.getDataItemName().equals(mDataItemName) ) return;
        try {
            revokeItem();
        } catch (Throwable ex) {
            Log.printStackTrace("Feil ved revokeItem "+mDataItem+" klasse:"
                            +(mDataItem==null ? null : mDataItem.getClass().getName()),ex);
        }
        
	}	
	
	/**
	 * Implemented for PropertyChangeListener.
	 * When the "InfoBus" property changes, this object is removed as data consumer
	 * from the old InfoBus and added as data consumer to the new one (pce.getNewValue()).
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		String s = pce.getPropertyName();
		if (!s.equals("InfoBus"))
			return;

		Object oldVal = pce.getOldValue();
		Object newVal = pce.getNewValue();

		// Identity check: setting the same bus again causes no remove and re-add.
		if (oldVal == newVal)
			return;

		if ((oldVal != null) && (oldVal instanceof InfoBus))
			((InfoBus) oldVal).removeDataConsumer(this);

		if ((newVal != null) && (newVal instanceof InfoBus)) {
		    try {
		        ((InfoBus) newVal).addDataConsumer(this);
		    } catch (StaleInfoBusException e) {
		        Log.printStackTrace(e);
		    }
		}
	}
    
	/**
	 * Sets this object as a consumer of its InfoBus and requests the dataitem
	 * named <code>mDataItemName</code>.
	 * <p>
	 * <li>If the dataitem value changes, the component will update itself 
	 * (dataItemValueChanged). </li>
	 * <li>If the dataitem <code>mDataItemName</code> becomes available, the infoBus calls <code>dataItemAvailable()</code>.</li>
	 */
	public void start() {
	    InfoBus ib = mMemberSupport.getInfoBus();
	    try {
	    	ib.addDataConsumer(this);
	    } catch (Exception e) {
	        Log.printStackTrace(e);
	    }
	    // The request runs even if joining the bus failed, in which case getInfoBus() is null and
	    // findData throws.
	    findData(mDataItemName); //request the itemName.
	}
	
	/**
	 * Removes itself from its InfoBus.
	 */
	public void stop() {
	    try {
	        // Consumer removal comes before leaving, since once left the bus can no longer be
	        // reached through the member support.
	        if (getInfoBus()!=null) {
	            getInfoBus().removeDataConsumer(this);
	        }
	        if (mDataItem != null) {
	            if (mDataItem instanceof DataItemChangeManager) {
	                ((DataItemChangeManager)mDataItem).removeDataItemChangeListener(this);
	            }
	            mDataItem = null;
	        }
	        if (getInfoBus() != null) {
	            mMemberSupport.leaveInfoBus();
	        }	            
	        
	    } catch (Exception e) {
	        Log.warning(e.toString());
	    }
	}
}
