/*
 * Builds a catalogue of fixed-raster map sheets from an index file and answers which sheet best
 * covers a view at a requested inverse scale. The constructor reads one sheet reference per line
 * and resolves it against the index's directory. makeSheets then loads each sheet, indexes it by
 * id and by inverse scale, and accumulates the union box. A lookup first rejects scales outside a
 * widened min–max range and can snap the request to an available scale. It then groups the
 * covering sheets by rounded scale difference, takes the group with the smallest difference and
 * returns the sheet with the best coverage in that group.
 */
package no.welraria.giscore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.welraria.geo.projection.GeoBox;

public class SimpleMapSearch implements SearchMapSheet {

  /**
   * A sheet must report coverage strictly above this value to be considered at all.
   */
  private static double MIN_COVER = 0.1;

  private double[] invScales;

  private double minScale;

  private double maxScale;

  /**
   * Maps an inverse scale, boxed as a Double, to the list of sheets drawn at that scale.
   */
  private Map scaleSheetListMap;

  /**
   * Maps sheet id to sheet; ids are unique because later duplicates are skipped.
   */
  private Map nameSheetMap;

  private GeoBox allRegion;

  private String typeDescr;

  /**
   * Initializes from a URL with one map sheet referenced per line
   * @param aIndexURL URL
   * @param aTypeDescr String
   * @throws IOException
   */
  public SimpleMapSearch(URL aIndexURL,
                         String aTypeDescr) throws IOException {
    typeDescr = aTypeDescr;
    BufferedReader br = new BufferedReader(new InputStreamReader(aIndexURL.openStream()));
    String line;
    List lMetaURLs = new ArrayList();
    scaleSheetListMap = new HashMap();
    String lBaseURL = aIndexURL.toExternalForm();
    int lIndex = lBaseURL.lastIndexOf("/");
    lBaseURL = lBaseURL.substring(0, lIndex + 1);
    while ( (line = br.readLine()) != null)
      lMetaURLs.add(lBaseURL + line);
    nameSheetMap = new HashMap( lMetaURLs.size());
    // Must run after both maps exist, since makeSheets fills them.
    makeSheets(lMetaURLs);
  }


  /**
   *
   * @param aMetaURLs List
   */
  private void makeSheets(List aMetaURLs) {
    Set idSet = new HashSet();

    MetaReaderFixedRaster lReader = new MetaReaderFixedRaster();
    allRegion = new GeoBox();
    Iterator lIt = aMetaURLs.iterator();
    while (lIt.hasNext()) {
      MapSheetFixedRaster sheet = lReader.createMapSheetFixedRaster( (String) lIt.next());
      // Sheets the reader cannot create are skipped silently.
      if (sheet == null)
        continue;
      String id = sheet.getId();
      // The first sheet with a given id wins. Later duplicates are reported on stderr and left out
      // of the scale map and the region as well.
      if ( idSet.contains(id)) {
        System.err.println("Sheet with " + id + " already defined");
        System.err.println("Sheet skipped!");
        continue;
      } else
        idSet.add(id);
      nameSheetMap.put(sheet.getId(), sheet);
      // Sheets with equal inverse scales end up sharing one list under the same key.
      Double invSca = new Double(sheet.getInvscale());
      List sheetList;
      sheetList = (List) scaleSheetListMap.get(invSca);
      if (sheetList == null) {
        sheetList = new LinkedList();
        scaleSheetListMap.put(invSca, sheetList);
      }
      sheetList.add(sheet);
      allRegion.add(sheet.getGeoBox());
    }
    makeScaleArray();
    // Widens the accepted range. For example, sheets at 50000 and 250000 give 37500 to 375000.
    // With no sheets loaded, both bounds stay 0.
    minScale *= 0.75;
    maxScale *= 1.5;
  }

  private void makeScaleArray() {
    Set scales = scaleSheetListMap.keySet();
    Iterator iter = scales.iterator();
    // The array follows HashMap key order, so it is unsorted; the minimum and maximum are tracked
    // while filling it.
    invScales = new double[scales.size()];
    int i = 0;
    while (iter.hasNext()) {
      Double invSca = (Double) iter.next();
      double inversScale = invSca.doubleValue();
      invScales[i] = inversScale;
      if (i == 0)
        minScale = maxScale = invScales[i];
      else {
        minScale = Math.min(minScale, invScales[i]);
        maxScale = Math.max(maxScale, invScales[i]);
      }
      ++i;
    }
  }

  /**
   * The union of all maps
   * @return GeoBox
   */
  public GeoBox getGeoRegion() {
    return allRegion;
  }

  public MapSheet getMapSheetFromId(String id) {
    return (MapSheet) nameSheetMap.get(id);
  }

  public MapSheet getMapSheets(int width,
                               int height,
                               int dpi,
                               double centLongitude,
                               double centLatitude,
                               double invScale,
                               String[] mapAttributes,
                               boolean getLargest) {
    // Requests outside the widened range get null without any search.
    if ((invScale > maxScale) || (invScale < minScale))
      return null;
    MapSheet.dpiToPixPrMeter(dpi);
    // The cast holds because every catalogued sheet is created as a MapSheetFixedRaster.
    MapSheetFixedRaster sheet = (MapSheetFixedRaster) getNearestMapSheet(width, height, dpi, centLongitude,
        centLatitude, invScale, mapAttributes, getLargest);
    return sheet;
  }

  /**
   * Scans linearly for the scale with the smallest absolute difference; on a tie the earlier array
   * entry is kept. The array must be non-empty, or the first access throws
   * ArrayIndexOutOfBoundsException.
   */
  public double getNearestScale(double invScale, boolean chooseLargest) {
    double lastScale = invScales[0];
    double lastDiff = lastScale - invScale;
    double diff = lastDiff;
    double lMaxScale = lastScale;
    for (int i = 1; i < invScales.length; ++i) {
      diff = invScales[i] - invScale;
      lMaxScale = Math.max(lMaxScale,invScales[i]);
      if (Math.abs(diff) < Math.abs(lastDiff)) {
        lastScale = invScales[i];
        lastDiff = diff;
      }
    }
    // With chooseLargest, a nearest scale at or above the request is kept; otherwise the
    // smallest scale above it is used, falling back to the largest scale when none is above.
    if (chooseLargest) {
      // With scales 50000, 100000 and 250000, a request of 90000 finds 100000 with a difference of
      // 10000 and returns it. A request of 110000 also finds 100000, but with a difference of
      // −10000, so the search below yields 250000.
      if (lastDiff >= 0.)
        return lastScale;
      double aboveScale =lMaxScale;
      for (int i = 0; i < invScales.length; ++i) {
        // Comparing against the nearest scale rather than the request gives the same answer,
        // because no scale can lie between the nearest one and the request.
        diff = invScales[i] - lastScale;
        if (diff>0)
          aboveScale = Math.min(invScales[i],aboveScale);
      }
      return aboveScale;
    }
    return lastScale;
  }

  /**
   *
   * @param aDiffScaleMap Map
   * @return List
   */
  public List getNearestSheets(Map aDiffScaleMap) {
    // Picks the list whose key has the smallest absolute value. An empty map yields null, which
    // callers treat as no sheet found.
    Iterator diffs = aDiffScaleMap.keySet().iterator();
    double lastDiff = Double.POSITIVE_INFINITY;
    Double useDiff = null;
    while (diffs.hasNext()) {
      Double diff = (Double) diffs.next();
      double absDiff = Math.abs(diff.doubleValue());
      if (absDiff < lastDiff) {
        lastDiff = absDiff;
        useDiff = diff;
      }
    }
    if (useDiff != null)
      return (List) aDiffScaleMap.get(useDiff);
    return null;
  }

  /**
   *
   * @param width int
   * @param height int
   * @param dpi int
   * @param centLongitude double
   * @param centLatitude double
   * @param invScale double
   * @param mapAttributes String[]
   * @return Map
   */
  public Map getCoveredSheets(int width,
                              int height,
                              int dpi,
                              double centLongitude,
                              double centLatitude,
                              double invScale,
                              String[] mapAttributes) {
    MapSheet.dpiToPixPrMeter(dpi);
    Map lScaleMap = new HashMap();
    // Sets the bucket width for scale differences to at least 10. At 1:400000 the width is 20000,
    // so a sheet at 250000 has a difference of 150000, which truncates to bucket 140000. Sheets in
    // the same bucket count as equally near.
    double f = Math.max(invScale/20,10.);
    int fint = (int) f;
    // First check whether the available sheets cover the selected region
    Iterator it = nameSheetMap.values().iterator();
    while (it.hasNext()) {
      MapSheet sheet = (MapSheet) it.next();
      double cover = sheet.getCoverage(width, height, MapSheet.dpiToPixPrMeter(dpi), centLongitude, centLatitude);
      if (cover > MIN_COVER) {
        double diff = Math.abs(sheet.getInvscale() - invScale);
        // The int cast truncates, so differences are rounded down to a multiple of the bucket
        // width.
        diff = (int) (diff / fint)*fint;
        Double diffScale = new Double(diff);
        List sheetList = (List) lScaleMap.get(diffScale);
        if (sheetList == null) {
          sheetList = new LinkedList();
          lScaleMap.put(diffScale, sheetList);
        }
        sheetList.add(sheet);
      }
    }
    return  lScaleMap;
  }

  /**
   *
   * @param width int
   * @param height int
   * @param dpi int
   * @param centLongitude double
   * @param centLatitude double
   * @param invScale double
   * @param mapAttributes String[]
   * @param getLargest boolean
   * @return MapSheet
   */
  public MapSheet getNearestMapSheet(int width,
                                     int height,
                                     int dpi,
                                     double centLongitude,
                                     double centLatitude,
                                     double invScale,
                                     String[] mapAttributes,
                                     boolean getLargest) {
    // Snapping happens only when getLargest is set and scales exist; the snapped value then drives
    // the difference buckets.
    if (getLargest && invScales.length > 0)
      invScale = getNearestScale(invScale, true);
    Map lScaleMap = getCoveredSheets(width,height,dpi,centLongitude,centLatitude, invScale, mapAttributes);
    List sheetList = getNearestSheets(lScaleMap);
    if ( sheetList == null)
      return null;
    // Every listed sheet already exceeds MIN_COVER, so this picks the highest coverage in the
    // group. On a tie the first sheet in list order is kept.
    double bestCover = MIN_COVER;
    MapSheet bestSheet = null;
    Iterator iter = sheetList.iterator();
    MapSheet sheet = null;
    while (iter.hasNext()) {
      sheet = (MapSheet)iter.next();
      double cover = sheet.getCoverage(width,height,MapSheet.dpiToPixPrMeter(dpi),centLongitude,centLatitude);
      if ( cover > bestCover) {
	bestCover = cover;
	bestSheet = sheet;
      }
    }
    return bestSheet;

  }



  /**
   *
   * @param width int
   * @param height int
   * @param dpi int
   * @param centLongitude double
   * @param centLatitude double
   * @param invScale double
   * @param mapAttributes String[]
   * @param getLargest boolean
   * @return double[]
   */
  public double [] getFittedCenter(int width,
                                   int height,
                                   int dpi,
                                   double centLongitude,
                                   double centLatitude,
                                   double invScale,
                                   String[] mapAttributes,
                                   boolean getLargest) {
    return null;
  }


  /**
   * Loads an index from the URL given as the first argument, then runs one lookup at 1:400000 with
   * snapping and one at 1:600000 without. The results are discarded.
   */
  public static void main(String[] argv) {

    SimpleMapSearch sms=null;

    String fileName = argv[0];
    try {
      URL fileUrl = new URL(fileName);
      sms = new SimpleMapSearch(fileUrl, "Landkart");
    } catch (IOException e) {
      System.err.println(e);
      return;
    }
    int width = 800;
    int height=600;
    int dpi = 72;
    double centLong=10.7;
    double centLat = 59.9;
    MapSheet.dpiToPixPrMeter(dpi);
    double invScale = 4.e5;
    MapSheet sheet = sms.getMapSheets(width,height,dpi,centLong,centLat,invScale,null, true);
    invScale=6.e5;
    sheet = sms.getMapSheets(width,height,dpi,centLong,centLat,invScale,null, false);
    return;
  }


  public String getTypeDescr() {
    return typeDescr;
  }

}
