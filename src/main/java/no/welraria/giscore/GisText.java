package no.welraria.giscore;

import no.welraria.geo.projection.Projection;

/**
 * An object that can be labelled on the map: its text and where to put it.
 */
public interface GisText
{
  /**
   * The text of the label that is placed by getMapCoordText.
   */
  public String getDisplayString();
  /**
   * Fills mapCoord with the map coordinate of the label.
   */
  public void getMapCoordText(double[] mapCoord, Projection aProjection);
}
