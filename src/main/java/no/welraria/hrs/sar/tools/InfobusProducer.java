package no.welraria.hrs.sar.tools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusEventListener;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.InvalidDataException;
import javax.infobus.StaleInfoBusException;

import no.welraria.tools.Log;

import org.tordetor.tools.BinSearchInterface;

/**
 * A class that is used to send events back to a component if the component is an infobus producer.
 *
 */
public abstract class InfobusProducer implements InfoBusMember,
	InfoBusDataProducer, DataItem, ImmediateAccess, DataItemChangeManager,BinSearchInterface, Serializable {
    
    /**
     * List of active listeners on this bus.
     */
	protected transient List mItemListeners = null;
	
	/**
	 * A simple class to convinience InfoBus membership.
	 */
	private transient InfoBusMemberSupport mMemberSupport = null;
    
    /**
     * Names are kept, not the bus, so they survive serialization while the member support does
     * not.
     */
    private String infobusName;
    private String dataItemName;
    
	/**
	 * The actual event handler. This is static, that means that all producers share one handler.
	 */
	private static final InfobusEventHandler ieh = new InfobusEventHandler();

	private boolean started = false;
    
    
	
	/**
     * Tells if the producer has been started.
     *
     */
    public boolean isStarted() {
        return started;
    }

    /** 
	 * A base infobus producer.
	 * @param String aBusName the name of the infobus to be fetched from the infobus manager
	 * @param String aItemName the name of the infobus dataitem
	 */
	public InfobusProducer(String aBusName, String aItemName) {	    
	    mMemberSupport = new InfoBusMemberSupport(this);
	    infobusName = aBusName;
	    dataItemName = aItemName;
	}
	
	/**
	 * Adds a property listener interested in changes to the InfoBus property.
	 * @param l The PropertyChangeListener to be added.
	 */
	public void addInfoBusPropertyListener(PropertyChangeListener l)
	{
	    mMemberSupport.addInfoBusPropertyListener(l);
	}

	/**
	 * Adds a VetoablePropertyListener to the InfoBusMember.
	 * @see javax.infobus.InfoBusMember#addInfoBusVetoableListener(java.beans.VetoableChangeListener)
	 */
	public void addInfoBusVetoableListener(VetoableChangeListener l)
	{
	    mMemberSupport.addInfoBusVetoableListener(l);
	}
    
    /**
     * This method implements InfoBusItemRequestListern.
     * Sets this object as the data item producer for this bus. 
     * The parameter e has the name of the requested dataitemname.
     * @see javax.infobus.InfoBusItemRequestListener#dataItemRequested(javax.infobus.InfoBusItemRequestedEvent)
     */
    public void dataItemRequested(InfoBusItemRequestedEvent e) {
        // Only requests for this producer's own item name are answered.
        if ( !e.getDataItemName().equals(getItemName()) ) return;
        e.setDataItem(this);
    }
	
    /**
     * To be called when releasing resources etc. stops and leaves the infobus.
     *
     */
    public void destroy() {
        // stop() already leaves the bus when started; the second leave covers a producer that was
        // never started.
        stop();
        try {
            mMemberSupport.leaveInfoBus();
        } catch (Exception e) {/*Do nothing.*/}
    }
	
    /**
     * Returns the InfoBus that this InfoBusMember is a member of.
     * @return the infoBus in use by this object.
     */
    public InfoBus getInfoBus()
	{
	    return mMemberSupport.getInfoBus();
	}
	
    /**
     * When the "InfoBus" property changes, this object is removed as data producer
     * from the old InfoBus and added as data producer to the new one.
     * 
     */
    public void propertyChange(PropertyChangeEvent pce) {
        String s = pce.getPropertyName();
        if (!s.equals("InfoBus")) return;
        
        Object oldVal = pce.getOldValue();
        Object newVal = pce.getNewValue();
        
        if (oldVal == newVal) return;
        
        if ((oldVal != null) && (oldVal instanceof InfoBus)) {
            ((InfoBus)oldVal).removeDataProducer(this);
        }
        
        if ((newVal != null) && (newVal instanceof InfoBus)) {
            // A stale new bus is ignored, so the producer is then registered on no bus.
            try {
                ((InfoBus)newVal).addDataProducer(this);
            } catch (StaleInfoBusException e) {            
            }
        }
    }
	
    /**
     * Removes a PropertyChangeListener from the InfoBusMember.
     * @see javax.infobus.InfoBusMember#removeInfoBusPropertyListener(java.beans.PropertyChangeListener)
     */
	public void removeInfoBusPropertyListener(PropertyChangeListener l)
	{
	    mMemberSupport.removeInfoBusPropertyListener(l);
	}	

    /**
     * Removes a VetoableChangeListener from the InfoBusMember.
     * @see javax.infobus.InfoBusMember#removeInfoBusVetoableListener(java.beans.VetoableChangeListener)
     */
	public void removeInfoBusVetoableListener(VetoableChangeListener l)
	{
	    mMemberSupport.removeInfoBusVetoableListener(l);
	}
   
    
    /**
     * @see javax.infobus.InfoBusMember#setInfoBus(javax.infobus.InfoBus)
     */
    public void setInfoBus(InfoBus b) throws PropertyVetoException {
       mMemberSupport.setInfoBus(b);
    }

		
    /**
     * Joins an infobus using the infobusname from <code>
     * getBusName()</code>. It then starts the producer, and registers
     *  itself as a producer of data on the infobus. It fires an item available
     *  event after this, so that data may become available to any listeners
     */
    public void start()  {
	  try {
          joinInfobus();
	      // started is set even if the join failed; getInfoBus() then returns null and the next
	      // line throws outside this catch.
	      started=true;
	      InfoBus ib = mMemberSupport.getInfoBus();
	      ib.addDataProducer(this);
	      // Firing after registration lets consumers that request the item at once be answered by
	      // this producer.
	      getInfoBus().fireItemAvailable(getItemName(), null, this);
      } catch (StaleInfoBusException e) {
          Log.printStackTrace(e);
      }
	}
    
    /**
     * This method stops the production of data on the infobus. 
     * It fires an infobus revoke event. 
     * It detaches itself from the bus as data producer, and finally 
     * leaves the bus as infoBusMember.
     */
    public void stop() {		
		if (started) {
		    try {
		        // Revoke goes out before removing the producer so consumers drop the item while it
		        // can still be identified.
		        getInfoBus().fireItemRevoked(getItemName(), this);
		        getInfoBus().removeDataProducer(this);
		        started = false;
		    } catch (Exception ex) {
				Log.printStackTrace(this.dataItemName, ex);
			}
			
			try {
			    mMemberSupport.leaveInfoBus();
			} catch (Exception e) {
				Log.printStackTrace(this.dataItemName, e);
			}
		}
	}
    
    
    /**
     * Adds a DataItemChangeListener. The DataItemEvent Manager will send events to this listner
     * @see javax.infobus.DataItemChangeManager#addDataItemChangeListener(javax.infobus.DataItemChangeListener)
     */
    public void addDataItemChangeListener(DataItemChangeListener l) {
        if (mItemListeners == null) {
            // Synchronized because listeners are added from consumers while notify methods lock
            // the same list.
            mItemListeners = Collections.synchronizedList(new ArrayList());
        }
        mItemListeners.add(l);
    }

    /**
     * @see javax.infobus.DataItem#getPresentationString(java.util.Locale)
     */
    public String getPresentationString(Locale locale) {
        return this.toString();
    }
    
    /**
     * @see javax.infobus.DataItem#getSource()
     */
    public InfoBusEventListener getSource() {
        return this;
    }
    
    /**
     * Leave this infobus.
     * @see javax.infobus.DataItem#release()
     */
    public void release() {
        try {
            if (started) {
                // After this, mMemberSupport is null, so later calls to the member methods throw.
                mMemberSupport.leaveInfoBus();
                mMemberSupport.removeInfoBusPropertyListener(this);
                mMemberSupport = null;
            }
        } catch (Exception e) {
            Log.printStackTrace(this.dataItemName, e);
        }
    }

    /**
     * Removes a listener from the listener list of the producer
     */
    public void removeDataItemChangeListener(DataItemChangeListener l) {
        if (mItemListeners != null) {
            mItemListeners.remove(l);
            if (mItemListeners.isEmpty()) {
                // The list is nulled when empty so notify methods skip queuing events that nobody
                // would receive.
                mItemListeners = null;
            }
        }
    }
    
    /**
     * Notifies a registered listener. I/e sends an infobus dataItemChangedEvent. 
     * A syncronized object.
     *
     */
    protected void notifyListeners() {
        if (mItemListeners != null) {
            synchronized (mItemListeners) {  
				// Events are only queued here; listeners run later on the handler thread or the
				// Swing thread, never synchronously.
				DataItemValueChangedEvent dce = new DataItemValueChangedEvent(this, this, null);
				ieh.addEvent(dce);
			}
		}
	}	
    
    /**
     * Get the list of listeners
     * @return the listener list, or null if there are no listeners
     */
    public List getListeners() {
        // Returns the live list, or null when there are no listeners; callers copy it before
        // iterating.
        return mItemListeners;
    }
    
    /**
     * Notifies a registered listener. I/e sends an infobus DataItemAddedEvent. 
     * A syncronized object.
     *
     */
    protected void notifyAdd(Object addedItem, Collection addedTo) {
        if (mItemListeners != null) {
            synchronized (mItemListeners) {  
				DataItemAddedEvent dae = new DataItemAddedEvent(this, addedItem, addedTo, null);
				ieh.addEvent(dae);
			}
		}
	}

	/**
	 * A dataitem event that notifies other listeners that an object has been deleted.
	 *
	 */
	protected void dataItemDeleted(Object aObject, Collection aCollection) {
	    if (mItemListeners != null) {
	        synchronized(mItemListeners) {
				DataItemDeletedEvent dde = new DataItemDeletedEvent(this, aObject, aCollection, null);
				ieh.addEvent(dde);
	        }
	    }
	}
		
	/**
	 * Get the name of the infobus
	 */
	public String getBusName() {
	    return infobusName;
	}

	/**
	 * Get the name of the object
	 */
	public String getItemName() {
	    return dataItemName;
	}
	
	/**
     * @see javax.infobus.DataItem#getID()
     */
    public String getID() {
        // The item name doubles as the DataItem ID.
        return dataItemName;
    }
    
    /**
     * Join an infobus
     */
    protected void joinInfobus() {
        try {
            mMemberSupport.joinInfoBus(getBusName());
            mMemberSupport.addInfoBusPropertyListener(this);
        } catch (Exception e) {
            Log.printStackTrace(this.dataItemName, e);
        }
    }
    
	/**
	 * @see javax.infobus.ImmediateAccess#setValue(java.lang.Object)
	 */
	public abstract void setValue(Object value) throws InvalidDataException;
	/**
     * @see javax.infobus.DataItem#getProperty(java.lang.String)
     */
    public abstract Object getProperty(String propertyName);
    
    /**
	 * @see javax.infobus.ImmediateAccess#getValueAsObject()
	 */
	public abstract Object getValueAsObject();
	
	/**
	 * @see javax.infobus.ImmediateAccess#getValueAsString()
	 */
	public abstract String getValueAsString();
	
    @Override
    public abstract String toString();
	
	/**
	 * Returns the internal value of this producer.
	 */
    protected abstract Object getInternalValue();
}
