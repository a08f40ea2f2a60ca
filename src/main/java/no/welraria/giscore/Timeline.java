package no.welraria.giscore;

import java.util.Date;

/**
 * The time span covered by the time layers of a view, and the time currently shown. Layers widen
 * the span in <code>GisLayer.readExtents</code>; the listener hears of every change.
 */
public class Timeline {

	private Date start = null;
	private Date end = null;
	private Date currentTime = null;
	private TimeNavigatorListener navListener = null;

	public void setNavListener(TimeNavigatorListener aListener) {
		navListener = aListener;
	}

	/**
	 * Widens the span so it covers aStart to aEnd. The current time starts at the end of the span.
	 */
	public synchronized void addExtent(Date aStart, Date aEnd) {
		// A layer without both times adds nothing, and the listener is not told.
		if (aStart == null || aEnd == null) {
			return;
		}
		if (start == null || aStart.before(start)) {
			start = aStart;
		}
		if (end == null || aEnd.after(end)) {
			end = aEnd;
		}
		if (currentTime == null) {
			// The current time is set only once; later extents widen the span but do not move it.
			currentTime = end;
		}
		if (navListener != null) {
			navListener.navStatusChanged();
		}
	}

	/**
	 * Sets the time shown; a time outside the span is moved to its nearest end.
	 */
	public void setCurrentTime(Date aTime) {
		synchronized (this) {
			// Once a start or end is set, aTime must not be null.
			if (start != null && aTime.before(start)) {
				aTime = start;
			} else if (end != null && aTime.after(end)) {
				aTime = end;
			}
			currentTime = aTime;
		}
		// The listener is called outside the lock with the clamped time, so it can call back into
		// the timeline.
		if (navListener != null) {
			navListener.timeChanged(aTime);
		}
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public Date getCurrentTime() {
		return currentTime;
	}
}
