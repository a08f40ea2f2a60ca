package no.welraria.webmap;

import no.welraria.geo.projection.DummyLatLonProjection;
import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.NormalMercator;
import no.welraria.geo.projection.Projection;
import no.welraria.giscore.MapSheet;
import no.welraria.giscore.SearchMapSheet;
import no.welraria.util.SmartStringArray;

/**
 * WmsSearch Encapsulates map sheet fetched from a Map server
 */
public class WmsSearch implements SearchMapSheet {
    private GeoBox validGeoBox;
    private MapBox validMapBox;
    private Projection proj;
    private WmsServerDescriptor wsd;

    public WmsServerDescriptor getWsd() {
        return wsd;
    }

    public WmsSearch(WmsServerDescriptor desc, Projection pro) {
        wsd = desc;
        proj = pro;
        validGeoBox = new GeoBox(-180.0, -89.0, 360.0, 178.0);
        // Projected with the constructor's projection; getFittedCenter reprojects it with the
        // current proj after makeMapSheet has replaced it.
        validMapBox = proj.fwd(validGeoBox);
    }

    /**
     * Fetch the map sheet for the given view
     * 
     * @param width - map width in pix
     * @param height - map height in pix
     * @param dpi - dots per inch
     */
    public MapSheet getMapSheets(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale,
            String[] mapAttributes, boolean getLargest) {

        // mapAttributes and getLargest are passed along, but the lookup below does not use them.
        return getNearestMapSheet(width, height, dpi, centLongitude, centLatitude, invScale, mapAttributes, getLargest);
    }

    /**
     * Fetch the map sheet
     * 
     * @return the map sheet, or null if the center is outside the valid range
     */
    public MapSheet getNearestMapSheet(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale,
            String[] mapAttributes, boolean getLargest) {
        // The centre must lie strictly inside both ranges, so latitude 90 or longitude -180
        // already gives null.
        if (!validLatLong(centLatitude, centLongitude)) {
            return null;
        }

        // The id carries every input needed to rebuild the sheet, so makeSheetFromId can recreate
        // it from the id alone.
        String id = makeId(width, height, dpi, centLongitude, centLatitude, invScale);
        MapSheet sheet = makeMapSheet(width, height, dpi, centLongitude, centLatitude, invScale, id, wsd.getBaseUrl());
        return sheet;
    }

    /**
     * Check if lat long is valid
     * 
     * @param centLatitude
     * @param centLongitude
     * @return true if lat and lon is legal
     */
    private boolean validLatLong(double centLatitude, double centLongitude) {
        if (centLatitude >= 90) {
            return false;
        }
        if (centLatitude <= -90) {
            return false;
        }
        if (centLongitude >= 180) {
            return false;
        }
        if (centLongitude <= -180) {
            return false;
        }
        return true;
    }

    /**
     * Create a sheet reference to the real sheet
     * 
     * @return the mapsheet or null
     */
    private MapSheet makeMapSheet(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale, String id,
            String aBaseURL) {

        // Force the projection to use our input if Dummy
        double pixPrMeter = no.welraria.giscore.MapSheet.dpiToPixPrMeter(dpi);
        // Replaces the shared proj field with one centred on this request, so later calls on this
        // instance, getFittedCenter included, use the projection of the last sheet made.
        if (proj instanceof DummyLatLonProjection) {
            proj = new DummyLatLonProjection(centLatitude);
        }
        else if (proj instanceof NormalMercator) {
            proj = new NormalMercator(centLatitude, centLongitude);
        }
        MapBox mBox = proj.calcMapBox(width, height, pixPrMeter, centLongitude, centLatitude, invScale);

        WmsSheet sheet = new WmsSheet(id, proj, mBox, invScale, dpi, null, wsd, width, height, centLongitude, centLatitude);

        // Only return maps with full valid range
        MapBox validMBox = sheet.getProjection().fwd(validGeoBox);
        // A valid centre is not enough: if any part of the view reaches outside the valid box the
        // result is null.
        if (validMBox.contains(mBox)) {
            return sheet;
        }
        return null;
    }

    public double[] getFittedCenter(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale,
            String mapAttributes[], boolean getLargest) {

        double pixPrMeter = no.welraria.giscore.MapSheet.dpiToPixPrMeter(dpi);
        MapBox mBox = proj.calcMapBox(width, height, pixPrMeter, centLongitude, centLatitude, invScale);
        validMapBox = proj.fwd(validGeoBox);
        MapBox fittedBox = validMapBox.createFitted(mBox);

        // Without a fitted box no centre can be offered, so callers get null.
        if (fittedBox == null) {
            return null;
        }
        double[] mapCoord = new double[2];
        double[] geoCoord = new double[2];
        mapCoord[0] = fittedBox.getCenterX();
        mapCoord[1] = fittedBox.getCenterY();
        proj.inv(mapCoord, geoCoord);
        return geoCoord;
    }

    /**
     * Load a map from id
     * 
     * @param id
     * @return the map sheet for the id
     */
    public no.welraria.giscore.MapSheet getMapSheetFromId(String id) {
        return makeSheetFromId(id);
    }

    /**
     * Create an id for this map sheet
     */
    private String makeId(int width, int height, int dpi, double centLongitude, double centLatitude, double invScale) {
        String sep = ",";
        // Seven comma-separated fields in fixed order. Width 800, height 600, dpi 96, lon 10.5,
        // lat 60.0 and invScale 50000.0 give "WMS,800,600,96,10.5,60.0,50000.0". makeSheetFromId
        // depends on this order.
        return "WMS" + sep + width + sep + height + sep + dpi + sep + centLongitude + sep + centLatitude + sep + invScale;
    }

    private no.welraria.giscore.MapSheet makeSheetFromId(String id) {

        String[] data = SmartStringArray.split(",", id);
        // Only the field count is checked and the leading tag is skipped; a malformed number
        // throws NumberFormatException from the parse calls below.
        if (data.length != 7) {
            throw new RuntimeException("Wrong format " + id);
        }
        int width = Integer.parseInt(data[1]);
        int height = Integer.parseInt(data[2]);
        int dpi = Integer.parseInt(data[3]);
        double centLongitude = Double.parseDouble(data[4]);
        double centLatitude = Double.parseDouble(data[5]);
        double invScale = Double.parseDouble(data[6]);

        // The id is passed through unchanged, so the rebuilt sheet keeps the id it was looked up
        // by.
        return makeMapSheet(width, height, dpi, centLongitude, centLatitude, invScale, id, wsd.getBaseUrl());
    }

    public String getTypeDescr() {
        return wsd.getName();
    }

    public static void main(String[] args) {

    }
}
