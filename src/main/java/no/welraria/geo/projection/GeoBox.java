package no.welraria.geo.projection;

/**
 * A MapBox in geographic coordinates: x is longitude and y latitude, in degrees.
 */
public class GeoBox extends MapBox
{
  public GeoBox()
  {
    super();
  }

  public GeoBox(double aLong, double aLat, double aWidth, double aHeight)
  {
    super(aLong, aLat, aWidth, aHeight);
  }

  public static boolean isInvalidLongitude(double aLong)
  {
    // The negated range test makes NaN invalid; both ends count as valid.
    return !(aLong >= -180.0 && aLong <= 180.0);
  }

  public static boolean isInvalidLatitude(double aLat)
  {
    return !(aLat >= -90.0 && aLat <= 90.0);
  }
}
