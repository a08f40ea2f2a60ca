package no.welraria.giscore;

import java.net.MalformedURLException;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
 * A map sheet: a region in a projection, drawn at one scale, whose images are fetched by URL.
 */
public abstract class MapSheet {

	private static final double METER_PR_INCH = 0.0254;

	protected String id;
	protected Projection projection;
	/** The region of the sheet in map coordinates of its projection. */
	protected MapBox mapBBox;
	protected double invScale;
	protected int dpi;
	private GeoBox geoBox = null;

	/**
	 * A sheet of images each aWidth pixels wide and aSizeEast metres of ground wide, printed at
	 * aDpi; the inverse scale follows from these.
	 */
	protected MapSheet(String anId, Projection aProj, MapBox aMBox, double aSizeEast,
			int aWidth, int aDpi, String[] aMapAttr) {
		// The inverse scale is ground width over printed width. For example, 5000 m over 500 px at
		// 254 dpi (10000 px/m) gives 5000*10000/500 = 100000.
		this(anId, aProj, aMBox, aSizeEast * dpiToPixPrMeter(aDpi) / aWidth, aDpi, aMapAttr);
	}

	/**
	 * A sheet at the given inverse scale (1:anInvScale).
	 */
	protected MapSheet(String anId, Projection aProj, MapBox aMBox, double anInvScale,
			int aDpi, String[] aMapAttr) {
		id = anId;
		projection = aProj;
		mapBBox = aMBox;
		invScale = anInvScale;
		dpi = aDpi;
	}

	/**
	 * Pixels per metre on a device with the given dots per inch; 254 dpi gives 10000.
	 */
	public static double dpiToPixPrMeter(int aDpi) {
		return aDpi / METER_PR_INCH;
	}

	public String getId() {
		return id;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The inverse scale the sheet is drawn at. */
	public double getInvscale() {
		return invScale;
	}

	/** The region of the sheet in geographic coordinates. */
	public GeoBox getGeoBox() {
		// This is computed once. Later changes to projection or mapBBox do not show in the cached
		// box.
		if (geoBox == null) {
			geoBox = projection.inv(mapBBox);
		}
		return geoBox;
	}

	/**
	 * The part (0 to 1) of a view that this sheet covers, for a view of the given size in pixels
	 * centred on the given position, shown at the scale of the sheet.
	 */
	public double getCoverage(int aWidth, int aHeight, double aPixPrMeter,
			double aCentLongitude, double aCentLatitude) {
		MapBox lView = projection.calcMapBox(aWidth, aHeight, aPixPrMeter, aCentLongitude,
				aCentLatitude, invScale);
		// A view that cannot be calculated counts as not covered.
		if (lView == null) {
			return 0;
		}
		return getCoverage(lView);
	}

	/**
	 * The part (0 to 1) of the region, in map coordinates, that this sheet covers.
	 */
	public abstract double getCoverage(MapBox bBox);

	/**
	 * The images of the sheet that cover the region in map coordinates, or null if none do.
	 */
	public abstract URL_GIS_Image[] getRasterURL(MapBox bBox) throws MalformedURLException;

	/**
	 * The part of bBox covered by the whole sheet region; for sheets made as one image.
	 */
	protected double getBoxCoverage(MapBox bBox) {
		// A box outside the sheet is answered without building the intersection.
		if (!bBox.intersects(mapBBox)) {
			return 0;
		}
		MapBox lIbox = mapBBox.createIntersection(bBox);
		double lArea = bBox.getWidth() * bBox.getHeight();
		// A box with zero area would mean dividing by zero, so it counts as 0.
		if (lIbox == null || lArea <= 0) {
			return 0;
		}
		// This is the share of the area. For example, a 10x10 box with a 5x10 overlap gives 0.5.
		return lIbox.getWidth() * lIbox.getHeight() / lArea;
	}

	public String toString() {
		// This gives, for example, "oslo50 1:100000".
		return id + " 1:" + Math.round(invScale);
	}
}
