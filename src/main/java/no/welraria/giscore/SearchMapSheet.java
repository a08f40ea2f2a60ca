package no.welraria.giscore;

/**
 * A search space of map sheets: finds the sheet to show a view with, given the view's size in
 * pixels, the screen's dots per inch, the centre and the inverse scale.
 */
public interface SearchMapSheet {

	/**
	 * The sheet that best covers the view near the scale, or null.
	 */
	public MapSheet getNearestMapSheet(int width, int height, int dpi, double centLongitude,
			double centLatitude, double invScale, String[] mapAttributes, boolean getLargest);

	/**
	 * A centre near the given one where the view can be shown, as { longitude, latitude }, or
	 * null.
	 */
	public double[] getFittedCenter(int width, int height, int dpi, double centLongitude,
			double centLatitude, double invScale, String[] mapAttributes, boolean getLargest);

	/** The sheet with the id, as MapSheet.getId gives it. */
	public MapSheet getMapSheetFromId(String id);

	/** The kind of maps searched, e.g. "Landkart". */
	public String getTypeDescr();
}
