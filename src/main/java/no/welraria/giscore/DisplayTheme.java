package no.welraria.giscore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JComponent;

import no.welraria.geo.Location;
import no.welraria.giscore.layer.SinglePointLayer;
import no.welraria.giscore.layer.TimeLayer;

/**
 * Keeps per-window layer lists and display settings for one theme, and forwards changes to update
 * listeners only while the theme is current. Windows are compared by identity in
 * getCurrentDispSet, so a setting belongs to the window it reports.
 */
public class DisplayTheme implements GisEventListner {

	/**
	 * En liste over alle tidslagene
	 */
	List<GisLayer> timeLayers = new ArrayList<>();
	
	/**
	 * Et sett (uten doble) av alle tidstegene fra tidslagene
	 */
	TreeSet<Date> timeSet = null;
    /** Mapping fra DisplayWindowIF til lokale lag **/
    Map<DisplayWindowIF, ArrayList<GisLayer>> localLayList;
    /** Mapping fra DisplayWindowIF til globale lag **/
    Map<DisplayWindowIF, ArrayList<GisLayer>> globalLayList;
	/** Mapping fra DisplayWindowIF til en liste over DisplayInfo */
	Map<DisplayWindowIF, ArrayList<DisplaySetting>> dispSets;

	String themeName;
	private UpdateEventGenerator updE = new UpdateEventGenerator();
	private List updateListeners = new ArrayList();
	private boolean current = false;

    /** Referanse til layeret for midtposisjon */
    private SinglePointLayer centerposLayer = null;
    /** Referanse til et layer med angitt posisjon */
    private SinglePointLayer givenposLayer = null;
	/** En rerefanse til GisDisplay */
	private GisDisplay gisDisp;
	/**
	 * Long.MIN_VALUE marks "not set", so getStartTime falls back to the clock; passing MIN_VALUE
	 * to setStartTime therefore also means "use now".
	 */
	private long startTime = Long.MIN_VALUE;
	/** Sier om dette temaet er globalt eller private */
	private boolean isGlobal;
	/** Angir om temaet er redigerbart. */
	private boolean isEditable = true;

    /**
     * Standard contructor
     *
     * @param aGisDisp - a reference to the viewing GisDisply
     */
    public DisplayTheme(GisDisplay aGisDisp, String name) {
        this(aGisDisp, name, false);
    }

    public DisplayTheme(GisDisplay aGisDisp, String name, boolean aIsGlobal) {
        themeName = name;
    	gisDisp = aGisDisp;
        localLayList = new HashMap<>();
        globalLayList = new HashMap<>();
        dispSets = new HashMap<>();
        isGlobal = aIsGlobal;
    }

  	/**
 	* Get reference to GisDisplay
  	*/
	public GisDisplay getGisDisplay() {
		return gisDisp;
	}

	public void setStartTime(long aTime) {
		startTime = aTime;
	}

	/**
	* Find and remove the current display setting and set the new
	*
	* @param aDispWin the aDispWin whos current setting to set
	* @param aDispSet the display setting to set
	*/
	public void setCurrentDispSet(DisplayWindowIF aDispWin, DisplaySetting aDispSet) {
		// A null setting is ignored, leaving the old current setting in place. The old one is
		// cleared before the new one is marked, so a window has at most one current setting even
		// if the same object is passed again.
		if (aDispSet != null) {
			DisplaySetting lDispSet = getCurrentDispSet(aDispWin);
			if (lDispSet != null) {
				lDispSet.setCurrent(false);
			}
			aDispSet.setCurrent(true);
			if (isCurrent()) {
				// Event code 2 means the current setting changed; it is only sent while this theme
				// is current.
				updE.fireUpdated(2, aDispSet);
			}
		}
	}

	/** 
	* Set the next DisplaySetting in the list of DisplaySettings for 
	* the display window as the current one. If the current is the last 
	* in the list, the first is set.
	*/
	public void setNextDispSetCurrent(DisplayWindowIF aDispWin) {
		// The list comes straight from dispSets, so a window with no settings gives null here and
		// isEmpty throws.
		List lDispList = listDispSet(aDispWin);
		if (lDispList.isEmpty()) {
			return;
		}
		ListIterator lAllDispSet = lDispList.listIterator();
		DisplaySetting lDispSet;
		int index;
		boolean done = false;
		// Stops after the first current setting; if none is marked current nothing changes and no
		// event is fired. Wraps around, e.g. with 3 settings the one at index 2 is followed by
		// index 0.
		while (lAllDispSet.hasNext() && !done) {
			lDispSet = (DisplaySetting) lAllDispSet.next();
			if (lDispSet.isCurrent()) {
				lDispSet.setCurrent(false);
				index = lDispList.indexOf(lDispSet);
				if (index == lDispList.size()-1) { // set first as current
					lDispSet = (DisplaySetting) lDispList.get(0);
				} else {
					lDispSet = (DisplaySetting) lDispList.get(index+1);
				}
				lDispSet.setCurrent(true);
				// Unlike setCurrentDispSet, this fires even when the theme is not current.
				updE.fireUpdated(2, lDispSet);
				done = true;
			}
		}
	}

	/** 
	* Set the prev DisplaySetting in the list of DisplaySettings for 
	* the display window as the current one. If the current is the first 
	* in the list, the last is set.
	*/
	public void setPrevDispSetCurrent(DisplayWindowIF aDispWin) {
		List lDispList = listDispSet(aDispWin);
		if (lDispList.isEmpty()) {
			return;
		}
		ListIterator lAllDispSet = lDispList.listIterator();
		DisplaySetting lDispSet;
		int index;
		boolean done = false;
		// Mirror of setNextDispSetCurrent: with 3 settings, index 0 steps back to index 2.
		while (lAllDispSet.hasNext() && !done) {
			lDispSet = (DisplaySetting) lAllDispSet.next();
			if (lDispSet.isCurrent()) {
				lDispSet.setCurrent(false);
				index = lDispList.indexOf(lDispSet);
				if (index == 0) { // set last as current
					lDispSet = (DisplaySetting) lDispList.get(lDispList.size()-1);
				} else {
					lDispSet = (DisplaySetting) lDispList.get(index-1);
				}
				lDispSet.setCurrent(true);
				updE.fireUpdated(2, lDispSet);
				done = true;
			}
		}
	}

	/**
	* Set the theme as current or not current.
	*
	* @param aDispWinList the list of DisplaywinowIF's whos sets should be updated	
	*/
	public void setCurrent(boolean aCurrent, List aDispWinList) {
		current = aCurrent;
		// Turning the theme off changes nothing else; turning it on re-marks each window's current
		// setting and pushes the detail window's box to the display.
		if (current == true) {
			Iterator lIt = aDispWinList.iterator();
			while (lIt.hasNext()) {
				DisplayWindowIF lDispWin = (DisplayWindowIF) lIt.next();
				if (lDispWin != null) {
					DisplaySetting lDispSet = getCurrentDispSet(lDispWin);
					if (lDispSet != null) {
						lDispSet.setCurrent(current);
						if (lDispWin.isDetail() && (lDispSet.getGeoBox() != null)) {
							getGisDisplay().currDetailSettingUpdated(lDispSet.getGeoBox());
						}
					}
				}
			}
		}
	}

	/**
	* Get the current display setting for a DisplyWindowIF.
	*/
    public DisplaySetting getCurrentDispSet(DisplayWindowIF aDispWin) {
		ArrayList lDispSetList = (ArrayList) dispSets.get(aDispWin);
		if (lDispSetList != null) {
			Iterator lAllDispSet = lDispSetList.iterator();
			DisplaySetting lDispSet;
			while (lAllDispSet.hasNext()) {
				lDispSet = (DisplaySetting) lAllDispSet.next();
				// The identity check skips settings stored under this window that report another
				// one.
				if (lDispSet.getDisplayWindow() == aDispWin && lDispSet.isCurrent()) {
					return lDispSet;
				}
			}
		}
		return null;
	}

	public long getStartTime() {
		// Returns the current clock time on every call until a start time is set.
		if (startTime == Long.MIN_VALUE) {
			return System.currentTimeMillis();
		}
		return startTime;
	}

	/**
	* Get the theme name
	*/
	public String getName() {
		return themeName;
	}

	/**
	* Check if this is the current theme in GisDisplay
	*
	* @return TRUE if current else FALSE
	*/
	public boolean isCurrent() {
		return current;
	}


	/**
	* Spør om dette temaet er globalt.
	*/
	public boolean isGlobal() {
		return isGlobal;
	}

	/**
	 * Add new display setting to the list
	 *
	 * @param aDispSet - the display setting to add
	 */
	public void addDispSet(DisplaySetting aDispSet) {
		DisplayWindowIF lDispWin = aDispSet.getDisplayWindow();
		ArrayList lDispSetList = (ArrayList) dispSets.get(lDispWin);
		if (lDispSetList == null) {
			lDispSetList = new ArrayList();
			dispSets.put(lDispWin, lDispSetList);
		}
		// Duplicates are ignored. Event code 0 means added; the first setting for a window becomes
		// its current one.
		if (lDispSetList.contains(aDispSet) == false) {
			lDispSetList.add(aDispSet);
			if (isCurrent()) {
				updE.fireUpdated(0, aDispSet);
			}
			if (lDispSetList.size() == 1) {
				setCurrentDispSet(lDispWin, aDispSet);
			}
		}
	}

	/**
 	* Remove a display setting
 	* All lists will contain at least one element
 	*
 	* @param aDispSet the display setting to remove
 	*/
	public void removeDispSet(DisplaySetting aDispSet) {
		ArrayList lDispSetList = (ArrayList) dispSets.get(aDispSet.getDisplayWindow());
		// A window's last setting is never removed; a missing window gives a null list here and
		// throws.
		if (lDispSetList.size() > 1) { // last setting can not be removed
			if (lDispSetList.contains(aDispSet)) { // only remove existing settings
				// Moves "current" to the next setting before removal, so the window still has one
				// current setting; with two settings the remaining one takes over.
				if (aDispSet.isCurrent()) {
					setNextDispSetCurrent(aDispSet.getDisplayWindow());
				}
				lDispSetList.remove(aDispSet);
				updE.fireUpdated(1, aDispSet);
			}
		}
	}
	/**
 	* Redraw the current display setting of the window
 	*/
	public void redraw(DisplayWindowIF aDispWin) {
		DisplaySetting lDispSet = getCurrentDispSet(aDispWin);
		if (lDispSet != null) {
			lDispSet.resize();
		}
	}

	/**
 	* Forward a resize to the current display setting of the window
 	*/
	public void resize(DisplayWindowIF aDispWin) {
		DisplaySetting lDispSet = getCurrentDispSet(aDispWin);
		if (lDispSet != null) {
			lDispSet.resize();
		}
	}

	/**
	 * Get the list of display setting for a window.
	 * There is always at least one setting in list. So all
	 * lists will never be empty.
	 */
	public List listDispSet(DisplayWindowIF aDispWin) {
		return (List) dispSets.get(aDispWin);
	}

	/**
	 * Add new local layer to the display theme
	 *
	 * @param aLayer - the layer to add
	 */
	public void addLocalLayer(GisLayer aLayer, DisplayWindowIF aDispWin) {
	    if (aLayer != null) {
    	    ArrayList lLayerList = (ArrayList) localLayList.get(aDispWin);
    	    if (lLayerList == null) {
       	        lLayerList = new ArrayList();
   	            localLayList.put(aDispWin, lLayerList);
    	    }
    	    if (!lLayerList.contains(aLayer)) {
    		    lLayerList.add(aLayer);
	            addLayerToDispSets(aLayer, aDispWin);
    	    }
    	}
	}

	/**
 	* Remove a local layer from a display window
 	*
 	* @param aLayer the layer to remove
 	* @param aDispWin the window to remove from
 	*/
	public void removeLocalLayer(GisLayer aLayer, DisplayWindowIF aDispWin) {
		if (aLayer != null) {
			ArrayList lLayerList = (ArrayList) localLayList.get(aDispWin);
			if (lLayerList != null) {
				lLayerList.remove(aLayer);
	        	removeLayerFromDispSets(aLayer, aDispWin);
			}
		}
	}

	/**
	 * Add a global layer to this display theme
	 *
	 * @param aLayer the layer to add
	 */
	public void addGlobalLayer(GisLayer aLayer, DisplayWindowIF aDispWin) {
		// A null layer is not rejected here.
		ArrayList lLayerList = (ArrayList) globalLayList.get(aDispWin);
		if (lLayerList == null) {
			lLayerList = new ArrayList();
			globalLayList.put(aDispWin, lLayerList);
		}
		if (!lLayerList.contains(aLayer)) {
			lLayerList.add(aLayer);
			addLayerToDispSets(aLayer, aDispWin);
		}
	}

	/**
 	* Remove a global layer on a display window
 	*
 	* @param aLayer the layer to remov
 	* @param aDispWin the window to remove on
 	*/
	public void removeGlobalLayer(GisLayer aLayer, DisplayWindowIF aDispWin) {
		if (aLayer != null) {
			ArrayList lLayerList = (ArrayList) globalLayList.get(aDispWin);
			if ((lLayerList != null) && (lLayerList.contains(aLayer))) {
				lLayerList.remove(aLayer);
				removeLayerFromDispSets(aLayer, aDispWin);
			}
		}
	}

	/**
	 * Get the local layers on a display window
	 *
	 * @return the lokal layers or null
	 */
	public GisLayer[] listLocalLayer(DisplayWindowIF aDispWin) {
		ArrayList lLayerList = (ArrayList) localLayList.get(aDispWin);
		if (lLayerList != null) {
			GisLayer[] lLayers = new GisLayer[lLayerList.size()];
			return (GisLayer[]) lLayerList.toArray(lLayers);
		} else {
			return null;
		}
	}

	/**
	* Get the list of global layers connected to a window
 	*/
	public GisLayer[] listGlobalLayer(DisplayWindowIF aDispWin) {
		ArrayList lLayerList = (ArrayList) globalLayList.get(aDispWin);
		if (lLayerList != null) {
			GisLayer[] lLayers = new GisLayer[lLayerList.size()];
			return (GisLayer[]) lLayerList.toArray(lLayers);
		} else {
			return null;
		}
	}

	/**
	* Get the window up to date list of layers
 	*
 	* @return an array containing all layers for the window.
 	*			If none layers are registered, a zero element array will be returned
 	*/
	public GisLayer[] listAllLayer(DisplayWindowIF aDispWin) {
		ArrayList lLayerList = (ArrayList) localLayList.get(aDispWin);
		if (lLayerList == null) {
			lLayerList = new ArrayList();
		}
		ArrayList glob = (ArrayList) globalLayList.get(aDispWin);
		if (glob != null) {
			// The global layers go into a copy, so the stored local list is kept as it is.
			lLayerList = new ArrayList(lLayerList);
			lLayerList.addAll(glob);
		}
		if (lLayerList.size() > 0) {
			GisLayer[] lLayers = new GisLayer[lLayerList.size()];
			return (GisLayer[]) lLayerList.toArray(lLayers);
		} else {
			return new GisLayer[0];
		}
	}

	/**
	* Get the window up to date list of layers
 	*
 	* @return an arraylist containing all layers for the window.
 	*			If none layers are registered, a zero element arraylist will be returned
 	*/
	public List listAllLayerAsList(DisplayWindowIF aDispWin) {
		ArrayList lLayerList = (ArrayList) localLayList.get(aDispWin);
		if (lLayerList == null) {
			lLayerList = new ArrayList();
		}
		ArrayList glob = (ArrayList) globalLayList.get(aDispWin);
		if (glob != null) {
			lLayerList = new ArrayList(lLayerList);
			lLayerList.addAll(glob);
		}
		if (lLayerList.size() > 0) {
			return new ArrayList(lLayerList);
		} else {
			return new ArrayList();
		}
	}

	/**
	* Receive GIS events. Nothing is done with them here.
	*/
	@Override
	public void update(GisEvent aGisEvent) {
	}

	public void addUpdateListener(UpdateListener updL) {
		updE.addUpdateListener(updL);
	}

	public void removeUpdateListener(UpdateListener updL) {
		updE.removeUpdateListener(updL);
	}

	public List<JComponent> getEditButtons(DisplayWindowIF aWin,EditcontrollerInterface aeci) {
		Iterator it = listAllLayerAsList(aWin).iterator();
		ArrayList<JComponent> lList = new ArrayList<>();
		while (it.hasNext()) {
			GisLayer lLayer = (GisLayer)it.next();
			lList.addAll(lLayer.getEditButtons(aeci));
		}
		return lList;
	}

	/**
	 * Add a new layers to all DisplayInfo object connected to me
	 * @param aLayer - the layer to add
	 */
	private void addLayerToDispSets(GisLayer aLayer, DisplayWindowIF aDispWin) {
	    if (aLayer != null) {
	        ArrayList lDispSetList = (ArrayList) dispSets.get(aDispWin);
	        if (lDispSetList != null) {
			      Iterator lAllDispSet = lDispSetList.iterator();
			      DisplaySetting lDispSet;
			      while (lAllDispSet.hasNext()) {
				        lDispSet = (DisplaySetting) lAllDispSet.next();
				        lDispSet.addLayer(aLayer);
			      }
	        }
		// Event code 0 is fired once per layer, after all settings got it, and only while the
		// theme is current.
		if (current) {
			updE.fireUpdated(0, aLayer);
		}
		if (aLayer instanceof TimeLayer) {
			timeLayers.add(aLayer);
			timeSet = null;
		}
	    }
	}

	/**
	* Remove a local layer from all displaysettings for this window
	*/
	private void removeLayerFromDispSets(GisLayer aLayer, DisplayWindowIF aDispWin) {
		ArrayList lDispSetList = (ArrayList) dispSets.get(aDispWin);
		if (lDispSetList != null) {
			Iterator lAllDispSet = lDispSetList.iterator();
			DisplaySetting lDispSet;
			while (lAllDispSet.hasNext()) {
				lDispSet = (DisplaySetting) lAllDispSet.next();
				lDispSet.removeLayer(aLayer);
				// Event code 1 is fired once per setting, not once per layer, and regardless of
				// whether the theme is current.
				updE.fireUpdated(1, aLayer);
			}
		}
		if (aLayer instanceof TimeLayer) {
			timeLayers.remove(aLayer);
			timeSet = null;
		}
	}

	/**
	 * Turn of a local layer from all displaysettings for this window
	 */
	private void turnLayerOfInDispSets(GisLayer aLayer, DisplayWindowIF aDispWin) {
		ArrayList lOrigList = (ArrayList) dispSets.get(aDispWin);
		// Iterates over a copy, so settings can change the window's list during setLayerOn without
		// breaking the loop.
		ArrayList lDispSetList = (lOrigList == null) ? null : new ArrayList(lOrigList);
		if (lDispSetList != null) {
			Iterator lAllDispSet = lDispSetList.iterator();
			DisplaySetting lDispSet;
			while (lAllDispSet.hasNext()) {
				lDispSet = (DisplaySetting) lAllDispSet.next();
				lDispSet.setLayerOn(aLayer, false);
			}
		}
	}

	/**
	* Robust deleting.
 	* All pointers are removed and the theme
 	* is ready for garbage collection
 	*/
	public void deleted() {
		// Strips every known layer from every setting before deleting it. globalLayList is not
		// cleared here.
		Iterator it = dispSets.values().iterator();
		while (it.hasNext()) {
			Iterator diIt = ((ArrayList) it.next()).iterator();
			while (diIt.hasNext()) {
				DisplaySetting lDs = (DisplaySetting) diIt.next();
				Iterator it2 = localLayList.values().iterator();
				while (it2.hasNext()) {
					Iterator arIt = ((List) it2.next()).iterator();
					while (arIt.hasNext()) {
						lDs.removeLayer((GisLayer) arIt.next());
					}
				}
				it2 = globalLayList.values().iterator();
				while (it2.hasNext()) {
					Iterator arIt = ((List) it2.next()).iterator();
					while (arIt.hasNext()) {
						lDs.removeLayer((GisLayer) arIt.next());
					}
				}
				lDs.deleted();
			}
		}
		localLayList.clear();
		dispSets.clear();
	}

	/**
	 * Set the layer which will be placed on the center position,
	 * only if none is set. It is added as a local layer to the window.
	 */
	public void setCenterposLayer(SinglePointLayer aLayer, DisplayWindowIF aDispWin) {
		// Only the first layer is kept; later calls are ignored, even for a different window.
		if (centerposLayer == null) {
			centerposLayer = aLayer;
			addLocalLayer(centerposLayer, aDispWin);
		} 
	}

	/**
	* Get the PointLayer which indicate the center position for
	* the themes DisplayArea
	*/
	public GisLayer getCenterposLayer() {
		return centerposLayer;
	}

	/**
	* Set a PointLayer which represents the user given position,
	* only if none is set
	*/
	public void setGivenPosLayer(SinglePointLayer aLayer) {
		if (givenposLayer == null) {
			givenposLayer = aLayer;
		}
	}

	/**
	* Get the user given position layer
	*/
	public SinglePointLayer getGivenPosLayer() {
		return givenposLayer;
	}

	/**
	 * Sets the center position layers position
     *
	 * @param latV the latitude value
     *
	 * @param longV the longitude value.
	 */
	public void setCenterPos(double latV, double longV) {
		if (centerposLayer != null) {
			// Builds a new presentation from "centerpos.xml" on each call. GisPointStatic gets
			// longitude before latitude.
			PresentationMapper presMap = new AdvancedPresentation("centerpos.xml");
			GisPointStatic gps = new GisPointStatic(longV,latV,0.0,1,presMap.makeObjectAttribute("centerpos"),
                    Location.latLongToString(latV, longV));
			centerposLayer.setPos(gps);
		}
	}
	/**
	 * Sets the givenPos layers position and turns it on in the
	 * current display setting of the window
     *
	 * @param alat the latitude value
     *
	 * @param along the longitude value.
	 * @param dispWin the window whose current display setting shows the layer
	 */
	public void setGivenPos(double alat, double along, DisplayWindowIF dispWin) {
		if (getGivenPosLayer() != null) {
			// Throws if the window has no current setting; the layer is switched on before its
			// position is set.
			DisplaySetting ds = getCurrentDispSet(dispWin);
			ds.setLayerOn(getGivenPosLayer(), true);
			PresentationMapper presMap = new AdvancedPresentation("centerpos.xml");
			GisPointStatic gps = new GisPointStatic(along,alat,0.0,1, presMap.makeObjectAttribute("setcenterpos"),
				"Angitt posisjon : "+Location.latLongToString(alat, along));
			getGivenPosLayer().setPos(gps);
			getGivenPosLayer().setPosition(alat, along);
		}
	}

	/**
	* Finn alle tidsstegene, sortert, for alle TimeLayerene i dette theme
	*/
	public TreeSet getTimeSteps() {
		// Steps repeated across layers are kept once and sorted by Date order.
		if (timeSet == null) {
			timeSet = new TreeSet();
			Date lDates[];
			Iterator it = timeLayers.iterator();
			while (it.hasNext()) {
				lDates = ((TimeLayer) it.next()).getAllTimestepDates();
				for (int i = 0;i < lDates.length; i++) {
					timeSet.add(lDates[i]);
				}
			}
		}
		return timeSet;
	}
	
	/**
 	* Set the new time step for all the TimeLayer which are members of this theme
 	*/
	public void setActiveTimeStep(Date aTime, int aTail) {
		Iterator it = timeLayers.iterator();
		while (it.hasNext()) {
			((TimeLayer) it.next()).setVisibleTimestep(aTime, aTail);
		}
	}

	/**
	* Fjern alle tidslag som er lagt til via addLocalLayer fra dispWin
	*/
    public void removeTimeLayers(DisplayWindowIF dispWin) {
        // Copies first because removeLocalLayer removes time layers from timeLayers during the
        // loop. Every time layer is removed from dispWin, whichever way it was added.
        List<GisLayer> lList = new ArrayList<>();
        lList.addAll(timeLayers);
        Iterator it = lList.iterator();
        while (it.hasNext()) {
            removeLocalLayer((GisLayer)it.next(),dispWin);
        }
    }

	/**
	* Sett redigerbarheten til temaet.
	*/
	public void setEditable(boolean aEdit) {
		isEditable = aEdit;
	}
	
	/**
	* Spør om dette temaet er redigerbart. 
	* @return <code>true</code> hvis det tillates redigering, <code>false</code> ellers.
	*/
	public boolean isEditable() {
		return isEditable;
	}

    /**
     * Turn layer off in all display settings of the window.
     * @param layer GisLayer
     */
    public void turnLayerOf(GisLayer layer, DisplayWindowIF dw) {
        turnLayerOfInDispSets(layer, dw);
    }
}
