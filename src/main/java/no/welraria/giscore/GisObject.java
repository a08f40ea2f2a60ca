package no.welraria.giscore;

/**
 * Coordinate types of map objects: GEO is longitude/latitude in degrees, MAP is projected map
 * coordinates.
 */
public interface GisObject
{
  /**
   * These are the CommonModel values under a second name, so the two constants compare equal.
   */
  public static final int GEO = CommonModel.GEO_COORD;
  public static final int MAP = CommonModel.MAP_COORD;
}
