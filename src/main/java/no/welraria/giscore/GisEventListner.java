package no.welraria.giscore;

/**
 * Receives change events from the object tree.
 */
public interface GisEventListner
{
  /**
   * Called for each change event coming from the tree.
   */
  public void update(GisEvent aGisEvent);
}
