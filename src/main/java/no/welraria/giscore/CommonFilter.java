package no.welraria.giscore;

/**
 * Decides whether an object in the tree is let through.
 */
public interface CommonFilter
{
  /**
   * True lets the object through.
   */
  public boolean accept(CommonModel anObject);
}
