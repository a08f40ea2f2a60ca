package no.welraria.giscore;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A line object's outline turned into device coordinates through the view transform of its
 * ShapeData, ready to be drawn or filled. The device outline of the object's bounding box gives
 * the bounds and a quick test before the exact one.
 */
public class DeviceLine implements Shape
{
  private Path2D.Float path;
  private Shape deviceBox;

  /**
   * @param someSegTypes segment codes, or null for one open or closed line through all points
   */
  public DeviceLine(float[] someMapCoords, byte[] someSegTypes, boolean isClosed,
                    ShapeData aShapeData, Shape aDeviceBox)
  {
    deviceBox = aDeviceBox;
    LineIterator iter;
    // Segment codes, when given, take priority, and isClosed is then ignored.
    if (someSegTypes != null)
      iter = new LineIterator.Indexed(someMapCoords, someSegTypes);
    else if (isClosed)
      iter = new LineIterator.Closed(someMapCoords);
    else
      iter = new LineIterator.Open(someMapCoords);
    iter.reset(null, aShapeData);
    // The size is a capacity hint of one entry per point plus one for a close. For example, 10
    // floats give 5 points and room for 6 entries.
    path = new Path2D.Float(Path2D.WIND_NON_ZERO, someMapCoords.length / 2 + 1);
    // The path is empty, so there is nothing to connect the first moveTo to.
    path.append(iter, false);
  }

  public Rectangle getBounds()
  {
    // The bounds come from the device box and not the path, so they cover the whole object box.
    return deviceBox.getBounds();
  }

  public Rectangle2D getBounds2D()
  {
    return deviceBox.getBounds2D();
  }

  public boolean contains(double x, double y)
  {
    // The cheap box test comes first and skips the exact path test when it fails.
    return deviceBox.contains(x, y) && path.contains(x, y);
  }

  public boolean contains(Point2D p)
  {
    return contains(p.getX(), p.getY());
  }

  public boolean intersects(double x, double y, double w, double h)
  {
    // The box test comes first here too, so the exact path test runs only inside the box.
    return deviceBox.intersects(x, y, w, h) && path.intersects(x, y, w, h);
  }

  public boolean intersects(Rectangle2D r)
  {
    return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public boolean contains(double x, double y, double w, double h)
  {
    return deviceBox.contains(x, y, w, h) && path.contains(x, y, w, h);
  }

  public boolean contains(Rectangle2D r)
  {
    return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public PathIterator getPathIterator(AffineTransform at)
  {
    // The path is already in device coordinates, and at is applied on top of that.
    return path.getPathIterator(at);
  }

  public PathIterator getPathIterator(AffineTransform at, double flatness)
  {
    return path.getPathIterator(at, flatness);
  }
}
