package no.welraria.geo.projection;

import java.awt.geom.Rectangle2D;

/**
 * A box in map coordinates (x east, y north). A box made with the empty constructor holds no
 * point until something is added, so adding to it never drags in the origin. Edges count as
 * inside, so a box of a single point still meets and holds that point.
 */
public class MapBox extends Rectangle2D.Double
{
  /** Set by every setRect, which also the four-value constructor goes through. */
  private boolean defined;

  public MapBox()
  {
    super();
  }

  public MapBox(double x, double y, double w, double h)
  {
    super(x, y, w, h);
  }

  public void setRect(double x, double y, double w, double h)
  {
    super.setRect(x, y, w, h);
    // This runs inside the superclass constructor, before field initializers. An initializer on
    // defined would reset it to false after the four-value constructor.
    defined = true;
  }

  /**
   * False for a box that has had nothing added yet.
   */
  public boolean isDefined()
  {
    return defined;
  }

  public void add(double px, double py)
  {
    // The first point becomes a zero-size box at that point, rather than a box grown from the
    // origin.
    if (defined)
      super.add(px, py);
    else
      setRect(px, py, 0, 0);
  }

  public void add(Rectangle2D r)
  {
    // An empty MapBox adds nothing. A plain Rectangle2D is always taken as defined.
    if (r == null || (r instanceof MapBox && !((MapBox) r).defined))
      return;
    if (defined)
      super.add(r);
    else
      setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public boolean contains(double px, double py)
  {
    // Unlike Rectangle2D, the max edges count as inside. A box with nothing added contains
    // nothing.
    return defined && px >= getMinX() && px <= getMaxX() && py >= getMinY() && py <= getMaxY();
  }

  public boolean contains(double rx, double ry, double rw, double rh)
  {
    return contains(rx, ry) && contains(rx + rw, ry + rh);
  }

  public boolean intersects(double rx, double ry, double rw, double rh)
  {
    // Touching edges count as meeting. A negative width or height never meets.
    return defined && rw >= 0 && rh >= 0 && rx <= getMaxX() && rx + rw >= getMinX()
        && ry <= getMaxY() && ry + rh >= getMinY();
  }

  public boolean intersects(Rectangle2D r)
  {
    if (r instanceof MapBox && !((MapBox) r).defined)
      return false;
    return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * The common part; where the boxes do not meet, a box of zero width or height.
   */
  public MapBox createIntersection(Rectangle2D r)
  {
    // Disjoint boxes keep the corner found here. For [0,10] and [12,20] in x, the result has x 12
    // and width 0.
    double x1 = Math.max(getMinX(), r.getMinX());
    double y1 = Math.max(getMinY(), r.getMinY());
    double x2 = Math.min(getMaxX(), r.getMaxX());
    double y2 = Math.min(getMaxY(), r.getMaxY());
    return new MapBox(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
  }

  /**
   * Returns a copy of aBox moved the least distance that puts it wholly inside this box, or
   * null when aBox is wider or higher than this box.
   */
  public MapBox createFitted(MapBox aBox)
  {
    if (aBox.getWidth() > getWidth() || aBox.getHeight() > getHeight())
      return null;
    // This clamps the position into [min, max - size]. For this box at [0,100] and aBox at x 90
    // with width 20, x becomes 80.
    double x = Math.min(Math.max(aBox.getX(), getMinX()), getMaxX() - aBox.getWidth());
    double y = Math.min(Math.max(aBox.getY(), getMinY()), getMaxY() - aBox.getHeight());
    return new MapBox(x, y, aBox.getWidth(), aBox.getHeight());
  }

  /**
   * The corners counter-clockwise from the lowest x and y, as x,y pairs; closed repeats the
   * first corner at the end.
   */
  public double[] getCornerPoints(boolean closed)
  {
    double[] c = new double[closed ? 10 : 8];
    c[0] = getMinX(); c[1] = getMinY();
    c[2] = getMaxX(); c[3] = getMinY();
    c[4] = getMaxX(); c[5] = getMaxY();
    c[6] = getMinX(); c[7] = getMaxY();
    if (closed)
    {
      c[8] = c[0];
      c[9] = c[1];
    }
    return c;
  }
}
