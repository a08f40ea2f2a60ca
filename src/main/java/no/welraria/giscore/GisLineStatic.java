package no.welraria.giscore;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
* An instance of this class represent a single line in a GIS data model.
*/
public class GisLineStatic extends GisLine   {

/** number of coordinates 
*/ 
  protected int noCoords;

/**  The bounding box; if coordType is GEO this is in geo coords otherwise in map coords 
*/  

   protected MapBox bBox;
  
/** The coordinates when coord type is GEO_COORD; otherwise null.
*/   
   protected double[]  geoCoords;

/** The map coordinates; for geo coordinates they are calculated
*   from geoCoords by calMapCoords.
*/   
   protected float[]  mapCoords;

/** The bounding box in map coordinates; 
*   it is set when mapCoords is calculated,
*   otherwise null
*/     
   protected MapBox mapBBox;
   
/** segment codes of the line, taken from the GeneralLine.
*/ 
   protected byte[] segTypes;
   

/** true  if the line is a polygon, 
*   false otherwise.
*/
   protected boolean isClosed;

/** the name of the last projection used for mapCoords calculation
*/  
   protected String lastProjId;
   
    /** 
     * Constructor for the GisLine object
     *
     * @param  anAttrType the name of the attribute of this class
     * @param  aName  String Name of the line
     * @param  aCoordType  1 = geographic coordinates; 2 = map coordinates
     * @param  genLine  GeneralLine that contains the coordinates
     */
    public GisLineStatic(String anAttrType, String aName, int aCoordType, GeneralLine genLine) {
       super(anAttrType, aName, aCoordType,genLine.onlyStraightLines());  
     
       initSegTypes(genLine,  aCoordType);
    }

    /** 
     * Constructor for the GisLine object
     *
     * @param  anObjAttr  the name of the attributes of this class
     * @param  aName  String Name of the line
     * @param  aCoordType  1 = geographic coordinates; 2 = map coordinates
     * @param  genLine  GeneralLine that contains the coordinates
     */
    public GisLineStatic(ObjectAttribute anObjAttr, String aName, 
                   int aCoordType, GeneralLine genLine) {
       super(anObjAttr,aName, aCoordType,  genLine.onlyStraightLines());
       
       initSegTypes(genLine, aCoordType);
     }

    /**
     * Sets the coordinates, bounding box and segment codes from genLine
     * and clears the cached shapes.
     * 
     * @param  coordType  1 = geographic coordinates; 2 = map coordinates
     */
     protected void initSegTypes(GeneralLine genLine, int coordType) {
         // Only one coordinate array is kept for the given type: map lines keep mapCoords, and
         // geographic lines keep geoCoords and leave mapCoords for calMapCoords to fill in later.
         if (coordType == GisUtil.MAP_COORD) {
            mapCoords = genLine.getFloatPoints();
            noCoords = mapCoords.length/2; 
            geoCoords = null;
            bBox = updateBBox(mapCoords); 
         } else {
            mapCoords = null;
            geoCoords = genLine.getDoublePoints();
            noCoords = geoCoords.length/2;
            bBox = updateBBox(geoCoords); 
         }
         
         isClosed = genLine.isClosed();     
         segTypes = genLine.getSegmentCodes();
         
         // Cached shapes were built from the old coordinates, so they are cleared whenever the
         // coordinates change.
         projShapeMap.clear();
         winProjMap.clear();
     
    }

    /**
     * If one of the longitudes is outside 180 -180 or
     * one of the latitudes is outside 90 -90 degrees it returns true;
     * otherwise false;
     */ 
     private boolean invalidGeoCoords(double[] someGeoCoords) {
     
        // Coordinates are (longitude, latitude) pairs; an odd length would read past the end of
        // the array.
        for (int i = 0; i < someGeoCoords.length; i += 2) {
            double dLong = someGeoCoords[i];
            double dLat  = someGeoCoords[i+1];
   
            boolean notok = GeoBox.isInvalidLongitude(dLong) || GeoBox.isInvalidLatitude(dLat);
    
            // Stops at the first bad pair.
            if (notok) return notok;
        }
   
        return false;
     }
    
    /**
     * Returns the coordinates of the line as a GeneralLine.
     */
    public GeneralLine getGeneralLine() {
   
       if (coordType == GisUtil.MAP_COORD) {
         // A new GeneralLine is built on each call, so callers can edit it and hand it back
         // through the edit model.
         return new GeneralLine.Float(mapCoords, segTypes, isClosed);
       } 
       return new GeneralLine.Double(geoCoords, segTypes, isClosed);    
    }
    
    /*
     * Returns a rectangle to enclose all the coordinates in the line.
     * @param someCoords coordinates that are to be enclosed
     */ 
    private MapBox updateBBox(double[] someCoords) {       
        // The shift by one divides by two, giving the number of points. An empty array gives an
        // empty MapBox instead of reading index 0.
        int noC = someCoords.length >> 1;    
        if (noC < 1)  return new MapBox();
        double xMin, xMax, yMin, yMax;
        xMin = xMax = someCoords[0];
        yMin = yMax = someCoords[1];
        for (int i = 1; i < noC; i++) {
             int l = i << 1;
              xMin  = Math.min(xMin, someCoords[l]);
              yMin  = Math.min(yMin, someCoords[l+1]);
              xMax  = Math.max(xMax, someCoords[l]);
              yMax  = Math.max(yMax, someCoords[l+1]);
         }
         
        // Bounds are stored as origin plus width and height, so a single point gives a box of size
        // zero.
        MapBox lBox = new MapBox(xMin, yMin, xMax - xMin, yMax - yMin);     
        return lBox; 
    }
    
    /*
     * Returns a rectangle to enclose all the coordinates in the line.
     * @param someCoords map coordinates that are to be enclosed
     */ 
    private MapBox updateBBox(float[] someCoords) {       
        // Same as the double version, for map coordinates stored as floats.
        int noC = someCoords.length >> 1;    
        if (noC < 1)  return new MapBox();
        double xMin, xMax, yMin, yMax;
        xMin = xMax = someCoords[0];
        yMin = yMax = someCoords[1];
        for (int i = 1; i < noC; i++) {
             int l = i << 1;
              xMin  = Math.min(xMin, someCoords[l]);
              yMin  = Math.min(yMin, someCoords[l+1]);
              xMax  = Math.max(xMax, someCoords[l]);
              yMax  = Math.max(yMax, someCoords[l+1]);
         }
         
        MapBox lBox = new MapBox(xMin, yMin, xMax - xMin, yMax - yMin);     
        return lBox; 
    }
    
    /** 
     * Finds if the bounding rectangle of this line intersect
     * with parameter aMBox.
     *
     * @param  aMBox  a MapBox
     * @return true if this line intersects or is inside  aMBox.
     */
    public boolean intersectsWith(MapBox aMBox) {
        return getCoordBounds2D().intersects(aMBox);
     }

    /** 
     * Finds the union of this line MapBox and the specified MapBox
     *
     * @param  aMBox the specified MapBox to be added. There is no rule for it
     *               to be coordinates of this GIS primitive. Otherwise it acts
     *               as methods of the Rectangle2D class.
     */
    public void addTo(MapBox aMBox) { 
        aMBox.add(getCoordBounds2D());
    }
    
    @Override
    public boolean isClosed() {
      return isClosed;
    }

    /** 
     * @return the line's bounding rectangle in map coordinates
     */
    protected MapBox getMapBox(Projection aProj) {
        // Map lines return bBox, which is already in map coordinates; geographic lines return
        // mapBBox, which is rebuilt on every call.
        if (coordType == GisUtil.MAP_COORD) {
            calMapCoords(aProj);
            return bBox;        
        }
        calMapCoords(aProj);
        return mapBBox;
    }

    /** 
     * @return the line's map coordinates
     */
  
    protected float[] getMapCoords(Projection aProj) {
       calMapCoords(aProj);
       return mapCoords;
    }

    /** 
     * Calculates the map coordinates and their bounding box from the
     * geographic coordinates; does nothing for map coordinates.
     */
    protected void calMapCoords(Projection aProj) {
        // Map coordinates are stored directly, so there is nothing to project.
        if (coordType == GisUtil.MAP_COORD) return;     
        
        int noC = geoCoords.length/2;
        // Recomputed on every call, even when the projection is unchanged.
        mapCoords = new float[noC << 1];    // noC * 2
        aProj.fwd(geoCoords, 0, mapCoords, 0, noC, 2);
        lastProjId = aProj.getProjectionId();
        mapBBox = updateBBox(mapCoords);
     }

    /** 
     * @return  a GisShapeMap of the line in map coordinates
     */
    @Override
    protected  GisShape getGisShape(Projection aProj) {
        // For map lines the stored bounding box and coordinates are used directly; no projection
        // is needed, so aProj may be null.
        if (getCoordType() == GisUtil.MAP_COORD ) return new GisShapeMap(isClosed, bBox, mapCoords, segTypes);
   
        calMapCoords(aProj);
        return new GisShapeMap(isClosed, mapBBox, mapCoords, segTypes);
    }

    /** 
     * @return the bounding box in the line's own coordinates
     */
    public MapBox getCoordBounds2D() {
      // For geographic lines this box is in degrees, not map units, so intersectsWith and addTo
      // compare in the line's own coordinates.
      return bBox;
    }
 
 // Only code for testing follows.
 
    /*
     * @param  argv  The command line arguments
     */
    public static void main(String[] argv) {
    
        GeneralLine gLine = new GeneralLine.Double();
        gLine.moveTo(10,5); gLine.lineTo(10,10); gLine.lineTo(10,15);
        GisLineStatic line = new GisLineStatic("lat","10.0",1, gLine);
    
        AffineTransform af = new AffineTransform();
        new ShapeData(af, null, null, 5.0);
        Shape sh = line.getGisShape(null);
       
        double[] seg = new double[6];
       
        PathIterator pi = sh.getPathIterator(null);
        while(!pi.isDone()) { pi.currentSegment(seg); }
    }
    
}
