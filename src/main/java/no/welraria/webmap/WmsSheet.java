/*
 * Builds the GetMap request for one map view and hands it out as a single raster image. The
 * constructor stores the server descriptor, the pixel size and the view centre alongside what
 * MapSheet keeps. getMapURL reads these together with mapBBox and getGeoBox to build the query.
 * getRasterURL wraps that URL with mapBBox and the pixel size.
 */
package no.welraria.webmap;

import java.net.MalformedURLException;
import java.util.Iterator;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.giscore.MapSheet;
import no.welraria.giscore.URL_GIS_Image;

/**
 * A view fetched from a WMS server: one image of the whole view, asked for by a GetMap request.
 */
public class WmsSheet extends MapSheet {

	private WmsServerDescriptor wsd;
	/**
	 * Pixel size of the image asked for; it goes into WIDTH and HEIGHT and into the URL_GIS_Image.
	 */
	private int width;
	private int height;
	/**
	 * Centre of the view, used only to complete AUTO: spatial reference codes.
	 */
	private double centLongitude;
	private double centLatitude;

	public WmsSheet(String anId, Projection aProj, MapBox aMBox, double anInvScale, int aDpi,
			String[] aMapAttr, WmsServerDescriptor aWsd, int aWidth, int aHeight,
			double aCentLongitude, double aCentLatitude) {
		super(anId, aProj, aMBox, anInvScale, aDpi, aMapAttr);
		wsd = aWsd;
		width = aWidth;
		height = aHeight;
		centLongitude = aCentLongitude;
		centLatitude = aCentLatitude;
	}

	/**
	 * The GetMap URL of the view. The box is in degrees for EPSG:4326 and in the map
	 * coordinates of the projection otherwise; AUTO systems get the centre of the view, as in
	 * <code>AUTO:42400,9001,10.7,59.9</code>.
	 */
	public String getMapURL() {
		String lBase = wsd.getBaseUrl();
		StringBuffer sb = new StringBuffer(lBase);
		sb.append(lBase.indexOf('?') < 0 ? '?' : '&');
		sb.append("SERVICE=WMS&VERSION=").append(wsd.getVersion());
		sb.append("&REQUEST=GetMap&LAYERS=");
		// Styles are gathered in a parallel buffer, so the n-th style belongs to the n-th layer.
		// Two visible layers with default styles give LAYERS=A,B&STYLES=, with empty entries.
		StringBuffer lStyles = new StringBuffer();
		boolean lFirst = true;
		Iterator it = wsd.getLayers().iterator();
		while (it.hasNext()) {
			WmsLayerDescriptor lLay = (WmsLayerDescriptor) it.next();
			// Hidden layers are left out of both lists; if none is visible, LAYERS and STYLES are
			// sent empty.
			if (lLay.isVisible()) {
				if (!lFirst) {
					sb.append(',');
					lStyles.append(',');
				}
				sb.append(lLay.getName());
				lStyles.append(lLay.getStyle());
				lFirst = false;
			}
		}
		sb.append("&STYLES=").append(lStyles);
		String lSrs = wsd.getSrs();
		if (lSrs.startsWith("AUTO:")) {
			// The configured AUTO code gets 9001 and the view centre appended, e.g. AUTO:42001
			// with centre 10.7, 59.9 becomes AUTO:42001,9001,10.7,59.9.
			lSrs = lSrs + ",9001," + centLongitude + "," + centLatitude;
		}
		// Version 1.3 servers take the code in CRS, earlier versions in SRS.
		sb.append(wsd.getVersion().startsWith("1.3") ? "&CRS=" : "&SRS=").append(lSrs);
		double lMinX, lMinY, lMaxX, lMaxY;
		// This tests the configured code, not the AUTO-completed one, so only a plain EPSG:4326
		// gets the degree box.
		if (wsd.getSrs().equalsIgnoreCase("EPSG:4326")) {
			GeoBox lGeo = getGeoBox();
			// For version 1.3 the X and Y of the geographic box are swapped. X 5..6 and Y 59..60
			// give BBOX=59.0,5.0,60.0,6.0.
			boolean lLatFirst = wsd.getVersion().startsWith("1.3");
			lMinX = lLatFirst ? lGeo.getMinY() : lGeo.getMinX();
			lMinY = lLatFirst ? lGeo.getMinX() : lGeo.getMinY();
			lMaxX = lLatFirst ? lGeo.getMaxY() : lGeo.getMaxX();
			lMaxY = lLatFirst ? lGeo.getMaxX() : lGeo.getMaxY();
		} else {
			lMinX = mapBBox.getMinX();
			lMinY = mapBBox.getMinY();
			lMaxX = mapBBox.getMaxX();
			lMaxY = mapBBox.getMaxY();
		}
		sb.append("&BBOX=").append(lMinX).append(',').append(lMinY).append(',');
		sb.append(lMaxX).append(',').append(lMaxY);
		sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height);
		String lFormat = wsd.getFormat();
		// A bare format name becomes a MIME type: PNG turns into image/png, while image/png is
		// kept as given.
		if (lFormat.indexOf('/') < 0) {
			lFormat = "image/" + lFormat.toLowerCase();
		}
		sb.append("&FORMAT=").append(lFormat);
		sb.append("&TRANSPARENT=").append(wsd.isTransparent() ? "TRUE" : "FALSE");
		// BGCOLOR and EXCEPTIONS are sent only when the configuration gave them; otherwise the
		// descriptor holds null.
		if (wsd.getBgColor() != null) {
			sb.append("&BGCOLOR=").append(wsd.getBgColor());
		}
		if (wsd.getExceptions() != null) {
			sb.append("&EXCEPTIONS=").append(wsd.getExceptions());
		}
		return sb.toString();
	}

	public double getCoverage(MapBox bBox) {
		return getBoxCoverage(bBox);
	}

	/**
	 * The one image of the view, or null if it lies outside bBox.
	 */
	public URL_GIS_Image[] getRasterURL(MapBox bBox) throws MalformedURLException {
		// A view that does not meet the requested box yields null, not an empty array.
		if (!bBox.intersects(mapBBox)) {
			return null;
		}
		return new URL_GIS_Image[] {new URL_GIS_Image(getMapURL(), mapBBox, width, height)};
	}
}
