/*
 * Queues InfoBus data item change events and delivers them from one background daemon thread to
 * the listeners of the producer that raised them. addEvent appends to a Vector, and the flusher
 * thread drains it oldest first, then sleeps 100 ms and repeats while stopped is false. Each event
 * is passed either through SwingUtilities.invokeLater to the Swing event thread or straight to
 * handleEvent, depending on the infobus.use.swingutilities property.
 */
package no.welraria.hrs.sar.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.swing.SwingUtilities;

import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * A class to syncronize handling of infobus events
 */
public class InfobusEventHandler implements Serializable{
    
    private Thread flusher;
    private Vector messages = new Vector(100);
    boolean stopped = false;
    
	public InfobusEventHandler() {
		this.flusher = new Thread(new Runnable() {				
			public void run() {
				while(!stopped) {
					while (!messages.isEmpty()) {
		                // Removing index 0 keeps events in arrival order: for example, events A
		                // then B queued before a pass are handled A then B on either path. The
		                // property is read again for each event and defaults to true.
		                final DataItemChangeEvent lMess = (DataItemChangeEvent)messages.remove(0);
		                if (Props.getProperty("infobus.use.swingutilities","true").equalsIgnoreCase("true")) {
		                    SwingUtilities.invokeLater(new Runnable() {
		                        public void run() {
		                            try {
		                                handleEvent(lMess);
		                            } catch (Exception e) {
		                                Log.printStackTrace(e);
		                            }
		                        }
		                    });   
		                } else {
		                    try {
		                        handleEvent(lMess);
		                    } catch (Exception e) {
		                        Log.printStackTrace(e);
		                    }
		                }
		                                        
		            }
		            // An event added just after the queue is emptied waits up to about 100 ms
		            // before it is dispatched.
		            try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {}
				}
			}
		});
		this.flusher.setDaemon(true);
		flusher.setName("InfobusEventHandler");
		this.flusher.start();
	}
	
	/*
	 *Add new event to the list
	 */
	public void addEvent(DataItemChangeEvent dce){
		messages.add(dce);
	}
	
	
	/*
	 * Hande event that is in the list
	 */
	private void handleEvent(DataItemChangeEvent dice){
		InfobusProducer ip = (InfobusProducer) dice.getSource();
		if (ip.getListeners() != null) {
		    // Copying the listener list lets listeners add or remove themselves during dispatch
		    // without disturbing this iteration. A null list means the producer has no listeners,
		    // since InfobusProducer drops the list when it becomes empty.
		    Iterator e = new ArrayList(ip.getListeners()).iterator();
		    if (dice instanceof DataItemValueChangedEvent) {
		        while (e.hasNext()) {
		            DataItemChangeListener listener = (DataItemChangeListener) e.next();
		            // A listener that throws ends dispatch of this event: the exception is logged
		            // by the caller and later listeners get no call.
		            listener.dataItemValueChanged((DataItemValueChangedEvent) dice);
		        }
		    } else if (dice instanceof DataItemAddedEvent) {
		        while (e.hasNext()) {
		            DataItemChangeListener listener = (DataItemChangeListener) e.next();
		            listener.dataItemAdded((DataItemAddedEvent) dice);
		        }
		    } else if (dice instanceof DataItemDeletedEvent) {
		        while (e.hasNext()) {
		            DataItemChangeListener listener = (DataItemChangeListener) e.next();
		            listener.dataItemDeleted((DataItemDeletedEvent) dice);
		        }
		    }
			
		}
	}
}
