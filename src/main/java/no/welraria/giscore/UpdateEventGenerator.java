package no.welraria.giscore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps update listeners and sends them update events.
 */
public class UpdateEventGenerator {

	private List<UpdateListener> listeners = new ArrayList<UpdateListener>();

	public synchronized void addUpdateListener(UpdateListener updL) {
		// A listener added twice is kept once, so it gets each event once.
		if (!listeners.contains(updL)) {
			listeners.add(updL);
		}
	}

	public synchronized void removeUpdateListener(UpdateListener updL) {
		listeners.remove(updL);
	}

	/**
	 * Sends an event of the given type with aSource as source to every listener. A listener may
	 * remove itself while being called.
	 */
	public void fireUpdated(int aType, Object aSource) {
		List<UpdateListener> lCopy;
		synchronized (this) {
			// The list is copied under the lock and listeners are called outside it. Listeners may
			// then add or remove listeners, and those changes take effect from the next event.
			lCopy = new ArrayList<UpdateListener>(listeners);
		}
		// One event object is shared by all listeners.
		UpdateEvent lEvent = new UpdateEvent(aSource, aType);
		Iterator<UpdateListener> it = lCopy.iterator();
		while (it.hasNext()) {
			it.next().updated(lEvent);
		}
	}
}
