/*
 * Holds one GIS data layer, keeps a leaf list (LeafInside) for each display window, and serves the
 * objects to draw or select in that window. setDisplayRegion must run for a window first: it has
 * the subclass rebuild its tree for the region through updateTree, attaches the root to this
 * layer, and stores a LeafInside for the window. The display and selection methods then read that
 * LeafInside and run either its cached leaves or a walk of the whole tree through composite
 * filters. Tree events come back in through update(), which passes them to each affected
 * LeafInside. They then go out through sendUp to the listeners registered for that window.
 */
package no.welraria.giscore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.tools.Log;

public abstract class GisLayer implements GisEventListner  {
	
 	/**
 	 * Filled only by setEditButtons. getEditButtons returns this same instance, so callers see
 	 * later replacements.
 	 */
 	private List<JComponent> buttonList = new ArrayList<JComponent>(); 
	/**
	 * Start as on and inactive. Only the six-argument constructor changes them.
	 */
	private boolean isDefaultOn=true, isDefaultActive=false;	
/**
 * Maps each listener to the single window it registered for. sendUp(event, window) picks
 * recipients by this value. A listener appears at most once.
 */
@SuppressWarnings("rawtypes")
protected Map<GisEventListner, DisplayWindowIF> eventListners= new HashMap<GisEventListner, DisplayWindowIF>();

	/**
	 * One LeafInside per window, replaced on each setDisplayRegion. update() searches the values
	 * by root node, and getDispWin searches them by identity.
	 */
	protected Map<DisplayWindowIF, LeafInside> leafListMap = new HashMap<DisplayWindowIF, LeafInside>(2);  
	protected int priority;
	protected ImageIcon icon = new ImageIcon(defaultImage, "");
	protected PresentationMapper presMap;

	protected String name, presentationFilename;
 
	/**
	 * Built once in the static block. Used both by the icon field initializer and as the fallback
	 * when no icon is passed.
	 */
	private static final BufferedImage defaultImage; 
	private static int DEF_W=20, DEF_H=20;
	private static int DEF_R=240, DEF_G=40, DEF_B=40;
	
	static	{
		// Paints a 20×20 raised 3D square in RGB 240,40,40. It stands in whenever a layer has no
		// icon of its own.
		defaultImage= new BufferedImage(DEF_W, DEF_H,BufferedImage.TYPE_INT_RGB);
		Graphics2D lG2 = (Graphics2D)defaultImage.createGraphics();
		Color lCol = new Color(DEF_R, DEF_G, DEF_B);
		lG2.setColor(lCol);	
		lG2.fill3DRect(0, 0, DEF_W, DEF_H, true);
	}

	/**
	 * Hindrer bruk av klassen uten spesifikt aa oppgi noe.
	 */
	private GisLayer()
	{

	}


	/**
	 * Oppretter et nytt objekt av kalsse (GisLayer) med gitte parametere
	 * @param img Ikonet som brukes til a presentere laget, eller null for standardikon.
	 * @param desc aDescription Objektets navn.
	 * @param aPriority Parameteren setter prioriteten til laget.
	 * @param aPresentationFilename	Navnet til presentasjonsfilen til laget.
	 * @see PresentationMapper
	 */
	public GisLayer(ImageIcon img, String desc, int aPriority ,String aPresentationFilename)
	{		
		// The private constructor runs first, so the field initializers (default icon, empty maps)
		// are in place before the fields below are set.
		this();	
				
		name = desc;
		this.priority = aPriority;
		presentationFilename = aPresentationFilename;
		 
		// createPresentationMapper can be overridden and is called during construction. An
		// override therefore runs before the subclass's own field initializers and sees those
		// fields unset.
		presMap = createPresentationMapper();
		if ( img != null )
		{
			icon = img;
		}
		else
		{
			// Without an image, the default square is used, with the layer name as its
			// description.
			icon = new ImageIcon(defaultImage, desc);
		}
 
	}
	
	public GisLayer(ImageIcon img, String desc, int aPriority, String aPresentationFilename, boolean isDefOn, boolean isDefActive) {
		// The four-argument constructor runs first, then the on and active defaults are
		// overridden.
		this(img, desc, aPriority, aPresentationFilename);
		this.isDefaultOn=isDefOn;
		this.isDefaultActive= isDefActive;
	}
	
	protected NameFilterList getLayerNameFilterList() {
		return null;
	}

	/**
	 * Returns the one non-null filter, or null if both are null. If both exist, returns
	 * layerFilter.addFilter(settingFilter), with the layer's own filter as the receiver.
	 */
	private NameFilterList combineFilters(NameFilterList layerFilter, NameFilterList settingFilter) {
		if (layerFilter == null && settingFilter == null) {
			return null;
		} else if (layerFilter == null) {
			return settingFilter;
		} else if (settingFilter == null) {
			return layerFilter;
		} else {
			return layerFilter.addFilter(settingFilter);
		}
	}
	

	public ImageIcon getImageIcon()
	{
		return icon;
	}

 
	public void addGisEventListener(DisplayWindowIF aWinId, GisEventListner aGisListner)
	{
		// A listener already present keeps its first window, so registering it again for another
		// window has no effect.
		if ( ! eventListners.containsKey(aGisListner) )
		{
			eventListners.put(aGisListner, aWinId);
		}
	}
	
	public void removeGisEventListener(DisplayWindowIF aWinId, GisEventListner aGisListner)
	{
		// Only the listener is looked up; aWinId is not consulted.
		if ( eventListners.containsKey(aGisListner) )
		{
			eventListners.remove(aGisListner);
		}
	}
 
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Gis Layer :");
		sb.append(getName());
		sb.append(" priority :");
		sb.append(getPriority());
		
		sb.append(" infoUrl :");
		// getInfoUrl returns null here, so StringBuffer appends the text "null".
		sb.append(getInfoUrl());

		return sb.toString();
	}

	
	public void setDisplayRegion(DisplayWindowIF aWinId, MapBox aMapRegion, GeoBox aGeoRegion, double aInvScale, NameFilterList aNameFilterList ) {

		// With neither region given, nothing changes: the tree is not updated and the window keeps
		// its previous LeafInside.
		if ( ( aMapRegion == null ) && ( aGeoRegion ==  null ) )
		{
			// No data to handle.
			return;
		}

		// must update tree for the new region.
		updateTree(aWinId, aMapRegion, aGeoRegion, aInvScale);

		// Fetched after updateTree so it is the root for the new region. Making this layer its
		// parent routes tree events into update().
		GisNodeModel rootNode = getRootNode(aWinId);
		if ( rootNode == null )
		{
			Log.warning("Null root "+toString());
		}
		else
		{
			rootNode.setParent(this);
		}
		
		LeafInside oldLeaf = (LeafInside)leafListMap.get(aWinId);
		if (oldLeaf != null) {
			GisNodeModel oldRoot = oldLeaf.getRootNode();
			// The old root is disposed only when it is a different object. A root reused across
			// calls stays live.
			if (oldRoot != null && oldRoot != rootNode) oldRoot.dispose();			
		}
		
		// The layer's own name filter is merged with the caller's before being stored with the
		// leaf list.
		NameFilterList nameFilterList = combineFilters(getLayerNameFilterList(), aNameFilterList);
		LeafInside leafList = new LeafInside(rootNode, aMapRegion, aGeoRegion, aInvScale, nameFilterList);
		leafListMap.put(aWinId, leafList);

	}


protected void updateRootNode(GisNodeModel oldRoot, GisNodeModel aRootNode) {
	// The leaf lists are switched to the new root before the event is raised, because update()
	// matches leaf lists against the root of the event source.
	Iterator leafListIter = leafListMap.values().iterator();
	while (leafListIter.hasNext()) {
		LeafInside leafList = (LeafInside) leafListIter.next();
		leafList.updateRootNode(aRootNode);
	}
	aRootNode.setParent(this);
	GisEvent newRootEvent = GisEvent.makeReplaceObjectEvent(aRootNode, oldRoot, aRootNode);
	update(newRootEvent);
}

public Iterator getSelectedIterator(DisplayWindowIF aWinId) {
		// Walks the whole tree with ModeFilter(2), a selection filter and the stored name filter.
		// Returns null, with a warning, when the window has no root or no stored leaf list yet.
		LeafInside leafList = (LeafInside)leafListMap.get(aWinId);
		GisNodeModel rootNode = getRootNode(aWinId);
		if ((rootNode != null) && (leafList != null)) {
			NameFilterList nfl = leafList.getNameFilterList();
			CommonFilter modeFilter = new ModeFilter(2);
			CommonFilter selFilter = new SelectionFilter(true);
			return ObjectTreeProcess.makeList(rootNode, modeFilter, null, selFilter, nfl).iterator();
		} else {
			Log.warning("Null root or leaflist "+toString());
		}
		return null;
	}
	
	/**
	 * aWinId is the correct window (display).
	 * @param aSelInfoMapReg is the map region for selection.
	 * @param aSelInfoGeoReg is the geographic region for selection.
	 * @param mode is the selectMode for selection
	 */
public Iterator getModeIterator(DisplayWindowIF aWinId, MapBox aSelInfoMapReg, GeoBox aSelInfoGeoReg, int mode) {
		// Returns null when setDisplayRegion has not stored a leaf list for this window or the
		// subclass gives no root.
		LeafInside leafList = (LeafInside)leafListMap.get(aWinId);
		GisNodeModel rootNode = getRootNode(aWinId);
		if ((rootNode != null) && (leafList != null)) {
			return makeSelectInfoIterator(leafList, rootNode, aSelInfoMapReg, aSelInfoGeoReg, mode);
		}
		return null;
	}
	
	/**
	 * Oppretter filteret hvis 
	 * @param aMapReg er ikke null, regionfilter med dette regionet legges til.
	 * @param invScale er verdien til det inverse skalatallet for modalregionen,
	 * settes som argüment til presentasjonsmapperen
	 * @param mode er den modusen man ønsker å begrense objektene til.
	 * @return det nye filteret.
	 */
	 @SuppressWarnings({ "rawtypes", "unchecked" })
	private CompositeCommonFilter makeFilter(MapBox aMapReg, double invScale, int mode)
	{
		// Mode 1 adds no ModeFilter, so getDisplayIterator, which passes 1, filters only by
		// presentation scale and attributes. Mode 2, for example, adds ModeFilter(2). An attribute
		// filter adds both its reject part and its accept part.
		CompositeCommonFilter compFilt = new CompositeCommonFilter();
		
		if ( aMapReg != null ) {
			compFilt.add(new RegionFilter(aMapReg)); 
		}

		if ( mode != 1 ) {
			compFilt.add(new ModeFilter(mode));
		}
		
		if((getPresentationMapper() != null)){		
			compFilt.add(getPresentationMapper().makeFilter(invScale));		
		}
		
		if (getAttributeFilter() != null) {
			compFilt.add(getAttributeFilter().getRejectFilter());
			compFilt.add(getAttributeFilter().getAcceptFilter());
		}

		return compFilt;
	}

	
	
	
	/**
	 * Rotinen skal innhente aktuelle data til visning.
	 * 
	 **/
	public Iterator getDisplayIterator(DisplayWindowIF aWinId)
	{
		LeafInside leafList = (LeafInside)leafListMap.get(aWinId);

		// Null until setDisplayRegion has run for this window.
		if ( leafList == null )
		{
			return null;
		}

		List leafs = leafList.leafsInside();
		
		CompositeCommonFilter comFilt = makeFilter((MapBox)null, leafList.getInverseScale(), 1);
		NameFilterList nfl = leafList.getNameFilterList();

		// With no cached leaves, the tree is walked from the root, limited to the leaf list's
		// stored region and its name filter. Otherwise only the cached leaves go through the
		// composite filter, which has no region filter and no name filter.
		if ( ( leafs == null ) || ( leafs.size() == 0 ) )
		{
			GisNodeModel rootNode = getRootNode(aWinId);
			if ( rootNode == null )
			{
				Log.warning("Null root "+toString());
				return null;
			}
			else
			{
				CommonFilter regFilt =  new RegionFilter(leafList.getRegion());
				return ObjectTreeProcess.makeList(rootNode, regFilt,null,comFilt,nfl).iterator();
	}
		}
		else {
			return new LeafListProcess(leafs.iterator(), comFilt);

		}
		
	}

	/**
	 * Builds the iterator for selection, with a region filter chosen by the root node's coordinate type.
	 * @param aSelInfoMapReg is the map region for selection.
	 * @param aSelInfoGeoReg is the geographic region for selection.
	 * @param mode is the selectMode for selection
	 */
 private Iterator makeSelectInfoIterator(LeafInside leafList, GisNodeModel rootNode,
		 MapBox aSelInfoMapReg, GeoBox aSelInfoGeoReg, int mode) {
	
		
		List leafs = leafList.leafsInside();
		 
		CommonFilter regFilt=null;
		// A root in geographic coordinates is matched against the geo box, and a root in map
		// coordinates against the map box. For any other coordinate type regFilt stays null.
		if (rootNode.getCoordType() == GisUtil.GEO_COORD){
			regFilt =  new RegionFilter(aSelInfoGeoReg);
		}else if (rootNode.getCoordType() == GisUtil.MAP_COORD){
			regFilt =  new RegionFilter(aSelInfoMapReg);
		}
		
		CompositeCommonFilter comFilt = makeFilter((MapBox)null,(double)leafList.getInverseScale(), mode);
		NameFilterList nfl = leafList.getNameFilterList();

		if ( ( leafs == null ) || ( leafs.size() == 0 ) ) {
			return ObjectTreeProcess.makeList(rootNode, regFilt, null, comFilt, nfl).iterator();
		}			
		else {
			// LeafListProcess takes a single filter, so the region filter joins the composite on
			// this path.
			comFilt.add(regFilt);
			return new LeafListProcess(leafs.iterator(), comFilt);
		}
	}

	protected void sendUp(GisEvent anEvent)
	{
		// On the Swing event thread, delivery runs at once and listener exceptions reach the
		// caller. From any other thread, delivery is queued with invokeLater and the call returns
		// immediately; there a Throwable from one listener is logged and ends delivery to the
		// rest.
		if ( ! SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					try
					{
						anEvent.setGisLayer(GisLayer.this);
						Iterator dli = eventListners.entrySet().iterator();
						while(dli.hasNext() )
						{
							Map.Entry me = (Map.Entry)dli.next();
							GisEventListner gel = (GisEventListner)me.getKey();
							gel.update(anEvent );
						}

					}
					catch(Throwable e)
					{
						Log.printStackTrace(e);
					}
				}
			});
		}
		else	{
			anEvent.setGisLayer(this);
			Iterator dli = eventListners.entrySet().iterator();
			while(dli.hasNext() )
			{
				Map.Entry me = (Map.Entry)dli.next();
				GisEventListner gel = (GisEventListner)me.getKey();
				gel.update(anEvent);
			}
		}
	}


	/**
	 * Works like sendUp(GisEvent), but only listeners whose registered window is dispWin, compared
	 * by identity, receive the event.
	 */
	protected void sendUp(GisEvent anEvent, DisplayWindowIF dispWin)
	{
		if ( ! SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					try
					{
						anEvent.setGisLayer(GisLayer.this);
						Iterator dli = eventListners.entrySet().iterator();
						while(dli.hasNext() )
						{
							Map.Entry me = (Map.Entry)dli.next();
							if ( dispWin == me.getValue() ) {

								GisEventListner gel = (GisEventListner)me.getKey();
								gel.update(anEvent );
							}
						}

					}
					catch(Throwable e)
					{
						Log.printStackTrace(e);
					}
				}
			});
		}
		else
		{
			anEvent.setGisLayer(this);
			Iterator dli = eventListners.entrySet().iterator();
			while(dli.hasNext() )
			{
				Map.Entry me = (Map.Entry)dli.next();
				if ( dispWin == me.getValue() ) {

					GisEventListner gel = (GisEventListner)me.getKey();
					gel.update(anEvent);
				}
			}
		}
	}
	

/**
 * Finds every window's leaf list built on the same root as the event source and lets each handle
 * the change. The event is forwarded only to windows whose handleEvent returns true. For example,
 * if windows A and B share root R and only A's leaf list returns true, only A's listeners get the
 * event.
 */
public void update(GisEvent aGisEvent){

	int eventId = aGisEvent.getID();

	CommonModel lOldCm = aGisEvent.getOldGisObject();
	CommonModel lNewCm = aGisEvent.getNewGisObject();
	CommonModel lCm = (CommonModel)aGisEvent.getSource();
	GisNodeModel tRoot = lCm.getRootNode();

	LeafInside[] lLeafs = getAllLeafInside(tRoot);
	// Null means no window uses this root, so the event is reported and dropped.
	if ( lLeafs == null )
	{
		System.err.println("No leaf lists ");
		return;
	}

	for (int i=0;i<lLeafs.length;i++)
	{
		DisplayWindowIF dispWin = getDispWin(lLeafs[i]);
		if ( lLeafs[i].handleEvent(lOldCm, lNewCm, eventId))
		{
			sendUp(aGisEvent, dispWin);
				}
		}

	}

	private LeafInside[] getAllLeafInside(GisNodeModel tRoot)
	{
		// Makes two passes over the map, first counting matches by root identity and then filling
		// an array of exactly that size. Returns null rather than an empty array when nothing
		// matches.
		int noLI = 0;
		Iterator dli = leafListMap.values().iterator();
		while(dli.hasNext() )
		{
			LeafInside li = (LeafInside) dli.next();
			if ( li.getRootNode() == tRoot )
			{
				noLI++;
			}
		}
		if ( noLI == 0 )
		{
			return null;
		}
		LeafInside[] lis = new LeafInside[noLI];
		noLI = 0;
		dli = leafListMap.values().iterator();
		while(dli.hasNext() )
		{
			LeafInside li = (LeafInside) dli.next();
			if ( li.getRootNode() == tRoot )
			{
				lis[noLI] = li;
				noLI++;
			}
		}
		return lis;
	}
	public int getPriority()
	{
		return priority;
	}

	private DisplayWindowIF getDispWin(LeafInside aLi)
	{
		// Looks up the window for a leaf list by identity with a linear scan. Returns null if the
		// list is no longer in the map.
		Iterator dli = leafListMap.entrySet().iterator();
		while(dli.hasNext() )
		{
			Map.Entry me = (Map.Entry)dli.next();
			LeafInside li = (LeafInside) me.getValue();
			if ( li == aLi )
			{
				return (DisplayWindowIF)me.getKey();
			}
		}
		return null;
	}

public JPanel getEditJpanel() {
		return null;
	}

public AttributeFilter getAttributeFilter() {
		return null;
	}
	
public PresentationMapper getPresentationMapper() {
		return presMap;
	}

/**
 * Called from the constructor. Subclasses override it to supply another mapper.
 */
protected PresentationMapper createPresentationMapper() {
		return new SimplePresentation();
	}

public void reloadPresentation()
	{
		presMap.reload();
	}

/**
 * May return null; the callers above log a warning and skip work in that case.
 */
public abstract GisNodeModel getRootNode(DisplayWindowIF aWinId);

/**
 * Called by setDisplayRegion before getRootNode, so the root read afterwards reflects the new
 * region.
 */
protected abstract void updateTree(DisplayWindowIF aWinId, MapBox aMapRegion,
		GeoBox aGeoRegion, double aInvScale);


public abstract void setMapSheet(DisplayWindowIF aWinId, MapSheet aMapSheet);

public void setEditButtons(List<JComponent> buttList) {
		// Replaces the contents with a copy of buttList; null just empties the list.
		buttonList.clear();
		if (buttList != null) buttonList.addAll(buttList);
	}

public List<JComponent> getEditButtons(EditcontrollerInterface aeci) {
		// The argument is unused. The internal list itself is returned.
		return buttonList;
	}

public boolean isDefaultOn() {
		return isDefaultOn;
	}

	public boolean isDefaultActive() {
		return isDefaultActive;
	}	

	public String getName() {
		return name;
	}

public void setName(String aName) {
		name = aName;
	}

public boolean hasSubComponents() {
		return false;
   }

public String[] getSubComponents() {
		return null;
   }

public String[] getSubComponentsDefaultOn() {
		return null;
   }
	
public void setSubComponentsOn(String[] comp) {
}
	
public void readExtents(Timeline timeline) {
	}

public String getInfoUrl() {
		return null;
	}

public void timeChanged(Date newDate) {
		// used by layers with time part.

	}

public void updateMenu() {
		// default is to do nothing
	} 
}
