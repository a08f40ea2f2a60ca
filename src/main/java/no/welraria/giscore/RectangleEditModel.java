package no.welraria.giscore;

/**
 * Applies a new start corner, width, height and orientation to a rectangle.
 */
public interface RectangleEditModel extends TransformModel, SelectModel
{
  /**
   * aCx and aCy give the start corner, not the centre.
   */
  public void setRectangleData(GisRectangle aRect, double aCx, double aCy, double aWidth,
                               double aHeight, double anOrientation);
}
