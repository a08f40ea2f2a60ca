package no.welraria.giscore.layer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.ImageIcon;

import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.Timeline;

/**
 * Layer of objects that each belong to a time step, such as the positions of a track. All are
 * shown until a time step is chosen; then the objects of that step, or the last step before it,
 * are shown together with those of a number of steps before (the tail).
 */
public class TimeLayer extends MultiPointLayer {

	/**
	 * Steps in time order; objects of one step keep their insertion order. Dates are keys, so
	 * objects added with equal Dates share one step.
	 */
	private TreeMap<Date, List<CommonModel>> steps = new TreeMap<Date, List<CommonModel>>();
	private List<CommonModel> shown = new ArrayList<CommonModel>();
	private Date visibleTime = null;
	private int tail = 0;

	public TimeLayer(ImageIcon img, String name, String aPresentationFilename) {
		super(img, name, aPresentationFilename);
	}

	/** Adds an object to the time step; it is shown if the step is within the shown ones. */
	public synchronized void addObject(Date aTime, CommonModel anObject) {
		List<CommonModel> lList = steps.get(aTime);
		if (lList == null) {
			lList = new ArrayList<CommonModel>();
			steps.put(aTime, lList);
		}
		lList.add(anObject);
		if (visibleTime == null) {
			show(anObject);
		} else {
			// Recomputes the shown set, so an object added to a step outside the current window
			// stays hidden.
			setVisibleTimestep(visibleTime, tail);
		}
	}

	/** The time steps, in time order. */
	public synchronized Date[] getAllTimestepDates() {
		return steps.keySet().toArray(new Date[steps.size()]);
	}

	/**
	 * Shows the objects of the last step at or before aTime and of the aTail steps before it.
	 */
	public synchronized void setVisibleTimestep(Date aTime, int aTail) {
		visibleTime = aTime;
		tail = aTail;
		List<CommonModel> lNew = new ArrayList<CommonModel>();
		// Inclusive: a step exactly at aTime counts. A time before the first step gives an empty
		// map, so everything is removed.
		SortedMap<Date, List<CommonModel>> lUpTo = steps.headMap(aTime, true);
		Date[] lDates = lUpTo.keySet().toArray(new Date[lUpTo.size()]);
		// Example: 5 steps up to aTime, tail 2: indices 2, 3, 4. Math.max caps a large tail at the
		// first step; a negative tail shows nothing.
		for (int i = Math.max(0, lDates.length - 1 - aTail); i < lDates.length; i++) {
			lNew.addAll(steps.get(lDates[i]));
		}
		// Iterates a copy because shown is changed inside the loop.
		for (CommonModel lObj : new ArrayList<CommonModel>(shown)) {
			if (!lNew.contains(lObj)) {
				((GisNode) root).removeObject(lObj, false);
				shown.remove(lObj);
			}
		}
		for (CommonModel lObj : lNew) {
			show(lObj);
		}
	}

	/**
	 * Adds an object to root only once; contains compares with equals.
	 */
	private void show(CommonModel anObject) {
		if (!shown.contains(anObject)) {
			root.addObject(anObject);
			shown.add(anObject);
		}
	}

	/** Widens the time line to the first and last time step. */
	@Override
	public synchronized void readExtents(Timeline aTimeline) {
		if (!steps.isEmpty()) {
			aTimeline.addExtent(steps.firstKey(), steps.lastKey());
		}
	}

	@Override
	public void timeChanged(Date newDate) {
		// Keeps the current tail.
		setVisibleTimestep(newDate, tail);
	}
}
