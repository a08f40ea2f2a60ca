package no.welraria.geo.projection;

/**
 * Plain longitude/latitude stretched to metres: each degree gets its length at the latitude
 * aCentLat, so map units are metres near that latitude (equirectangular projection).
 */
public class DummyLatLonProjection extends Projection
{
  private double lat0;
  private double xPrDeg;
  private double yPrDeg;

  public DummyLatLonProjection(double aCentLat)
  {
    lat0 = aCentLat;
    // Both scales are fixed here, so lengths drift away from aCentLat. With aCentLat at ±90,
    // xPrDeg is about zero, and inverse gives huge longitudes.
    xPrDeg = Ellipsoid.getLongitudeToMeter(aCentLat);
    yPrDeg = Ellipsoid.getLatitudeToMeter(aCentLat);
  }

  public String getProjectionId()
  {
    return "LatLon:" + lat0;
  }

  protected void forward(double aLong, double aLat, double[] out)
  {
    out[0] = aLong * xPrDeg;
    out[1] = aLat * yPrDeg;
  }

  protected void inverse(double anEast, double aNorth, double[] out)
  {
    out[0] = anEast / xPrDeg;
    out[1] = aNorth / yPrDeg;
  }
}
