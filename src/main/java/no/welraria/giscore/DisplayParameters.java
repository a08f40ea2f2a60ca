package no.welraria.giscore;

/**
 * The master values of a view: its name, centre, scale and map sheet, the values it resets to,
 * and whether it is the one shown. A <code>DisplaySetting</code> can be made again from them.
 */
public class DisplayParameters {

	String name;
	double centerLongitude;
	double centerLatitude;
	double inverseScale;
	String mapSheetId;
	boolean current;
	double defCenterLongitude;
	double defCenterLatitude;
	double defInverseScale;

	public DisplayParameters(String aName) {
		name = aName;
	}

	/**
	 * The defaults are kept apart from the current view, and setGeoParameters leaves them as they
	 * are.
	 */
	public void setDefaultParameters(double aCenterLongitude, double aCenterLatitude,
			double anInverseScale) {
		defCenterLongitude = aCenterLongitude;
		defCenterLatitude = aCenterLatitude;
		defInverseScale = anInverseScale;
	}

	/**
	 * Records the view in use; the sheet is kept by its id.
	 */
	public void setGeoParameters(MapSheet aSheet, double aCenterLongitude,
			double aCenterLatitude, double anInverseScale) {
		// Only the id is stored, so no sheet object is held. It is null when there is no sheet.
		mapSheetId = (aSheet == null) ? null : aSheet.getId();
		centerLongitude = aCenterLongitude;
		centerLatitude = aCenterLatitude;
		inverseScale = anInverseScale;
	}

	public void setCurrent(boolean aCurrent) {
		current = aCurrent;
	}
}
