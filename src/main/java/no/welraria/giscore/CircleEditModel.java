package no.welraria.giscore;

/**
 * Applies a new centre and radius (metres) to a circle.
 */
public interface CircleEditModel extends TransformModel, SelectModel
{
  /**
   * The centre aCx, aCy replaces the old one, and aRadius is given in metres.
   */
  public void setCircleData(GisCircle aCircle, double aCx, double aCy, double aRadius);
}
