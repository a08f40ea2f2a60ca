package no.welraria.giscore;

import java.awt.Shape;

import no.welraria.geo.projection.MapBox;

/**
 * The projected outline of a line object, in map coordinates.
 */
public interface GisShape extends Shape
{
  /**
   * Walks the outline in map coordinates and also gives each segment's index.
   */
  public Coord2dIterator getMapCoordIterator();
  public MapBox getBoundingBox();
  /**
   * Fills coord with the point having the lowest north value.
   */
  public void getLowestCoordinate(double[] coord);
}
