/*
 * Accepts only selectable GisLeafModel objects whose selected state equals the configured flag;
 * selectable objects of any other type are rejected.
 */
package no.welraria.giscore;

public class SelectionFilter implements CommonFilter {

  boolean selection;

  public SelectionFilter(boolean  aSelection) {
    selection = aSelection;
  }

  public boolean accept(CommonModel cMod) {
    if (!cMod.canSelect())
      return false;
    GisLeafModel gl=null;
    try {
      gl = (GisLeafModel) cMod;
    } catch (ClassCastException cce) {
      return false;
    }
    return gl.isSelected() == selection;
  }

}
