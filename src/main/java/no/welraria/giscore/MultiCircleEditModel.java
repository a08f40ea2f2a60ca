package no.welraria.giscore;

/**
 * Applies a new centre, ring step (metres) and ring count to a multi-circle.
 */
public interface MultiCircleEditModel extends TransformModel, SelectModel
{
  /**
   * aDeltaRadius is the ring step and aNoCircles the ring count.
   */
  public void setMultiCircleData(GisMultiCircle aCircle, double aCx, double aCy,
                                 double aDeltaRadius, int aNoCircles);
}
