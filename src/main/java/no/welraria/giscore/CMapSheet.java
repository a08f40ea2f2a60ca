package no.welraria.giscore;

import java.net.MalformedURLException;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
 * A sea chart view made on request by a C-MAP chart server: one image of the whole view,
 * asked for by centre, scale, size and presentation type.
 */
public class CMapSheet extends MapSheet {

	private String baseURL;
	private int width;
	private int height;
	private double centLongitude;
	private double centLatitude;
	private int presentationType;

	public CMapSheet(String anId, Projection aProj, MapBox aMBox, double anInvScale, int aDpi,
			String[] aMapAttr, String aBaseURL, int aWidth, int aHeight, double aCentLongitude,
			double aCentLatitude, int aPresentationType) {
		super(anId, aProj, aMBox, anInvScale, aDpi, aMapAttr);
		baseURL = aBaseURL;
		width = aWidth;
		height = aHeight;
		centLongitude = aCentLongitude;
		centLatitude = aCentLatitude;
		presentationType = aPresentationType;
	}

	/**
	 * The URL of the chart image, e.g.
	 * <code>base?lat=59.9&lon=10.7&scale=50000&width=800&height=600&dpi=96&type=1</code>.
	 */
	public String getMapURL() {
		StringBuffer sb = new StringBuffer(baseURL);
		// '&' is used when baseURL already holds a query.
		sb.append(baseURL.indexOf('?') < 0 ? '?' : '&');
		sb.append("lat=").append(centLatitude);
		sb.append("&lon=").append(centLongitude);
		// The scale is sent as a whole number: 49999.6 becomes 50000.
		sb.append("&scale=").append(Math.round(invScale));
		sb.append("&width=").append(width);
		sb.append("&height=").append(height);
		sb.append("&dpi=").append(dpi);
		sb.append("&type=").append(presentationType);
		return sb.toString();
	}

	public double getCoverage(MapBox bBox) {
		return getBoxCoverage(bBox);
	}

	/**
	 * The one image of the view, or null if it lies outside bBox.
	 */
	public URL_GIS_Image[] getRasterURL(MapBox bBox) throws MalformedURLException {
		// One image covers the whole of mapBBox with no tiling, so bBox only decides whether it is
		// returned at all.
		if (!bBox.intersects(mapBBox)) {
			return null;
		}
		// width and height give the pixel size of the requested image, matching mapBBox.
		return new URL_GIS_Image[] {new URL_GIS_Image(getMapURL(), mapBBox, width, height)};
	}
}
