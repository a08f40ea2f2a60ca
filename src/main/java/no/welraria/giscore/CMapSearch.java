/*
 * Produces Mercator map sheets by computing them around the requested centre and scale, and
 * identifies each by a comma-separated id that encodes every parameter, so getMapSheetFromId can
 * rebuild the same sheet later. A sheet is returned only when its projected box lies inside the
 * forward projection of validGeoBox; otherwise callers get null. getFittedCenter returns the
 * geographic centre of the box createFitted produces from the sheet box and the projected valid
 * area.
 */
package no.welraria.giscore;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.NormalMercator;
import no.welraria.geo.projection.Projection;
import no.welraria.util.SmartStringArray;

public class CMapSearch implements SearchMapSheet {
	/**
	 * Area that sheets must stay within, compared in projected coordinates; built from -180, -85,
	 * 360, 170.
	 */
	private GeoBox validGeoBox;
	/**
	 * Passed to every sheet and read by getTypeDescr: 0 base, 1 standard, 2 full.
	 */
	private int presentationType = 1;
	String baseURL;
	public static final String SEAMAP_BASE = "Sjøkart base";
	public static final String SEAMAP_FULL = "Sjøkart full";
	public static final String SEAMAP_STANDARD = "Sjøkart standard";

	public CMapSearch(String aBaseURL, int aPresentationType) {
		baseURL = aBaseURL;
		presentationType = aPresentationType;
		validGeoBox = new GeoBox(-180, -85, 360, 170);
	}

	public MapSheet getMapSheets(int width, int height,	int dpi,
			double centLongitude, double centLatitude, double invScale,
			String[] mapAttributes, boolean getLargest) {
		// Delegates to getNearestMapSheet with the same arguments.
		return getNearestMapSheet(
				width, height, dpi, centLongitude, centLatitude,
				invScale, mapAttributes, getLargest);
	}

	public MapSheet getNearestMapSheet(int width, int height, int dpi,
			double centLongitude, double centLatitude, double invScale,
			String[] mapAttributes, boolean getLargest) {
		// Centres on or beyond the poles or the 180 meridian get null before anything is
		// projected.
		if (!validLatLong(centLatitude, centLongitude)) return null;
		String id = makeId(width, height, dpi, centLongitude, centLatitude, invScale);
		return makeMapSheet(width, height, dpi, centLongitude, centLatitude, invScale, id, baseURL);
	}

	private boolean validLatLong(double centLatitude, double centLongitude) {
		if(centLatitude>=90) return false;
		if(centLatitude<=-90) return false;
		if(centLongitude>=180) return false;
		if(centLongitude<=-180) return false;
		return true;
	}

	private MapSheet makeMapSheet(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale,	String id, String aBaseURL) {
		// Each sheet gets its own projection centred on the requested point.
		Projection proj = new NormalMercator(centLatitude, centLongitude);
		double pixPrMeter = MapSheet.dpiToPixPrMeter(dpi);
		MapBox mBox = proj.calcMapBox(width, height, pixPrMeter, centLongitude, centLatitude, invScale);
		CMapSheet sheet = new CMapSheet(id, proj, mBox, invScale, dpi, null, aBaseURL, width, height, centLongitude, centLatitude, presentationType);
		// The valid area is projected with the sheet's own projection so both boxes share one
		// coordinate system.
		MapBox validMBox = sheet.getProjection().fwd(validGeoBox);
		if (validMBox.contains(mBox)) {
			return sheet;
		} else {
			return null;
		}
	}

	public double[] getFittedCenter(
			int width, int height,  int dpi,  double	centLongitude, double	centLatitude, double	invScale,  String[]	mapAttributes, boolean	getLargest) {
		double pixPrMeter = MapSheet.dpiToPixPrMeter(dpi);
		Projection proj = new NormalMercator(centLatitude, centLongitude);
		MapBox mBox = proj.calcMapBox(width, height, pixPrMeter, centLongitude, centLatitude, invScale);

		GeoBox gBox = proj.inv(mBox);
		MapBox validMBox = validGeoBox.createFitted(gBox);
		double newCenterLongitude = validMBox.getCenterX();
		double newCenterLatitude = validMBox.getCenterY();

		// The fitted box comes from the valid area projected with the same projection as mBox;
		// null from createFitted gives null.
		validMBox = proj.fwd(validGeoBox);
		MapBox fittedBox = validMBox.createFitted(mBox);
		if (fittedBox == null) return null;
		double[] mapCoord = new double[2];
		double[] geoCoord = new double[2];
		mapCoord[0] = fittedBox.getCenterX();
		mapCoord[1] = fittedBox.getCenterY();
		// proj.inv fills geoCoord from the fitted box's centre, and that array is returned.
		proj.inv(mapCoord, geoCoord);
		return (geoCoord);
	}

	public MapSheet getMapSheetFromId(String id) {
		return makeSheetFromId(id);
	}

	private String makeId (int width, int height, int dpi, double centLongitude, double centLatitude, double invScale) {
		String sep = ",";
		// For 800x600 at 96 dpi, centre 10.5, 59.9 and scale 50000.0, this gives
		// CMAP,800,600,96,10.5,59.9,50000.0.
		return "CMAP"+sep+width+sep+height+sep+dpi+sep+centLongitude+sep+centLatitude+sep+invScale;
	}

	private MapSheet makeSheetFromId(String id) {
		// Expects exactly the seven fields makeId writes, and the first is not checked. Other
		// counts throw a RuntimeException, and bad numbers throw NumberFormatException from the
		// parse calls.
		String[] data = SmartStringArray.split(",", id);
		if (data.length != 7) throw new RuntimeException("Wrong format "+id);
		int width = Integer.parseInt(data[1]);
		int height = Integer.parseInt(data[2]);
		int dpi = Integer.parseInt(data[3]);
		double	centLongitude = Double.parseDouble(data[4]);
		double	centLatitude = Double.parseDouble(data[5]);
		double invScale = Double.parseDouble(data[6]);
		// The area check still applies here, so a well-formed id can still yield null.
		return makeMapSheet(width, height, dpi, centLongitude, centLatitude, invScale,	id, baseURL);
	}

	public int getPresentationType() {
		return presentationType;
	}
	public String getTypeDescr() {
		// Any other type gives an empty string.
		switch(presentationType) {
		case 0: return SEAMAP_BASE;
		case 1: return SEAMAP_STANDARD;
		case 2: return SEAMAP_FULL;
		default: return "";
		}
	}
}
