package no.welraria.geo;

import no.welraria.geo.projection.DummyLatLonProjection;
import no.welraria.geo.projection.NormalMercator;
import no.welraria.geo.projection.Projection;
import no.welraria.geo.projection.UTM;

/**
 * Makes a projection from an SRS code such as "EPSG:32633": EPSG:326zz and EPSG:327zz are UTM
 * zone zz north and south, EPSG:4326 is plain longitude/latitude and EPSG:3395 world Mercator.
 */
public class ConvenienceAutoProjFactory
{
  private static final ConvenienceAutoProjFactory instance = new ConvenienceAutoProjFactory();

  private ConvenienceAutoProjFactory()
  {
  }

  public static ConvenienceAutoProjFactory getInstance()
  {
    return instance;
  }

  /**
   * @throws IllegalArgumentException for a code that is not one of those above
   */
  public Projection getProjectionFromSRS(String anSrs)
  {
    // Trimmed and upper-cased, so " epsg:32633" is accepted too.
    String srs = anSrs.trim().toUpperCase();
    if (srs.startsWith("EPSG:"))
    {
      try
      {
        int code = Integer.parseInt(srs.substring(5));
        if (code == 4326)
          return new DummyLatLonProjection(0.0);
        if (code == 3395)
          return new NormalMercator(0.0, 0.0);
        // Zones 1 to 60: 32601 gives zone 1, 32633 zone 33 north, 32660 zone 60; 32600 is
        // rejected.
        if (code > 32600 && code <= 32660)
          return new UTM(code - 32600, true);
        if (code > 32700 && code <= 32760)
          return new UTM(code - 32700, false);
      }
      catch (NumberFormatException nfe)
      {
      }
    }
    // Also reached when the text after "EPSG:" is not a whole number, or the code is outside the
    // ranges.
    throw new IllegalArgumentException("Unsupported SRS " + anSrs);
  }
}
