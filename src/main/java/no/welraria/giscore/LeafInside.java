package no.welraria.giscore;

import java.util.List;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;

/**
 * The leaves of a layer's tree that lie in one window's region and pass its name filters, kept
 * up to date as the tree changes.
 */
public class LeafInside
{
  private GisNodeModel rootNode;
  private MapBox mapRegion;
  private GeoBox geoRegion;
  private double invScale;
  private NameFilterList nameFilterList;
  private List leafs;

  public LeafInside(GisNodeModel aRootNode, MapBox aMapRegion, GeoBox aGeoRegion,
                    double anInvScale, NameFilterList aNameFilterList)
  {
    // The regions and the filter are set before updateRootNode, because makeList reads them.
    mapRegion = aMapRegion;
    geoRegion = aGeoRegion;
    invScale = anInvScale;
    nameFilterList = aNameFilterList;
    updateRootNode(aRootNode);
  }

  public GisNodeModel getRootNode()
  {
    return rootNode;
  }

  public void updateRootNode(GisNodeModel aRootNode)
  {
    rootNode = aRootNode;
    makeList();
  }

  private void makeList()
  {
    // With no tree or no region the list is null, not empty.
    if (rootNode == null || getRegion() == null)
      leafs = null;
    else
      leafs = ObjectTreeProcess.makeList(rootNode, new RegionFilter(getRegion()), null, null,
          nameFilterList);
  }

  /**
   * The region in the coordinates of the tree: the geographic one for a tree in GEO
   * coordinates, otherwise the map one.
   */
  public MapBox getRegion()
  {
    // A GEO tree holds degrees, so it is filtered by the geographic region.
    if (rootNode != null && rootNode.getCoordType() == GisObject.GEO)
      return geoRegion;
    return mapRegion;
  }

  public double getInverseScale()
  {
    return invScale;
  }

  public NameFilterList getNameFilterList()
  {
    return nameFilterList;
  }

  /**
   * The leaves inside the region, or null when there is no tree or region.
   */
  public List leafsInside()
  {
    return leafs;
  }

  /**
   * Brings the leaf list up to date after an event from the tree. Returns true when the window
   * must be told: for an added, deleted or replaced object only if the leaves inside changed,
   * for any other event always.
   */
  public boolean handleEvent(CommonModel anOldObject, CommonModel aNewObject, int anEventId)
  {
    // The old list is kept so it can be compared with the rebuilt one.
    List oldLeafs = leafs;
    switch (anEventId)
    {
    case GisEvent.OBJECT_ADDED :
    case GisEvent.OBJECT_DELETED :
    case GisEvent.OBJECT_REPLACED :
      makeList();
      // List.equals is used, so the same leaves in the same order count as no change. Null and
      // non-null always count as changed.
      return leafs == null ? oldLeafs != null : !leafs.equals(oldLeafs);
    case GisEvent.COORDINATE_UPDATED :
    case GisEvent.COORDINATE_ADDED :
    case GisEvent.COORDINATE_DELETED :
    case GisEvent.COORDINATE_MOVED :
      // Moved coordinates can take leaves in or out of the region, so the list is rebuilt and the
      // window is always told.
      makeList();
      return true;
    default :
      // Other events leave the list as it is but are still passed on.
      return true;
    }
  }
}
