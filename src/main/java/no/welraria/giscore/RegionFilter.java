/*
 * Accepts an object only when it intersects the fixed map box.
 */
package no.welraria.giscore;

import no.welraria.geo.projection.MapBox;

public class RegionFilter implements CommonFilter {

  private MapBox bBox;

  public RegionFilter(MapBox aBBox) {
    bBox = aBBox;
  }


  public boolean accept(CommonModel cm) {
    return cm.intersectsWith(bBox);
  }

}
