package no.welraria.hrs.sar.model;

/**
 * Takes new positions for a location fact, given by its item name.
 */
public interface PositionUpdateReceiver
{
  /**
   * factId is the item name of the location fact; latitude and longitude are in decimal degrees.
   */
  public void positionUpdated(String factId, float aLatV, float aLongV);
}
