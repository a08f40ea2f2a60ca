/*
 * Wraps a line or polygon, stored as a flat float array of map x,y pairs, so that it can be used
 * as a java.awt Shape. The constructor picks a line iterator and records the point with the lowest
 * y. setViewParameter must be called before the bounds, contains, intersects and path iterator
 * methods, because they use the device box and view data it stores. Both iterator getters reset
 * and return the same iterator, so only one pass over it can run at a time.
 */
package no.welraria.giscore;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import no.welraria.geo.projection.MapBox;

public class GisShapeMap implements GisShape {

  private MapBox bBox;
  private float[] mapCoords;
  private byte[] segTypes;
  private boolean isClosed;
  private ShapeData shapeData;
  private LineIterator lineIter;
  private float lowX,lowY;

  /**
   * Map bounding box taken through the view transform; a rotated view gives a parallelogram rather
   * than an axis-aligned rectangle.
   */
  private Shape deviceBox;

  /** Note the coords and segtypes must never change after the construction
   */
  public GisShapeMap(boolean IsClosed,
                     MapBox aBBox,
                     float[] someMapCoords,
                     byte[] someSegTypes) {
    isClosed = IsClosed;
    segTypes = someSegTypes;
    mapCoords = someMapCoords;
    bBox = aBBox;

    // Explicit segment types take priority; without them, the closed flag chooses whether the
    // iterator returns to the first point.
    if (segTypes != null) {
      lineIter = new LineIterator.Indexed(mapCoords,segTypes);
    } else {
      if (isClosed) {
        lineIter = new LineIterator.Closed(mapCoords);
      }else {
        lineIter = new LineIterator.Open(mapCoords);
      }
    }
    calcLowestCoord(mapCoords);
  }

  private void calcLowestCoord(float[] coords) {
    // An empty array leaves 0,0. On ties the earliest point with the lowest y is kept.
    if (coords.length < 2) return;
    lowX = coords[0];
    lowY = coords[1];
    // Pair 0 seeds the minimum, so the scan starts at pair 1; for coords {3,5, 1,2, 4,2} the
    // result is (1,2).
    for (int i=1; i < coords.length / 2; i++) {
      if (coords[i*2+1] < lowY) {
        lowX = coords[i*2];
        lowY = coords[i*2+1];
      }
    }
  }

  public boolean isClosed() {
    return isClosed;
  }

  public void setViewParameter(ShapeData aShapeData) {
    this.shapeData = aShapeData;
    Rectangle2D r2d = new Rectangle2D.Double(bBox.getX(),bBox.getY(),bBox.getWidth(),bBox.getHeight());

    deviceBox = shapeData.getViewTransform().createTransformedShape(r2d);
  }

  public DeviceLine getDeviceLine(ShapeData aShapeData) {
    Rectangle2D r2d = new Rectangle2D.Double(bBox.getX(),bBox.getY(),bBox.getWidth(),bBox.getHeight());
    Shape devBox = aShapeData.getViewTransform().createTransformedShape(r2d);

    return new DeviceLine(mapCoords,segTypes,isClosed,aShapeData,devBox);
  }

  public Coord2dIterator getMapCoordIterator() {
    lineIter.reset(null,null);
    return lineIter;
  }

  public MapBox getBoundingBox() {
    return bBox;
  }

  public void getLowestCoordinate(double[] coord) {
    coord[0] = lowX;
    coord[1] = lowY;
  }

  public int getNoCoords() {
    // Each point takes two floats, so six floats give three points.
    return mapCoords.length >> 1;
  }

  public PathIterator getPathIterator(AffineTransform at) {

    lineIter.reset(at,shapeData);
    return lineIter;
  }

  public Rectangle2D getBounds2D() {
    return deviceBox.getBounds2D();
  }

  public Rectangle getBounds() {
    return getBounds2D().getBounds();
  }

  /**
   * True only for closed shapes, and it tests the device bounding box rather than the outline
   * itself.
   */
  public boolean contains(double x, double y) {
    return isClosed() && deviceBox.contains(x,y);
  }

  public boolean contains(Point2D p) {
    return contains(p.getX(),p.getY());
  }

  /**
   * Unlike contains, this ignores whether the shape is closed.
   */
  public boolean intersects(double x, double y, double w, double h) {
    return deviceBox.intersects(x,y,w,h);
  }

  public boolean intersects(Rectangle2D r) {
    return intersects(r.getX(),r.getY(),r.getWidth(),r.getHeight());
  }

  public boolean contains(double x, double y, double w, double h) {
    return isClosed() && deviceBox.contains(x,y,w,h);
  }

  public boolean contains(Rectangle2D r) {
    return contains(r.getX(),r.getY(),r.getWidth(),r.getHeight());
  }

    public PathIterator getPathIterator(AffineTransform at, double flatness)  {
               // The limit of 4 caps how many times a curve segment is recursively subdivided
               // while flattening.
               return new FlatteningPathIterator(getPathIterator(at), flatness, 4);
    }

}
