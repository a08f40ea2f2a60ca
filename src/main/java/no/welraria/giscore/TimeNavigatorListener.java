package no.welraria.giscore;

import java.util.Date;

/**
 * Told by a <code>Timeline</code> when its time or its extent changes.
 */
public interface TimeNavigatorListener {

	/** The extent of the time line has changed. */
	public void navStatusChanged();

	/** The current time has changed. */
	public void timeChanged(Date newDate);
}
