package no.welraria.giscore;

import java.util.ArrayList;
import java.util.List;

/**
 * The areas of one kind of region, such as all counties, for finding the one a point lies in.
 */
public class RegionEntryList
{
  private String regionTypeName;
  private List<RegionEntry> entries = new ArrayList<RegionEntry>();

  public RegionEntryList(String aRegionTypeName)
  {
    regionTypeName = aRegionTypeName;
  }

  public String getRegionTypeName()
  {
    return regionTypeName;
  }

  public void addRegionEntry(RegionEntry anEntry)
  {
    entries.add(anEntry);
  }

  /**
   * The name of the first area holding the point, or null when none does.
   */
  public String getRegionName(double aLong, double aLat)
  {
    // Areas are tried in the order they were added, so where areas overlap, the one added first
    // wins.
    for (RegionEntry re : entries)
    {
      if (re.contains(aLong, aLat))
        return re.getName();
    }
    return null;
  }
}
