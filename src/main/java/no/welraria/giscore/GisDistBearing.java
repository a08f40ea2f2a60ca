/*
 * Represents a measured line from a start point with a distance and bearing, drawn as a straight
 * segment with an arrowhead at its end. The static builders turn start, distance and bearing into
 * a GeneralLine by offsetting the end point in metres; for geographic coordinates that offset is
 * scaled to degrees at the start latitude. The constructors hand that geometry to the superclass
 * and store x, y, dist and bearing. Edits from setEndPoint and move either build a changed copy
 * through makeNew or pass the new values to the DistBearingEditModel, which in TestDistBear
 * applies them through changeCoordinates.
 */
package no.welraria.giscore;

import no.welraria.geo.projection.Ellipsoid;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.util.NiceNumber;
import no.welraria.util.PrintTools;

public class GisDistBearing extends GisLineStatic {

    /**
     * Edit model that receives coordinate changes from newOrSet and set; when it is null,
     * setEndPoint and move do nothing and return null. It is also returned as the transform model.
     */
    private DistBearingEditModel DM;
    private SelectModel EM;

    private boolean selected;  // need for selection
    /**
     * Start point in the object's own coordinate type: projected values for MAP_COORD, or
     * longitude and latitude for GEO_COORD, as the scaling in makeDistBearing shows.
     */
    private double x;
    private double y;
    /**
     * Length in metres, as makeDistBearing treats it.
     */
    private double dist;
    /**
     * Degrees clockwise from north, since sin gives the x offset and cos the y offset. It is
     * reduced by % 360, so it lies strictly between -360 and 360.
     */
    private double bearing;

    /**
     * Tick count passed as aWantTick to makeTwoPointLine; makeAddTicks splits a line into
     * aWantTick - 1 intervals.
     */
    private static int wantTick = 7;
    private EditPanel edPanel;

    public GisDistBearing(String anAttrType, String aName, int aCoordType, double aX,
            double aY,
            double aDist, double aBearing, SelectModel aEM, DistBearingEditModel aDM,
            boolean aSel,
            EditPanel anEdPanel) {
        // The geometry is built by a static call because the superclass constructor needs it
        // before any field of this object is set.
        super(anAttrType, aName, aCoordType,
                makeDistBearing(aX, aY, aDist, aBearing, aCoordType));
        setOtherData(aEM, aDM, aSel, anEdPanel);
        setConfirmationNeeded(false);
        setCoordData(aX, aY, aDist, aBearing);

    }

    public GisDistBearing(ObjectAttribute anObjAttr, String aName, int aCoordType, double aX,
            double aY,
            double aDist, double aBearing, SelectModel aEM, DistBearingEditModel aDM,
            boolean aSel,
            EditPanel anEdPanel) {
        super(anObjAttr, aName, aCoordType,
                makeDistBearing(aX, aY, aDist, aBearing, aCoordType));
        setOtherData(aEM, aDM, aSel, anEdPanel);
        setCoordData(aX, aY, aDist, aBearing);
    }

    public GisDistBearing(String anAttrType, String aName, int aCoordType, double[] startPt,
            double[] endPt,
            SelectModel aEM, DistBearingEditModel aDM, boolean aSel,
            EditPanel anEdPanel) {
        super(anAttrType, aName, aCoordType,
                makeTwoPointLine(startPt[0], startPt[1], endPt[0], endPt[1], aCoordType,
                wantTick));
        setOtherData(aEM, aDM, aSel, anEdPanel);
        // Only the two points are given, so distance and bearing are derived from them to fill the
        // same fields the other constructors set directly.
        setCoordFromPoints(startPt[0], startPt[1], endPt[0], endPt[1], aCoordType);
    }

    public GisDistBearing(ObjectAttribute anObjAttr, String aName, int aCoordType, double[] startPt,
            double[] endPt,
            SelectModel aEM, DistBearingEditModel aDM, boolean aSel,
            EditPanel anEdPanel) {
        super(anObjAttr, aName, aCoordType,
                makeTwoPointLine(startPt[0], startPt[1], endPt[0], endPt[1], aCoordType,
                wantTick));
        setOtherData(aEM, aDM, aSel, anEdPanel);
        setCoordFromPoints(startPt[0], startPt[1], endPt[0], endPt[1], aCoordType);
    }

    private void setOtherData(SelectModel aEM, DistBearingEditModel aDM, boolean aSel,
            EditPanel anEdPanel) {
        setConfirmationNeeded(false);

        this.EM = aEM;
        this.DM = aDM;
        this.selected = aSel;
        this.edPanel = anEdPanel;
    }

    private void setCoordData(double aX, double aY, double aDist, double aBearing) {
        this.x = aX;
        this.y = aY;
        this.dist = aDist;
        // Example: 450 becomes 90. A negative value keeps its sign, so -30 stays -30, and
        // getPrintBearing later turns it into 330.
        this.bearing = aBearing % 360;

    }

    private void setCoordFromPoints(double x1, double y1, double x2, double y2, int coordType) {
        // distBear[0] is the distance and distBear[1] the bearing, in the order setCoordData takes
        // them.
        double[] distBear = GisUtil.calcDistBearing(x1, y1, x2, y2, coordType);
        setCoordData(x1, y1, distBear[0], distBear[1]);
    }

    /**
     * Makes a GeneralLine from start point, distance and bearing
     * 
     * @param aX1
     *            start x
     * @param aY1
     *            start y
     * @param distance
     *            dist meter
     * @param bearing
     *            bearing
     * @param coordType
     *            coordinate type
     * @return the line
     */
    public static GeneralLine makeDistBearing(double aX1, double aY1, double distance,
            double bearing,
            int coordType) {
        // Example in MAP_COORD: bearing 90 and distance 100 give dx = 100 and dy of about 0, so
        // the end point lies 100 units east of the start.
        double radBearing = bearing * (Math.PI / 180.0);
        double dx = distance * Math.sin(radBearing);
        double dy = distance * Math.cos(radBearing);

        if (coordType == GisUtil.GEO_COORD) {
            // The offset is in metres; the Ellipsoid factors at the start latitude aY1 turn it
            // into degrees of longitude and latitude, using that one latitude for the whole line.
            dx = dx * Ellipsoid.getMeterToLongitude(aY1);
            dy = dy * Ellipsoid.getMeterToLatitude(aY1);
            double x2 = dx + aX1;
            double y2 = dy + aY1;
            return makeTwoPointLine(aX1, aY1, x2, y2, coordType, wantTick);
        } else {
            double x2 = dx + aX1;
            double y2 = dy + aY1;
            return makeTwoPointLine(aX1, aY1, x2, y2, coordType, wantTick);
        }
    }

    /**
     * Makes a GeneralLine from two points with an arrow at the end
     * 
     * @param x1
     *            start x
     * @param y1
     *            start y
     * @param x2
     *            end x
     * @param y2
     *            end y
     * @param coordType
     *            coord type
     * @param aWantTick
     *            number of ticks (not used)
     * @return the line
     */
    public static GeneralLine makeTwoPointLine(double x1, double y1, double x2, double y2,
            int coordType,
            int aWantTick) {
        GeneralLine gen = null;

        // Map coordinates get a float-precision path, other types a double one.
        if (coordType == GisUtil.MAP_COORD) {
            gen = new GeneralLine.Float();
        } else {
            gen = new GeneralLine.Double();
        }

        gen.moveTo(x1, y1);
        gen.lineTo(x2, y2);

        // Distance and bearing are recomputed from the points, so the size and direction of the
        // arrow follow the drawn segment, also for the two-point constructors.
        double[] distBear = GisUtil.calcDistBearing(x1, y1, x2, y2, coordType);

        makeAddArrow(gen, distBear[0], distBear[1], x2, y2, coordType);

        return gen;
    }

    /**
     * Adds short cross ticks along the line from its start. The distance is rounded to a nice
     * range, split into aWantTick - 1 parts and rounded again to give tickDelta. Each tick reaches
     * tickDelta / 10 to each side of the line, perpendicular at bearing + 90. Example: with
     * distance 1000 and a tickDelta of 200, nTick = 1000 / 200 + 1 = 6 ticks, at 0, 200 and so on
     * up to 1000.
     */
    private static void makeAddTicks(GeneralLine genLine, int aWantTick, double distance,
            double bearing, double x1, double y1, int coordType) {
        double range = NiceNumber.niceNum(distance, true);
        double tickDelta = NiceNumber.niceNum(range / (aWantTick - 1), true);
        double tickBearing = (bearing + 90) * (Math.PI / 180.0);
        double radBearing = bearing * (Math.PI / 180.0);

        double tickLen = tickDelta / 10;
        int nTick = (int) (distance / tickDelta) + 1;
        double dLx = tickDelta * Math.sin(radBearing);
        double dLy = tickDelta * Math.cos(radBearing);
        // The step along the line and the tick half-width start in metres and are converted to
        // degrees at the start latitude for geographic coordinates.
        if (coordType == GisUtil.GEO_COORD) {
            dLx = dLx * Ellipsoid.getMeterToLongitude(y1);
            dLy = dLy * Ellipsoid.getMeterToLatitude(y1);
        }

        double dTx = tickLen * Math.sin(tickBearing);
        double dTy = tickLen * Math.cos(tickBearing);
        if (coordType == GisUtil.GEO_COORD) {
            dTx = dTx * Ellipsoid.getMeterToLongitude(y1);
            dTy = dTy * Ellipsoid.getMeterToLatitude(y1);
        }

        addTicks(genLine, x1, y1, dLx, dLy, dTx, dTy, nTick);
    }

    private static void addTicks(GeneralLine genLine, double sX, double sY, double dLx,
            double dLy, double dTx, double dTy, int nTick) {
        // Each tick is its own moveTo/lineTo pair, so the ticks are not joined to each other or to
        // the main segment.
        for (int i = 0; i < nTick; i++) {
            double xf = sX + dLx * i;
            double yf = sY + dLy * i;

            genLine.moveTo(xf - dTx, yf - dTy);
            genLine.lineTo(xf + dTx, yf + dTy);
        }
    }

    /**
     * Adds an arrow to the end of the line
     * 
     * @param genLine
     *            the line to add arrow to
     * @param distance
     *            line distance
     * @param bearing
     *            line bearing
     * @param eX
     *            line end x
     * @param eY
     *            line end y
     * @param coordType
     *            coordinate type
     */
    public static void makeAddArrow(GeneralLine genLine, double distance, double bearing,
            double eX,
            double eY, int coordType) {
        // Example: a 1000 m line gives an arrow 50 long reaching back from the tip, with barbs 25
        // to each side of that base point.
        double arrLen = distance * .05;
        // Adding 180 degrees points from the end back toward the start, so the barb bases lie
        // behind the tip on the line.
        double invRadBearing = (bearing + 180.0) * (Math.PI / 180.0);
        double dLx = arrLen * Math.sin(invRadBearing);
        double dLy = arrLen * Math.cos(invRadBearing);
        if (coordType == GisUtil.GEO_COORD) {
            dLx = dLx * Ellipsoid.getMeterToLongitude(eY);
            dLy = dLy * Ellipsoid.getMeterToLatitude(eY);

        }
        double arrWidth = arrLen * .5;
        double arrOutBear = (bearing + 90.0) * (Math.PI / 180.0);
        double dTx = arrWidth * Math.sin(arrOutBear);
        double dTy = arrWidth * Math.cos(arrOutBear);
        if (coordType == GisUtil.GEO_COORD) {
            dTx = dTx * Ellipsoid.getMeterToLongitude(eY);
            dTy = dTy * Ellipsoid.getMeterToLatitude(eY);
        }

        // Draws a V from one barb to the tip and on to the other barb; the moveTo keeps the arrow
        // from being joined to the previous point in the path.
        genLine.moveTo(eX + dLx + dTx, eY + dLy + dTy);
        genLine.lineTo(eX, eY);
        genLine.lineTo(eX + dLx - dTx, eY + dLy - dTy);

    }

    @Override
    public void getMapCoordText(double[] coord, Projection aProj) {
        // Uses the centre of the projected bounds as the text anchor.
        MapBox lMB = getMapBox(aProj);
        coord[0] = lMB.getCenterX();
        coord[1] = lMB.getCenterY();
    }

    /**
     * Returns start point of the line
     * 
     * @return array with start x and y (flat coords)
     */
    public double[] getStartPoint() {
        double[] start = new double[2];
        start[0] = x;
        start[1] = y;
        return start;
    }

    public double getDistance() {
        return dist;
    }

    public double getBearing() {
        return bearing;
    }

    /**
     * Get bearing for printing
     */
    public int getPrintBearing() {
        // Adding 360 lifts the negative values that setCoordData's % 360 can leave, the extra 0.5
        // makes the int cast round to the nearest degree, and the final % 360 maps 360 back to 0.
        // Example: 359.7 gives 720.2, cast to 720, result 0.
        int prBear = (int) (bearing + 360.5);
        return prBear % 360;
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException cnse) {
            // The exception is printed and null is returned to the caller.
            System.err.println(cnse);
        }
        return obj;
    }

    /**
     * Create a copy with new selection state and replace this object with it
     * 
     * @param aSelect
     *            new selection state
     * @return the new line
     */
    public GisDistBearing changeSelection(boolean aSelect) {
        // A clone gets the new selection state instead of this object, and replaceObject puts the
        // clone in place of this one.
        GisDistBearing newLine = (GisDistBearing) clone();
        newLine.selected = aSelect;
        replaceObject(this, newLine);
        return newLine;
    }

    /**
     * Make a new DistBearing
     * 
     * @param aX
     *            new X
     * @param aY
     *            new Y
     * @param aDist
     *            new distance
     * @param aBearing
     *            new bearing
     * @return the new line
     */
    public GisDistBearing makeNew(double aX, double aY, double aDist, double aBearing) {
        // Builds a changed copy without replacing anything. setCoordData changes only the stored
        // values, so the drawn line is rebuilt and set with initSegTypes.
        GisDistBearing newLine = (GisDistBearing) clone();
        newLine.setCoordData(aX, aY, aDist, aBearing);

        GeneralLine genLine = makeDistBearing(aX, aY, aDist, aBearing, this.getCoordType());
        newLine.initSegTypes(genLine, this.getCoordType());
        return newLine;
    }

    /**
     * Make and replace a new coordinate D/B object
     * 
     * @param aX
     *            new X
     * @param aY
     *            new Y
     * @param aDist
     *            new distance
     * @param aBearing
     *            new bearing
     * @return New line
     */
    public GisDistBearing changeCoordinates(double aX, double aY, double aDist, double aBearing) {
        GisDistBearing newLine = makeNew(aX, aY, aDist, aBearing);
        // Unlike makeNew alone, the copy is also put in place through replaceObject.
        replaceObject(newLine);
        return newLine;
    }

    @Override
    public double[] getStartPoint(Projection proj) {
        double[] start = getStartPoint();
        // Geographic start points are projected in place into flat coordinates; map coordinates
        // are already flat and are returned as stored, in a fresh array on each call.
        if (coordType == GisUtil.GEO_COORD) {
            proj.fwd(start, start);
        }
        return start;
    }

    @Override
    public GisLeaf setEndPoint(double[] endPt, Projection proj, boolean makeNew) {
        if (DM == null) {
            return null;
        }

        double[] distBear;

        // The end point arrives in projected coordinates; for geographic objects it is inverted to
        // longitude and latitude so both points share one type. The start stays fixed and only
        // distance and bearing change.
        if (coordType == GisUtil.MAP_COORD) {
            distBear = GisUtil.calcDistBearing(x, y, endPt[0], endPt[1], coordType);
        } else {
            double[] tmpC = new double[2];
            proj.inv(endPt, tmpC);
            distBear = GisUtil.calcDistBearing(x, y, tmpC[0], tmpC[1], coordType);

        }

        return newOrSet(x, y, distBear[0], distBear[1], makeNew);
    }

    @Override
    public GisLeaf move(double dx, double dy, Projection proj, boolean makeNew) {
        if (DM == null) {
            return null;
        }

        double newX;
        double newY;

        if (coordType == GisUtil.MAP_COORD) {
            newX = x + dx;
            newY = y + dy;
        } else {
            // For geographic objects the shift is applied in projected space: the start is
            // projected, moved by dx and dy, and inverted back. Distance and bearing are kept, so
            // the whole line moves with its start.
            double[] tmpC = new double[2];
            tmpC[0] = x;
            tmpC[1] = y;
            proj.fwd(tmpC, tmpC);
            tmpC[0] = tmpC[0] + dx;
            tmpC[1] = tmpC[1] + dy;
            proj.inv(tmpC, tmpC);
            newX = tmpC[0];
            newY = tmpC[1];
        }

        return newOrSet(newX, newY, dist, bearing, makeNew);
    }

    /**
     * With makeNew the caller gets a copy that is not yet in place; otherwise the edit model
     * decides what to do with the values and null is returned.
     */
    private GisDistBearing newOrSet(double x, double y, double aDist, double aBearing,
            boolean makeNew) {
        if (makeNew) {
            return makeNew(x, y, aDist, aBearing);
        } else {
            DM.setDistBearingData(this, x, y, aDist, aBearing);
            return null;
        }
    }

    /**
     * Requires a non-null edit model, since the values go straight to it.
     */
    public void set(double x, double y, double aDist, double aBearing) {
        DM.setDistBearingData(this, x, y, aDist, aBearing);
    }

    @Override
    public String getDisplayString() {
        // Shows the distance in km and in nautical miles, then the bearing as rounded by
        // getPrintBearing.
        return PrintTools.meterToKm(dist) + "/" + PrintTools.meterToNautmile(dist) + " " + PrintTools.bearing(getPrintBearing());
    }

    /**
     * Edit model that logs each call to standard output. setDistBearingData applies the change at
     * once through changeCoordinates, so an in-place edit replaces the object with an updated
     * copy.
     */
    public static class TestDistBear implements DistBearingEditModel {

        public void setDistBearingData(GisDistBearing gisObj, double x, double y, double dist, double bearing) {
            System.out.println("Set: x " + x + " y " + y + " dist " + dist + " bearing " + bearing);
            gisObj.changeCoordinates(x, y, dist, bearing);
        }

        public void setSelected(GisLeaf gl, boolean select) {
            System.out.println("Set selected" + select);
        }

        public void delete(GisLeaf gl) {
            gl.deleteObject();
        }
    }

    @Override
    public TransformModel getTransformModel() {
        return DM;
    }

    @Override
    public SelectModel getSelectModel() {
        return EM;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public EditPanel getEditPanel() {
        return edPanel;
    }
}
