package no.welraria.giscore;

import java.awt.geom.AffineTransform;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;

/**
 * This class specialise the GisLine with extra attributes containing
 * information related to editing and selection.
 */
public class GisLineEdit extends GisLineStatic {

    private LineEditModel LM;
    private SelectModel EM;
    private boolean selected;

    private EditPanel edPanel;

    public GisLineEdit(String anAttrType, String aName, int aCoordType, GeneralLine genLine, 
                       SelectModel aEM, LineEditModel aLM, boolean aSel) {
        super(anAttrType, aName, aCoordType, genLine);
        setOtherData(aEM, aLM, aSel, null);
    }

/**
 *  Constructor for the GisLineEdit object
 *
 * @param  anObjAttr  Object attribute
 * @param  aName  Objects name
 * @param  aCoordType  Coordinate type
 * @param  genLine the general line
 * @param  aEM the select model
 * @param  aLM the line edit model
 * @param  aSel Is the element selected or not
 * @param  anEdPanel corrresponding edit panel
 */
    public GisLineEdit(ObjectAttribute anObjAttr, String aName, int aCoordType, GeneralLine genLine, 
                       SelectModel aEM, LineEditModel aLM, boolean aSel, EditPanel anEdPanel ) {
        super(anObjAttr,aName, aCoordType, genLine);
        setOtherData(aEM, aLM, aSel, anEdPanel);
    }

/**
 *  Constructor for the GisLineEdit object
 *
 * @param  anObjAttr  Object attribute
 * @param  aName  Objects name
 * @param  aCoordType  Coordinate type
 * @param  pt1  center of the rectangle
 * @param  pt2  a corner of the rectangle
 * @param  aEM the select model
 * @param  aLM the line edit model
 * @param  aSel Is the element selected or not
 * @param  anEdPanel corrresponding edit panel
 */
    public GisLineEdit(ObjectAttribute anObjAttr, String aName, int aCoordType, 
            double[] pt1, double [] pt2, 
                       SelectModel aEM, LineEditModel aLM, boolean aSel, EditPanel anEdPanel ) {
        super(anObjAttr,aName, aCoordType, makeGenLine(pt1, pt2));
        
        setOtherData(aEM, aLM, aSel, anEdPanel);
    }
    
 /**
 *  Constructor for the GisLineEdit object
 *
 * @param  anAttrType  Attribute type
 * @param  aName  Objects name
 * @param  aCoordType  Coordinate type
 * @param  pt1  center of the rectangle
 * @param  pt2  a corner of the rectangle
 * @param  aEM the select model
 * @param  aLM the line edit model
 * @param  aSel Is the element selected or not
 * @param  anEdPanel corrresponding edit panel
 */
    public GisLineEdit(String anAttrType, String aName, int aCoordType, 
            double[] pt1, double [] pt2, 
                       SelectModel aEM, LineEditModel aLM, boolean aSel, EditPanel anEdPanel ) {      
        super(anAttrType,aName, aCoordType, makeGenLine(pt1, pt2));
        
        setOtherData(aEM, aLM, aSel, anEdPanel);
    }
    
     // Closed rectangle centered at pt1 with half sizes |pt2 - pt1|.
     private static GeneralLine makeGenLine(double[] pt1, double [] pt2) {
            double dx = Math.abs(pt2[0] - pt1[0]);
            double dy = Math.abs(pt2[1] - pt1[1]);
            double x = pt1[0] - dx;
            double y = pt1[1] - dy;
            MapBox lMbox =  new MapBox(x, y, dx*2 , dy*2);
            double[] cords = lMbox.getCornerPoints(false);
    
            GeneralLine genLine = new GeneralLine.Double();
            
            genLine.moveTo(cords[0], cords[1]);
            
            // Starts at 1 because the first corner was already used by moveTo; the loop visits
            // every remaining (x, y) pair in cords.
            for (int i = 1; i < cords.length/2; i++) {
               genLine.lineTo(cords[i*2], cords[i*2+1]);
            }
            
            // Closing the path makes the line a polygon, so the isClosed taken from it in
            // initSegTypes is true.
            genLine.closePath();
            
            return genLine;
        }

     private void setOtherData(SelectModel aEM, LineEditModel aLM, 
                              boolean aSel, EditPanel anEdPanel) {
        EM = aEM;
        LM = aLM;
        selected = aSel;  
        edPanel = anEdPanel;
    }

    /**
     * A failed super.clone is only printed, so this returns null in that case, and the casts in
     * changeSelection and makeNew then yield a null GisLineEdit.
     */
    @Override
    public Object clone() {
       Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException cnse) {
            System.err.println(cnse);
        }
        return obj;
    }

     /** 
     * New point is inserted after point "index" and starting numbering from 0.
     *  
     * @param index - index of the old point to which new point is connected
     * @param newEast east map coordinate of the new point
     * @param newNorth north map coordinate of the new point
     */ 
    public void insertPoint(int index, double newEast, double newNorth, Projection aProj) {
        // Point editing works on coordinate indices, which only match point indices when every
        // segment is a straight line; curves are rejected up front.
        if (!onlyStraightLines()) 
           throw new RuntimeException(" Only edit straight lines ");
        
        GeneralLine genLine = getGeneralLine(); 
        
        // The new point is given in map coordinates; for a line stored in geographic coordinates
        // it is converted back with the inverse projection before insertion.
        if (coordType == GisUtil.MAP_COORD) genLine.insertLineTo(index, newEast, newNorth);
        else {
           double[] tmpC = new double[2];
           tmpC[0] = newEast; tmpC[1] = newNorth;
           // Input and output are the same array, so tmpC holds the geographic point after this
           // call.
           aProj.inv(tmpC, tmpC);
           genLine.insertLineTo(index, tmpC[0], tmpC[1]);    
        }
        
        // The line itself is not changed here; the new coordinates go through the line edit model,
        // which decides how to apply them. A null model throws here.
        LM.setCoordinates(this, genLine);
    }

    /** 
     * Point at position "index" is replaced.
     *  
     * @param index index of the point to replace
     * @param newEast east map coordinate of the new point
     * @param newNorth north map coordinate of the new point
     */ 
    public void replacePoint(int index, double newEast, double newNorth, Projection aProj) {
        if (!onlyStraightLines()) 
           throw new RuntimeException(" Only edit straight lines ");
        
        GeneralLine genLine = getGeneralLine(); 
        
        // Same rule as insertPoint: map coordinates are used as they are for coordType 2,
        // otherwise projected back to geographic first.
        if (coordType == GisUtil.MAP_COORD) genLine.replacePoint(index, newEast, newNorth);
        else {
           double[] tmpC = new double[2];
           tmpC[0] = newEast; tmpC[1] = newNorth;
           aProj.inv(tmpC, tmpC);
           genLine.replacePoint(index, tmpC[0], tmpC[1]);   
        }
        
        LM.setCoordinates(this, genLine);
    }

    /** 
     * Start numbering of points from zero
     *  
     * @param index index of the point to delete
     */ 
    public void deletePoint(int index) {
        if (!onlyStraightLines()) 
           throw new RuntimeException(" Only edit straight lines ");
        
        GeneralLine genLine = getGeneralLine(); 
        genLine.removePoint(index);
        
        LM.setCoordinates(this, genLine);
    }

    /** 
     * Returns the center of the bounding box of the line points in map coordinates,
     * or null if there is no line edit model.
     */ 
    @Override
    public double[] getStartPoint(Projection proj) {
        // Without a line edit model the line cannot be transformed, so no reference point is
        // given.
        if (LM == null) return null;
    
        double[] start = new double[2];
        MapBox lMbox =  getMapBox(proj);
        
        start[0] = lMbox.getCenterX();
        start[1] = lMbox.getCenterY();
        
        return start;
    }
 
    /**
    * Modify its coordinates without changing its class. 
    */     
    @Override
    protected GisLeaf move(double dx, double dy, Projection proj, boolean makeNew) {
        
        AffineTransform matr = new AffineTransform();
        
        matr.translate(dx, dy);
        
        return apply2DTransform(matr, proj, makeNew);
    }

    /** 
     * Scales the line around the center of its bounding box so that the
     * bounding box corner closest to endPt is moved to endPt.
     * 
     * @param endPt   - new position of the corner
     */ 
    @Override
    protected GisLeaf setEndPoint(double[] endPt, Projection proj, boolean makeNew) {

        // The corner that moves is the one closest to endPt, and the center stays fixed. Each axis
        // is scaled by the ratio of new to old distance from the center.
        if (LM == null) return null;
        GisShape gs = getGisShape(proj);
        // in map coordinates
        MapBox lMbox = gs.getBoundingBox();
        
        double cx = lMbox.getCenterX();
        double cy = lMbox.getCenterY() ;
        double[] pts = lMbox.getCornerPoints(false);
        
        // find the closest rectangle's corner.
        
        double minDistSq = ptPtDistSq(endPt[0], endPt[1], pts[0], pts[1]);
        double endX = pts[0];
        double endY = pts[1];
      
        // Corners 1 to 3 are compared against corner 0, which is the starting best match; a strict
        // less-than keeps the earlier corner on ties.
        for (int i = 1; i < 4; i++) {
            double distSq = ptPtDistSq(endPt[0], endPt[1], pts[i*2], pts[i*2+1]);
            if (distSq < minDistSq) {
               endX = pts[i*2];
               endY = pts[i*2+1];
               minDistSq = distSq;
            }
        }
        
        AffineTransform matr = new AffineTransform();
       
        double dxOld = Math.abs(lMbox.getCenterX() - endX);
        double dyOld = Math.abs(lMbox.getCenterY() - endY);
        double dxNew = Math.abs(lMbox.getCenterX() - endPt[0]);
        double dyNew = Math.abs(lMbox.getCenterY() - endPt[1]);
        // A box with zero width or height gives dxOld or dyOld of 0, and that axis is then left
        // unscaled. For example, center (0, 0), old corner (2, 1) and endPt (4, 3) give sx = 2 and
        // sy = 3.
        double sx = dxOld == 0 ? 1 : dxNew/dxOld;
        double sy = dyOld == 0 ? 1 : dyNew/dyOld;

        // Steps are listed in reverse of how they act on a point: move the center to the origin,
        // scale, then move back, so the center does not move.
        matr.translate(cx, cy);
        matr.scale(sx, sy);
        matr.translate(-cx, -cy);
     
        return  apply2DTransform(matr, proj, makeNew );
    }

    /** 
     * If makeNew = false this object is changed, otherwise new GisLineEdit object is made.
     * 
     */ 
    protected GisLeaf apply2DTransform(AffineTransform matrix, Projection aProj, boolean makeNew) {
       
        if (LM == null) return null;
        float[] mapC = getMapCoords(aProj);
        double[] tmpC  = new double[mapC.length];
    
        // The transform works in map coordinates, so offsets and scales are in map units even for
        // a geographic line.
        matrix.transform(mapC, 0, tmpC, 0, mapC.length/2);
        
        // Geographic lines are projected back so that the new line keeps the same coordType as
        // this one.
        if (coordType == GisUtil.GEO_COORD) {
           aProj.inv(tmpC, 0, tmpC, 0, mapC.length/2, 2);
        }
        
        // Segment codes and closure are reused as they are, which holds because a transform keeps
        // the number of points.
        GeneralLine genLine = new GeneralLine.Double(tmpC, segTypes, isClosed);
    
        return newOrSet(genLine, makeNew);   
    }
    
    
    /**
     * With makeNew the new object is returned and this one is left unchanged; otherwise the change
     * goes through the edit model and null is returned.
     */
    private GisLineEdit newOrSet(GeneralLine genLine, boolean makeNew) {
        if (makeNew) return makeNew(genLine);
        else {
            LM.setCoordinates(this, genLine);    
            return null;                          
        }
    }   

    public GisLineEdit changeSelection(boolean aSelect) {
        // Selection is changed on a copy that replaces this object, not on this object.
        GisLineEdit newLine = (GisLineEdit) clone();
        newLine.selected = aSelect;
        replaceObject(this , newLine);
        return newLine;
    }

    private GisLineEdit makeNew(GeneralLine genLine) {
        GisLineEdit newLine = (GisLineEdit) clone();
        // The clone shares fields with this object until initSegTypes gives it new coordinates,
        // segment codes and bounding box.
        newLine.initSegTypes(genLine, getCoordType());    
        return newLine;
    }

    public GisLineEdit changeCoordinates(GeneralLine genLine) {
       GisLineEdit newLine = makeNew(genLine);
       replaceObject(newLine);
       return newLine;
    }

    /** 
     * @return  The line edit model
     */
    @Override
    public  LineEditModel getLineEditModel() {
        return LM;
    }

    /** 
     * @return  The transform model, which is the line edit model
     */
    @Override
    public  TransformModel getTransformModel() {
        return LM;
    }

    /** 
     * @return  The select model
     */
    @Override
    public  SelectModel getSelectModel() {
        return EM;
    }

    /** 
     * @return  true if the line is selected
     */
    @Override
    public  boolean isSelected() {
        return selected;
    }

 // Only code for testing follows.
 
 
     public static class TestLineEdit implements  LineEditModel {
       
        /* Modifies the coordinates of the line
        */ 
       public void setCoordinates(GisLineEdit gisObj, GeneralLine genLine) {
         System.out.println("Set: new coords");
         // This test model applies the change right away by replacing the object with a copy that
         // has the new coordinates.
         gisObj.changeCoordinates(genLine);
       }
   
     
       public void setSelected(GisLeaf gl, boolean select) {
          System.out.println("Set selected" + select);
          
          GisLineEdit gle = (GisLineEdit)gl;
          gle.changeSelection(select);
       }
     
       public void delete(GisLeaf gl) {
          gl.deleteObject();
       }
       }   

    /*
     * @param  argv  The command line arguments
     */
    public static void main(String[] argv) {
    
        String atType;
        String name;
        double x1;
        double y1;
        double dist;
        
        TestLineEdit tle = new TestLineEdit();
        
        UTM utm = new UTM(32, true);
         
        atType = "LineEdit";     
        name = "lineEdit_1";
        
        x1 = 10.0;
        y1 = 60.0;
        dist = 5000.0;
        
        double[] pt1 = new double[2];        
        double[] pt2 = new double[2]; 
        
        pt1[0] = x1; pt1[1] = y1;
        
        // pt2 is pt1 moved 5000 map units east and north and converted back to geographic, so the
        // test rectangle has half sizes of about 5000 in map units.
        utm.fwd(pt1, pt2);
        pt2[0] += dist; pt2[1] += dist;
        utm.inv(pt2, pt2);
        
        GisLineEdit gle = new GisLineEdit(atType,  name, 1, 
            pt1, pt2, 
            tle, tle, false, null);
   
         double[] startPt = gle.getStartPoint(utm);
   
         double[] endPt = new double[2]; 
    
         // The end point is placed twice the half size from the center, so the rectangle should
         // scale by about 2 in each axis.
         endPt[0] = startPt[0] + dist*2; endPt[1] = startPt[1] + dist*2;
         
         gle.setEndPoint(endPt, utm);
         
         gle.move(1000, 0, utm);
         
         gle.setSelected(true);
         
         System.out.println("End Test");
    }

    @Override
    public EditPanel getEditPanel() {
	return edPanel;
    }

}
