package no.welraria.giscore;

import java.awt.Shape;

/**
 * A named area, such as a county, with its outline in longitude and latitude.
 */
public class RegionEntry
{
  private String name;
  private Shape outline;

  public RegionEntry(String aName, Shape anOutline)
  {
    name = aName;
    outline = anOutline;
  }

  public String getName()
  {
    return name;
  }

  public boolean contains(double aLong, double aLat)
  {
    // aLong is passed as x and aLat as y, so the outline must use the same order.
    return outline.contains(aLong, aLat);
  }
}
