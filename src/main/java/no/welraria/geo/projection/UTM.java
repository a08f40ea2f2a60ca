/*
 * Converts between geographic coordinates and UTM metres for the zone and hemisphere set at
 * construction. The forward path turns latitude into the conformal latitude and maps it onto a
 * sphere, then adds the ALPHA series to reach the ellipsoid. The inverse path subtracts the BETA
 * series and then iterates back from the conformal latitude to the geographic one. Every series
 * constant is computed once from the ellipsoid's flattening. The zone fixes the central meridian,
 * and the hemisphere decides whether the false northing is added.
 */
package no.welraria.geo.projection;

/**
 * Universal Transverse Mercator on WGS84 for one zone and hemisphere, computed with the Krüger
 * series to the fourth order (well below a millimetre inside the zone).
 */
public class UTM extends Projection
{
  private static final double K0 = 0.9996;
  private static final double FALSE_EAST = 500000.0;
  private static final double FALSE_NORTH_SOUTH = 10000000.0;

  /**
   * The third flattening n; AR, ALPHA and BETA are all built from it.
   */
  private static final double N = Ellipsoid.F / (2.0 - Ellipsoid.F);
  /** Radius of the rectifying sphere */
  private static final double AR = Ellipsoid.A / (1.0 + N) * (1.0 + N * N / 4.0 + N * N * N * N / 64.0);
  /**
   * ALPHA feeds forward and BETA feeds inverse; both loops run over the array length, so each
   * series has four terms.
   */
  private static final double[] ALPHA = {
    N / 2.0 - 2.0 / 3.0 * N * N + 5.0 / 16.0 * N * N * N + 41.0 / 180.0 * N * N * N * N,
    13.0 / 48.0 * N * N - 3.0 / 5.0 * N * N * N + 557.0 / 1440.0 * N * N * N * N,
    61.0 / 240.0 * N * N * N - 103.0 / 140.0 * N * N * N * N,
    49561.0 / 161280.0 * N * N * N * N};
  private static final double[] BETA = {
    N / 2.0 - 2.0 / 3.0 * N * N + 37.0 / 96.0 * N * N * N - 1.0 / 360.0 * N * N * N * N,
    1.0 / 48.0 * N * N + 1.0 / 15.0 * N * N * N - 437.0 / 1440.0 * N * N * N * N,
    17.0 / 480.0 * N * N * N - 37.0 / 840.0 * N * N * N * N,
    4397.0 / 161280.0 * N * N * N * N};

  private int zone;
  private boolean north;
  /** Central meridian in degrees */
  private double lon0;

  /**
   * @param aZone zone number 1 to 60
   * @param isNorth true for the northern hemisphere, false for the southern
   */
  public UTM(int aZone, boolean isNorth)
  {
    if (aZone < 1 || aZone > 60)
      throw new IllegalArgumentException("Invalid UTM zone " + aZone);
    zone = aZone;
    north = isNorth;
    // Zone 32 gives 32*6-183 = 9 degrees and zone 1 gives -177, the middle of each 6-degree band.
    lon0 = aZone * 6 - 183;
  }

  public String getProjectionId()
  {
    return "UTM" + zone + (north ? "N" : "S");
  }

  protected void forward(double aLong, double aLat, double[] out)
  {
    double lam = Math.toRadians(aLong - lon0);
    double tau = Math.tan(Math.toRadians(aLat));
    // tau/sqrt(1+tau²) equals sin φ, so sigma is sinh(e·atanh(e·sin φ)).
    double sigma = Math.sinh(Ellipsoid.E * atanh(Ellipsoid.E * tau / Math.sqrt(1.0 + tau * tau)));
    // tan of the conformal latitude
    double tauP = tau * Math.sqrt(1.0 + sigma * sigma) - sigma * Math.sqrt(1.0 + tau * tau);
    double cosLam = Math.cos(lam);
    // xiP and etaP are the spherical transverse Mercator coordinates on the conformal sphere,
    // before the ellipsoid correction.
    double xiP = Math.atan2(tauP, cosLam);
    double etaP = asinh(Math.sin(lam) / Math.sqrt(tauP * tauP + cosLam * cosLam));
    double xi = xiP;
    double eta = etaP;
    for (int j = 1; j <= ALPHA.length; j++)
    {
      xi += ALPHA[j - 1] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP);
      eta += ALPHA[j - 1] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP);
    }
    out[0] = FALSE_EAST + K0 * AR * eta;
    // On the southern hemisphere the equator maps to 10,000,000 m north.
    out[1] = (north ? 0.0 : FALSE_NORTH_SOUTH) + K0 * AR * xi;
  }

  protected void inverse(double anEast, double aNorth, double[] out)
  {
    // Removes the false origin and the K0·AR scale, which returns the xi, eta of forward.
    double xi = (aNorth - (north ? 0.0 : FALSE_NORTH_SOUTH)) / (K0 * AR);
    double eta = (anEast - FALSE_EAST) / (K0 * AR);
    double xiP = xi;
    double etaP = eta;
    for (int j = 1; j <= BETA.length; j++)
    {
      xiP -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
      etaP -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
    }
    double sinhEtaP = Math.sinh(etaP);
    double cosXiP = Math.cos(xiP);
    double tauP = Math.sin(xiP) / Math.sqrt(sinhEtaP * sinhEtaP + cosXiP * cosXiP);
    // Newton's method from the conformal latitude back to the geographic one
    double tau = tauP;
    // A fixed count of five steps from tauP, with no convergence test.
    for (int i = 0; i < 5; i++)
    {
      double sigma = Math.sinh(Ellipsoid.E * atanh(Ellipsoid.E * tau / Math.sqrt(1.0 + tau * tau)));
      double tauI = tau * Math.sqrt(1.0 + sigma * sigma) - sigma * Math.sqrt(1.0 + tau * tau);
      tau += (tauP - tauI) / Math.sqrt(1.0 + tauI * tauI)
          * (1.0 + (1.0 - Ellipsoid.E2) * tau * tau)
          / ((1.0 - Ellipsoid.E2) * Math.sqrt(1.0 + tau * tau));
    }
    // The longitude offset comes from the central meridian, and atan2 keeps the sign of the east
    // offset.
    out[0] = lon0 + Math.toDegrees(Math.atan2(sinhEtaP, cosXiP));
    out[1] = Math.toDegrees(Math.atan(tau));
  }

  /**
   * Used only with x = e·sin φ, which keeps |x| below e and the log argument positive.
   */
  static double atanh(double x)
  {
    return 0.5 * Math.log((1.0 + x) / (1.0 - x));
  }

  static double asinh(double x)
  {
    return Math.log(x + Math.sqrt(x * x + 1.0));
  }
}
