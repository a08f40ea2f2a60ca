/*
 * Keeps one node of a GIS object tree: an ordered list of children that share a coordinate type,
 * with a bounding box, a leaf count and capability flags derived from them, each flag true if any
 * child has it. addObject updates these incrementally, while replaceObject and removeObject
 * rebuild box and flags through recalcAll, since an OR-ed flag cannot be cleared. Each change
 * raises a GisEvent for the parent listener, and events from children are forwarded the same way
 * after some event groups refresh the box.
 */
package no.welraria.giscore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

public class GisNode implements GisNodeModel
{
  protected String objectName;
  protected int coordType;
  /**
   * Null when coordType is neither GEO nor MAP; intersectsWith, addTo and getMapBounds2D then
   * treat the extent as unknown.
   */
  protected MapBox bBox;
  protected GisNodeModel parent;
  protected GisEventListner parListner;
  protected boolean canTransf;
  protected boolean tranfStarted = false;
  protected boolean canEd;
  protected boolean canSel;
  protected boolean canHide;
  protected List<CommonModel> gisObjects;
  /**
   * Sum of the children's leaf counts, adjusted on add, replace and remove rather than recounted.
   */
  protected int noLeafs;
  private boolean selected;
  
  public GisNode(String aName, boolean aCanSel, boolean aCanHide, int aCoordType)
  {
    this(aName, aCoordType);
    canSel = aCanSel;
    canHide = aCanHide;
  }

  /**
   * With coordType 0 the box starts null and the type is taken from the first child added.
   */
  public GisNode(String aName, int aCoordType)
  {
    coordType = aCoordType;
    objectName = aName;
    bBox = newBox();
    gisObjects = new LinkedList<CommonModel>();
  }
  
  public boolean isLeaf()
  { return false; }

  public int getCoordType()
  { return coordType; }

  public int noLeafs()
  { return noLeafs; }

  /**
   * The listener is always stored; parent is set only when the listener is also a GisNodeModel,
   * otherwise it keeps its previous value.
   */
  public void setParent(GisEventListner aParent)
  {
    parListner = aParent;
    try
    {
      parent = (GisNodeModel) aParent;
    }
    catch(ClassCastException cce)
    {
    }
  }
 
  public void dispose()
  {
    parListner = null;
    parent = null;
    Iterator list = gisObjects.iterator();
    CommonModel cm;
    while(list.hasNext())
    {
      cm = (CommonModel) list.next();
      cm.dispose();
    }
    gisObjects.clear();
  }

  public void sendUpEvent(GisEvent anEvent)
  {
    if(parListner != null)
      parListner.update(anEvent);
  }

  public String getObjectName()
  { return objectName; }

  /**
   * Names are joined with dots from the root down: a node b under a root a gives a.b.
   */
  public String getHieracialName()
  { 
    String pt=".";
    if(parent != null)
    {
      StringBuffer sb = new StringBuffer(parent.getHieracialName());
      sb.append(pt);
      sb.append(objectName);
      return sb.toString();
    }
    else
      return objectName; 
  }

  public synchronized boolean intersectsWith(MapBox aMBox)
  {
    // A missing box counts as intersecting.
    return (bBox == null || bBox.intersects(aMBox));
  }

  public void addTo(MapBox aMBox)
  {
    if (bBox!=null) // Ugly NullPointerException fix
      aMBox.add(bBox);
  }
  
  /**
   * For MAP the stored box itself is returned; GEO boxes are projected forward; any other type
   * yields null.
   */
  public MapBox getMapBounds2D(Projection aProj)
  {
    if(bBox != null) // Ugly NullPointerException fix
	{
    	if (coordType==GisObject.MAP)
    		return bBox;
      else if (coordType==GisObject.GEO)
        return (MapBox)aProj.fwd((GeoBox)bBox);
	}
	  return null;
  }

  public boolean hasData()
  {
    return false;
  }

  /**
   * Gets the object parent.
   * @return the parent of the object
   */
  public CommonModel getParentNode()
  {
	return parent;
  }

public GisNodeModel getRootNode()
  {
    GisNodeModel over = parent;
    GisNodeModel now = this;
    if(over == null)
      return now;
    while(over != null)
    {
      now = over;
      over = (GisNodeModel) now.getParentNode();
    }
    return now;
  }

  public boolean canTransform()
  { return canTransf; }

  public boolean canMove()
  { return canTransf; }

  public boolean isStatic()
  { return !canTransform() && !canEdit() && 
      !canSelect(); }

  public boolean canSelect()
  { return canSel; }

  public boolean canHide()
  { return canHide; }

  public boolean isSelected()
  {
    if(canSel)
      return selected;
    else
      return false;
  }

  /**
   * An unchanged state returns at once; when canSel is false nothing is stored or passed to the
   * children.
   */
  public void setSelected(boolean aSelect)
  {
    if (selected == aSelect)
      return;

    if(canSel)
    {
      selected = aSelect;
      ListIterator list = gisObjects.listIterator();
      CommonModel cm;
      while(list.hasNext())
      {
        cm = (CommonModel) list.next();
        cm.setSelected(aSelect);
      }
    }
  }

  public boolean canEdit()
  { return canEd; }

  /**
   * A mismatch returns false, which addObject turns into an exception.
   */
  private boolean setCheckCoordType(CommonModel anObject)
  {
    // An undefined coordinate type (0) is taken from the first object added
    if(coordType == 0)
    {
      coordType = anObject.getCoordType();
      return true;
    }
    if(coordType != anObject.getCoordType())
      return false;
    return true;
  }

  /**
   * A child already present, by equals, is ignored without an event. The box is created here if
   * missing, which succeeds once setCheckCoordType has fixed the type.
   */
  public synchronized void addObject(CommonModel anObject)
  {
    if(!setCheckCoordType(anObject)) 
      throw new RuntimeException("Wrong coordtype");

    if (gisObjects.contains(anObject))
      return;

    if(bBox == null)
      {
	bBox = newBox();
      }
    gisObjects.add(anObject);
    anObject.setParent(this);

    anObject.addTo(bBox);

    noLeafs += anObject.noLeafs();

    canTransf = canTransf || anObject.canTransform();
    canSel = canSel || anObject.canSelect();
    canEd = canEd || anObject.canEdit();
    GisEvent ge = GisEvent.makeAddObjectEvent(this, anObject);
    sendUpEvent(ge);
  }

  public synchronized void addAllObject(GisNodeModel anNode)
  {
    Iterator list = anNode.listObjects();
    CommonModel cm;
    while(list.hasNext())
    {
      cm = (CommonModel) list.next();
      addObject(cm);
    }
  }

  private void updateAdd(CommonModel anObject)
  {
    anObject.addTo(bBox);
    canTransf = canTransf || anObject.canTransform();
    canSel = canSel || anObject.canSelect();
    canEd = canEd || anObject.canEdit();
  }

  /**
   * Nothing happens unless oldObject is a child. The new child is appended, so order changes, and
   * box and flags are rebuilt because the old child may have been the only one holding a flag.
   */
  public synchronized void replaceObject(CommonModel oldObject, 
			    CommonModel newObject)
  {
    boolean removed = gisObjects.remove(oldObject);
    if (removed)
    {
      gisObjects.add(newObject);
      newObject.setParent(this);
      recalcAll();
      noLeafs -= oldObject.noLeafs();
      noLeafs += newObject.noLeafs();

      GisEvent ge = GisEvent.makeReplaceObjectEvent(this, oldObject, newObject);
      sendUpEvent(ge);
    }
  }
  
  public synchronized void removeObject(CommonModel anObject)
  {
    removeObject(anObject, true);
  }

  /**
   * With aDispose false the child is only taken out, not disposed, so it can be added again as it
   * was.
   */
  public synchronized void removeObject(CommonModel anObject, boolean aDispose)
  {
    boolean removed = gisObjects.remove(anObject);
    if(removed)
    { 
      if(aDispose)
        anObject.dispose();
      recalcAll();
      noLeafs -= anObject.noLeafs();
      GisEvent ge = GisEvent.makeRemoveObjectEvent(this, anObject);
      sendUpEvent(ge);
    }
  }

  public synchronized boolean isEmpty()
  { return gisObjects.isEmpty(); }

  public synchronized int size()
   { return gisObjects.size(); }    

  /**
   * Unlike newBox, any type other than GEO gets a MapBox, so the box is non-null afterwards; flags
   * are left alone.
   */
  private void recalcBBox()
  {
    if(coordType == GisObject.GEO)
    {
      bBox = new GeoBox();
    }
    else
      bBox = new MapBox();
    ListIterator list = gisObjects.listIterator();
    CommonModel cm;
    double forPoint[] = new double[2];
    while(list.hasNext())
    {
      cm = (CommonModel) list.next();
      cm.addTo(bBox);
    }
  }
  
  private MapBox newBox()
  {
    if(coordType == GisObject.GEO)
    {
      return new GeoBox();
    }
    else if(coordType == GisObject.MAP)
      return new MapBox();
    return null;
  }

  private void recalcCanSelect()
  {
    ListIterator list = gisObjects.listIterator();
    CommonModel cm;
    canSel = false;
    while(list.hasNext())
    {
      cm = (CommonModel) list.next();
      canSel = canSel ||  cm.canSelect();
    }  
  }

  /**
   * If the type gives no box it returns after clearing the flags, leaving them false and the box
   * null even with children present.
   */
  private void recalcAll()
  {
    ListIterator list = gisObjects.listIterator();
    CommonModel cm;
    canSel = false;
    canEd = false;
    canTransf = false;
    bBox = newBox();
    
    if(bBox == null) return;

    double forPoint[] = new double[2];
    while(list.hasNext())
    {
      cm = (CommonModel) list.next();
      canTransf = canTransf || cm.canTransform();
      canSel = canSel || cm.canSelect();
      canEd = canEd || cm.canEdit();
      cm.addTo(bBox);
    }
  }

  /**
   * The iterator walks the live list; the lock covers only its creation.
   */
  public synchronized Iterator<CommonModel> listObjects()
  { 
    return gisObjects.iterator(); 
  }

  public void update(GisEvent aGisEvent)
  {
    int eventId = aGisEvent.getID();
    // Events are grouped by tens
    int mEvId = (eventId/10)*10;
    // Groups 0 and 20 rebuild the box: id 23 maps to 20 and id 7 to 0, while 15 maps to 10 and is
    // only forwarded.
    switch(mEvId)
    {
    case 0 :
    case 20 :
      recalcBBox();
      break;
    default :
      break;
    }
    // Passed on, so the layer hears of changes deep in the tree
    sendUpEvent(aGisEvent);
  }
	
}
