/*
 * Represents one point leaf with x, y and z in its own coordinate type; its box and intersection
 * tests use the stored x and y, while distance and containment tests first project to map
 * coordinates with getMapCoord.
 */
package no.welraria.giscore;

import java.awt.geom.Point2D;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

public class GisPoint extends GisLeaf
{
  protected double x,y,z;
  public GisPoint(double aX, double aY, double aZ, int aCoordType, String anAttrType, String aName)
  {
    super(anAttrType, aName, aCoordType);
    x=aX;
    y=aY;
    z=aZ;
  }
  
  public GisPoint(double aX, double aY, double aZ, int aCoordType, ObjectAttribute anObjAttr, String aName)
  {
    super(anObjAttr, aName, aCoordType);
    x=aX;
    y=aY;
    z=aZ;
  }

  public boolean intersectsWith(MapBox aMBox)
  {
    return aMBox.contains(x,y);
  }
  
  public void addTo(MapBox aMBox)
  {
    aMBox.add(x,y);
  }

  public void addToMap(MapBox aBox, Projection aProj, Object aWinId)
  { 
    double[] mapC=new double[2];
    getMapCoord(mapC, aProj);
    aBox.add(mapC[0], mapC[1]);
  }

  /**
   * z is copied only into arrays longer than two; GEO points are projected forward in place.
   */
  public void getMapCoord(double[] coord, Projection aProj)
  {
    coord[0] =x;
    coord[1] =y;
    if (coord.length>2)
      coord[2]=z;
    if (coordType==GisObject.GEO)
      aProj.fwd(coord, coord);
  }

  public void getMapCoordText(double[] coord, Projection aProj)
  {
    getMapCoord(coord, aProj);
  }
  
  /**
   * Returning null makes canEdit and canTransform false unless a subclass supplies a model.
   */
  public PointEditModel getPointEditModel()
  { return null; }
  
  public boolean canEdit()
  { return getPointEditModel()!=null; }
	
  public boolean canTransform()
  { return getPointEditModel()!=null; }
  
  /**
   * Squared planar distance in map units, e.g. point (3,4) against (0,0) gives 25; the box, window
   * id and screen point are unused.
   */
  public double getSqMapDist(double px, double py, 
			     MapBox bBox, 
			     Projection aProj, 
			     Object aWinId, Point2D aScreenCoord)
  {
    double[] coord = new double[2];
    getMapCoord(coord, aProj);
    double dlX=coord[0]-px;
    double dlY=coord[1]-py;
    return dlX*dlX+dlY*dlY;
  }

  public boolean allInside(MapBox bBox, 
			   Projection aProj, Object aWinId)
  { 
    double[] coord = new double[2];
    getMapCoord(coord, aProj);
    return bBox.contains(coord[0], coord[1]);
  }
}
