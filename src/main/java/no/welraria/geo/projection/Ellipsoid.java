package no.welraria.geo.projection;

/**
 * The WGS84 ellipsoid, and the length of a degree on it at a given latitude.
 */
public class Ellipsoid
{
  /** Semi-major axis in metres */
  static final double A = 6378137.0;
  /** Flattening */
  static final double F = 1.0 / 298.257223563;
  /** First eccentricity squared */
  static final double E2 = F * (2.0 - F);
  /** First eccentricity */
  static final double E = Math.sqrt(E2);

  private Ellipsoid()
  {
  }

  /**
   * Metres along the meridian per degree of latitude, from the meridional radius of curvature.
   */
  public static double getLatitudeToMeter(double aLat)
  {
    double s = Math.sin(Math.toRadians(aLat));
    double w = 1.0 - E2 * s * s;
    // A(1-e²)/w^1.5 is the meridional radius in metres per radian. toRadians turns it into metres
    // per degree, about 110574 at the equator.
    return Math.toRadians(A * (1.0 - E2) / (w * Math.sqrt(w)));
  }

  /**
   * Metres along the parallel per degree of longitude; 0 at the poles.
   */
  public static double getLongitudeToMeter(double aLat)
  {
    double rad = Math.toRadians(aLat);
    double s = Math.sin(rad);
    // The prime vertical radius times cos(lat) is the radius of the parallel, giving about 111320
    // m per degree at the equator.
    return Math.toRadians(A * Math.cos(rad) / Math.sqrt(1.0 - E2 * s * s));
  }

  public static double getMeterToLatitude(double aLat)
  {
    return 1.0 / getLatitudeToMeter(aLat);
  }

  public static double getMeterToLongitude(double aLat)
  {
    // This grows very large near the poles, where a degree of longitude is nearly zero metres.
    return 1.0 / getLongitudeToMeter(aLat);
  }
}
