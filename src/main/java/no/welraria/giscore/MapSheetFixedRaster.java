/*
 * Serves a map sheet built from a regular grid of equally sized raster tiles, noXProt across by
 * noYProt up, laid out from the sheet box's minimum corner. Requests arrive as boxes in projected
 * coordinates: they are clipped to the sheet box, their corners become tile indexes clamped to the
 * grid, and each tile in that index range that the availability grid marks present becomes a
 * URL_GIS_Image with its own URL and box. The same index range and availability test drive
 * getCoverage, which sums the overlap between the request and each present tile. copyEmptyFiles
 * fills absent tile files on disk from one template image.
 */
package no.welraria.giscore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
 * Subclass of MapSheet dealing with fixed size raster maps.
 * Can be used for map tiles or just smaller local maps.
 */
public class MapSheetFixedRaster extends MapSheet {

    /**
     * Pixel size handed to every URL_GIS_Image; the tile extent in map units is sizeEast by
     * sizeNorth.
     */
    private int width;
    private int height;
    private double sizeNorth;
    private double sizeEast;
    private String baseURL;
    private IndexFileName indFileName;
    /**
     * Indexed [east][north]; null means every tile counts as present.
     */
    private boolean[][] available;

    /**
     * Tile counts across and up; index conversions are clamped to 0..noXProt-1 and 0..noYProt-1.
     */
    private int noXProt;
    private int noYProt;

    public MapSheetFixedRaster(String anId, Projection aProj,
                               MapBox aMBox, int aDpi, String[] aMapAttr,
                               String aBaseURL, IndexFileName aIndFile, boolean[][] anAvail,
                               double aSizeEast, double aSizeNorth, int aWidth, int aHeight,
                               int aNoEast, int aNoNorth) {
        super(anId, aProj, aMBox, aSizeEast, aWidth, aDpi, aMapAttr);
        initialize(aBaseURL, aIndFile, anAvail, aSizeEast, aSizeNorth,
                aWidth, aHeight, aNoEast, aNoNorth);
    }

    private void initialize(String aBaseURL, IndexFileName aIndFile, boolean[][] anAvail,
                            double aSizeEast, double aSizeNorth, int aWidth, int aHeight,
                            int aNoEast, int aNoNorth) {
        baseURL = aBaseURL;
        indFileName = aIndFile;
        available = anAvail;
        noXProt = aNoEast;
        noYProt = aNoNorth;
        sizeEast = aSizeEast;
        sizeNorth = aSizeNorth;
        width = aWidth;
        height = aHeight;
    }

    /**
     *
     * @param bBox in projected coordinates
     * @return the images covering the specified MapBox
     * @throws java.net.MalformedURLException
     */
    public URL_GIS_Image[] getRasterURL(MapBox bBox) throws MalformedURLException {
        // No overlap gives null, whereas an overlap without any present tile gives an empty array.
        if (!bBox.intersects(mapBBox)) return null;
        MapBox lIbox = mapBBox.createIntersection(bBox);
        if (lIbox == null || lIbox.isEmpty()) return null;
        return makeURLregion(lIbox.getMinX(), lIbox.getMaxX(),
                lIbox.getMinY(), lIbox.getMaxY());
    }


    /**
     * Returns the percentage of the MapBox which is available.
     * The unit is percent/100 that means that a value of 0.2
     * means that 20 percentage of the area of this MapBox is available.
     * @return the coverage
     * @see MapSheet#getCoverage(MapBox)
     */
    public double getCoverage(MapBox bBox) {
        if (!bBox.intersects(mapBBox)) return 0;

        MapBox lIbox = mapBBox.createIntersection(bBox);
        if (lIbox == null || lIbox.isEmpty()) return 0;

        // Divides by the whole requested area, not the clipped part, so a request half outside the
        // sheet reaches at most 0.5. Example: 1000-unit tiles in a 2x2 grid at the origin, and a
        // request from (500,500) to (1500,1500), span indexes 0..1 both ways; each tile overlaps
        // 500x500, so with three tiles present the result is 750000/1000000 = 0.75.
        double boxArea = bBox.getHeight() * bBox.getWidth();
        double coverArea = calcCoverageArea(bBox);
        return coverArea / boxArea;
    }

    private final String makeURL(int aXInd, int aYInd) {
        // baseURL is prepended as is, with no separator added between it and the generated name.
        String ustr = baseURL + indFileName.makeFileName(aXInd, aYInd);
        return ustr;
    }

    /**
     * Can be used to fill empty slots in the grid with an empty tile.
     * Only works for local files
     * @param emptyFileName is the url of the image used for empty tiles
     * @throws java.io.IOException
     */
    public void copyEmptyFiles(String emptyFileName) throws IOException {

        // The template URL's path is read as a file and loaded whole into memory once; tile URLs
        // are turned into files the same way, through their path.
        URL empUrl = new URL(emptyFileName);
        File empFile = new File(empUrl.getPath());
        byte[] empData = new byte[(int) empFile.length()];
        FileInputStream fis = new FileInputStream(empFile);
        fis.read(empData);
        fis.close();
        URL imUrl;
        File imFile;
        for (int i = 0; i < noXProt; i++) {
            for (int j = 0; j < noYProt; j++) {
                imUrl = new URL(makeURL(i, j));
                imFile = new File(imUrl.getPath());
                // Existing tiles are never overwritten; each missing slot gets a byte-for-byte
                // copy of the template and a console line.
                if (!imFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(imFile);
                    fos.write(empData);
                    System.out.println("Make empty file: " + imFile.getAbsolutePath());
                    fos.close();
                }
            }
        }
    }

    private MapBox makeMapBox(int aXInd, int aYInd) {
        // Tile (i, j) starts i tile widths east and j tile heights north of the sheet box's
        // origin.
        double x = aXInd * sizeEast + mapBBox.getX();
        double y = aYInd * sizeNorth + mapBBox.getY();
        return new MapBox(x, y, sizeEast, sizeNorth);
    }

    private final URL_GIS_Image[] makeAllURL(int minX, int maxX, int minY, int maxY)
            throws MalformedURLException {
        // Counting first sizes the array exactly; both passes run the same loops with the same
        // isAvail test, so k ends equal to its length.
        URL_GIS_Image[] lAll = new URL_GIS_Image[countAvail(minX, maxX, minY, maxY)];
        URL_GIS_Image gm;
        int k = 0;
        // Order is column by column: every row of the westmost column, then the next column.
        for (int i = minX; i <= maxX; i++) {
            for (int j = minY; j <= maxY; j++) {
                if (isAvail(i, j)) {
                    gm = new URL_GIS_Image(makeURL(i, j), makeMapBox(i, j), width, height);
                    lAll[k] = gm;
                    k++;
                }
            }
        }
        return lAll;
    }

    private final boolean isAvail(int eastInd, int northInd) {
        return available == null || available[eastInd][northInd];
    }

    private final int countAvail(int minX, int maxX, int minY, int maxY) {
        int k = 0;
        for (int i = minX; i <= maxX; i++) {
            for (int j = minY; j <= maxY; j++) {
                if (isAvail(i, j)) {
                    k++;
                }
            }
        }
        return k;
    }

    private final int northToYInd(double aNorth) {
        // Truncation picks the tile containing the coordinate, clamped into the grid: with
        // sizeNorth 1000 and a northing 2500 above the minimum the index is 2, or noYProt-1 if the
        // grid has fewer rows. A northing exactly on the top edge gives noYProt and so falls back
        // to the last row.
        double lY = (aNorth - mapBBox.getMinY()) / sizeNorth;
        int lYi = (int) lY;
        lYi = Math.min(lYi, noYProt - 1);
        lYi = Math.max(lYi, 0);
        return lYi;
    }

    private final int eastToXInd(double aEast) {
        // Same conversion eastward, clamped to the column count.
        double lX = (aEast - mapBBox.getMinX()) / sizeEast;
        int lXi = (int) lX;
        lXi = Math.min(lXi, noXProt - 1);
        lXi = Math.max(lXi, 0);
        return lXi;
    }

    private final double countCoverage(double aMinEast,
                                       double aMaxEast,
                                       double aMinNorth,
                                       double aMaxNorth) {
        int lXmin = eastToXInd(aMinEast);
        int lYmin = northToYInd(aMinNorth);
        int lXmax = eastToXInd(aMaxEast);
        int lYmax = northToYInd(aMaxNorth);

        int lTot = (lXmax - lXmin + 1) * (lYmax - lYmin + 1);
        int lGot = countAvail(lXmin, lXmax, lYmin, lYmax);
        return (double) lGot / (double) lTot;
    }

    private final double calcCoverageArea(MapBox mBox) {
        int lXmin = eastToXInd(mBox.getMinX());
        int lYmin = northToYInd(mBox.getMinY());
        int lXmax = eastToXInd(mBox.getMaxX());
        int lYmax = northToYInd(mBox.getMaxY());

        double totalArea = 0;
        // Only present tiles add area, and each adds only its overlap with mBox, so edge tiles
        // that are partly covered count just for the part inside.
        for (int i = lXmin; i <= lXmax; i++) {
            for (int j = lYmin; j <= lYmax; j++) {
                if (isAvail(i, j)) {
                    totalArea += calcCoverArea(i, j, mBox);
                }
            }
        }
        return totalArea;
    }

    private double calcCoverArea(int xInd, int yInd, MapBox coverBox) {
        MapBox currBox = makeMapBox(xInd, yInd);
        MapBox intersectBox = coverBox.createIntersection(currBox);
        // Zero when the tile only touches the box along an edge.
        return intersectBox.getWidth() * intersectBox.getHeight();
    }

    private final URL_GIS_Image[] makeURLregion(double aMinEast,
                                                double aMaxEast,
                                                double aMinNorth,
                                                double aMaxNorth)
            throws MalformedURLException {

        // A max edge lying exactly on an inner tile boundary maps to the next index, so that
        // touching tile is included too.
        int lXmin = eastToXInd(aMinEast);
        int lYmin = northToYInd(aMinNorth);
        int lXmax = eastToXInd(aMaxEast);
        int lYmax = northToYInd(aMaxNorth);

        return makeAllURL(lXmin, lXmax, lYmin, lYmax);
    }


}
