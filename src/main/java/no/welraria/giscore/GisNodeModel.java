package no.welraria.giscore;

import java.util.Iterator;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
 * A group in the object tree: holds child models and hears their events.
 */
public interface GisNodeModel extends CommonModel, GisEventListner
{
  public void addObject(CommonModel anObject);
  public void removeObject(CommonModel anObject);
  public void replaceObject(CommonModel oldObject, CommonModel newObject);
  /**
   * Iterates the direct children in this group.
   */
  public Iterator<CommonModel> listObjects();
  /**
   * The bounds of the children, in the map coordinates of aProj.
   */
  public MapBox getMapBounds2D(Projection aProj);
}
