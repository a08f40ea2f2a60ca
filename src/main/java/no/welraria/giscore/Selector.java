package no.welraria.giscore;

/**
 * Keeps the selection state of objects known by id; given by the map client.
 */
public interface Selector
{
  /**
   * anId names the object; select tells whether it is now selected.
   */
  public void setSelected(String anId, boolean select);
}
