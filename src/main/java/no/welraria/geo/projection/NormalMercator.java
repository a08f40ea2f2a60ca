package no.welraria.geo.projection;

/**
 * Normal (equatorial) Mercator on WGS84 with true scale along the latitude aCentLat, east
 * counted from the meridian aCentLong and north from the equator.
 */
public class NormalMercator extends Projection
{
  private double lat0;
  private double lon0;
  /** Scale factor on the equator that gives true scale at lat0 */
  private double k0;

  public NormalMercator(double aCentLat, double aCentLong)
  {
    lat0 = aCentLat;
    lon0 = aCentLong;
    double s = Math.sin(Math.toRadians(aCentLat));
    // cos φ0 / sqrt(1 - e² sin² φ0) makes the parallel at lat0 true to scale; it is 1 at the
    // equator.
    k0 = Math.cos(Math.toRadians(aCentLat)) / Math.sqrt(1.0 - Ellipsoid.E2 * s * s);
  }

  public String getProjectionId()
  {
    return "NormalMercator:" + lat0 + ":" + lon0;
  }

  protected void forward(double aLong, double aLat, double[] out)
  {
    double phi = Math.toRadians(aLat);
    double es = Ellipsoid.E * Math.sin(phi);
    out[0] = k0 * Ellipsoid.A * Math.toRadians(aLong - lon0);
    // This is the ellipsoidal isometric latitude: the spherical tan term, corrected by the
    // eccentricity factor raised to e/2.
    out[1] = k0 * Ellipsoid.A * Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)
        * Math.pow((1.0 - es) / (1.0 + es), Ellipsoid.E / 2.0));
  }

  protected void inverse(double anEast, double aNorth, double[] out)
  {
    double t = Math.exp(-aNorth / (k0 * Ellipsoid.A));
    double phi = Math.PI / 2.0 - 2.0 * Math.atan(t);
    // This is a fixed-point iteration from the spherical latitude. Each round feeds the previous
    // latitude into the eccentricity term. It runs eight rounds with no convergence test.
    for (int i = 0; i < 8; i++)
    {
      double es = Ellipsoid.E * Math.sin(phi);
      phi = Math.PI / 2.0 - 2.0 * Math.atan(t * Math.pow((1.0 - es) / (1.0 + es), Ellipsoid.E / 2.0));
    }
    out[0] = lon0 + Math.toDegrees(anEast / (k0 * Ellipsoid.A));
    out[1] = Math.toDegrees(phi);
  }
}
