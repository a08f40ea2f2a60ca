/*
 * Models one rescue resource as a collection of facts published on an InfoBus, and singles out a
 * few facts by their original id and type so their values can be read directly. Facts enter
 * through addFact or addFactList. There checkForSpecialFact binds each recognised fact to a
 * FactListener slot before the fact joins the list and listeners get a dataItemAdded event. The
 * activation state comes from the history of the activation-time fact, and actDeact recomputes it
 * when that fact is found or changes. The owning Operation must be set before any method that
 * reaches the controller, since messages, deletes and sends all go through it, while relation
 * handling is forwarded to an inner SarBaseObjectImpl.
 */
package no.welraria.hrs.sar.model;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.InvalidDataException;
import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.FactChangeAdapter;
import no.welraria.hrs.sar.tools.FactChangeListenerInterface;
import no.welraria.hrs.sar.tools.FactListener;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.view.JOptionPaneExt;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.tordetor.saraccess.model.SarBaseOwner;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts as InfoBus producer, SAR owner and SAR base object at once; InfoBus consumers see the fact
 * list through getValueAsObject and the resource itself through getInternalValue.
 */
public final class Resource extends InfobusProducer implements SarBaseOwner, SarBaseObject, SarResource {

	
	/** Object used to fotvalte generalle egenskaper til objektet */
	private SarBaseObject baseObject;
	
	
	
    /**
     * Ordered list of every fact added, returned directly by getFacts, getValueAsObject and
     * getFactsAboutResource, so callers share this live list; its order is also the order of the
     * XML children in getAsXmlElement.
     */
    private ArrayList<SarFact> factsAboutResource = new ArrayList<SarFact>();
    /**
     * Owning operation; getController, getIdOfRelatedOperation, isFinished, delete and the
     * message-posting code all dereference it, so setOperation must be called first.
     */
    private Operation myOperation = null;

    /**
     * Each listener slot is bound at most once, by checkForSpecialFact, to the first fact with the
     * matching type and original id; a null slot means no such fact has been added, and the
     * getters then fall back to a default.
     */
    private FactListener name = null;
    private FactListener position = null;
    private FactListener type = null;

    /**
     * Status text fact; actDeact writes Aktivert or Deaktivert into it.
     */
    private FactListener activated = null;
    /**
     * Activation-time fact whose date history holds alternating activation and deactivation
     * timestamps, read by getActivationLog, actDeact and createChangeMessage.
     */
    private FactListener activatedTime = null;
    private FactListener m_ETA = null;
    private FactListener onSceneEndurance = null;
    private FactListener alarmTime = null;
    private FactListener callSign = null;
    private FactListener mmsi = null;

    
    /**
     * Result of the last actDeact run; activate does not change it directly.
     */
    private boolean isActivated = false;
    private String origId;

    /**
     * Used as every date of the 'Ny ressurs' message posted when the name fact is first found.
     */
    private Date creationDate = null;
    
    /**
     * aCreationTime is in milliseconds since the epoch, as Date expects; aOrigId seeds both the
     * base object and origId.
     */
    public Resource(String aBusName, String aItemName, String aOrigId, long aCreationTime) {
        super(aBusName, aItemName);
        baseObject = new SarBaseObjectImpl(aOrigId, aItemName);
        creationDate = new Date(aCreationTime);
        origId = aOrigId;
    }

    /**
     * Ignores the value: the resource's content changes only through addFact, removeFact and the
     * fact objects themselves.
     */
    public void setValue(Object aValue) throws InvalidDataException {
    }

    public void setOperation(Operation aOperation) {
        myOperation = aOperation;
    }
    
    /**
     * Pairs history entries two at a time, each even index an activation and the following odd
     * index its deactivation. Example: history [100, 200, 300] gives (100,200) and (300,null),
     * where null marks an activation still open. Returns an empty list when no activation-time
     * fact or data item exists.
     */
    public List<Pair<Long,Long>> getActivationLog() {
        List<Pair<Long,Long>> activationLog = new ArrayList<Pair<Long,Long>>();
        
        if ((activatedTime != null) && (activatedTime.getDataItem() != null)) {
            List hist = ((FactDate)activatedTime.getDataItem()).getHistory();
            for (int i = 0; i < hist.size(); i+=2) {
            	Long act = (Long)hist.get(i);
            	Long deact = null;
            	if (i+1 < hist.size())
            		deact = (Long)hist.get(i+1);
            	activationLog.add(new Pair(act, deact));
            }
        }
        return activationLog;
    }
    
    public boolean isActivated() {
        return isActivated;    	
    }

    public String getValueAsString() {
        return toString();
    }

    public Object getValueAsObject() {
        return factsAboutResource;
    }

    public ArrayList getFactsAboutResource() {
        return factsAboutResource;
    }
    
    /**
     * Asks the controller which operations list this resource, keyed by origId rather than the
     * item name.
     */
    public List<String> getUsedByOps() {    	
    	return getController().getOperationsForResource(getOrigId());
    }

	public Operation getOperation() {
		return myOperation;
	}

	public ControllerInterface getController() {
		return myOperation.getController();
	}
	
    /**
     * Returns the same constant for every key.
     */
    public Object getProperty(String key) {
        return "Fact Collection";
    }
    
	public String getName() {
		// Falls back to Ukjent when no unit-name fact is bound or its data item is missing;
		// toString and all posted messages use this name.
		return (name != null && name.getDataItem() != null) ? (String)((FactString)name.getDataItem()).getValue() : "Ukjent";
	}
	
	public String getCallSign() {
	    return (callSign != null && callSign.getDataItem() != null)? (String)((FactString)callSign.getDataItem()).getValue() : null;
	}
	
    /**
     * Null when the fact, its data item or its integer value is missing, so callers must handle an
     * unset MMSI.
     */
    public Integer getMmsi() {
        return (mmsi != null && mmsi.getDataItem() != null && ((FactNumerical)mmsi.getDataItem()).getIntegerValue() != null) ? ((FactNumerical)mmsi.getDataItem()).getIntegerValue() : null;
    }
	
	public String getType() {
        // Like the other getters, this one checks both the listener and its data item, and falls
        // back to the default type when either is missing.
        return (type != null && type.getDataItem() != null) ? (String)((FactString)type.getDataItem()).getValue() : "Diverse";
	}
		
	public String getOrigId() {
	    return origId;
	}
	
	
	/**
	 * Builds a resource element carrying the original id, with one child per fact in list order;
	 * every list entry must be a Fact, because each is cast before its own XML is requested.
	 */
	public Element getAsXmlElement(Document doc) {
		//<resource id="*" />
		Element resEl = doc.createElement("resource");
		resEl.setAttribute("id",getOrigId());
		if(factsAboutResource != null) {
		    for (int i = 0; i < factsAboutResource.size(); i++) {
		        Element factEl = ((Fact) factsAboutResource.get(i)).getFactAsXmlElement(doc);
		        resEl.appendChild(factEl);
		    }
		}
		return resEl;
	}
	
	
	/**
	 * Null when no ETA fact is bound or its data item is missing.
	 */
	public Calendar getETA() {
		if (m_ETA != null && m_ETA.getDataItem() != null)
			return ((FactDate)m_ETA.getDataItem()).getDate();
		else
			return null;	
    }
	
	/**
	 * Adds the on-scene endurance in hours to the ETA. Example: ETA 10:00 with endurance 2.5 gives
	 * 2.5*3600000 = 9000000 ms, so the ETD is 12:30. Returns null when either part is missing, and
	 * a missing endurance arrives here as NaN.
	 */
	public Calendar getETD() {
		double hourEndurance = getOnSceneEndurance();
		Calendar lETA = getETA();
		if(lETA == null || Double.isNaN(hourEndurance)) {
			return null;
		} else {
			
			// The cast truncates toward zero, dropping fractions of a millisecond.
			long endurenceMillies = (long) (hourEndurance * 60 * 60 * 1000);
			java.util.Calendar lETD = java.util.Calendar.getInstance();
			
			lETD.setTimeInMillis(lETA.getTimeInMillis() + endurenceMillies);
			
			return lETD;
		}
	}
	
	/**
	 * NaN rather than zero signals a missing value, so getETD can tell an unset endurance from
	 * zero hours.
	 */
	public double getOnSceneEndurance() {
		if (onSceneEndurance != null && onSceneEndurance.getDataItem() != null)
			return ((FactNumerical)onSceneEndurance.getDataItem()).getDoubleValue();
		else
			return Double.NaN;
    }

	public Calendar getAlarmTime() {
		if (alarmTime != null && alarmTime.getDataItem() != null)
			return ((FactDate)alarmTime.getDataItem()).getDate();
		else
			return null;
	}

    public String getIdOfRelatedOperation() {
        return getOperation().getItemName();
    }

	/**
	 * Returns null when no operation is set instead of dereferencing it.
	 */
	public SarBaseObject getObject(String objectId) {
	    // Find object by using use relation of operation
	    if(getOperation() != null) {
	        return getOperation().getObject(objectId);
	    } else {
	        return null;
	    }
	}
	

    public boolean isFinished() {
        return (getOperation().isFinished());
    }
    
    /**
     * Removes nothing locally. It builds a delete request holding the current time in epoch
     * milliseconds, the resource's item name and the comment, then sends it through the controller
     * to the location derived from the operation's item name.
     */
    public void delete(String aComment) {
    	Document doc = getController().getDocumentBuilder().newDocument();
        Element rt = doc.createElement("delete");
        rt.setAttribute("datetime_data", "" + java.util.Calendar.getInstance().getTime().getTime());
        Element delObj = doc.createElement("delete_object");
        delObj.setAttribute("id", this.getItemName());
        delObj.setAttribute("comment", aComment);
        rt.appendChild(delObj);
        doc.appendChild(rt);
        getController().send(65548, getItemName(), doc, IDHelper.getLocationOfOperation(getOperation().getItemName()));    	
    }

    /**
     * The whole lookup cache is cleared because it may hold the removed fact, and getFact refills
     * it on demand; listeners are told only after the list no longer contains the fact.
     */
    public void removeFact(Fact aFact) {
        factsAboutResource.remove(aFact);
        lUsedFacts.clear();
        factRemoved(aFact);
    }
    
    
    /**
     * Format is 'Name (origId)', for example 'Ukjent (123)' before a name fact is bound.
     */
    public String toString() {
        return getName() + " (" + origId + ")";
    }
    
    /**
     * Output looks like 'Name aktiveringer: start-end, start-' followed by optional ETA and Alarm
     * parts, or 'Name aktiveringer: ingen' when the log is empty; an open activation ends with a
     * bare dash.
     */
    public String toStringWithActivations() {
        DateFormat lFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
        // One Date instance is reused for every timestamp formatted in the loop.
        java.util.Date lDate = new java.util.Date();
        
        StringBuffer lRet = new StringBuffer(getName() + " aktiveringer: ");
        List activationLog = getActivationLog();
        
        if (activationLog.size() == 0)
            lRet.append("ingen");
        else {
            Iterator lIt = activationLog.iterator();
            while (lIt.hasNext()) {
                Pair lPair = (Pair)lIt.next();
                Long lStart = (Long)lPair.getFirst();
                Long lEnd = (Long)lPair.getSecond();
                if (lStart != null) {
                    lDate.setTime(lStart.longValue());
                    lRet.append(lFormatter.format(lDate));
                }
                lRet.append("-");
                if (lEnd != null) {
                    lDate.setTime(lEnd.longValue());
                    lRet.append(lFormatter.format(lDate));
                }
            if (lIt.hasNext())
                lRet.append(", ");
            }
        }
        // Legg til ETA og alarm 
        if (getETA() != null)
            lRet.append(", ETA: " + lFormatter.format(getETA().getTime()));
        if (getAlarmTime() != null)
            lRet.append(", Alarm: " + lFormatter.format(getAlarmTime().getTime()));
            
        return lRet.toString();
    }


	/**
	 * Legger til et nytt faktum til ressursobjektet
	 */
    public void addFact(Fact aFact) {    	
        // Special-fact binding runs before the fact joins the list, so the listener slot already
        // exists when the dataItemAdded event fires.
        checkForSpecialFact(aFact);
        factsAboutResource.add(aFact);
        factAdded(aFact);
    }

	/**
	 * Follows the same per-fact sequence as addFact, firing one event per fact; every entry must
	 * be a Fact instance.
	 */
	public void addFactList(java.util.List aFactList) {
        for (int i = 0; i < aFactList.size(); i++) {
        	Fact aFact = (Fact)aFactList.get(i);
        	checkForSpecialFact(aFact);
        	factsAboutResource.add(aFact);
        	factAdded(aFact);
        }
		
	}

	public FactLocation getPositionFact() {
		return (position != null && position.getDataItem() != null) ? (FactLocation)position.getDataItem() : null;
	}

    /**
     * Tears the resource down: each fact is removed from the controller and disconnected, the list
     * and cache are emptied, every listener stops and its slot is nulled, and finally the
     * resource's own bus connection stops. No dataItemDeleted events are fired for these facts.
     */
    public void remove() {
        for (int j = 0; j < factsAboutResource.size(); j++) {
            Fact lFact = (Fact) factsAboutResource.get(j);
            getController().removeObject(lFact.getItemName());      
            lFact.stopInfoBusConnection();
        }
        factsAboutResource.clear();
        lUsedFacts.clear();
        
        // Nulling each slot lets checkForSpecialFact bind it again if facts are added after
        // removal.
        if (m_ETA != null) {
            m_ETA.stopListening();
            m_ETA = null;
        }
        if (onSceneEndurance != null) {
            onSceneEndurance.stopListening();
            onSceneEndurance = null;
        }
        if (position != null) {
            position.stopListening();
            position = null;
        }
        if (alarmTime != null) {
            alarmTime.stopListening();
            alarmTime = null;
        }
        
        if (callSign != null) {
            callSign.stopListening();
            callSign = null;
        }
        
        if (mmsi != null) {
            mmsi.stopListening();
            mmsi = null;
        }
        
        if (activatedTime != null) {
            activatedTime.stopListening();
            activatedTime = null;
        }
        
        if (activated != null) {
            activated.stopListening();
            activated = null;
        }
        
        if (name != null) {
            name.stopListening();
            name = null;
        }
        
        if (type != null) {
            type.stopListening();
            type = null;
        }
        
        
        stop();
    }
    
    public void stopInfoBusConnection() {
        stop();
    }

    public void startInfoBusConnection() {
        start();
    }

	/**
	 * Stamps the activation-time fact with the current time in either state. isActivated is not
	 * flipped here; actDeact recomputes it when the listener on that fact reports a change. When
	 * no activation-time fact is bound, only a warning is logged.
	 */
	public void activate() {
		if(isActivated) {
			if (activatedTime != null) {
                java.util.Calendar lCal = java.util.Calendar.getInstance();
                ((FactDate)activatedTime.getDataItem()).setDate(lCal, true);
            } else
                Log.warning("Resource fact " + SpecialFacts.ACTIVATEDTIME + " is null when attempting to set it during activation");				
		} else {
            java.util.Calendar lCal = java.util.Calendar.getInstance();
            if (activatedTime != null) {
                ((FactDate)activatedTime.getDataItem()).setDate(lCal, true);
            } else
                Log.warning("Resource fact " + SpecialFacts.ACTIVATEDTIME + " is null when attempting to set it during activation");
		}
	}

    /**
     * Linear scan that matches labels exactly, not original ids.
     */
    public boolean hasFactWithLabel(String aLabel) {
        Iterator it = factsAboutResource.iterator();
        while (it.hasNext()) {
            Fact lFact = (Fact) it.next();
            if (lFact.getLabel().equals(aLabel))
                return true;
        }
        return false;
    }

    /**
     * These overloads forward unchanged to the controller, so they share the precondition that the
     * operation is set.
     */
    public void send(int type, String sender, Document aDoc, int aLocation) {
        getController().send(type, sender, aDoc,aLocation);        
    }
    
    public void send(int type, String sender, String recipient, Document aDoc, int aLocation) {
        getController().send(type, sender, recipient, aDoc,aLocation);    
    }
    
    public void send(int type, String sender, String recipient, Document aDoc, int aLocation, boolean logMsg) {
        getController().send(type, sender, recipient, aDoc, aLocation, logMsg);    
    }
    
    public void send(int type, String sender, Document aDoc, int aLocation, boolean logMsg) {
        getController().send(type, sender, aDoc, aLocation, logMsg);    
    }
    
    /**
     * Builds the text from the resource name and the description. For the activation-time fact, an
     * odd history length reads as activated, the same parity rule actDeact uses.
     */
    public void createChangeMessage(String aDescription, ChangeObject aChange) {
        String lId = getController().getInternalMessageId();
        
        Date lDate = new Date(aChange.getTime());
        String lMessageText;
        if (aChange.getOrigID().compareTo(SpecialFacts.ACTIVATEDTIME) == 0) {
        	// The state is read from the changed fact's history, as the fact's listener runs later.
        	lMessageText = "Ressurs " + getName() + (((FactDate) getFact(SpecialFacts.ACTIVATEDTIME)).getHistory().size() % 2 == 1 ? " aktivert " : " deaktivert ") + aDescription;
        } else {
        	lMessageText = "Ressurs " + getName() + ": " + aDescription;
        }
        // The change description is logged as an internal message, dated by the change time with
        // the given time kept separately, and it is attached to the resource's operation.
        Message lMess = new Message(getController().getBusName(), lId , lId, "\u00a4 INTERN", "", 
        		lDate, lDate, new Date(aChange.getGivenTime()), lMessageText , "", "",
                getOperation().getItemName(), Message.TYPE_INTERNAL,
                "");        
        getController().addMessage(lMess, getOperation().getItemName());
    }
    
    /** Fjerner et faktum og returnerer en melding om endringen
     */
    public String factDeleted(Fact aFact, String aComment) {
        // The label is read after removal, which still works because aFact remains referenced
        // here.
        removeFact(aFact);
        return "Faktapunkt " + aFact.getLabel() + " for ressurs " + getName() + " slettet: " + aComment;
    }
    

    /**
     * InfoBus consumers receive the resource itself as the internal value.
     */
    protected Object getInternalValue() {
        return this;
    }

    /**
     * Fires a dataItemAdded message
     * @param aFact the fact that was added
     */
    protected void factAdded(Fact aFact) {
        // Fires nothing until mItemListeners exists, and the event carries the fact together with
        // the full current list. A ConcurrentModificationException during delivery stops any
        // further delivery and shows a dialog asking the user to restart.
        if (mItemListeners != null) {
            DataItemAddedEvent dce;
            dce = new DataItemAddedEvent(this, aFact, factsAboutResource, null);
            
            Iterator e;
            try {
                for (e = mItemListeners.iterator(); e.hasNext();) {
                    DataItemChangeListener listener = (DataItemChangeListener)e.next();
                    listener.dataItemAdded(dce);
                }       
            } catch (ConcurrentModificationException cme) { 
                JOptionPaneExt.showMessageDialog(null, "En konflikt oppstod. Start SARA på nytt.", "Start SARA på nytt", true, true, 0);
            }
        }
    }

    /**
     * Fires an dataItemDeleted message
     * @param aFact the fact that was removed
     */
    protected void factRemoved(Fact aFact) {
        // Unlike factAdded, a ConcurrentModificationException here is not caught and reaches the
        // caller.
        if (mItemListeners != null) {
            DataItemDeletedEvent dce;
            dce = new DataItemDeletedEvent(this, aFact, factsAboutResource, null);
            Iterator e;
            for (e = mItemListeners.iterator(); e.hasNext();) {
                DataItemChangeListener listener = (DataItemChangeListener)e.next();
                listener.dataItemDeleted(dce);    
            }
        }
    }

    /**
     * Local teardown runs first, then the resource is dropped from its operation's resource
     * collection, so the operation must still be set at this point.
     */
    public void deleted() {
        remove();
    	getOperation().getResources().removeResource(this);
    }    

    /**
     * Derives the state from the parity of the activation-time history: an odd size means an
     * activation with no matching deactivation.
     */
    protected void actDeact() {
        try {
            // An empty history, used when the fact or its data item is missing, counts as
            // deactivated.
            List hist = new ArrayList();
            if( (activatedTime != null) && ((FactDate)activatedTime.getDataItem() != null)) {
                hist = ((FactDate)activatedTime.getDataItem()).getHistory();
            }
            
            // IEEEremainder(n, 2) is zero exactly for even n: 4 gives 0, 3 gives -1 and 5 gives 1,
            // so every odd size lands in the else branch.
            if (Math.IEEEremainder(hist.size(),2) == 0) {
                isActivated = false;
                    if (activated != null && activated.getDataItem() != null) {
                        ((FactString)activated.getDataItem()).setValueAndNotify("Deaktivert");
                    }
            } else {
                isActivated = true;
                    if (activated != null && activated.getDataItem() != null) {
                        ((FactString)activated.getDataItem()).setValueAndNotify("Aktivert");
                    }
            }

        } catch (Exception e) {
            // The failure is logged and swallowed, so listeners below are still notified with
            // whatever state was set.
            Log.printStackTrace("Error activating resource",e);
            
        }
        
        notifyListeners();
    }
    
    /**
     * Binds the fact to the first free slot whose original id and fact type both match. Because of
     * the else-if chain, a fact fills at most one slot, and a second fact with the same id is
     * ignored once its slot is taken. Ids are compared case-sensitively here, unlike in getFact.
     */
    private void checkForSpecialFact(Fact aFact) {
        if (activated == null && aFact instanceof FactString && aFact.getOrigId().compareTo(SpecialFacts.RESSTATUS) == 0) {
            // Created with false and then started explicitly; finding the status fact triggers
            // actDeact, while later changes to it are ignored.
            activated = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeListenerInterface() {
                public void factFound(Fact aFact) {
                    actDeact();
                }
                public void listeningFactChanged(Fact aFact) {
                }
            }, false);
            activated.startInfobus();
        }
        else if (activatedTime == null &&  aFact instanceof FactDate && aFact.getOrigId().compareTo(SpecialFacts.ACTIVATEDTIME) == 0) {                            
            ((FactDate)aFact).setPastAllowed(false);
            ((FactDate)aFact).setFutureAllowed(false);
            // Past and future dates are disallowed on this fact before listening starts. Finding
            // it with a date reruns actDeact, and so does any later change, so this fact drives
            // the activation state.
            activatedTime = new FactListener(aFact.getBusName(),  aFact.getItemName(), new FactChangeListenerInterface() {
                public void factFound(Fact aFact) {
                    if (((FactDate)aFact).getDate() != null)
                        actDeact();
                }
                
                public void listeningFactChanged(Fact aFact) {
                    actDeact();
                }
            });
        }
        else if (m_ETA == null && aFact instanceof FactDate && aFact.getOrigId().compareTo(SpecialFacts.ETA) == 0) {
            // This slot and the other plain ones use a FactChangeAdapter, so they only hold the
            // fact for the getters.
            m_ETA = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }

//00000000000090006 : Ressurs maks tid på stedet i timer
        else if (onSceneEndurance == null && aFact instanceof FactNumerical && aFact.getOrigId().compareTo("00000000000090006") == 0) {
            onSceneEndurance = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }
        else if (position == null && aFact instanceof FactLocation && aFact.getOrigId().compareTo(SpecialFacts.LOCATION) == 0) {
            position = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }        
        else if (alarmTime == null && aFact instanceof FactDate && aFact.getOrigId().compareTo(SpecialFacts.RESOURCEALARMTIME) == 0) {
            alarmTime = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }  
        else if (callSign == null && aFact instanceof FactString && aFact.getOrigId().compareTo("00000000000001026") == 0) {
                callSign = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }  
        else if (mmsi == null && aFact instanceof FactNumerical && aFact.getOrigId().compareTo(SpecialFacts.RESOURCE_MMSI_ID) == 0) {
                mmsi = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }  
        else if (name == null && aFact instanceof FactString && aFact.getOrigId().compareTo(SpecialFacts.UNIT) == 0) {
            // When the name fact is found, posts an internal 'Ny ressurs' message to the
            // operation, dated at the resource's creation time; later name changes post nothing.
            name = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeListenerInterface() {
                public void factFound(Fact lFact) {
                    Message lMess = new Message(Resource.this.getBusName(), 
                            Resource.this.getController().getInternalMessageId(), 
                            Resource.this.getController().getInternalMessageId(), "\u00a4 INTERN", "", 
                            Resource.this.creationDate, Resource.this.creationDate, Resource.this.creationDate,
                            "Ny ressurs " + ((FactString)lFact).getValue(), "", "",
                            Resource.this.getOperation().getItemName(), Message.TYPE_INTERNAL,
                            "");
                    Resource.this.getController().addMessage(lMess, Resource.this.getOperation().getItemName());
                    
                }
                public void listeningFactChanged(Fact lFact) {
                }
            });
        }
        else if (type == null && aFact instanceof FactString && aFact.getOrigId().compareTo(SpecialFacts.RESOURCETYPE) == 0) {
            type = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeAdapter());
        }
    }

	public DocumentBuilder getDocumentBuilder() {
		return getController().getDocumentBuilder();
	}

	public void initiateNewOperation(String aName, boolean isExercise, Fact basedOn, Integer aLocation) {
		getController().initiateNewOperation(aName, isExercise, basedOn, aLocation);		
	}
	
	/*******************************************************************************************************************************
	 * 
	 * 
	 * 
	 * Under er implementasjonen av SarBaseObject og SarBaseOwner 
	 * 
	 * 
	 ******************************************************************************************************************************/

	public String getBaseIdentitifer() {
		// This method and the identity and relation methods below forward to baseObject.
		return baseObject.getBaseIdentitifer();
	}

	public String getID() {
		return baseObject.getID();
	}
	
	public void addRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.addRelation(relContainerName, aObject);
	}
	
	public void removeRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.removeRelation(relContainerName, aObject);
	}
	
	public void removeRelation(String relContainerName, String aObjectUid) {
		baseObject.removeRelation(relContainerName, aObjectUid); 
	}

	/** 
	 * Legger til en relasjon til et objekt som kan refereres til via et navn
	 */
	public void addNamedRelation(String name, SarBaseObject aObject) {
		baseObject.addNamedRelation(name, aObject);
	}
	
	/** Fjerner en relasjon som ble registrert via et navn  
	 */
	public void removeNamedRelation(String name) {
		baseObject.removeNamedRelation(name);
	}
	
	public void changeRelations(ChangeObject co) {
		baseObject.changeRelations(co);		
	}

	public SarBaseObject getNamedRelation(String relName) {
		return baseObject.getNamedRelation(relName);
	}

	public Hashtable<String,List<SarBaseObject>> getRelations() {
		return baseObject.getRelations();
	}

	public Hashtable<String, SarBaseObject> getNamedRelations() {
		return baseObject.getNamedRelations();
	}

	/**
	 * Returns the same live list as getFactsAboutResource.
	 */
	public List<SarFact> getFacts() {
		return factsAboutResource; 
	}

	/**
	 * Calls createOut on the fact itself; the fact list changes only through addFact and
	 * addFactList.
	 */
	public void addSarFact(SarFact so) {
		Fact fo = (Fact)so;
		((Fact)so).createOut();
	}

	public void removeSarFact(SarFact so, String aComment) {
		Fact fo = (Fact)so;
		// The fact is deleted only when its owner's related operation id equals this object's related operation id.
		if(fo.getOwner().getIdOfRelatedOperation().equals(this.getIdOfRelatedOperation())) {
			((Fact)so).delete(aComment);
		}
	}	
	
	/**
	 * Cache from a requested original id to its matching fact; removeFact and remove clear it so
	 * entries do not outlive their facts.
	 */
	private HashMap<String, SarFact> lUsedFacts = new HashMap<String, SarFact>();
	
	/**
	 * Checks the cache first, then scans the list for a case-insensitive match on the base
	 * identifier and caches a hit under the requested string. Example: asking for 'abc' finds a
	 * fact whose identifier is 'ABC' and stores it under 'abc', while a later request for 'Abc'
	 * scans again and adds a second entry. Returns null when nothing matches, and misses are not
	 * cached.
	 */
	public SarFact getFact(String origId) {
		SarFact lFact = lUsedFacts.get(origId);
		
		if(lFact == null) {
			boolean found = false;
			for(SarFact f : factsAboutResource){
				if(f.getBaseIdentitifer().equalsIgnoreCase(origId)) {					
					lUsedFacts.put(origId, f);
					return (Fact)f;
				}
			}
		}
		return lFact;
	}
	

	
}
