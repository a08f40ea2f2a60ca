package no.welraria.giscore;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A path of straight lines built with moveTo, lineTo and closePath, with its points kept apart
 * from the segment codes (the PathIterator SEG_ values); a close takes no point. Points can be
 * inserted, replaced and removed by their index, counted from 0. Float keeps the points in single
 * precision, for map coordinates; Double in double precision, for longitude and latitude.
 */
public abstract class GeneralLine
{
  /** Points on a circle made by addCircle: one every 5 degrees */
  private static final int CIRCLE_POINTS = 72;
  /** Points taken by each segment code */
  private static final int[] POINTS_PER_SEG = {1, 1, 2, 3, 0};

  /**
   * Codes and points grow separately. noTypes and noPoints give how much of each array is in use.
   */
  private byte[] types = new byte[16];
  private int noTypes;
  private double[] coords = new double[32];
  private int noPoints;

  /** The value as this kind of line keeps it: rounded to float for Float. */
  protected abstract double keep(double aValue);
  public abstract Point2D getPoint(int anIndex);

  /**
   * Takes over x,y pairs and segment codes as getSegmentCodes gives them: with null codes the
   * points are one line, closed if isClosed.
   */
  protected void init(double[] someCoords, byte[] someSegTypes, boolean isClosed)
  {
    // The array is taken over and not copied, and both constructors pass in a new one.
    coords = someCoords;
    // An odd trailing value is not counted as a point.
    noPoints = someCoords.length / 2;
    if (someSegTypes == null)
    {
      for (int i = 0; i < noPoints; i++)
        addType(i == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO);
      // An empty line gets no close, so isClosed stays false for it.
      if (isClosed && noPoints > 0)
        addType(PathIterator.SEG_CLOSE);
    }
    else
    {
      // The codes are copied, so later edits do not change the caller's array.
      types = someSegTypes.clone();
      noTypes = types.length;
    }
  }

  protected double getX(int anIndex)
  {
    return coords[2 * anIndex];
  }

  protected double getY(int anIndex)
  {
    return coords[2 * anIndex + 1];
  }

  private void addType(int aType)
  {
    insertType(noTypes, aType);
  }

  private void insertType(int aPos, int aType)
  {
    if (noTypes == types.length)
    {
      // Doubling plus one also grows an array of length 0, which a cloned empty code array can be.
      byte[] tmp = new byte[types.length * 2 + 1];
      System.arraycopy(types, 0, tmp, 0, noTypes);
      types = tmp;
    }
    System.arraycopy(types, aPos, types, aPos + 1, noTypes - aPos);
    types[aPos] = (byte) aType;
    noTypes++;
  }

  private void removeType(int aPos)
  {
    System.arraycopy(types, aPos + 1, types, aPos, noTypes - aPos - 1);
    noTypes--;
  }

  private void insertPoint(int anIndex, double x, double y)
  {
    if (noPoints * 2 + 2 > coords.length)
    {
      // Doubling plus two always leaves room for the new point, even when coords started empty.
      double[] tmp = new double[noPoints * 4 + 2];
      System.arraycopy(coords, 0, tmp, 0, noPoints * 2);
      coords = tmp;
    }
    // This moves the points from anIndex one place to the right.
    System.arraycopy(coords, 2 * anIndex, coords, 2 * anIndex + 2, 2 * (noPoints - anIndex));
    noPoints++;
    // This stores through replacePoint, so keep rounds the values and the index is checked against
    // the new count.
    replacePoint(anIndex, x, y);
  }

  /**
   * The segment that holds point anIndex.
   */
  private int segmentOfPoint(int anIndex)
  {
    int point = 0;
    for (int i = 0; i < noTypes; i++)
    {
      // A close adds no points, so the segment found is never a close. For example, with M L C M
      // L, point 2 is in segment 3.
      point += POINTS_PER_SEG[types[i]];
      if (point > anIndex)
        return i;
    }
    throw new IndexOutOfBoundsException("No point " + anIndex);
  }

  public void moveTo(double x, double y)
  {
    addType(PathIterator.SEG_MOVETO);
    insertPoint(noPoints, x, y);
  }

  /**
   * A line from the last point; the first point of a line is taken as a moveTo.
   */
  public void lineTo(double x, double y)
  {
    // The codes always start with a moveTo, even when the first call is lineTo.
    addType(noTypes == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO);
    insertPoint(noPoints, x, y);
  }

  public void closePath()
  {
    // An empty line gets no close, and two closes never follow each other.
    if (noTypes > 0 && types[noTypes - 1] != PathIterator.SEG_CLOSE)
      addType(PathIterator.SEG_CLOSE);
  }

  /**
   * Puts a new point, reached by a line, right after point anIndex.
   */
  public void insertLineTo(int anIndex, double x, double y)
  {
    // The line code goes right after the segment of point anIndex, which matches the point placed
    // at anIndex + 1.
    insertType(segmentOfPoint(anIndex) + 1, PathIterator.SEG_LINETO);
    insertPoint(anIndex + 1, x, y);
  }

  public void replacePoint(int anIndex, double x, double y)
  {
    if (anIndex < 0 || anIndex >= noPoints)
      throw new IndexOutOfBoundsException("No point " + anIndex);
    coords[2 * anIndex] = keep(x);
    coords[2 * anIndex + 1] = keep(y);
  }

  /**
   * Removes a point; when it started a part of the line the next point starts it instead, and a
   * part left without points loses its close too.
   */
  public void removePoint(int anIndex)
  {
    // The segment is found before anything changes, because it depends on the current codes.
    int seg = segmentOfPoint(anIndex);
    boolean wasMove = types[seg] == PathIterator.SEG_MOVETO;
    removeType(seg);
    System.arraycopy(coords, 2 * anIndex + 2, coords, 2 * anIndex, 2 * (noPoints - anIndex - 1));
    noPoints--;
    // When the removed moveTo was the last code, no following code is left to become the new
    // start.
    if (wasMove && seg < noTypes)
    {
      // The part had only this point, so its close is removed too. For example, removing point 2
      // from M L C M L gives M L C M.
      if (types[seg] == PathIterator.SEG_CLOSE)
        removeType(seg);
      else
        types[seg] = PathIterator.SEG_MOVETO;
    }
  }

  public boolean isClosed()
  {
    // Only the last code counts, so a close in an earlier part does not make the line closed.
    return noTypes > 0 && types[noTypes - 1] == PathIterator.SEG_CLOSE;
  }

  public boolean onlyStraightLines()
  {
    for (int i = 0; i < noTypes; i++)
    {
      if (types[i] == PathIterator.SEG_QUADTO || types[i] == PathIterator.SEG_CUBICTO)
        return false;
    }
    return true;
  }

  /**
   * The segment codes, or null when the line is one part: a moveTo, then lines, and maybe a
   * close at the end; isClosed then tells the rest.
   */
  public byte[] getSegmentCodes()
  {
    boolean simple = true;
    for (int i = 0; i < noTypes && simple; i++)
    {
      int want = i == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO;
      // A close counts only as the last code and not as the only code. So M L L C gives null,
      // while M L M L returns the codes.
      simple = types[i] == want || (i == noTypes - 1 && i > 0 && types[i] == PathIterator.SEG_CLOSE);
    }
    if (simple)
      return null;
    byte[] out = new byte[noTypes];
    System.arraycopy(types, 0, out, 0, noTypes);
    return out;
  }

  public double[] getDoublePoints()
  {
    double[] out = new double[noPoints * 2];
    for (int i = 0; i < noPoints; i++)
    {
      out[2 * i] = getX(i);
      out[2 * i + 1] = getY(i);
    }
    return out;
  }

  public float[] getFloatPoints()
  {
    float[] out = new float[noPoints * 2];
    for (int i = 0; i < noPoints; i++)
    {
      // The cast to float loses precision for Double lines.
      out[2 * i] = (float) getX(i);
      out[2 * i + 1] = (float) getY(i);
    }
    return out;
  }

  /**
   * The box around all points; empty when there are none.
   */
  public Rectangle2D getRectangle2D()
  {
    Rectangle2D.Double r = new Rectangle2D.Double();
    for (int i = 0; i < noPoints; i++)
    {
      // The box starts at the first point and not at the default 0,0 rectangle, so the origin is
      // not pulled into it.
      if (i == 0)
        r.setRect(getX(0), getY(0), 0, 0);
      else
        r.add(getX(i), getY(i));
    }
    return r;
  }

  /**
   * A circle of aRadius metres around (aCx, aCy), with a cross in the centre if aDrawCenter.
   */
  public static GeneralLine makeCircle(double aCx, double aCy, double aRadius, int aCoordType,
                                       boolean aDrawCenter)
  {
    // This is always Double, so GEO degrees keep full precision.
    GeneralLine gl = new GeneralLine.Double();
    addCircle(gl, aCx, aCy, aRadius, aCoordType);
    if (aDrawCenter)
      addCenter(gl, aCx, aCy, aRadius, aCoordType);
    return gl;
  }

  /**
   * Adds a closed circle of aRadius metres; for GEO coordinates metres are turned into degrees
   * at the centre's latitude.
   */
  public static void addCircle(GeneralLine aLine, double aCx, double aCy, double aRadius,
                               int aCoordType)
  {
    for (int i = 0; i < CIRCLE_POINTS; i++)
    {
      // 360*i/72 gives bearings 0, 5 and so on up to 355. The closePath call draws the last side
      // back to bearing 0.
      double[] p = GisUtil.makeEndPoint(aCx, aCy, aRadius, 360.0 * i / CIRCLE_POINTS, aCoordType);
      if (i == 0)
        aLine.moveTo(p[0], p[1]);
      else
        aLine.lineTo(p[0], p[1]);
    }
    aLine.closePath();
  }

  /**
   * Adds a cross over (aCx, aCy) with arms a tenth of aSize metres long.
   */
  public static void addCenter(GeneralLine aLine, double aCx, double aCy, double aSize,
                               int aCoordType)
  {
    // Bearings 0 and 90, each with its opposite, give two strokes that cross. Each stroke is its
    // own moveTo part.
    for (int bearing = 0; bearing < 180; bearing += 90)
    {
      // The arm is a tenth of aSize, so a 100 m circle gets arms 10 m each way.
      double[] p1 = GisUtil.makeEndPoint(aCx, aCy, aSize * 0.1, bearing, aCoordType);
      double[] p2 = GisUtil.makeEndPoint(aCx, aCy, aSize * 0.1, bearing + 180, aCoordType);
      aLine.moveTo(p1[0], p1[1]);
      aLine.lineTo(p2[0], p2[1]);
    }
  }

  public static class Float extends GeneralLine
  {
    public Float()
    {
    }

    public Float(float[] someCoords, byte[] someSegTypes, boolean isClosed)
    {
      double[] lCoords = new double[someCoords.length];
      for (int i = 0; i < someCoords.length; i++)
        lCoords[i] = someCoords[i];
      init(lCoords, someSegTypes, isClosed);
    }

    protected double keep(double aValue)
    {
      // Rounding to float makes edited points match the ones read from float storage.
      return (float) aValue;
    }

    public Point2D getPoint(int anIndex)
    {
      return new Point2D.Float((float) getX(anIndex), (float) getY(anIndex));
    }
  }

  public static class Double extends GeneralLine
  {
    public Double()
    {
    }

    public Double(double[] someCoords, byte[] someSegTypes, boolean isClosed)
    {
      // The coordinates are cloned, so the caller's array is not shared with the line.
      init(someCoords.clone(), someSegTypes, isClosed);
    }

    protected double keep(double aValue)
    {
      return aValue;
    }

    public Point2D getPoint(int anIndex)
    {
      return new Point2D.Double(getX(anIndex), getY(anIndex));
    }
  }
}
