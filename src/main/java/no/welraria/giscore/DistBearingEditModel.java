package no.welraria.giscore;

/**
 * Applies a new start point, distance (metres) and bearing (degrees) to a distance-bearing line.
 */
public interface DistBearingEditModel extends TransformModel, SelectModel
{
  /**
   * aX, aY is the new start point, and the line reaches aDist metres along aBearing degrees from
   * it.
   */
  public void setDistBearingData(GisDistBearing aLine, double aX, double aY, double aDist,
                                 double aBearing);
}
