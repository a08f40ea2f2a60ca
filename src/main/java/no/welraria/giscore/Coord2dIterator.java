package no.welraria.giscore;

import java.awt.geom.PathIterator;

/**
 * A path iterator that also tells the index of the current segment.
 */
public interface Coord2dIterator extends PathIterator
{
  /**
   * The index of the segment the iterator is on now.
   */
  public int currentIndex();
}
