package no.welraria.giscore;

/**
 * An edit of an object going on in the map client; an edit panel aborts it when closed.
 */
public interface ObjectEdit
{
  /**
   * Stops the edit; the panel needs no other call when it closes.
   */
  public void abort();
}
