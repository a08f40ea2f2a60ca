package no.welraria.giscore;

import java.awt.geom.AffineTransform;

import no.welraria.geo.projection.Ellipsoid;

public class GisUtil {
  public final static int GEO_COORD = 1;
  public final static int MAP_COORD = 2;

  public final static double RADIANS_PER_DEGREE = Math.PI / 180;

  /** Note all arguments are in DEGREES. Distance is returned in meter.
    */
  public static double[] calcDistBearing(double x1,double y1,
                                        double x2, double y2,int coordType) {
    double mid_y = 0.0;
    double lBearing;
    double dx = x2 - x1;
    double dy = y2 - y1;
    // Geographic offsets are scaled at the mid latitude; map coordinates are taken to be in meters
    // already.
    if (coordType == GEO_COORD)	{
      mid_y = (y1 + y2) / 2.0;
      dx *= Ellipsoid.getLongitudeToMeter(mid_y); // Distance in meter
      dy *= Ellipsoid.getLatitudeToMeter(mid_y);  // Distance in meter
    }

    double[] distBear = new double[2];
    distBear[0] = Math.sqrt(dx * dx + dy * dy);

    // atan2(dx, dy) gives a compass bearing: north is 0, east is 90. For example, dx 1 and dy 0
    // gives 90.
    lBearing = Math.toDegrees(Math.atan2(dx,dy));
    // Normalises the range -180..180 to 0..360.
    distBear[1] = (lBearing + 360.0)%360.0;
    return distBear;
  }

  /**
   * Returns a new position which is a new right triangle endpoint
   * when knowing bearing and length of the hypotenuse. Arguments to this method
   * are in degrees. Note that a new bearing at the end point has not been
   * calculated. Thus can this method be used to calculate a set of points where
   * the bearing at the endpoint are the same for all points.
   *
   * @param aX1 Start point, x-component
   * @param aY1 Start point, y-component
   * @param distance Length of hypotenuse
   * @param bearing Bearing of hypotenuse
   * @return New endpoint
   */
  public static double[] makeEndPoint(double aX1,double aY1,double distance,double bearing,int coordType) {
    double distX, distY,x2,y2;
    double radBearing = bearing *  RADIANS_PER_DEGREE;
    distX = distance * Math.sin(radBearing);
    distY = distance * Math.cos(radBearing);
    // Scale factors are taken at the start latitude only, so this holds for short distances.
    if (coordType == GEO_COORD) {
      x2 = distX * Ellipsoid.getMeterToLongitude(aY1) + aX1;
      y2 = distY * Ellipsoid.getMeterToLatitude(aY1) + aY1;
    } else {
      x2 = aX1 + distX;
      y2 = aY1 + distY;
    }
    return new double[]{x2,y2};
  }

  public static double[] rotatePos(double[] aPos,
                                   double[] aCenter,
                                   double aDegrees,
                                   int coordType) {
    double kx = 1.0;
    double ky = 1.0;
    double[] vec = new double[]{aPos[0] - aCenter[0],aPos[1] - aCenter[1]};

    if (coordType == GisUtil.GEO_COORD) {
      double lat = aCenter[1];
      kx = Ellipsoid.getLongitudeToMeter(lat);
      ky = Ellipsoid.getLatitudeToMeter(lat);
      // Scales to meters so the rotation is not skewed by unequal degree lengths; dividing by kx
      // and ky below scales back.
      vec[0] *= kx;
      vec[1] *= ky;
    }

    double[] vec2 = new double[2];
    // Rotate direction vector, negative rotation
    double rad = -Math.toRadians(aDegrees);
  	AffineTransform.getRotateInstance(rad).transform(vec,0,vec2,0,1);

    return new double[] {aCenter[0] + vec2[0] / kx,aCenter[1] + vec2[1] / ky};
  }

  public static double[] rotatePos(double aX,double aY,
      double aCentX, double aCentY,
      double aDegrees,int coordType) {
        return rotatePos(new double[]{aX,aY},
        new double[]{aCentX,aCentY},aDegrees, coordType);
  }

  public static void main(String[] args) {
    rotatePos(1.0,0.0,10.0,0.0,90.0,GisUtil.GEO_COORD);
    double[] cp = {18.770999908447266,67.05633544921875};
    double[] csp = {18.515499114990234,67.05633544921875};
    int dir = 270;
    double dist = 8000.0;
    double[] distBear = GisUtil.calcDistBearing(cp[0],cp[1],csp[0],csp[1],GisUtil.GEO_COORD);
    double[] distBear1 = GisUtil.calcDistBearing(csp[0],csp[1],cp[0],cp[1],GisUtil.GEO_COORD);

    System.out.println("Test");
    double[] newP = GisUtil.makeEndPoint(cp[0],cp[1],distBear[0],distBear[1],GisUtil.GEO_COORD);
  }

}
