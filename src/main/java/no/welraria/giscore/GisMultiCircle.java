/*
 * Builds concentric rings around a centre as one GeneralLine handed to GisLineStatic, and edits
 * them. The centre, ring spacing and ring count live in fields, and makeMultiCircle turns those
 * three values into the geometry whenever it changes. The two-point constructors and setEndPoint
 * derive spacing and count from an outer radius with calcDeltaRad and calcNoCircle, while move
 * shifts only the centre. Edits either return a modified clone or pass the new values to the
 * MultiCircleEditModel, which decides how to apply them.
 */
package no.welraria.giscore;

import java.awt.geom.Point2D;

import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;
import no.welraria.util.NiceNumber;
import no.welraria.util.PrintTools;

public class GisMultiCircle extends GisLineStatic 
{
  /**
   * Receives edit requests from newOrSet and setModel; when null, setEndPoint and move return null
   * at once.
   */
  private MultiCircleEditModel CM;
  private SelectModel EM;
  private boolean selected;
  
  private double cx;
  private double cy;
  /**
   * Gap between neighbouring rings; ring i, counted from 0, has radius deltaRadius*(i+1).
   */
  private double deltaRadius;
  private int noCircle;

  private EditPanel edPanel;
  
  /**
   * Target ring count: calcDeltaRad splits the rounded radius into wantCircle-1 intervals, four
   * with this value.
   */
  private static int wantCircle = 5;
  
  /**
   * aRadius is taken as the ring spacing, both for the geometry and for deltaRadius. The geometry
   * is built in the super call because it must exist before the fields are set.
   */
  public GisMultiCircle(String anAttrType, String aName, 
			int aCoordType, double aCx, double aCy, double aRadius, 
			int aNoCirc, SelectModel aEM, 
			MultiCircleEditModel aCM, boolean aSel, EditPanel anEdPanel)
  {
    super(anAttrType, aName, aCoordType, makeMultiCircle(aCx, aCy, aRadius, aNoCirc, aCoordType));
    setOtherData(aEM, aCM, aSel, anEdPanel);
    setCoordData(aCx, aCy, aRadius, aNoCirc);
  }
  
  public GisMultiCircle(ObjectAttribute anObjAttr, String aName, 
			int aCoordType, double aCx, double aCy, double aRadius, 
			int aNoCirc, SelectModel aEM, 
			MultiCircleEditModel aCM, boolean aSel, EditPanel anEdPanel)
  {
    super(anObjAttr, aName, aCoordType, makeMultiCircle(aCx, aCy, aRadius, aNoCirc, aCoordType));
    setOtherData(aEM, aCM, aSel, anEdPanel);
    setCoordData(aCx, aCy, aRadius, aNoCirc);
  }
  
  /**
   * aPt1 is the centre and its distance to aPt2 the outer radius, from which spacing and count
   * follow.
   */
  public GisMultiCircle(String anAttrType, String aName, 
			int aCoordType, double[] aPt1, double[] aPt2,
			SelectModel aEM,
			MultiCircleEditModel aCM, boolean aSel, EditPanel anEdPanel)
  {
    super(anAttrType, aName, aCoordType, makeMultiCircle(aPt1[0], aPt1[1], aPt2[0], aPt2[1], aCoordType));
    setOtherData(aEM, aCM, aSel, anEdPanel);
    setCoordData(aPt1[0], aPt1[1], aPt2[0], aPt2[1], aCoordType);
  }

  public GisMultiCircle(ObjectAttribute anObjAttr, String aName, 
			int aCoordType, double[] aPt1, double[] aPt2,
			SelectModel aEM,
			MultiCircleEditModel aCM, boolean aSel, EditPanel anEdPanel)
  {
    super(anObjAttr, aName, aCoordType, makeMultiCircle(aPt1[0], aPt1[1], aPt2[0], aPt2[1], aCoordType));
    setOtherData(aEM, aCM, aSel, anEdPanel);
    setCoordData(aPt1[0], aPt1[1], aPt2[0], aPt2[1], aCoordType);
  }

  private void setOtherData(SelectModel aEM,
			    MultiCircleEditModel aCM, boolean aSel,
			    EditPanel anEdPanel)
  {
    setConfirmationNeeded(false);
    EM = aEM;
    CM = aCM;
    selected = aSel;
    edPanel = anEdPanel;
  }

  /**
   * Rounds the radius with NiceNumber, divides by wantCircle-1 and rounds again, so the spacing is
   * a rounded value, not an exact fraction of the radius.
   */
  private static double calcDeltaRad(double radius)
  {
    double range =  NiceNumber.niceNum(radius, true);
    double deltaRad = NiceNumber.niceNum(range/(wantCircle-1),true);
    return deltaRad;
  }
  
  /**
   * The cast truncates: radius 4500 with spacing 1000 gives 4 rings, the outermost at 4000.
   */
  private static int calcNoCircle(double radius, double deltaRad)
  {
    return (int) (radius/deltaRad);
  }

  private void setCoordData(double x1, double y1, double x2, double y2, int coordType)
  {
    double radius = GisCircle.calcRad(x1, y1, x2, y2, coordType);
    double deltaRad = calcDeltaRad(radius);
    int noCirc = calcNoCircle(radius, deltaRad);
    setCoordData(x1, y1, deltaRad, noCirc);
  }
  
  private void setCoordData(double aCx, double aCy, double aDeltaRad, int aNoCirc)
  {
    cx=aCx;
    cy=aCy;
    deltaRadius = aDeltaRad;
    noCircle = aNoCirc;
  }

  public static GeneralLine makeMultiCircle(double x1, double y1, double x2, double y2, int coordType)
  {
    double radius = GisCircle.calcRad(x1, y1, x2, y2, coordType);
    double deltaRad = calcDeltaRad(radius);
    int noCirc = calcNoCircle(radius, deltaRad);
    return makeMultiCircle(x1, y1, deltaRad, noCirc, coordType);
  }
  
  /**
   * Radii run deltaRad, 2*deltaRad up to noCirc*deltaRad, then the centre mark is added; with
   * noCirc zero or less only the centre remains.
   */
  public static GeneralLine makeMultiCircle(double cx, double cy, 
					    double deltaRad, int noCirc, int coordType)
  {
     GeneralLine genLine = new GeneralLine.Double();
     for(int i=0; i<noCirc; i++)
     {
       double radius = deltaRad*(i+1);
       GeneralLine.addCircle(genLine, cx, cy, radius, coordType);      
     }
     GeneralLine.addCenter(genLine, cx, cy, deltaRad, coordType); 
     return genLine;
  }

  public double[] getCenterPoint() 
  {
       double[] cent = new double[2]; 
       cent[0]=cx; 
       cent[1]=cy;
       return cent;
  }

  public String getDisplayString() 
  {
    return PrintTools.meterToKm(deltaRadius) + "/" +
      PrintTools.meterToNautmile(deltaRadius);
  }

  public double getDeltaRadius()
  {
    return deltaRadius;
  }

  /**
   * Shallow copy by super.clone; if cloning is refused the exception is printed and null is
   * returned.
   */
  public Object clone()
  {
    Object obj = null;
    try
    {
      obj = super.clone();
    }
    catch(CloneNotSupportedException cnse)
    {
      System.err.println(cnse);
    }
    return obj;
  }

  /**
   * This object keeps its state; the copy is swapped into the tree through replaceObject.
   */
  public GisMultiCircle changeSelection(boolean aSelect)
  {
    GisMultiCircle newLine = (GisMultiCircle) clone();
    newLine.selected = aSelect;
    replaceObject(this, newLine);
    return newLine;
  }
  
  /**
   * Detached copy with new centre, spacing and count; initSegTypes rebuilds its line so geometry
   * and fields agree. aRadius is the spacing.
   */
  private GisMultiCircle makeNew(double aCx, double aCy, 
				 double aRadius, int aNoCirc)
  {
    GisMultiCircle newLine = (GisMultiCircle) clone();
    newLine.setCoordData(aCx, aCy, aRadius, aNoCirc);
    GeneralLine genLine = makeMultiCircle(aCx, aCy, aRadius, aNoCirc, getCoordType());
    newLine.initSegTypes(genLine, getCoordType());
    return newLine; 
  }

  public GisMultiCircle changeCoordinates(double aCx, double aCy, 
		   double aRadius, int aNoCirc)
  {
    GisMultiCircle newLine = makeNew(aCx, aCy, aRadius, aNoCirc);
    replaceObject(newLine);
    return newLine;
  }

  public double[] getStartPoint(Projection proj)
  {
    double[] start = getCenterPoint();
    if(coordType == GisObject.GEO)
      proj.fwd(start, start);
    return start;
  }

  /**
   * endPt is in map coordinates and, for GEO objects, is inverse-projected first so the radius is
   * measured in the object's own coordinate type. The centre stays; spacing and ring count are
   * recomputed.
   */
  public GisLeaf setEndPoint(double[] endPt, Projection proj, 
			     boolean makeNew)
  {
    if(CM == null) return null;
    double newRad;
    if(coordType == GisObject.MAP)
    	newRad = GisCircle.calcRad(cx, cy, endPt[0], endPt[1], coordType); 
    else
    	{
	  double[] tmpC = new double[2];
	  proj.inv(endPt, tmpC);
	  newRad = GisCircle.calcRad(cx, cy, tmpC[0], tmpC[1], coordType); 
	}
    double deltaRad = calcDeltaRad(newRad);
    int noCirc = calcNoCircle(newRad, deltaRad);
    return newOrSet(cx, cy, deltaRad, noCirc, makeNew);
  } 

  /**
   * dx and dy are map-unit offsets; for GEO the centre is projected, shifted and projected back.
   * Spacing and count are kept.
   */
  public GisLeaf move(double dx, double dy, Projection proj, boolean makeNew)
  {
    if(CM == null) return null;
    double newX, newY;
    if(coordType == GisObject.MAP)
    {
      newX = cx + dx;
      newY = cy + dy;
    }
    else
      {
	double tmpC[] = new double[2];
	tmpC[0] = cx;
	tmpC[1] = cy;
	proj.fwd(tmpC, tmpC);
	tmpC[0] += dx;
	tmpC[1] += dy;
	proj.inv(tmpC, tmpC);
	newX = tmpC[0];
	newY = tmpC[1];
      }
    return newOrSet(newX, newY, deltaRadius, noCircle, makeNew);
  }
  
  /**
   * With makeNew the copy is returned and nothing else changes; otherwise the edit model receives
   * the values and null is returned.
   */
  private GisMultiCircle newOrSet(double x, double y, double rad, int aNoCirc, 
				  boolean makeNew)
  {
    if(makeNew)
      return makeNew(x, y, rad, aNoCirc);
    else
    {
      CM.setMultiCircleData(this, x, y, rad, aNoCirc);
      return null;
    }
  }
  
  public void setModel(double x, double y, double rad, int aNoCirc)
  {
    CM.setMultiCircleData(this, x, y, rad, aNoCirc);
  }
  
  public void getMapCoordText(double[] coord, Projection aProj) 
  {
    coord[0]=cx; coord[1] = cy;
    if(coordType == GisObject.GEO) aProj.fwd(coord, coord);
  } 


  public TransformModel getTransformModel() 
  { return CM; }
  
  public SelectModel getSelectModel()
  { return EM; }

  public boolean isSelected()
  { return selected; }

  /**
   * Test driver: a GEO figure whose second point lies 5000 map units east of the centre under UTM,
   * then an end-point drag 10000 units east, a 1000-unit move and a squared-distance query from a
   * point rad units north of the first centre.
   */
  public static void main(String[] argv)
  {
    TestCircEdit tce = new TestCircEdit();

    UTM utm = new UTM(32, true);

    String atType="RangeCircle";
    String name = "MultiCirc1e";
    double centX = 10, centY = 60, rad = 5000.0;
    double[] pt1 = new double[2], pt2 = new double[2];
    pt1[0] = centX; pt1[1] = centY;
    utm.fwd(pt1, pt2);
    pt2[0] += rad;
    utm.inv(pt2, pt2);

    GisMultiCircle gcirc = new GisMultiCircle(atType, name, GisObject.GEO, pt1, pt2,
				   (SelectModel) tce, (MultiCircleEditModel) tce, false, null);

    double[] startPt =  gcirc.getStartPoint(utm);

    double[] endPt = new double[2];

    endPt[0] = startPt[0] + 10000.0;
    endPt[1] = startPt[1];

    gcirc.setEndPoint(endPt, utm);
    gcirc.move(1000.0, 0.0, utm);

    utm.fwd(pt1, pt2);

    float east = (float) pt2[0],
      north = (float) (pt2[1] + rad);
    double distSq = gcirc.getSqMapDist(east, north, null, utm, (Object) tce, 
				       new Point2D.Float(1f, 1f));

    double dist = Math.sqrt(distSq);

    System.out.println("End Test");

  }
  
  /**
   * Prints each request and applies coordinate changes at once through changeCoordinates.
   */
  public static class TestCircEdit implements MultiCircleEditModel
  {
    public void setMultiCircleData(GisMultiCircle gisObj, double cx, double cy, 
		      double dRad, int noCirc)
    {
      System.out.println("Set: cx " + cx + " cy " + cy + " deltaRad " + dRad
			 + " no of circle: " + noCirc);
      gisObj.changeCoordinates(cx,cy, dRad,noCirc);
    }

    public void setSelected(GisLeaf gl, boolean select)
    {
      System.out.println("Set selected" + select);
    }
    
	public void delete(GisLeaf gl) {
		gl.deleteObject();
	}

  }
  
  public int getNumRings()
  {
    return noCircle;
  }

 public EditPanel getEditPanel()
 {
   return edPanel;
 }

}
