package no.welraria.giscore;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import no.welraria.geo.projection.Ellipsoid;
import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;

/**
  * A GisRectangle is a rectangle given by a start corner, a width along
  * the orientation direction and a height along the creep direction.
  *
  */
public class GisRectangle extends GisLineStatic {
  /** The start corner coords */
  private double cx,cy;
  /**
   * Orientation and creepDir are bearings in degrees, clockwise from north; width runs along
   * orientation and height along creepDir.
   */
  private double width,height,orientation,creepDir;
  boolean canTransform = true;

  public GisRectangle(String anAttrType,String aName,int aCoordType,double aCx,
                      double aCy,double aWidth,double aHeight,
                      double aOrientation,double aCreepDir,
                      SelectModel aEM, RectangleEditModel aCM,boolean aSel) {
    // The outline is built from the arguments before the fields are set, because super must be
    // called first; makeRectangle is static for this reason.
    super(anAttrType,aName,aCoordType,makeRectangle(aCx,aCy,aWidth,aHeight,
                                            aOrientation,aCreepDir,aCoordType));
    setData(aWidth,aHeight,aOrientation,aCreepDir, aCx, aCy);
    setOtherData(aEM, aCM,aSel);
  }
  /** Also sets the canTransform flag */
  public GisRectangle(String anAttrType,String aName,int aCoordType,double aCx,
      double aCy, double aWidth, double aHeight,
      double aOrientation, double aCreepDir,
      SelectModel aEM, RectangleEditModel aCM, boolean aSel,
      boolean aCanEdit) {
    this(anAttrType, aName, aCoordType, aCx, aCy, aWidth, aHeight,
    aOrientation, aCreepDir, aEM, aCM, aSel);
    // Set after the delegated constructor, so it overrides the default true.
    canTransform = aCanEdit;
  }

  public GisRectangle(ObjectAttribute anAttrType,String aName,int aCoordType,double aCx1,
                      double aCy1,double aWidth,double aHeight,
                      double aOrientation,double aCreepDir,SelectModel aEM,
                      RectangleEditModel aCM,boolean aSel) {
    super(anAttrType,aName,aCoordType,makeRectangle(aCx1,aCy1,aWidth,aHeight,
                                                    aOrientation,aCreepDir,aCoordType));
    setData(aWidth,aHeight,aOrientation,aCreepDir, aCx1, aCy1);
    setOtherData(aEM, aCM, aSel);
  }

  public GisRectangle(ObjectAttribute anAttrType, String aName, int aCoordType,
      double aCx, double aCy, double aWidth, double aHeight,
      int aOrientation, int aCreepDir,
      SelectModel aEM, RectangleEditModel aCM, boolean aSel,
      boolean aCanEdit) {
    // The int angles widen to double, so this delegates to the ObjectAttribute constructor that
    // takes double angles.
    this(anAttrType, aName,aCoordType,aCx,aCy,aWidth,aHeight,
        aOrientation,aCreepDir,aEM,aCM,aSel);
    canTransform = aCanEdit;
  }

  private void setData(double aWidth, double aHeight, double aOrientation, double aCreepDir, double aCx1, double aCy1) {
    width = aWidth;
    height = aHeight;
    orientation = aOrientation;
    creepDir = aCreepDir;
    cx = aCx1;
    cy = aCy1;
  }

  private void setOtherData(SelectModel aEM, RectangleEditModel aCM, boolean aSel) {
    // Rectangle edits are never confirmed.
    setConfirmationNeeded(false);
    EM = aEM;
    CM = aCM;
    selected = aSel;
  }

  /** Creates a clone of this object. <BR>
  */
  public Object clone() {
    Object obj = null;
    try {
        // The copy is shallow, so EM, CM and the outline are shared with the original until
        // replaced.
        obj = super.clone();
    } catch (CloneNotSupportedException cnse) {
        System.err.println(cnse); // It's not supposed to happen
    }

    return obj;
  }

/**
 * Sets the endpoint of the rectangle but the main diagonal
 * must follow the orientation and creepDir.
 *
 * If makeNew is true a new object is returned. Otherwise the
 * change is passed to the edit model and null is returned.
 *
 * @param endPt new endpoint to set
 * @param proj used when converting from Map to Geographic
 * @param makeNew true if new object should be created
 */
  public GisLeaf setEndPoint(double[] endPt, Projection proj, boolean makeNew) {
    // Without an edit model the rectangle is read-only, so the method returns null even when
    // makeNew is true.
    if (CM == null)
      return null;   // Not allowed to set data

    // Defaults to endPt unchanged when proj is null, so endPt is then taken to be geographic
    // already.
    double[] geoC = {endPt[0],endPt[1]};
    if (proj != null) {
      // Converts endPt from map to geographic and writes the result into geoC.
      proj.inv(endPt,geoC);
    }
    double ori_rad = Math.toRadians(orientation);
    double cre_rad = Math.toRadians(creepDir);

    // Unit vectors as (east, north) for a compass bearing: sin gives the east part and cos the
    // north part.
    double[] ori_vect = {Math.sin(ori_rad),Math.cos(ori_rad)};
    double[] cre_vect = {Math.sin(cre_rad),Math.cos(cre_rad)};
    double[] diag_vect = {geoC[0] - cx,geoC[1] - cy};

    // Both scale factors are taken at the start corner's latitude, a flat local approximation.
    double lat = cy;
    double la2m = Ellipsoid.getLatitudeToMeter(lat);	// meter/deg. latitude
    double lo2m = Ellipsoid.getLongitudeToMeter(lat); // meter/deg. longitude
    // Turns the degree offset into meters so it can be compared with width and height.
    diag_vect[0] *= lo2m;
    diag_vect[1] *= la2m;

    // The new width is the diagonal's projection onto the orientation direction. For example,
    // orientation 90 with an offset of 300 m east and 50 m north gives a width of 300.
    double new_w = ori_vect[0] * diag_vect[0] + ori_vect[1] * diag_vect[1];
    // Clamped to 1 m so the division below cannot blow up, whether the point lands on the start
    // edge or behind it.
    if (Math.abs(new_w) < 1.0)
      new_w = 1.0;
    // Keeps the area constant: 5000 x 5000 with a new width of 10000 gives a height of 2500.
    double new_h = (width * height) / new_w;
    return newOrSet(cx,cy,new_w,new_h,orientation, creepDir,makeNew);
  }

  /**
   * Sets the rotation of this object.
   * @param angle New angle in degrees
   */
  public void setRotation(double angle) {
    // The cast truncates the angle to whole degrees. This passes only the new orientation and
    // leaves creepDir unchanged, so unlike setRotationAndCopy it does not keep the offset between
    // the two. This also fails if CM is null.
    CM.setRectangleData(this,cx,cy,width,height,(int) angle);
  }

  /** Makes a rectangle rotated around the center of the
   *  bounding box of the object
   */
  public GisLeafModel setRotationAndCopy(double angle) {
    double diffCreeP = creepDir - orientation;
    GeneralLine gl = getGeneralLine();
    // Rotation needed, kept in 0..360, for example orientation 350 and angle 10 gives 20.
    double delta_angle = (angle - orientation + 360.0) % 360.0;

    // Rotate the start point around the center in order to find the new start.
    Point2D p_start = gl.getPoint(0);
    double px = p_start.getX();
    double py = p_start.getY();
    Rectangle2D bb = gl.getRectangle2D();
    double centX = bb.getCenterX();
    double centY = bb.getCenterY();

    // The start corner is rotated about the bounding box centre, so the whole rectangle turns
    // about that centre.
    double[] pxpy = GisUtil.rotatePos(px,py,centX,centY,delta_angle,getCoordType());
    // Keeps the angle between creep and orientation: orientation 200, creep 290, new angle 10
    // gives a creep of 100.
    double newCreep = (diffCreeP + angle) % 360.0;
    // Built with this object's coordinate type and unselected.
    GisRectangle rect = new GisRectangle(objAttr,name,getCoordType(),pxpy[0],pxpy[1],
        width,height,angle,newCreep,EM,CM,false);
    return rect;
  }

  /**
   * Rotation is always OK.
   */
  public boolean canRotate() {
    return true;
  }

  /**
   * Create a clone and set the selection to aSelected. Replace this object
   * in the Object list.
   */
  public GisRectangle changeSelection(boolean aSelect) {
    GisRectangle newLine = (GisRectangle) clone();
    newLine.selected = aSelect;
    // The clone takes this object's place in the list, since callers expect a new instance rather
    // than a change in place.
    replaceObject(this,newLine);
    return newLine;
  }

  /**
   * Call this method to see if you can transform this GisRect.
   */
  public boolean canTransform() {
    return canTransform;
  }

  /**
   * Call this method to see if you can move this object.
   */
  public boolean canMove() {
    return true; // Moving is allowed here.
  }

  /**
   * Move the leaf.
   * @param dx Move difference in x in a projection coordinate system.
   * @param dy Move difference in y in a projection coordinate system.
   */
  public GisLeaf move(double dx, double dy, Projection proj, boolean makeNew) {
    if (CM == null) {
      return null;
    }

    double newX,newY;
    // Map coordinates move directly. Geographic ones go through the projection so that dx and dy
    // stay in map units.
    if (coordType == GisUtil.MAP_COORD) {
      newX = cx + dx;
      newY = cy + dy;
    } else { // Map Coordinated transformed to geo when needed.
      double[] tmpC = new double[2];
      tmpC[0] = cx;
      tmpC[1] = cy;
      // Reuses one array for input and output, so the projection must cope with in-place
      // conversion.
      proj.fwd(tmpC,tmpC);        // Geo -> map
      tmpC[0] += dx;
      tmpC[1] += dy;
      proj.inv(tmpC,tmpC);        // - > Geo again
      newX = tmpC[0];
      newY = tmpC[1];
    }

    return newOrSet(newX,newY,width,height,getOrientation(), getCreepDir(), makeNew);
  }

  private GisRectangle newOrSet(double x, double y,double width,double height,
                                double orientation, double creepDir,
                                boolean makeNew) {
      GisRectangle g = null;

      // With makeNew false the change goes to CM and null is returned, so the caller must not use
      // the result. creepDir is not passed in that case.
      if (makeNew) {
        g = makeNew(x,y,width,height,orientation, creepDir);
      } else {
        CM.setRectangleData(this,x,y,width,height,orientation);
      }

      return g;
   }

   public double getOrientation(){
       return orientation;
   }

   private GisRectangle makeNew(double aCx,
                       double aCy,
                       double aWidth,
                       double aHeight,
                       double aOrientation,
                       double aCreepDir){
     // The clone still holds the old outline, so the segment types must be rebuilt from the new
     // shape.
     GisRectangle newLine = (GisRectangle) clone();
     newLine.setData(aWidth, aHeight, aOrientation, aCreepDir, aCx, aCy);
     GeneralLine genLine = makeRectangle(aCx,
                                         aCy,
                                         aWidth,
                                         aHeight,
                                         aOrientation,
                                         aCreepDir,
                                         getCoordType());
     // Must reset segment types
     newLine.initSegTypes(genLine,getCoordType());
     return newLine;
   }
  /**
   * Gets the coordinate for display in a textbox. (In the map view)
   * @param coord The coordinate
   * @param aProj Used if coord conversion is needed.
   */
  public void getMapCoordText(double[] coord, Projection aProj) {
    coord[0] = cx;
    coord[1] = cy;
    if (coordType == GisUtil.GEO_COORD) { // If a projection is needed
      aProj.fwd(coord, coord);
    }
  }

  /**
   * Returns the start corner in map coordinates.
   */
  public double[] getStartPoint(Projection proj) {
    double[] start = {cx, cy};
    if (coordType == GisUtil.GEO_COORD) {
      proj.fwd(start, start);
    }
    return start;
  }

  /** Returns the edit model used as transform model.
   */
  public TransformModel getTransformModel() {
    return CM;
  }


  /** Returns the select model.
   */
  public SelectModel getSelectModel() {
    return EM;
  }

  /** Returns true if this object is selected.
   */
  public boolean isSelected() {
    return selected;
  }

  private SelectModel EM;
  private RectangleEditModel CM;
  private boolean selected;

  public static void main(String[] argv) {
    TestCircEdit tce = new TestCircEdit();
    UTM utm = new UTM(32,true);
    String atType = "RangeRectangle";
    String name = "circ1";
    double centX = 10.0;
    double centY = 60.0;
    double rad = 5000.0;
    double pt1[] = new double[2];
    double pt2[] = new double[2];
    pt1[0] = centX;
    pt1[1] = centY;
    utm.fwd(pt1,pt2);
    pt2[0] += rad;
    utm.inv(pt2,pt2);
    GisRectangle gRect =new GisRectangle(atType,name,GisUtil.GEO_COORD,
                                         pt1[0],pt1[1],5000.0,5000.0,200.0,290.0,tce,tce,true);

     double[] startPt = gRect.getStartPoint(utm);
     double[] endPt = new double[2];
     endPt[0] = startPt[0] + 5000.0;
     endPt[1] = startPt[1];
     gRect.setEndPoint(endPt, utm);

     gRect.move(1000.0,0.0,utm);

    utm.fwd(pt1,pt2);
    float east = (float) pt2[0];
    float north = (float) (pt2[1] + rad);
    double distSq = gRect.getSqMapDist(east,north,null,utm,tce,new Point2D.Float(1.0f,1.0f));
    double dist = Math.sqrt(distSq);
    System.out.println("End Test");
  }

    public double getCreepDir() {
        return creepDir;
    }

  public static GeneralLine makeRectangle(double aCx,
                                          double aCy,
                                          double aWidth,
                                          double aHeight,
                                          double aOrientation,
                                          double aCreepDir,
                                          int aCoordType){
    double newP[];
    GeneralLine gl = new GeneralLine.Double();
    gl.moveTo(aCx,aCy);
    newP = GisUtil.makeEndPoint(aCx,aCy,aWidth,aOrientation,aCoordType);
    gl.lineTo(newP[0],newP[1]);
    newP = GisUtil.makeEndPoint(newP[0],newP[1],aHeight,aCreepDir,aCoordType);
    gl.lineTo(newP[0],newP[1]);
    // The assignment only changes the local parameter; the third side runs against the orientation
    // to return parallel to the first. The fourth side closes back to the start corner.
    newP = GisUtil.makeEndPoint(newP[0],newP[1],aWidth,(aOrientation+=180)%360,aCoordType);
    gl.lineTo(newP[0],newP[1]);
    gl.lineTo(aCx,aCy);
    return gl;
  }

  public static class TestCircEdit implements RectangleEditModel {

    public void setRectangleData(GisRectangle gisObj,double cx, double cy, double radius) {
      System.out.println("Set: cx " + cx + " cy " + cy + " radius " + radius);
    }

    public void setRectangleData(GisRectangle aGisRectangle, double aCx,
                                 double aCy, double aWidth, double aHeight,
                                 double orientation) {
    }


    public void setSelected(GisLeaf gl, boolean select) {
      System.out.println("Set selected" + select);
    }


    public void delete(GisLeaf gl) {
      gl.deleteObject();
    }

  }

}
