package org.tordetor.saraccess.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.model.SarObjectImpl;
import no.welraria.tools.Log;

import org.tordetor.saraccess.except.SaraException;
import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarObject;
import org.tordetor.saraccess.model.SarOperation;

public class SaraEventDispatcher {
    /** The list to add/delete/notify SaraEvents */
    protected transient List<SaraChangeListener> mItemListeners = null;

    /**
     * Register a listener for Sara change events
     * 
     * @param l
     */
    public void addChangeListener(SaraChangeListener l) {
        if (mItemListeners == null) {
            // The synchronized wrapper guards single add and remove calls only. The loops below
            // iterate without holding its lock, and a listener that adds or removes listeners from
            // its callback makes the iterator throw ConcurrentModificationException.
            mItemListeners = Collections.synchronizedList(new ArrayList<>());
        }
        mItemListeners.add(l);
    }

    public void removeChangeListener(SaraChangeListener aListener) {
        if (mItemListeners != null) {
            mItemListeners.remove(aListener);
        }
    }

    /**
     * Notify Sar event for this component
     */
    public void setValue(Object aValue, SarBaseObject source) {
        if (mItemListeners != null) {
            // The new value becomes the event source and the changed object its parent. aValue
            // must not be null, as EventObject rejects a null source. Without a changed object
            // (session notices) the event carries no operation.
            SaraChangeEvent sce = new SaraChangeEvent(aValue, source, SaraChangeEvent.TYPE_CHANGE);
            if (source != null) {
                sce.setSarOp(findOperation(source));
            }
            // Listeners run in registration order on the caller's thread; an exception from one
            // stops delivery to the rest. The other loops behave the same way.
            Iterator e = mItemListeners.iterator();
            while (e.hasNext()) {
                SaraChangeListener listener = (SaraChangeListener) e.next();
                listener.saraChanged(sce);
            }
        }
    }

    /**
     * Any exception is published through this class
     * 
     * @param aValue
     */
    public void exception(SaraException aValue) {
        // The exception is handed over directly, not wrapped in a SaraChangeEvent.
        if (mItemListeners != null) {
            Iterator e = mItemListeners.iterator();
            while (e.hasNext()) {
                SaraChangeListener listener = (SaraChangeListener) e.next();
                listener.saraException(aValue);
            }
        }
    }

    /**
     * Notify Sar event for this component
     */
    protected void notifyAdd(SarBaseObject addedItem, SarBaseObject addedTo) {
        if (mItemListeners != null) {
            SaraChangeEvent sce = new SaraChangeEvent(addedItem, addedTo, SaraChangeEvent.TYPE_ADD);
            // Without a container the event carries no operation.
            if (addedTo != null) {
                sce.setSarOp(findOperation(addedTo));
            }
            Iterator e = mItemListeners.iterator();
            while (e.hasNext()) {
                SaraChangeListener listener = (SaraChangeListener) e.next();
                listener.saraChanged(sce);
            }
        }
    }

    /**
     * SarOperation is tested first, so an object that is an operation returns itself. The argument
     * must not be null.
     */
    private SarOperation findOperation(SarBaseObject aBaseObject) {
        if (aBaseObject instanceof SarOperation) {
            return (SarOperation) aBaseObject;
        }
        if (aBaseObject instanceof SarFact) {
            // Assumes every SarFact here is a Fact and every SarObject a SarObjectImpl; any other
            // implementation throws ClassCastException.
            return ((Fact) aBaseObject).getRelatedOperation();
        }
        if (aBaseObject instanceof SarObject) {
            return ((SarObjectImpl) aBaseObject).getOperation();
        }
        if (aBaseObject instanceof Resource) {
            return ((Resource) aBaseObject).getOperation();
        }
        if (aBaseObject instanceof ChecklistNode) {
            return ((ChecklistNode) aBaseObject).getOperation();
        }
        // A Message without a session returns null with no warning. The else pairs only with this
        // test, so every type not matched above is logged.
        if (aBaseObject instanceof Message) {
            String operId = ((Message) aBaseObject).getIdOfOwnerObject();
            if (SarAccessService.getInstance().getSession() != null) {
                return SarAccessService.getInstance().getSession().getOperation(operId);
            }

        }
        else {
            Log.warning("Find operation not implemented for" + aBaseObject.getClass().getName());
        }
        return null;
    }

    /**
     * Notify Sar event for this component
     */
    protected void dataItemDeleted(SarBaseObject aObject, SarBaseObject aCollection) {
        if (mItemListeners != null) {
            SaraChangeEvent sce = new SaraChangeEvent(aObject, aCollection, SaraChangeEvent.TYPE_REMOVE);
            // The operation is taken from the removed object, not from the collection, unlike
            // notifyAdd, which uses its container.
            sce.setSarOp(findOperation(aObject));

            Iterator e = mItemListeners.iterator();
            while (e.hasNext()) {
                SaraChangeListener listener = (SaraChangeListener) e.next();
                listener.saraChanged(sce);
            }
        }
    }

    /**
     * Put a message for log-listeners
     * 
     * @param aMessage
     */
    public void publishMessage(String aMessage) {
        if (mItemListeners != null) {
            // Message events have no parent and no operation.
            SaraChangeEvent sce = new SaraChangeEvent(aMessage, null, SaraChangeEvent.TYPE_MESSAGE);
            Iterator e = mItemListeners.iterator();
            while (e.hasNext()) {
                SaraChangeListener listener = (SaraChangeListener) e.next();
                listener.saraChanged(sce);
            }
        }
    }
}
