package no.welraria.giscore;

import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;

/**
 * GIS line. This class has a number of operations performing
 * distance calculations for points to this line,
 * and managing the map coordinates of the points. A line can be closed,
 * i.e. have no start or end point.
 */
public abstract class GisLine extends GisLeaf
{
   /**
    * Maximum allowed distance, in map units, between a curve and its flattened straight pieces in
    * getSqMapDist.
    */
   private static final double FLATNESS = 0.01;
   /**
    * Return codes of closePoint: end point 1, end point 2, or a point strictly between them.
    */
   public static final int FIRST_CLOSE = 0;
   public static final int SECOND_CLOSE = 1;
   public static final int INBETWEEN = -1;

   protected Map<String,GisShape> projShapeMap;
   protected Map<Object,Projection> winProjMap;
   protected boolean onlyStright;

   /** Creates a new instance of GisLine */
   public GisLine(String anObjAttrStr, String aName, int aCoordType,
         boolean onlyStraight)
   {
      super(anObjAttrStr, aName, aCoordType);
      onlyStright = onlyStraight;
      init();
   }

   protected GisLine(ObjectAttribute anObjAttr, String aName, int aCoordType,
         boolean onlyStraight)
   {
      super(anObjAttr, aName, aCoordType);
      onlyStright = onlyStraight;
      init();
   }

   private void init()
   {
      winProjMap = new HashMap<>(2);
      projShapeMap = new HashMap<>(2);
   }

   protected abstract GisShape getGisShape(Projection aProj);

   public boolean onlyStraightLines()
   {
      return onlyStright;
   }

   /**
    * Return true if this line is closed.
    */
   public abstract boolean isClosed();

   /**
    * Clears cached projected shapes after the geometry changes; the window-to-projection map is
    * kept.
    */
   public void dataChanged()
   {
      projShapeMap.clear();
   }

   /**
    * Builds a fresh shape on every call and records it per projection id and the projection per
    * window id.
    */
   public GisShape getGisShape(Projection aProj, Object aWinId)
   {
      GisShape lRetSh = null;
      String lProjId = aProj.getProjectionId();
      if (lRetSh==null)
      {
         Projection oProj = winProjMap.get(aWinId);
         lRetSh = getGisShape(aProj);
         projShapeMap.put(lProjId, lRetSh);
         winProjMap.put(aWinId, aProj);
      }
      return lRetSh;
   }

   /**
    * Fills the given array with the lowest coordinate (east and north) of this line.
    */
   @Override
   public void getMapCoordText(double[] coord, Projection aProj)
   {
      // Uses the uncached overload, so the shape is rebuilt each call.
      GisShape gs = getGisShape(aProj);
      gs.getLowestCoordinate(coord);
   }

   public int getClosestCoord(double east, double north, Projection aProj, double[] coordArr)
   {
      GisShape gs = getGisShape(aProj);
      Coord2dIterator cit = gs.getMapCoordIterator();
      return getClosestCoord(east, north, cit, coordArr);
   }

   /**
    * Calculates the point on the line which is closest to the given input points.
    * Returns the index of the found point, and fills out the given point.
    * @param px The x (lon or east) coordinate in map projection.
    * @param py The y (lat or north) coordinate in map projection.
    * @param pi The path iterator for this line.
    * @param coordArr Array of length 2 where the result is put.
    * @return Index of the point found.
    */
   private int getClosestCoord(double px, double py, Coord2dIterator pi, double[] coordArr)
   {
      // Six slots because PathIterator.currentSegment may write up to three coordinate pairs; only
      // the first pair is used.
      double[] point1 = new double[6];
      int seg;
      int index = -1;
      double minDist = 0;

      // The first loop seeds the minimum from the first real point so no sentinel distance is
      // needed. It leaves the iterator on that point, so the second loop compares it to itself
      // first, which changes nothing. On an empty path -1 is returned and coordArr is untouched.
      while (!pi.isDone())
      {
         seg = pi.currentSegment(point1);
         if (seg == PathIterator.SEG_CLOSE)
         {
            pi.next();
            continue;
         }
         coordArr[0] = point1[0];
         coordArr[1] = point1[1];
         index = pi.currentIndex();
         minDist = ptPtDistSq(px, py, point1[0], point1[1]);
         break;
      }
      while (!pi.isDone())
      {
         seg = pi.currentSegment(point1);
         if (seg != PathIterator.SEG_CLOSE)
         {
            double dist = ptPtDistSq(px, py, point1[0], point1[1]);
            // Strict less-than keeps the earliest point on a tie, so a closed ring's start point
            // wins over an equal later one.
            if (dist < minDist)
            {
               minDist = dist;
               coordArr[0] = point1[0];
               coordArr[1] = point1[1];
               index = pi.currentIndex();
            }
         }
         pi.next();
      }
      return index;
   }

    /**
     * Gets the square distance from px,py to x1,y1.
     */
   protected static final double ptPtDistSq(double px, double py, double x1, double y1)
   {
      // Calculate the distance vector from px,py to x1,y1
      double dx = x1 - px;
      double dy = y1 - py;
      return dx * dx + dy * dy; // Square
   }

   /**
    * Return the next point for the given point index.
    * Return null if nothing.
    */
   public double[] getNextPoint(int pointInd, Projection aProj)
   {
      double[] point1 = new double[6];
      int seg = PathIterator.SEG_CLOSE;
      int segInd = 0;
      double[] lastMove = new double[2];
      GisShape gs = getGisShape(aProj);
      Coord2dIterator cit = gs.getMapCoordIterator();
      while (!cit.isDone())
      {
         // The latest moveTo point is kept so that a SEG_CLOSE at the requested index returns the
         // subpath start, i.e. a closed ring wraps from the last point to the first.
         seg = cit.currentSegment(point1);
         if (seg == PathIterator.SEG_MOVETO)
            System.arraycopy(point1, 0, lastMove, 0, 2);
         segInd = cit.currentIndex();
         if (segInd == pointInd + 1)
         {
            // This is the one we want next
            seg = cit.currentSegment(point1);
            if (seg != PathIterator.SEG_CLOSE)
               System.arraycopy(point1, 0, lastMove, 0, 2);
            return lastMove;
         }
         cit.next();
      }
      // Running off the end right after SEG_CLOSE means the index was past a closed line, which is
      // treated as an error; an open line just yields null.
      if (seg == PathIterator.SEG_CLOSE)
      {
         throw new RuntimeException("Index to big. Closed line must have next");
      }
      return null;
   }

   /**
    * Return the previous point for the given point index.
    */
   public double[] getPreviousPoint(int pointInd, Projection aProj)
   {
      double[] point1 = new double[6];
      int seg = PathIterator.SEG_CLOSE;
      int segInd = 0;
      double[] prevPoint = new double[2];
      GisShape gs = getGisShape(aProj);
      Coord2dIterator cit = gs.getMapCoordIterator();
      while (!cit.isDone())
      {
         segInd = cit.currentIndex();
         // The point just before pointInd is returned directly unless it is a SEG_CLOSE entry,
         // which carries no coordinate.
         if (segInd == pointInd-1)
         {
            // This is the one we want
            seg = cit.currentSegment(point1);
            System.arraycopy(point1, 0, prevPoint, 0, 2);
            if (seg != PathIterator.SEG_CLOSE)
            {
               return prevPoint;
            }
         }
         seg = cit.currentSegment(point1);
         if (seg == PathIterator.SEG_MOVETO)
         {
            // pointInd is the start of a subpath, so the previous point is the last point before
            // this subpath's SEG_CLOSE. For an open subpath no SEG_CLOSE is met and null is
            // returned.
            if (segInd == pointInd)
            {
               // We might have to wrap around here to find the previous
               double[] lastPoint = null;
               while (!cit.isDone())
               {
                  seg = cit.currentSegment(point1);
                  if (seg == PathIterator.SEG_CLOSE)
                     // This is the point we want
                     return lastPoint;
                  if (lastPoint == null)
                     lastPoint = new double[2];
                  System.arraycopy(point1, 0, lastPoint, 0, 2);
                  cit.next();
               }
            }
         }
         cit.next();
      }
      return null;
   }

   public void addToMap(MapBox aBox, Projection aProj, Object aWinId)
   {
      double[] point1 = new double[6];
      int seg = PathIterator.SEG_CLOSE;
      GisShape gs = getGisShape(aProj, aWinId);
      Coord2dIterator cit = gs.getMapCoordIterator();
      while (!cit.isDone())
      {
         seg = cit.currentSegment(point1);
         // Close segments are skipped because they hold no point of their own.
         if (seg == PathIterator.SEG_CLOSE)
            cit.next();
         else
         {
            aBox.add(point1[0], point1[1]);
            cit.next();
         }
      }
   }

   /**
    * Returns the shortest distance from this line to the given map coordinate.
    * @param east The east (or x) map coordinate
    * @param north The north (or y) map coordinate
    * @param bBox Map box in map coordinates, not used.
    * @param aScreenCoord Screen point where the object was asked for, not used.
    * @return Shortest square distance from this line to the given coordinate.
    */
   public double getSqMapDist(double east, double north, MapBox bBox,
         Projection aProj, Object aWinId, Point2D aScreenCoord)
   {
      GisShape gs = getGisShape(aProj, aWinId);
      Coord2dIterator cit = gs.getMapCoordIterator();
      if (onlyStraightLines())
         return getSqDist(east, north, cit);
      // Curves are replaced by straight pieces no farther than FLATNESS map units from the curve,
      // with at most 6 subdivision levels, so the segment distance below applies.
      PathIterator pi = new FlatteningPathIterator(cit, FLATNESS, 6);
      return getSqDist(east, north, pi);
   }

   /**
    * Returns the shortest square distance from the given point to the path.
    * Based on similar methods in java.awt.geom.Line2D.
    */
   private double getSqDist(double px, double py, PathIterator pi)
   {
      // An empty path returns 0, indistinguishable from a hit on the line.
      double minDist = 0;
      boolean gotFirst = false;

      double[] point1 = new double[6];
      double xf = 0;
      double x1 = 0;
      double yf = 0;
      double y1 = 0;
      while (!pi.isDone())
      {
         int seg = pi.currentSegment(point1);
         // Each moveTo starts a new subpath; its start is saved so SEG_CLOSE can measure the
         // closing edge back to it.
         if (seg == PathIterator.SEG_MOVETO)
         {
            x1 = point1[0];
            y1 = point1[1];
            xf = x1;
            yf = y1;
         }
         else if (seg == PathIterator.SEG_CLOSE)
         {
            // The closing edge is measured from the current point back to the subpath start.
            double dist = ptSegDistSq(x1, y1, xf, yf, px, py);
            if (!gotFirst)
            {
               gotFirst = true;
               minDist = dist;
            }
            else
            {
               minDist = Math.min(minDist, dist);
            }
         }
         else
         {
            double x2 = point1[0];
            double y2 = point1[1];
            double dist = ptSegDistSq(x1, y1, x2, y2, px, py);
            if (!gotFirst)
            {
               gotFirst = true;
               minDist = dist;
            }
            else
            {
               minDist = Math.min(minDist, dist);
            }
            x1 = x2;
            y1 = y2;
         }
         pi.next();
      }
      return minDist;
   }

   /**
    * Gets a coordinate for a given point index, or null if not found.
    */
   public double[] getCoordForIndex(int index, Projection aProj)
   {
      // Returns a new two-element array with the x,y of the first iterator entry whose index
      // matches; null if none does.
      GisShape gs = getGisShape(aProj);
      Coord2dIterator cit = gs.getMapCoordIterator();
      double[] point1 = new double[6];
      double[] outPoint = new double[2];
      while (!cit.isDone())
      {
         if (cit.currentIndex()==index)
         {
            cit.currentSegment(point1);
            System.arraycopy(point1, 0, outPoint, 0, 2);
            return outPoint;
         }
         cit.next();
      }
      return null;
   }

   /**
    * Finds the point indexes for the line segment
    * closest to the given point.
    * @param px The x (lon or east) coordinate in map projection.
    * @param py The y (lat or north) coordinate in map projection.
    * @param aProj The projection giving the map coordinates.
    * @param prevNextInd Array of two ints where the index of previously closest
    *        and next closest index (in that order) will be stored.
    * @return -1.
    */
   public int getNearestInd(double px, double py,
                                   Projection aProj, int[] prevNextInd)
   {
      GisShape gs = getGisShape(aProj);
      Coord2dIterator cit = gs.getMapCoordIterator();
      return getNearestInd(px, py, cit, prevNextInd);
   }

   /**
    * Scans consecutive point pairs in coordArr (x,y interleaved, two values per index in indArr)
    * and keeps the running minimum in the one-element arrays first and minDist, so calls over
    * several parts share one minimum.
    */
   private int getNearestInd(double px, double py, double[] coordArr, int[] indArr, boolean closed, int closest,
       boolean[] first, double[] minDist, int[] prevNextInd)
   {
      int closeInd = 0;
      int nextInd = 0;
      boolean got = false;
      for (int i=0; i<indArr.length-1; i++)
      {
         int pInd = i*2;
         double dist = ptSegDistSq(coordArr[pInd], coordArr[pInd+1], coordArr[pInd+2], coordArr[pInd+3], px, py);
         if (first[0] || dist < minDist[0])
         {
            minDist[0] = dist;
            first[0] = false;
            got = true;
            closeInd = indArr[i];
            nextInd = indArr[i+1];
            closest = closePoint(coordArr[pInd], coordArr[pInd+1], coordArr[pInd+2], coordArr[pInd+3], px, py);
         }
      }
      // No pair beat the shared minimum, so prevNextInd is left as set by an earlier call and the
      // passed-in classification is returned.
      if (!got)
         return closest;
      // Only an open line has ends; the nearest point can lie beyond the first or last point only
      // there.
      if (!closed)
      {
         if (closeInd == indArr[0] && closest == FIRST_CLOSE)
         {
            // Point outside, before start
            prevNextInd[1] = closeInd;
            prevNextInd[0] = closeInd;
         }
         else if (closeInd == indArr[indArr.length-2] && closest == SECOND_CLOSE)
         {
            // Point outside, after last, No point for next
            prevNextInd[0] = prevNextInd[1] = closeInd+1;
         }
         else
         {
            // Points inside
            prevNextInd[0] = closeInd;
            prevNextInd[1] = nextInd;
            closest = INBETWEEN;
         }
      }
      else
      {
         // Points inside
         prevNextInd[0] = closeInd;
         prevNextInd[1] = nextInd;
         closest = INBETWEEN;
      }
      return closest;
   }

   /**
    * Tracks the segment nearest to (px,py) and stores its start and end point indexes in
    * prevNextInd. The return value is always -1; the FIRST_CLOSE/SECOND_CLOSE classification is
    * computed but not returned.
    */
   private int getNearestInd(double px, double py, Coord2dIterator pi, int[] prevNextInd)
   {
      double minDist = 0;
      boolean gotFirst = false;
      boolean gotHere = false;
      int subSegNr = -1;
      double[] point1 = new double[6];
      double xf = 0;
      double x1 = 0;
      double yf = 0;
      double y1 = 0;
      int seg = PathIterator.SEG_MOVETO;

      boolean prevWasMove = false;

      int ind1 = 0;
      int ind2 = 0;
      int firstInd = 0;

      int closest = FIRST_CLOSE;
      int firstClose = 0;
      int closeSegSec = 0;
      boolean closestClosed = false;

      while (!pi.isDone())
      {
         seg = pi.currentSegment(point1);
         if (seg == PathIterator.SEG_MOVETO)
         {
            // A new subpath starts; the closing edge of the previous one is only seen through
            // SEG_CLOSE, so the start point is recorded in xf,yf for that.
            if (gotHere)
            {
               int lastClose = ind1;
               gotHere = false;
            }
            x1 = point1[0];
            y1 = point1[1];
            xf = x1;
            yf = y1;
            firstInd = ind1 = pi.currentIndex();
            prevWasMove = true;
            subSegNr ++;
         }
         else if (seg == PathIterator.SEG_CLOSE)
         {
            // The closing edge runs from the last point back to the subpath's first point, so the
            // pair stored is (last index, first index), letting a closed ring report its
            // wrap-around segment.
            double dist = ptSegDistSq(x1, y1, xf, yf, px, py);
            if (!gotFirst || dist < minDist)
            {
               gotFirst = true;
               minDist = dist;
               closest = closePoint(x1, y1, xf, yf, px, py);
               prevNextInd[0] = ind1;
               prevNextInd[1] = firstInd;
               closeSegSec = seg;
               firstClose = firstInd;

               gotHere = true;
            }
            prevWasMove = false;
         }
         else
         {
            double x2 = point1[0];
            double y2 = point1[1];
            // Indexes come from the iterator, so they match those returned by getClosestCoord and
            // accepted by getCoordForIndex.
            ind2 = pi.currentIndex();

            double dist = ptSegDistSq(x1, y1, x2, y2, px, py);
            if (!gotFirst || dist < minDist)
            {
               gotFirst = true;
               minDist = dist;
               closest = closePoint(x1, y1, x2, y2, px, py);
               closeSegSec = seg;
               firstClose = firstInd;
               gotHere = true;
               prevNextInd[0] = ind1;
               prevNextInd[1] = ind2;
            }
            prevWasMove = false;
            x1 = x2;
            y1 = y2;
            ind1 = ind2;
         }
         pi.next();
      }
      return -1;
   }

    /**
     * Returns true if all coordinates is inside the given map area box.
     */
   public boolean allInside(MapBox bBox, Projection aProj, Object aWinId)
   {
      boolean allInside = true;
      // All points must be inside
      double[] point1 = new double[6];
      GisShape gs = getGisShape(aProj, aWinId);
      Coord2dIterator cit = gs.getMapCoordIterator();
      while (!cit.isDone())
      {
         int seg = cit.currentSegment(point1);
         // SEG_CLOSE carries no coordinate, so only real points are tested; an empty line counts
         // as all inside.
         if (seg == PathIterator.SEG_CLOSE)
            cit.next();
         else
         {
            if (!bBox.contains(point1[0], point1[1]))
               return false;
            cit.next();
         }
      }
      return true;
   }

   /**
    * Based on java.awt.geom.Line2D.
    * Returns the square of the distance from a map coordinate to a
    * line segment.
    * The distance measured is the distance between the specified
    * point and the closest point between the specified end points.
    * If the specified point intersects the line segment in between the
    * end points, this method returns 0.0.
    * @param X1 the X coordinate of the start point of the specified
    *           line segment
    * @param Y1 the Y coordinate of the start point of the specified
    *           line segment
    * @param X2 the X coordinate of the end point of the specified
    *           line segment
    * @param Y2 the Y coordinate of the end point of the specified
    *           line segment
    * @param PX the X coordinate of the point to be measured.
    * @param PY the Y coordinate of the point to be measured.
    * @return The square of the distance from the point to the line segment.
    */
   public static double ptSegDistSq(double X1, double Y1, double X2, double Y2,
                                    double PX, double PY)
   {
      boolean firstClosest = false;
      boolean secondClosest = false;
      // Adjust vectors relative to X1,Y1
      // X2,Y2 becomes relative vector from X1,Y1 to end of segment
      X2 -= X1;
      Y2 -= Y1;
      // PX,PY becomes relative vector from X1,Y1 to test point
      PX -= X1;
      PY -= Y1;
      double dotprod = PX * X2 + PY * Y2;
      double projlenSq;
      if (dotprod <= 0.0)
      {
         // PX,PY is on the opposite side of X1,Y1 => X1,Y1 is closest
         projlenSq = 0;
         firstClosest = true;
      }
      else
      {
         // switch to backwards vectors relative to X2,Y2
         // X2,Y2 are already the negative of X1,Y1=>X2,Y2
         // to get PX,PY to be the negative of PX,PY=>X2,Y2
         //   the negative of the vector from X2,Y2 to PX,PY
         PX = X2 - PX;
         PY = Y2 - PY;
         dotprod = PX * X2 + PY * Y2;
         if (dotprod <= 0.0)
         {
            // PX,PY is on the opposite side of X2,Y2 => X2,Y2 is closest
            projlenSq = 0;
            secondClosest = true;
         }
         else
         {
            // Squared length of the projection of the test point onto the segment; subtracting it
            // from the squared hypotenuse leaves the squared perpendicular distance. Example:
            // segment (0,0)-(4,0), point (1,3): dot 4, projlenSq 16/16=1, |P|²=10, result 9.
            projlenSq = dotprod * dotprod / (X2 * X2 + Y2 * Y2);
         }
      }
      // Distance to line is now the square of kind of a cross product of
      // the vectors (X1,Y1=>X2,Y2) and (X1,Y1=>PX,PY)
      double lenSq = PX * PX + PY * PY - projlenSq;
      return lenSq;
   }

   /**
    * Calculates which point is the closest for a line segment from x1,y1 to
    * x2, y2. Note: All coordinates must be map coordinates.
    * @return 0 means point 1, 1 means point two, and -1 means inbetween.
    */
   public static int closePoint(double X1, double Y1, double X2, double Y2,
                                double PX, double PY)
   {
      int closest = INBETWEEN;
      // Adjust vectors relative to X1,Y1
      // X2,Y2 becomes relative vector from X1,Y1 to end of segment
      X2 -= X1;
      Y2 -= Y1;
      // PX,PY becomes relative vector from X1,Y1 to test point
      PX -= X1;
      PY -= Y1;
      double dotprod = PX * X2 + PY * Y2;
      // A zero dot product, where the perpendicular foot falls exactly on X1,Y1, counts as the
      // first end point, not inbetween.
      if (dotprod <= 0.0)
      {
         // PX,PY is on the opposite side of X1,Y1 => X1,Y1 is closest
         closest = FIRST_CLOSE;
      }
      else
      {
         // switch to backwards vectors relative to X2,Y2
         // X2,Y2 are already the negative of X1,Y1=>X2,Y2
         // to get PX,PY to be the negative of PX,PY=>X2,Y2
         //   the negative of the vector from X2,Y2 to PX,PY
         PX = X2 - PX;
         PY = Y2 - PY;
         dotprod = PX * X2 + PY * Y2;
         if (dotprod <= 0.0)
         {
            // PX,PY is on the opposite side of X2,Y2 => X2,Y2 is closest
            closest = SECOND_CLOSE;
         }
      }
      return closest;
   }

   public static void main(String[] argv)
   {
      GeneralLine gl = new GeneralLine.Float();
      gl.moveTo(5, 5);
      gl.lineTo(6, 5);
      gl.lineTo(6, 6);
      gl.lineTo(5, 6);
      gl.closePath();
      GisLineStatic glss = new GisLineStatic("closed", "testName", 2, gl);
      GisLine gls = glss;
      Projection proj = new UTM(32, true);
      Object id = "tt";
      MapBox mBox = new MapBox();
      gls.addToMap(mBox, proj, id);

      double[] closePoint = new double[2];
      double[] prevPoint = null;
      double[] nextPoint = null;

      int closeInd = gls.getClosestCoord(4.5, 5, proj, closePoint);
      prevPoint = gls.getPreviousPoint(closeInd, proj);
      nextPoint = gls.getNextPoint(closeInd, proj);

      prevPoint = null;
      nextPoint = null;
      closeInd = gls.getClosestCoord(4.5, 6, proj, closePoint);
      prevPoint = gls.getPreviousPoint(closeInd, proj);
      nextPoint = gls.getNextPoint(closeInd, proj);

      double minDist = gls.getSqMapDist(4.5, 5.5, null, proj, id, new Point2D.Float(1,1));

      int[] prevNext = new int[2];
      int closest = gls.getNearestInd(5, 4.8f, proj, prevNext);
      closest = gls.getNearestInd(4.5, 4.8f, proj, prevNext);
      closest = gls.getNearestInd(4.5, 5.2f, proj, prevNext);
      closest = gls.getNearestInd(4.5, 5.8f, proj, prevNext);
      closest = gls.getNearestInd(4.5, 6.2f, proj, prevNext);
      closest = gls.getNearestInd(5, 6.2f, proj, prevNext);
      closest = gls.getNearestInd(6.1f, 4.8f, proj, prevNext);
      closest = gls.getNearestInd(6.9f, 4.9f, proj, prevNext);
      closest = gls.getNearestInd(0.5f, 1.5f, proj, prevNext);

      gls.getCoordForIndex(prevNext[0], proj);

      GeneralLine gl2 = new GeneralLine.Float();
      gl2.moveTo(5, 5);
      gl2.lineTo(5, 6);
      gls = new GisLineStatic("open", "testName", 2, gl2);
      prevPoint = null;
      nextPoint = null;

      closeInd = gls.getClosestCoord(4.5, 5, proj, closePoint);
      prevPoint = gls.getPreviousPoint(closeInd, proj);
      nextPoint = gls.getNextPoint(closeInd, proj);

      prevPoint = null;
      nextPoint = null;
      closeInd = gls.getClosestCoord(4.5, 6, proj, closePoint);
      prevPoint = gls.getPreviousPoint(closeInd, proj);
      nextPoint = gls.getNextPoint(closeInd, proj);

      minDist = gls.getSqMapDist(4.5, 5.5, null, proj, id, new Point2D.Float(1,1));
   }
}
