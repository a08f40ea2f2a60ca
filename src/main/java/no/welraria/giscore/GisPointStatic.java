package no.welraria.giscore;

/**
 * A point that cannot be selected, edited or moved.
 */
public class GisPointStatic extends GisPoint
{
  /**
   * The class adds no behaviour of its own; only its type marks the point as static.
   */
  public GisPointStatic(double aX, double aY, double aZ, int aCoordType,
                        ObjectAttribute anObjAttr, String aName)
  {
    super(aX, aY, aZ, aCoordType, anObjAttr, aName);
  }
}
