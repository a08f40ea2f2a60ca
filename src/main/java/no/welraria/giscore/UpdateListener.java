package no.welraria.giscore;

import java.util.EventListener;

/**
 * Listens to changes in displays, themes and display settings.
 */
public interface UpdateListener extends EventListener {

	/**
	 * This is called on the thread that fires the event, outside the generator's lock.
	 */
	public void updated(UpdateEvent anEvent);
}
