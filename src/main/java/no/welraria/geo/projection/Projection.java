package no.welraria.geo.projection;

/**
 * A map projection between geographic coordinates (longitude, latitude in degrees) and map
 * coordinates (east, north). Points are passed as x,y pairs in arrays, longitude or east first;
 * input and output may be the same array.
 */
public abstract class Projection
{
  /** Steps along each side of the grid of points projected for a box */
  private static final int BOX_STEPS = 16;
  /** Step in degrees used to measure the local scale of the projection */
  private static final double SCALE_STEP = 1e-4;

  /**
   * A name that differs for every projection with other parameters; used to cache map
   * coordinates per projection.
   */
  public abstract String getProjectionId();

  /** Projects one point: lon, lat in degrees to east, north in out[0], out[1]. */
  protected abstract void forward(double aLong, double aLat, double[] out);

  /** Inverse of forward: east, north to longitude, latitude in out[0], out[1]. */
  protected abstract void inverse(double anEast, double aNorth, double[] out);

  public static double[] newPoint(double x, double y)
  {
    return new double[] {x, y};
  }

  /**
   * Projects every x,y pair that fits in both arrays. A third value after the only pair, such as
   * a height, is left as it is.
   */
  public void fwd(double[] geo, double[] map)
  {
    // forward writes only out[0] and out[1], so each pair goes through p to reach its own offset.
    double[] p = new double[2];
    // Only whole pairs are projected. For lengths 3 and 2 that is one pair, and a trailing odd
    // value is never written.
    int n = Math.min(geo.length, map.length) / 2;
    for (int i = 0; i < n; i++)
    {
      forward(geo[2 * i], geo[2 * i + 1], p);
      map[2 * i] = p[0];
      map[2 * i + 1] = p[1];
    }
  }

  public void inv(double[] map, double[] geo)
  {
    double[] p = new double[2];
    int n = Math.min(geo.length, map.length) / 2;
    for (int i = 0; i < n; i++)
    {
      inverse(map[2 * i], map[2 * i + 1], p);
      geo[2 * i] = p[0];
      geo[2 * i + 1] = p[1];
    }
  }

  /**
   * Projects noPts points read from geo at geoOff and written to map at mapOff; each point takes
   * dim values, of which the first two are projected.
   */
  public void fwd(double[] geo, int geoOff, float[] map, int mapOff, int noPts, int dim)
  {
    // The map array is float, about seven significant digits. A northing near 7,000,000 m is held
    // in steps of 0.5 m. Values after the first two of each point are not written.
    double[] p = new double[2];
    for (int i = 0; i < noPts; i++)
    {
      forward(geo[geoOff + i * dim], geo[geoOff + i * dim + 1], p);
      map[mapOff + i * dim] = (float) p[0];
      map[mapOff + i * dim + 1] = (float) p[1];
    }
  }

  public void inv(double[] map, int mapOff, double[] geo, int geoOff, int noPts, int dim)
  {
    double[] p = new double[2];
    for (int i = 0; i < noPts; i++)
    {
      inverse(map[mapOff + i * dim], map[mapOff + i * dim + 1], p);
      geo[geoOff + i * dim] = p[0];
      geo[geoOff + i * dim + 1] = p[1];
    }
  }

  /**
   * The map box holding the whole geographic box, found from a grid of points over it (the
   * sides alone are not enough where a projection folds, as a transverse Mercator does far from
   * its meridian).
   */
  public MapBox fwd(GeoBox aGeoBox)
  {
    MapBox box = new MapBox();
    projectGrid(aGeoBox, box, true);
    return box;
  }

  public GeoBox inv(MapBox aMapBox)
  {
    GeoBox box = new GeoBox();
    projectGrid(aMapBox, box, false);
    return box;
  }

  private void projectGrid(MapBox in, MapBox out, boolean forward)
  {
    // An empty input box leaves the output empty, so callers can test isDefined.
    if (!in.isDefined())
      return;
    double[] p = new double[2];
    for (int i = 0; i <= BOX_STEPS; i++)
    {
      // i and j run to BOX_STEPS inclusive, so the max edges are sampled too: 17 × 17 = 289
      // points.
      double x = in.getMinX() + in.getWidth() * i / BOX_STEPS;
      for (int j = 0; j <= BOX_STEPS; j++)
      {
        double y = in.getMinY() + in.getHeight() * j / BOX_STEPS;
        if (forward)
          forward(x, y, p);
        else
          inverse(x, y, p);
        // NaN or infinite points are dropped, so a box partly outside the projection still gives a
        // result. If all points are dropped, out stays undefined.
        if (!Double.isNaN(p[0]) && !Double.isNaN(p[1]) && !Double.isInfinite(p[0]) && !Double.isInfinite(p[1]))
          out.add(p[0], p[1]);
      }
    }
  }

  /**
   * Map offset at the geographic point aGeo for the geographic offset deltaGeo.
   */
  public void deltaFwd(double[] aGeo, double[] deltaGeo, double[] deltaMap)
  {
    double[] c = new double[2];
    double[] d = new double[2];
    forward(aGeo[0], aGeo[1], c);
    // This is the difference of two projected points, not a derivative, so a large offset includes
    // the curvature of the projection.
    forward(aGeo[0] + deltaGeo[0], aGeo[1] + deltaGeo[1], d);
    deltaMap[0] = d[0] - c[0];
    deltaMap[1] = d[1] - c[1];
  }

  /**
   * Geographic offset at the map point aMap for the map offset deltaMap.
   */
  public void deltaInv(double[] aMap, double[] deltaMap, double[] deltaGeo)
  {
    double[] c = new double[2];
    double[] d = new double[2];
    inverse(aMap[0], aMap[1], c);
    inverse(aMap[0] + deltaMap[0], aMap[1] + deltaMap[1], d);
    deltaGeo[0] = d[0] - c[0];
    deltaGeo[1] = d[1] - c[1];
  }

  /**
   * The map box seen in a view of width x height pixels centred on the given point, at the
   * inverse scale anInvScale (ground metres per metre on the screen).
   */
  public MapBox calcMapBox(int width, int height, double pixPrMeter, double centLong,
                           double centLat, double anInvScale)
  {
    double[] c = new double[2];
    forward(centLong, centLat, c);
    double[] k = mapUnitsPerMeter(centLong, centLat);
    // For example, 800 px at 3780 px per metre (96 dpi) is 0.2116 m of screen. At 1:50000 that is
    // 10583 ground metres, times the scale k.
    double w = width / pixPrMeter * anInvScale * k[0];
    double h = height / pixPrMeter * anInvScale * k[1];
    return new MapBox(c[0] - w / 2.0, c[1] - h / 2.0, w, h);
  }

  /**
   * Map units per ground metre eastwards and northwards at the point, measured over a small step.
   */
  private double[] mapUnitsPerMeter(double aLong, double aLat)
  {
    double[] p1 = new double[2];
    double[] p2 = new double[2];
    // The latitude is clamped to ±89: nearer the poles, metres per degree of longitude goes toward
    // zero, and Mercator north runs off.
    double lat = Math.max(-89.0, Math.min(89.0, aLat));
    forward(aLong - SCALE_STEP, lat, p1);
    forward(aLong + SCALE_STEP, lat, p2);
    // hypot takes the full length of the step, so a grid rotated against the meridians, such as
    // UTM away from its central meridian, still gives the right scale.
    double kx = Math.hypot(p2[0] - p1[0], p2[1] - p1[1])
        / (2 * SCALE_STEP * Ellipsoid.getLongitudeToMeter(lat));
    forward(aLong, lat - SCALE_STEP, p1);
    forward(aLong, lat + SCALE_STEP, p2);
    double ky = Math.hypot(p2[0] - p1[0], p2[1] - p1[1])
        / (2 * SCALE_STEP * Ellipsoid.getLatitudeToMeter(lat));
    return new double[] {kx, ky};
  }

  /**
   * True when the view described as for calcMapBox lies within the area this projection can
   * show: every corner and the centre map back to valid longitudes and latitudes.
   */
  public boolean isParametersValid(int width, int height, double pixPrMeter, double centLong,
                                   double centLat, double anInvScale)
  {
    // The centre is checked first; calcMapBox projects it directly.
    if (GeoBox.isInvalidLongitude(centLong) || GeoBox.isInvalidLatitude(centLat))
      return false;
    MapBox box = calcMapBox(width, height, pixPrMeter, centLong, centLat, anInvScale);
    double[] corners = box.getCornerPoints(false);
    double[] geo = new double[2];
    for (int i = 0; i < corners.length; i += 2)
    {
      inverse(corners[i], corners[i + 1], geo);
      // Only latitude is range-checked. Longitude is only checked for being finite, since inverse
      // does not wrap it into ±180.
      if (GeoBox.isInvalidLatitude(geo[1]) || Double.isNaN(geo[0]) || Double.isInfinite(geo[0]))
        return false;
    }
    // A view of zero or negative size is invalid even when its corners map back.
    return box.getWidth() > 0 && box.getHeight() > 0;
  }
}
