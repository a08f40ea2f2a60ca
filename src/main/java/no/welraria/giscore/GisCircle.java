/*
 * Models a circle as a drawable line figure: every constructor builds its outline with
 * GeneralLine.makeCircle, then stores the center, radius and edit models separately. The radius is
 * measured from the center, in meters for GEO_COORD and in map units otherwise. Edits such as
 * move, setEndPoint and changeCoordinates never change the figure in place. They either return a
 * cloned circle with a rebuilt outline or pass the new center and radius to the CircleEditModel,
 * which decides what to do. The selection flag is changed the same way, through a clone that
 * replaces this object.
 */
package no.welraria.giscore;

import java.awt.geom.Point2D;

import no.welraria.geo.projection.Ellipsoid;
import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;
import no.welraria.util.PrintTools;

public class GisCircle extends GisLineStatic
{
    /**
     * Passed to makeCircle each time the outline is rebuilt, so copies keep the original's choice.
     */
    private boolean        drawCenter         = true;
    
    /**
     * Edit model that receives the new center and radius; when it is null, move and setEndPoint
     * return null and do nothing.
     */
    private CircleEditModel CM;
    private SelectModel     EM;
    private boolean         selected;
    /**
     * Center and radius in the circle's coordinate type, kept apart from the outline so edits can
     * recompute it.
     */
    private double        cx;
    private double        cy;
    private double        radius;

    /**
     * True by default; only the constructor taking aCanEdit sets it to another value.
     */
    boolean canTransform = true;

    private EditPanel edPanel;
    
    // ********************************** Constructere *************************************** //

    public GisCircle(String anAttrType, String aName, int aCoordType, double aCx, double aCy, double aRadius, SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,final boolean aDrawCenter)
    {
        // The outline must be built inside the super call, so the center and radius are stored
        // only afterwards.
        super(anAttrType, aName, aCoordType, GeneralLine.makeCircle(aCx, aCy, aRadius, aCoordType,aDrawCenter));
        setOtherData(aEM, aCM, aSel, anEdPanel,aDrawCenter);
        setCoordData(aCx, aCy, aRadius);
    }

    public GisCircle(ObjectAttribute anObjAttr, String aName, int aCoordType, double aCx, double aCy, double aRadius, SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,final boolean aDrawCenter, final boolean aCanEdit)
    {
    	// Runs the full ObjectAttribute constructor first, then overrides the transform flag.
    	this(anObjAttr,aName, aCoordType, aCx, aCy, aRadius, aEM, aCM, aSel, anEdPanel,aDrawCenter);
    	canTransform = aCanEdit;
    }

    
    public GisCircle(ObjectAttribute anObjAttr, String aName, int aCoordType, double aCx, double aCy, double aRadius, SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,final boolean aDrawCenter)
    {
        super(anObjAttr, aName, aCoordType, GeneralLine.makeCircle(aCx, aCy, aRadius, aCoordType,aDrawCenter));
        setOtherData(aEM, aCM, aSel,anEdPanel,aDrawCenter);
        setCoordData(aCx, aCy, aRadius);
    }

    public GisCircle(String anAttrType, String aName, int aCoordType, double p1[], double p2[], SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,final boolean aDrawCenter)
    {
        // p1 is the center and p2 a point on the rim; the radius is computed twice from the same
        // inputs, once for the outline and once for the stored value.
        super(anAttrType, aName, aCoordType, GeneralLine.makeCircle(p1[0], p1[1], calcRad(p1[0], p1[1], p2[0], p2[1], aCoordType), aCoordType,aDrawCenter));
        setOtherData(aEM, aCM, aSel,anEdPanel,aDrawCenter);
        setCoordData(p1[0], p1[1], calcRad(p1[0], p1[1], p2[0], p2[1], aCoordType));
    }

    public GisCircle(ObjectAttribute anObjAttr, String aName, int aCoordType, double p1[], double p2[], SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,final boolean aDrawCenter)
    {
        super(anObjAttr, aName, aCoordType, GeneralLine.makeCircle(p1[0], p1[1], calcRad(p1[0], p1[1], p2[0], p2[1], aCoordType), aCoordType,aDrawCenter));
        setOtherData(aEM, aCM, aSel,anEdPanel,aDrawCenter);
        setCoordData(p1[0], p1[1], calcRad(p1[0], p1[1], p2[0], p2[1], aCoordType));
    }

    private void setOtherData(SelectModel aEM, CircleEditModel aCM, boolean aSel,EditPanel anEdPanel,boolean drawCenter)
    {
        // Every circle is created with confirmation turned off.
        setConfirmationNeeded(false);
        this.EM = aEM;
        this.CM = aCM;
        this.selected = aSel;
        this.edPanel = anEdPanel;
        this.drawCenter = drawCenter;
    }

    /**
     * Distance from the center to a rim point. For GEO_COORD, degree differences are scaled to
     * meters with the factors at the center's latitude aCy; otherwise plain map units are used.
     * Example: center (0,0) and rim (3,4) in map units give sqrt(9+16) = 5.
     */
    public static double calcRad(double aCx, double aCy, double aRx, double aRy, int aCoordType)
    {
        double dx = aRx - aCx;
        double dy = aRy - aCy;
        if (aCoordType == GisUtil.GEO_COORD)
        {
            dx = Ellipsoid.getLongitudeToMeter(aCy) * dx;
            dy = Ellipsoid.getLatitudeToMeter(aCy) * dy;
        }
        return Math.sqrt(dx * dx + dy * dy);
    }

    private void setCoordData(double aCx, double aCy, double aRadius)
    {
        this.cx = aCx;
        this.cy = aCy;
        this.radius = aRadius;
    }

    /**
     * Draws four tick segments where the circle crosses its axes, right, left, top and bottom, at
     * offsets dX and dY. Horizontal ticks have half-length tX and vertical ticks tY.
     */
    private static void addMarks(GeneralLine genLine, double cX, double cY, double dX, double dY, double tX, double tY)
    {
        genLine.moveTo(cX + dX - tX, cY);
        genLine.lineTo(cX + dX + tX, cY);
        genLine.moveTo(cX - dX - tX, cY);
        genLine.lineTo(cX - dX + tX, cY);
        genLine.moveTo(cX, cY + dY - tY);
        genLine.lineTo(cX, cY + dY + tY);
        genLine.moveTo(cX, cY - dY - tY);
        genLine.lineTo(cX, cY - dY + tY);
    }

    /**
     * Returns a new array on each call, so callers such as getStartPoint can project into it in
     * place.
     */
    public double[] getCenterPoint()
    {
        double cent[] = new double[2];
        cent[0] = cx;
        cent[1] = cy;
        return cent;
    }
    
    public String getDisplayString()
    {
        // Radius passed through PrintTools in two units, joined with a slash.
        return PrintTools.meterToKm(radius)+"/"+PrintTools.meterToNautmile(radius);
    }

	/**
	 * Returnerer sirkelens radius
	 */
	public double getRadius() {
		return radius;
	}

    // *********************** Funksjoner som formidler om objektet kan flyttes (ved editering) **************************** //

    public Object clone()
    {
        // Shallow copy; if cloning fails the error is printed and null is returned.
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException cnse) {
            System.err.println(cnse);
        }
        return obj;
    }

    public GisCircle changeSelection(boolean aSelect)
    {
        // The original keeps its flag; replaceObject receives both the old and the new object.
        GisCircle newLine = (GisCircle) clone();
        newLine.selected = aSelect;
        replaceObject(this, newLine);
        return newLine;
    }

    public boolean canTransform()
    {
        return canTransform;
    }
    
    public boolean canMove()
    {
        return true;
    }

    /**
     * The copy is not registered anywhere; the caller decides whether to replace the original with
     * it.
     */
    private GisCircle makeNew(double aCx, double aCy, double aRadius)
    {
        GisCircle newLine = (GisCircle) clone();
        newLine.setCoordData(aCx, aCy, aRadius);
        GeneralLine genLine = GeneralLine.makeCircle(aCx, aCy, aRadius, getCoordType(),drawCenter);
        newLine.initSegTypes(genLine, getCoordType());
        return newLine;
    }

    public GisCircle changeCoordinates(double aCx, double aCy, double aRadius)
    {
        GisCircle newLine = makeNew(aCx, aCy, aRadius);
        replaceObject(newLine);
        return newLine;
    }

    /**
     * Result is in projection coordinates: geographic centers are projected forward, map centers
     * are returned unchanged.
     */
    public double[] getStartPoint(Projection proj)
    {
        double start[] = getCenterPoint();
        if (coordType == GisUtil.GEO_COORD)
            proj.fwd(start, start);
        return start;
    }

    /**
     * endPt is in projection coordinates. The center stays fixed and only the radius changes; for
     * geographic circles the point is first inverted to geographic coordinates so calcRad measures
     * in meters.
     */
    public GisLeaf setEndPoint(double endPt[], Projection proj, boolean makeNew)
    {
        if (CM == null)
            return null;
        double newRad;
        if (coordType == GisUtil.MAP_COORD)
            newRad = calcRad(cx, cy, endPt[0], endPt[1], coordType);
        else
        {
            double tmpC[] = new double[2];
            proj.inv(endPt, tmpC);
            newRad = calcRad(cx, cy, tmpC[0], tmpC[1], coordType);
        }
        return newOrSet(cx, cy, newRad, makeNew);
    }

    /**
     * dx and dy are projection units. A geographic center is projected, shifted and inverted back,
     * so the shift is exact in the map plane. Map example: center (100,200) with dx 10 and dy -5
     * becomes (110,195). The radius is kept.
     */
    public GisLeaf move(double dx, double dy, Projection proj, boolean makeNew)
    {
        if (CM == null)
            return null;
        double newX, newY;
        if (coordType == GisUtil.MAP_COORD)
        {
            newX = cx + dx;
            newY = cy + dy;
        } else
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
        return newOrSet(newX, newY, radius, makeNew);
    }

    /**
     * With makeNew set, returns a detached copy. Otherwise it hands the data to the edit model and
     * returns null.
     */
    private GisCircle newOrSet(double x, double y, double rad, boolean makeNew)
    {
        if (makeNew)
            return makeNew(x, y, rad);
        else
        {
            CM.setCircleData(this, x, y, rad);
            return null;
        }
    }

    public void setModel(double x, double y, double rad)
    {
        // Same as the model branch of newOrSet, but without the null check on CM.
        CM.setCircleData(this, x, y, rad);
    }

    /**
     * coord must hold at least two elements; the center is written into it, projected when
     * geographic.
     */
    public void getMapCoordText(double coord[], Projection aProj)
    {
        coord[0] = cx;
        coord[1] = cy;
        if (coordType == GisUtil.GEO_COORD)
            aProj.fwd(coord, coord);
    }

    public TransformModel getTransformModel()
    {
        return CM;
    }

    public SelectModel getSelectModel()
    {
        return EM;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Edit model that prints each change and applies it at once by replacing the circle with a
     * copy.
     */
    public static class TestCircEdit implements CircleEditModel
    {
        public void setCircleData(GisCircle gisObj, double cx, double cy, double radius)
        {
            System.out.println("Set: cx " + cx + " cy " + cy + " radius " + radius);
            gisObj.changeCoordinates(cx, cy, radius);
        }

        public void setSelected(GisLeaf gl, boolean select)
        {
            System.out.println("Set selected" + select);
        }

        public void delete(GisLeaf gl)
        {
            gl.deleteObject();
        }
    }

    /**
     * Builds a circle whose rim point lies 5000 projection units east of the center. It then moves
     * the rim through setEndPoint, shifts the circle 1000 east and measures the squared map
     * distance from a point 5000 north of the first center.
     */
    public static void main(String argv[])
    {
        TestCircEdit tce = new TestCircEdit();
        UTM utm = new UTM(32, true);
        String atType = "RangeCircle";
        String name = "circ1";
        double centX = 10. * 1.;
        double centY = 60. * 1.;
        double rad = 5000.;
        double pt1[] = new double[2], pt2[] = new double[2];
        pt1[0] = centX;
        pt1[1] = centY;
        utm.fwd(pt1, pt2);
        pt2[0] += rad;
        utm.inv(pt2, pt2);
        GisCircle gcirc = new GisCircle(atType, name, 1, pt1, pt2, tce, tce, false,null,true);
        double startPt[] = gcirc.getStartPoint(utm);
        double endPt[] = new double[2];
        double dx = 5000.;
        double dy = 0;
        endPt[0] = startPt[0] + dx;
        endPt[1] = startPt[1] + dy;
        gcirc.setEndPoint(endPt, utm);
        dx = 1000.;
        dy = 0;
        gcirc.move(dx, dy, utm);
        utm.fwd(pt1, pt2);
        float east = (float) pt2[0];
        float north = (float) pt2[1];
        north += rad;
        double distSq = gcirc.getSqMapDist(east, north, null, utm, tce, new Point2D.Float(1.0f, 1.0f));
        double dist = Math.sqrt(distSq);
        System.out.println("End Test");
    }

	@Override
	public EditPanel getEditPanel() {
		return this.edPanel;
	}
}
