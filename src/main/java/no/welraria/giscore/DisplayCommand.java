package no.welraria.giscore;

import java.awt.Cursor;

import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.view.JOptionPaneExt;

/**
 * User action to change the map display. Implements command-pattern.
 */

public class DisplayCommand implements Command {

	public static Cursor hourGlass = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);

	private DisplaySetting target;
	private double[] center;
	private double inverseScale;
	private MapSheet sheet;
	private double[] oldCenter;
	private double oldInvScale;
	private MapSheet oldSheet;
	private DisplayParameters dispPar;

	/**
	 * Limits on the inverse scale, so 1000.0 means 1:1000. They are read once when the class
	 * loads.
	 */
	private final static double MIN_SCALE = Double.parseDouble(Props
			.getProperty("map.min.scale", "1000.0"));
	private final static double MAX_SCALE = Double.parseDouble(Props
			.getProperty("map.max.scale", "100000000.0"));

	/**
	 * Create a DisplayCommand.
	 * 
	 * Will make up a good looking setting near the requested one.
	 */
	public DisplayCommand(DisplaySetting aTarget, double aCentLong,
			double aCentLat, double anInvScale, DisplayParameters aDispPar) {
		this(aTarget, aCentLong, aCentLat, anInvScale, aDispPar, false);
	}
	
	/**
	 * Create a DisplayCommand.
	 * 
	 * Will make up a good looking setting near the requested one.
	 * 
	 * @param getLargest If true a large scale map will be taken if there are any above
	 */
	public DisplayCommand(DisplaySetting aTarget, double aCentLong,
			double aCentLat, double anInvScale, DisplayParameters aDispPar, boolean getLargest) {
		this(aTarget, aCentLong, aCentLat, anInvScale, aDispPar, getLargest, true);
	}
	
	/**
	 * Create a DisplayCommand.
	 * 
	 * Will make up a good looking setting near the requested one.
	 * 
	 * @param getLargest If true a large scale map will be taken if there are any above
	 * @param aNiceNumber If true the displays will show "nice number" of grid lines
	 */
	public DisplayCommand(DisplaySetting aTarget, double aCentLong,
			double aCentLat, double anInvScale, DisplayParameters aDispPar, boolean getLargest, boolean aNiceNumber) {
		target = aTarget;
		dispPar = aDispPar;

		// First check center for current or new map sheet 
		double[]  newScale = new double[1];
		// newScale is an out-parameter. It receives the scale that fits the sheet that was found.
		sheet = target.findNewMapSheetAndScale(aCentLong, aCentLat, anInvScale, newScale, getLargest, aNiceNumber);

		// If the sheet wasn't found, clamp the scale and retry with a valid center
		if (sheet == null) {
			// The scale is clamped only on this retry path. A sheet found on the first try keeps
			// its own scale.
			if (anInvScale > MAX_SCALE)
				anInvScale =MAX_SCALE;
			if (anInvScale < MIN_SCALE)
				anInvScale = MIN_SCALE;
			double[] fittedCenter = target.findValidCenter(aCentLong, aCentLat,
					anInvScale, getLargest, aNiceNumber);

			if (fittedCenter != null) {
				aCentLong = fittedCenter[0];
				aCentLat = fittedCenter[1];
				sheet = target.findNewMapSheetAndScale(aCentLong, aCentLat,
						anInvScale, newScale, getLargest, aNiceNumber);
			}

		}	

		// Center and oldCenter are created only when a sheet exists; otherwise canExecute returns
		// false and execute does nothing.
		if (sheet != null) {
			center = new double[2];
			oldCenter = new double[2];
			center[0] = aCentLong;
			center[1] = aCentLat;
			// The requested scale is replaced by the one chosen for the sheet.
			anInvScale = newScale[0];
		}
        inverseScale = anInvScale;
	}

	/**
	 * @param aInvScale The invScale to set.
	 */
	public void setInvScale(double aInvScale) {
		// Clamp to the configured scale limits
		aInvScale = Math.min(aInvScale, MAX_SCALE);
		// Max is applied after min, so 500 with the default limits becomes 1000. If MIN_SCALE
		// exceeds MAX_SCALE, MIN_SCALE wins.
		aInvScale = Math.max(aInvScale, MIN_SCALE);
		inverseScale = aInvScale;
	}

	/**
	 * @see no.welraria.giscore.Command#execute()
	 */
	public void execute() {
		try {
			if (canExecute()) {
				DisplayWindowIF dispWin = target.getDisplayWindow();

				// Must take lock with care
				boolean lockstatus = dispWin.isLocked();
				dispWin.setLock(true);

				dispWin.setCursor(hourGlass);
				// The current view is saved before setView so unexecute can restore it.
				target.getCenter(oldCenter);
				oldInvScale = target.getInverseScale();
				oldSheet = target.getMapSheet();

				System.currentTimeMillis();
				target.setView(center, inverseScale, sheet);
				dispPar.setGeoParameters(sheet, center[0], center[1], inverseScale);
				dispWin.resetCursor();
				// Restore lock
				dispWin.setLock(lockstatus);
			}
		} catch (OutOfMemoryError ome) {
			JOptionPaneExt
					.showMessageDialog(
							null,
							"Sara b\u00F8r startes p\u00E5 nytt. Lite minne igjen",
							"Sara mangler minne", true, true, 0);
			Log.printStackTrace(ome);
		}
	}

	/**
	 * Restores the previous view.
	 * @see no.welraria.giscore.Command#unexecute()
	 */
	public void unexecute() {
		// This relies on execute having run, since the old view fields are filled only there.
		target.setView(oldCenter, oldInvScale, oldSheet);
	}

	public boolean canExecute() {
		if (sheet == null)
			return false;

		// Reject scales outside the configured limits
		if (inverseScale > MAX_SCALE)
			return false;
		if (inverseScale < MIN_SCALE)
			return false;

		return true;
	}

	/**
	 * @see no.welraria.giscore.Command#canUnexecute()
	 */
	public boolean canUnexecute() {
		// The view before execute is known only when execute ran with a sheet in use.
		return oldSheet != null;
	}

}
