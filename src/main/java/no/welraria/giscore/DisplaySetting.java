package no.welraria.giscore;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.tools.Log;
import no.welraria.util.NiceNumber;

/**
 * <code>DisplaySetting</code> holds all the information about a view of
 * geographical data to display. <p/>
 * <ul>
 * <li><code>DisplayWindow</code> that the displaysetting is in.</li>
 * <li><code>SearchMapSheet</code> that is search space of mapsheet for this
 * display setting.</li>
 * <li>boolean <code>current</code> a flag indicating if this is the one
 * currently viewed on a DisplayWindow.</li>
 * <li><code>MapSheet</code> that is currently used. If search space changes
 * or geographical contain changes, this map sheet might no longer be
 * applicable.</li>
 * <li><code>AffineTransform</code> that transforms projection plane
 * coordinates to device coordinates.</li>
 * </ul>
 * 
 * 
 * <p>
 * Title: GisCore
 * </p>
 * <p>
 * Description: A simple core for displaying GIS information on a raw canvas
 * </p>
 */
public class DisplaySetting implements SelectorInterface, NavigatorInterface,
		GisEventListner, TimeNavigatorListener {

	/** Name of this displaysetting. */
	protected String name;

	/** Update generator to inform listeners of changes. */
	private UpdateEventGenerator updE = new UpdateEventGenerator();

	/** The resolution of the device we drawing on. */
	private double pixelPrMeter;

	/** The resolution of the device in dpi. */
	private int dpi;

	/** The center coordinat in latitude. */
	private double centerLatitude;

	/** The center coordinat in longitude. */
	private double centerLongitude;

	/** The inverse scaling. 1:scale. */
	private double inverseScale;

	/** The default center latitude coordinat. */
	private double defCenterLatitude;

	/** The default center longitude coordinat. */
	private double defCenterLongitude;

	/** The default inverse scaling. 1:scale. */
	private double defInverseScale;

	/** Client Northing of the center. */
	private double centerNorth;

	/** Client Easting of the center. */
	private double centerEast;

	/** The box in geographical coordinat of the viewport. */
	private GeoBox bBoxGeo;

	/** The box in map coordinat of the viewport. */
	private MapBox bBoxMap;

	/**
	 * The transform that translates from projection plane to device
	 * coordinats.
	 */
	private AffineTransform viewMatrix;

	/**
	 * The transform that translates from device coordisnats to projection
	 * plane.
	 */
	private AffineTransform invViewMatrix;

	/** The map sheet currently used. */
	private MapSheet currentSheet;

	/** The search space of mapsheets for this displaysetting. */
	private SearchMapSheet searchSheet;

	/** Height of the viewport on the device. */
	private int viewHeight;

	/** Width of the viewport on the device. */
	private int viewWidth;

	/**
	 * A list that contains all the command that been executed in this view.
	 * Each change the contrains a change to this <code>DisplaySetting</code>
	 * is a command in the command list.
	 */
	private CommandList comList;

	/** Master information about this view. */
	private DisplayParameters dispPar;

	/**
	 * Boolean indicating if this <code>DisplaySetting</code> is the current
	 * one shown in a <code>DisplayWindow</code>. Number of views is one or
	 * none.
	 */
	private boolean current;

	/** The <code>DisplayWindow</code> that contain this view. */
	private DisplayWindowIF dispWin;

	/**
	 * The <code>DisplayTheme</code> that this display.
	 */
	private DisplayTheme dispTheme;

	/** All the layers setting. */
	private LayerSetting layerSet;

	/** The list of name filter layers on this display. */
	private NameFilterList nameFilterList;

	/** Flag if layers overall changed. Indicating a need for redrawing. */
	private boolean layersUpdated = false;

	private boolean searchMapSheetChanged = false;

	/** A two dimesional array that can be used as tmp values. */
	private double[] tmpPts;

	/**
	 * Half of the size of getInfo queries.
	 */
	private static final int HALF_INFO_SIZE = 20;

	/** Half of the size of select queries. */
	private static final int HALF_SELECT_SIZE = 50;

	/**
	 * Minimum portion the mapsheet and the viewport must cover of each other
	 * to use to the current mapsheet.
	 */
	private static final double MIN_COVER = 0.8; // 80%

	private TargetQueryer targetQueryer = null;

	private int trackOffsetX = Integer.MAX_VALUE;

	private int trackOffsetY = Integer.MAX_VALUE;

	private String trackingID = null;
	private String trackingName = null;

	private Timeline timeline = null;

	private boolean lastTrackingOK = true;

	/**
	 * Creates a <code>DisplaySetting</code> for a given
	 * <code>DisplayWindow</code> with a given <code>SearchMapSheet</code>.
	 * The <code>DisplaySetting</code> is set to be the current one, with
	 * center of view in specified coordinats and inverse scaling factor. The
	 * correct mapsheet using the mapsearch is assigned. Here both the
	 * current and default view parameters are given.
	 * 
	 * 
	 * @param aSheet
	 *            The search space of valid mapsheets.
	 * @param aName
	 *            The name of the DisplaySetting
	 * @param aWindow
	 *            The <code>DisplayWindow</code> to use.
	 * @param aDispTheme
	 *            The display theme of the window.
	 * @param aCenterLongitude
	 *            The longitude coordinat of the center at init.
	 * @param aCenterlatitude
	 *            The latitude coordinat of the center at init.
	 * @param aInverseScale
	 *            The inverse scaling (1:scale) factor to set at init.
	 */
	public DisplaySetting(SearchMapSheet aSheet, String aName,
			DisplayWindowIF aWindow, DisplayTheme aDispTheme,
			double aCenterLongitude, double aCenterlatitude,
			double aInverseScale) {
		// The private constructor must run first, because it allocates tmpPts and viewMatrix,
		// which init and calcParameters write into.
		this(aSheet);
		this.name = aName;
		this.dispWin = aWindow;
		this.dispTheme = aDispTheme;
		dispPar = new DisplayParameters(name);
		centerLatitude = aCenterlatitude;
		defCenterLatitude = aCenterlatitude;
		centerLongitude = aCenterLongitude;
		defCenterLongitude = aCenterLongitude;
		inverseScale = aInverseScale;
		defInverseScale = aInverseScale;
		dispPar.setDefaultParameters(defCenterLongitude, defCenterLatitude,
				defInverseScale);
		// init needs dispWin, dispTheme, dispPar and the centre and scale to be set, so it must
		// stay last.
		init();
	}

	/**
	 * Creates a <code>DisplaySetting</code> that is a copy of a given
	 * <code>DisplaySetting</code>
	 * 
	 * @param aName
	 *            Name of this DisplaySetting
	 * @param aOrig
	 *            Copy this displaysetting
	 */
	public DisplaySetting(String aName, DisplaySetting aOrig) {
		// The copy shares dispWin and dispTheme with the original but gets its own
		// DisplayParameters, layer setting and command history.
		this(aOrig.getSearchMapSheet());
		this.name = aName;
		this.dispWin = aOrig.dispWin;
		this.dispTheme = aOrig.dispTheme;
		centerLatitude = aOrig.centerLatitude;
		centerLongitude = aOrig.centerLongitude;
		inverseScale = aOrig.inverseScale;
		dispPar = new DisplayParameters(name);
		defCenterLatitude = aOrig.defCenterLatitude;
		defCenterLongitude = aOrig.defCenterLongitude;
		defInverseScale = aOrig.defInverseScale;
		dispPar.setDefaultParameters(defCenterLongitude, defCenterLatitude,
				defInverseScale);
		init();
	}

	/**
	 * Creates a <code>DisplaySetting</code> for a given
	 * <code>DisplayWindow</code> with a given <code>DisplayParameter</code>
	 * and <code>SearchMapSheet</code>.
	 * 
	 * @param aSheet
	 *            The search space of valid mapsheets.
	 * @param aWindow
	 *            The <code>DisplayWindow</code> to use.
	 * @param aDispTheme
	 *            The display theme of the window.
	 * @param aDispPar
	 *            The <code>DisplayParameters</code> to use.
	 */
	public DisplaySetting(SearchMapSheet aSheet, DisplayWindowIF aWindow,
			DisplayTheme aDispTheme, DisplayParameters aDispPar) {
		this(aSheet);
		dispPar = aDispPar;
		this.dispWin = aWindow;
		this.dispTheme = aDispTheme;
		name = dispPar.name;
		// This reads dispTheme (setCenterPos), so dispTheme must be assigned before it. The saved
		// centre also becomes the reset default.
		setOldSettings(dispPar);
		init();
	}

	/**
	 * Creates a <code>DisplaySetting</code> with a given
	 * <code>SearchMapSheet</code>.
	 * 
	 * @param aSheet
	 *            The <code>SearchMapSheet</code> for this
	 *            <code>DisplaySetting</code>.
	 */
	private DisplaySetting(SearchMapSheet aSheet) {
		// Scratch buffer reused by many coordinate conversions. Holding 4 doubles, it fits at most
		// two points, and it is not safe for concurrent calls.
		tmpPts = new double[4];
		viewMatrix = new AffineTransform();
		searchSheet = aSheet;
	}

	/**
	 * Get a set/unset this displaySetting as the current one viewed in a
	 * <code>DisplayWindow</code>.
	 * 
	 * @param aCurrent
	 *            The displaySetting is as the current one in the window.
	 */
	public void setCurrent(boolean aCurrent) {
		dispPar.setCurrent(aCurrent);
		current = aCurrent;
		// Subcomponent state and tracking are pushed to the layers only when this view and its
		// theme are both the ones on screen.
		if (current && dispTheme.isCurrent()) {
			Iterator it = layerSet.getLayerHolderListCopy().iterator();
			while (it.hasNext()) {
				LayerHolder holder = (LayerHolder) it.next();
				if (holder.getGisLayer().hasSubComponents()) {
					holder.getGisLayer().setSubComponentsOn(
							holder.getSubCompOn());
				}
			}
			followTarget();
			setVisible();
		}
	}

	/**
	 * Sets the name to this <code>DisplaySetting</code> is as the
	 * <code>DisplayWindow</code>.
	 * 
	 * @param aName
	 *            The new name of this <code>DisplaySetting</code>.
	 */
	public void setName(String aName) {
		this.name = aName;
	}

	/**
	 * Sets the view to a given center, inverse scale and map sheet. Nothing
	 * happens if the map sheet is null.
	 * 
	 * @param aCenter
	 * @param anInvScale
	 * @param aSheet
	 */
	public void setView(double[] aCenter, double anInvScale, MapSheet aSheet) {
		if (aSheet != null) {
			if (currentSheet != aSheet) {
				currentSheet = aSheet;
				setMapSheetLayers();
			}
			inverseScale = anInvScale;
			// dispTheme is told about the centre only when it actually changes. The parameters are
			// still recalculated whenever the sheet is not null.
			if (centerLongitude != aCenter[0]
					|| centerLatitude != aCenter[1]) {
				centerLongitude = aCenter[0];
				centerLatitude = aCenter[1];
				dispTheme.setCenterPos(centerLatitude, centerLongitude);
			}
			calcParameters();
		}
	}

	public void setResetPara(double aCenterLatitude, double aCenterLongitude,
			double aInverseScale) {
		defInverseScale = aInverseScale;
		defCenterLongitude = aCenterLongitude;
		defCenterLatitude = aCenterLatitude;
		dispPar.setDefaultParameters(defCenterLongitude, defCenterLatitude,
				defInverseScale);
	}

	/**
	 * Sets a new center and inverse scale to this <code>DisplaySetting</code>.
	 * 
	 * @param longitude
	 *            The new longitude coordinat.
	 * @param latitude
	 *            The new latitude coordinat.
	 * @param aInvScale
	 *            The new scaling factor.
	 */
	public void setCenterAndScale(double longitude, double latitude,
			double aInvScale, boolean useNiceNumber) {
		// Without a current sheet no command is issued. Commands are routed through GisDisplay so
		// they land in the undo history.
		if (currentSheet == null) {
			return;
		}
		DisplayCommand dispCom = new DisplayCommand(this, longitude, latitude,
				aInvScale, dispPar, false, useNiceNumber);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Turns on/off a <code>Layer</code> in this
	 * <code>DisplaySetting</code>.
	 * 
	 * @param aLayer
	 *            The layer to be turned on/off.
	 * @param on
	 *            Turn the layer on or off.
	 */
	public void setLayerOn(GisLayer aLayer, boolean on) {
		layerSet.setLayerOn(aLayer, on);
		if (current && dispTheme.isCurrent()
				&& getDisplayTheme().getGisDisplay().doDraw()) {
			if (on) {
				prepareLayer(aLayer);
			}
			this.redrawLayers();
			updE.fireUpdated(4, aLayer);
		}
	}

	/**
	 * Sets if this <code>DisplaySetting</code> need to be updaed, as
	 * something contain updates layers geographical information in the current
	 * view.
	 * 
	 * @param upd
	 *            DisplaySetting needs update.
	 */
	public void setUpdated(boolean upd) {
		layersUpdated = upd;
	}

	/**
	 * Sets a new search space of valid map sheets, if compatible and change in
	 * values <code>resetparam</code>. Use of mapsheet is updated and redraws
	 * is scheduled.
	 * 
	 * @param aSheet
	 *            The <code>SearchMapSheet</code> to chec and set.
	 * @param resetparam
	 *            Flag, unset will only set search space.
	 * @param setFlags
	 * @return Return true iff everything is OK, the new search sheet is
	 *         accepted and in use on this DisplaySetting.
	 */
	public boolean setSearchMapSheet(SearchMapSheet aSheet,
			boolean resetparam, boolean setFlags) {
		SearchMapSheet old = searchSheet;
		// The new search space is installed, and the current sheet set aside, before hasMapSheet
		// so the check searches against it. On failure the old one is restored.
		searchSheet = aSheet;
		searchMapSheetChanged = true;
		if (hasMapSheet()) {
			if (setFlags) {
				// Forces useOldMapSheet to reject the current sheet on the next lookup, so the
				// sheet is chosen from the new search space.
				searchMapSheetChanged = true;
				layersUpdated = true;
			}
			if (resetparam) {
				setCenterAndScale(centerLongitude, centerLatitude,
						getInverseScale(), false);
			}
			return true;
		} else {
			searchSheet = old;
			return false;
		}
	}

	public NameFilterList getNameFilterList() {
		return nameFilterList;
	}

	public void setNameFilterList(NameFilterList aNameFilterList) {
		// Compared by reference. Passing the same list instance again does not refresh the layers
		// or menus.
		if (aNameFilterList != nameFilterList) {
			nameFilterList = aNameFilterList;
			layersUpdated = true;
			setDisplayRegionLayers();
			Iterator<GisLayer> it = getLayersOnIterator();
			while (it.hasNext()) {
				GisLayer gl = it.next();
				gl.updateMenu();
			}
		}
	}

	/**
	 * Template getter.
	 * 
	 * @return The master <code>DisplayParameters</code> of this
	 *         DisplaySetting
	 */
	public DisplayParameters getDisplayParameters() {
		return dispPar;
	}

	/**
	 * Getter for the scale factor of this <code>DisplaySetting</code>.
	 * 
	 * @return The scaling factor
	 */
	public double getInverseScale() {
		return inverseScale;
	}

	/**
	 * Getter of the center of this <code>DisplaySetting</code>.
	 * 
	 * @param center
	 *            array of two elements to get the longitude and latitude
	 *            coordinat.
	 */
	public void getCenter(double[] center) {
		center[0] = centerLongitude;
		center[1] = centerLatitude;
	}

	/**
	 * Gets the <code>MapSheet</code> that is currently used for this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return The <code>MapSheet</code> to use.
	 */
	public MapSheet getMapSheet() {
		return currentSheet;
	}

	/**
	 * Get the <code>DisplayWindow</code> that this displaysetting is in.
	 * 
	 * @return the window
	 */
	public DisplayWindowIF getDisplayWindow() {
		return dispWin;
	}

	/**
	 * Gets the <code>AffineTransform</code> that map projection plane to
	 * devices plane.
	 * 
	 * @return The transfrom.
	 */
	public AffineTransform getViewTransform() {
		return viewMatrix;
	}

	/**
	 * Gets the <code>AffineTransform</code> that maps device plane to
	 * projection plane.
	 * 
	 * @return The transfrom.
	 */
	public AffineTransform getInverseViewTransform() {
		return invViewMatrix;
	}

	/**
	 * Get the bounding box for this view in geographic coordinat.
	 * 
	 * @return bounding box.
	 */
	public GeoBox getGeoBox() {
		return bBoxGeo;
	}

	/**
	 * Get the bounding box for this view in map coordinat.
	 * 
	 * @return bounding box.
	 */
	public MapBox getMapBox() {
		return bBoxMap;
	}

	/**
	 * Fits this DisplaySetting to a given DisplaySetting. This displaysetting
	 * will only zoom if out of bounds and the other DisplaySetting is out interest
	 * centered on.
	 * 
	 * @param aDispSet
	 *            the other DisplaySetting
	 */
	public void fitToDisplaySetting(DisplaySetting aDispSet) {
		final double WANT_SCALE_DIFF = 10.0;
		final double DELTA_DIFF = 4.0;
		// Accepted band is 2.5x to 40x the other view's inverse scale. Outside it, or when the
		// other view's box is not fully visible, this view recentres at 10x.
		final double MIN_SCALE_DIFF = WANT_SCALE_DIFF/DELTA_DIFF;
		final double MAX_SCALE_DIFF = WANT_SCALE_DIFF*DELTA_DIFF;
		double minScale = aDispSet.getInverseScale()*MIN_SCALE_DIFF;
		double maxScale = aDispSet.getInverseScale()*MAX_SCALE_DIFF;
		double thisScale = this.getInverseScale();
		GeoBox otherBox = aDispSet.getGeoBox();
		// The equality bounds count as out of range, so exactly 2.5x or 40x also triggers
		// refitting.
		if (!this.getGeoBox().contains(otherBox) || thisScale<=minScale || thisScale>=maxScale) {
			double newCentLat, newCentLong, newInvScale;
			newCentLat = otherBox.getCenterY();
			newCentLong = otherBox.getCenterX();
			newInvScale = aDispSet.getInverseScale()*WANT_SCALE_DIFF;
			DisplayCommand dispCom = new DisplayCommand(this, newCentLong, newCentLat, newInvScale, dispPar,
					false, false);
			dispTheme.getGisDisplay().executeCommand(dispCom, this);
		}
	}

	/**
	 * Get the <code>Projection</code> used for this <code>DisplaySetting</code>.
	 * 
	 * 
	 * @return <code>Projection</code> used.
	 */
	public Projection getProjection() {
		if (currentSheet == null) {
			return null;
		}
		return currentSheet.getProjection();
	}

	/**
	 * Get the information is this <code>DisplaySetting</code> is the current
	 * used in a <code>DisplayWindow</code>.
	 * 
	 * @return The information else false.
	 */
	public boolean isCurrent() {
		return current;
	}

	/**
	 * Getter for the displaysetting.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the proper string for the information on a device position.
	 * 
	 * @param cx
	 *            x position in device
	 * @param cy
	 *            y position.
	 * @return the information.
	 */
	public String getInfoString(int cx, int cy) {
		// Searches a 40x40-pixel box (half size 20) around the point. Only leaves with a non-empty
		// info string qualify.
		GisLeafModel glm = getClosestLeaf(cx, cy, HALF_INFO_SIZE,
				1, true, new Point2D.Float(cx,
						cy));

		if (glm != null) {
			return glm.getInfoString();
		}
		return null;
	}

	/**
	 * Gets a leaf node on device coordinat.
	 * 
	 * @param cx
	 *            The device x coordinat.
	 * @param cy
	 *            The device y coordinat.
	 * @param half
	 * @param mode
	 *            one of inside, border or halo.
	 * @param mustHaveInfoString
	 *            true - return only objects with infostring
	 * @param screenCoord
	 *            The coordinates of the mouse.
	 * @return The leafnode that is close to the given coordinates.
	 */
	public GisLeafModel getClosestLeaf(int cx, int cy, int half, int mode,
			boolean mustHaveInfoString, Point2D screenCoord) {
		if (currentSheet == null) {
			return null;
		}

		// Get everything around the clicked point.
		int x = cx - half;
		int y = cy - half;
		int h, w;
		// Square box of side 2·half centred on (cx, cy). For example half=50 gives a 100x100 pixel
		// box.
		w = h = half * 2;

		MapBox selBox = makeViewportMapRegion(x, y, w, h);
		// Clipped to the visible map box, so objects outside the viewport are never hit.
		MapBox selClipMap = bBoxMap.createIntersection(selBox);
		GeoBox selClipGeo = getProjection().inv(selClipMap);
		double[] lPoint = new double[2];
		lPoint[0] = cx;
		lPoint[1] = cy;
		invViewMatrix.transform(lPoint, 0, lPoint, 0, 1);
		double halfW = selBox.getWidth() / 2.0;
		double halfH = selBox.getHeight() / 2.0;
		// Starting distance is the squared half-diagonal of the box. It is replaced by the first
		// qualifying leaf regardless.
		double minDistSq = halfW * halfW + halfH * halfH;
		Point2D screen = new Point2D.Float(cx, cy);
		return getClosestLeaf(lPoint, minDistSq, selClipMap, selClipGeo, mode,
				mustHaveInfoString, screen);
	}

	public void getMapGeoCoords(int x, int y, double mapCoord[],
			double geoCoord[]) {
		// Without a sheet, both outputs are zeroed rather than left unchanged.
		if (currentSheet == null) {
			mapCoord[1] = 0;
			mapCoord[0] = 0;
			geoCoord[1] = 0;
			geoCoord[0] = 0;
			return;
		}
		tmpPts[0] = x;
		tmpPts[1] = y;
		// Device to map uses the inverse matrix, then the projection's inverse turns map
		// coordinates into geographic ones.
		invViewMatrix.transform(tmpPts, 0, mapCoord, 0, 1);
		currentSheet.getProjection().inv(mapCoord, geoCoord);
	}

	/**
	 * Gets all the selected editable objects in this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return a list of editable object.
	 */
	public List getEditableObjects() {
		List<GisLeafModel> editList = new LinkedList<GisLeafModel>();
		GisLeafModel glf = null;
		Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = layersOnIter.next();
			Iterator gis2dIt = gisLay.getSelectedIterator(dispWin);
			if (gis2dIt != null) {
				while (gis2dIt.hasNext()) {
					GisLeafModel gl = (GisLeafModel) gis2dIt.next();
					if (gl.canEdit() || gl.canTransform() || gl.canMove() || gl.canHide()) {
						editList.add(gl);
					}
				}
			}
		}
		return editList;
	}

	/**
	 * Returns all the selected objects that can be hidden in this
	 * <code>DisplaySetting</code>.
	 *
	 * @return a list of hideable object.
	 */
	public List getHideableObjects() {
		List<CommonModel> editList = new LinkedList<CommonModel>();
		GisLeafModel glf = null;
		Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = layersOnIter.next();
			Iterator gis2dIt = gisLay.getSelectedIterator(dispWin);
			if (gis2dIt != null) {
				while (gis2dIt.hasNext()) {
					CommonModel gl = (CommonModel) gis2dIt.next();
					if (gl.canHide()) {
						editList.add(gl);
					}
				}
			}
		}
		return editList;
	}

	/**
	 * Is this a <code>Layer</code> turned on in this
	 * <code>DisplaySetting</code>. Is the <code>Layer</code> in the
	 * setting and turned on.
	 * 
	 * @param aLayer
	 *            the layer to check.
	 * @return the layer is onn
	 */
	public boolean isLayerOn(GisLayer aLayer) {
		return layerSet.isLayerOn(aLayer);
	}

	public boolean isLayerActive(GisLayer aLayer) {
		return layerSet.isLayerActive(aLayer);
	}

	/**
	 * Gets a <code>Layer</code> iterator over all
	 * <code>Layer</code>s that is on in this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return a earch iterator
	 */
	public Iterator<GisLayer> getLayersOnIterator() {
		return layerSet.getLayersOnIterator();
	}

	/**
	 * Gets the active layer for this <code>DisplaySetting</code>.
	 * 
	 * @return the active layer, else null.
	 */
	public GisLayer getActiveLayer() {
		return layerSet.getActiveLayer();
	}

	/**
	 * Getter for the LayerHolders in set.
	 * 
	 * @return the iterator
	 */
	public Iterator getLayerHolderIterator() {
		return layerSet.getLayerHolderIterator();
	}

	/**
	 * Get the <code>DisplaySetting</code> update state.
	 * 
	 * @return true if DisplaySetting need update
	 */
	public boolean isUpdated() {
		return layersUpdated;
	}

	/**
	 * Getter for the <code>SearchMapSheet</code> for this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return get the searchspace of maspsheet valid for this
	 *         DisplaySetting.
	 */
	public SearchMapSheet getSearchMapSheet() {
		return searchSheet;
	}

	/**
	 * Help for deleting <code>DisplaySetting</code>s. The overrding update
	 * will be removed from the initial subcribed. should be called at delete
	 * event.
	 */
	public void dispose() {
		Iterator lhi = layerSet.getLayerHolderIterator();
		while (lhi.hasNext()) {
			GisLayer gl = ((LayerHolder) lhi.next()).getGisLayer();
			gl.removeGisEventListener(dispWin, this);
		}
	}

	/**
	 * Checks if the last command executed can be undone.
	 * 
	 * @return the last command can be undone.
	 */
	public boolean canUndo() {
		return comList.canUnexecuteCommand();
	}

	/**
	 * Undoes the last command.
	 */
	public void undo() {
		comList.unexecute();
		layersUpdated = true;
	}

	/**
	 * Checks if a previous command can be redone.
	 * 
	 * @return the next command can be redone.
	 */
	public boolean canRedo() {
		return comList.canReexecuteCommand();
	}

	/**
	 * Redo to the earlier command.
	 */
	public void redo() {
		comList.reexecute();
		layersUpdated = true;
	}

	/**
	 * Finds current mapsheet for a set of parameters. Test if viewport
	 * intersect with available mapsheet, if so use this set else find a new
	 * one by searching. Finds the appropriate <code>MapSheet</code> to use
	 * and the correct inverse scale for a DisplaySetting with a given center,
	 * scale and a <code>SearchMapSheet</code>. If no field intersections
	 * between the mapsheet and the viewport, its task is to really get the
	 * closest. The
	 * <p/>
	 * closest means to get the best coverthe zoomed out candidate is choosen.
	 * 
	 * @param aCentLong
	 *            The longitude coordinat.
	 * @param aCentLat
	 *            The latitude coordinat.
	 * @param anInvScale
	 *            Invers scale of choosen scale
	 * @param newScale
	 *            return the actual nice scale.
	 * @param getLargest
	 *            search for the largest match
	 * @return The mapsheet to use to represent the center and inverse scale.
	 */
	public MapSheet findNewMapSheetAndScale(double aCentLong,
			double aCentLat, double anInvScale, double[] newScale,
			boolean getLargest) {
		return findNewMapSheetAndScale(aCentLong, aCentLat, anInvScale,
				newScale, getLargest, true);
	}

	public double[] findValidCenter(double aCentLong,
			double aCentLat, double anInvScale, boolean getLargest,
			boolean niceNumber) {
		if (searchSheet == null) {
			return null;
		}
		
		double newScale = anInvScale; 
		
		if (niceNumber) {
			if (getLargest) {
				newScale = NiceNumber.niceScale(anInvScale, false);
			} else {
				newScale = NiceNumber.niceScale(anInvScale, true);
			}
		}
		
		
		return searchSheet.getFittedCenter(dispWin.getWidth(),
				dispWin.getHeight(), dpi, aCentLong, aCentLat, newScale,
				null, getLargest);
	}

	/**
	 * Finds current mapsheet for a set of parameters. Test if viewport
	 * intersect with available mapsheet, if so use this set else find a new
	 * one by searching. Finds the appropriate <code>MapSheet</code> to use
	 * and the correct inverse scale for a DisplaySetting with a given center,
	 * scale and a <code>SearchMapSheet</code>. If no field intersections
	 * between the mapsheet and the viewport, its task is to really get the
	 * closest. The
	 * <p/>
	 * closest means to get the best coverthe zoomed out candidate is choosen.
	 * 
	 * @param aCentLong
	 *            The longitude coordinat.
	 * @param aCentLat
	 *            The latitude coordinat.
	 * @param anInvScale
	 *            Invers scale of choosen scale
	 * @param newScale
	 *            return the actual nice scale.
	 * @param getLargest
	 *            search for the largest match
	 * @return The mapsheet to use to represent the center and inverse scale.
	 */
	public MapSheet findNewMapSheetAndScale(double aCentLong,
			double aCentLat, double anInvScale, double[] newScale,
			boolean getLargest, boolean niceNumber) {
		// Preset to the requested scale, so callers get a value even when no sheet is found. It is
		// overwritten by the nice scale or the sheet's own scale below.
		newScale[0] = anInvScale;
		MapSheet sheet;
		if (!useOldMapSheet(aCentLong, aCentLat, anInvScale)) {
			if (niceNumber) {
				if (getLargest) {
					newScale[0] = NiceNumber.niceScale(anInvScale, false);
				} else {
					newScale[0] = NiceNumber.niceScale(anInvScale, true);
				}
			}
			sheet = findNearestMapSheet(aCentLong, aCentLat,
					newScale[0], getLargest);
		} else {
			sheet = currentSheet;
			// When the sheet is reused, the sheet's own scale replaces the requested one.
			newScale[0] = currentSheet.getInvscale();
		}
		if (sheet == null) {
			return null;
		}

		Projection lp = sheet.getProjection();
		// The validity check uses the original anInvScale, not the nice or sheet scale written
		// into newScale.
		if (lp.isParametersValid(dispWin.getWidth(), dispWin.getHeight(),
				pixelPrMeter, aCentLong, aCentLat, anInvScale)) {
			return sheet;
		} else {
			return null;
		}
	}

	/**
	 * Justify a scale. Justifies a set scale to common usage. If found
	 * mapsheet scale is near enough use that as the new scale.
	 * 
	 * @param newScale
	 *            scale that will be changed if reasonably near the mapsheets
	 *            scale.
	 * @param ms
	 *            the mapsheet to compare the scale with.
	 */
	public void justifyScale(double[] newScale, MapSheet ms) {
		if (ms == null) {
			return;
		}
		// Relative difference against the requested scale. For example 51000 versus a sheet scale
		// of 50000 is 1.96%, so the sheet scale is taken.
		double relDiff = Math.abs(ms.getInvscale() - newScale[0])
				/ newScale[0];
		// A newScale[0] of 0 gives an infinite or NaN ratio, so the scale is left unchanged.
		if (relDiff * 100.0 < 2.0) {
			// If maximum of 2% difference, then use the mapsheet scale.
			newScale[0] = ms.getInvscale();
		}
	}

	/**
	 * Gets a map region from device. Makes transform to region in map
	 * coordinates of a indicated region on device.
	 * 
	 * @param x
	 *            The left top x coordinat.
	 * @param y
	 *            The left top y coordinat.
	 * @param w
	 *            The width of the region.
	 * @param h
	 *            The height of the region.
	 * @return A map region.
	 */
	public MapBox makeViewportMapRegion(int x, int y, int w,
			int h) {
		if (currentSheet == null) {
			return null;
		}

		double[] innPts = new double[4];
		double[] outPts = new double[4];
		innPts[0] = x;
		innPts[1] = y;
		innPts[2] = x + w;
		innPts[3] = y + h;
		// Transforms two corner points. The min/max below restores order, because the Y flip swaps
		// top and bottom.
		invViewMatrix.transform(innPts, 0, outPts, 0, 2);
		double x1 = Math.min(outPts[0], outPts[2]);
		double x2 = Math.max(outPts[0], outPts[2]);

		double y1 = Math.min(outPts[1], outPts[3]);
		double y2 = Math.max(outPts[1], outPts[3]);
		return new MapBox(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Converts a geographical coordinat to device coordinats. Makes an array
	 * translate from coordinats in degrees to device viewport positions. This
	 * fill out the paramer and also returns it. Could be used with a null
	 * paramater, returns a new fill out array.
	 * 
	 * @param geoCoords
	 *            longitude and latitude coordinats. length parameter of array
	 *            is two.
	 * @param devCoord
	 *            a array of positions to translate to.
	 * @return position values.
	 */
	public double[] geoToDevCoords(double[] geoCoords, double[] devCoord) {
		if (currentSheet == null) {
			return null;
		}
		if (devCoord == null) {
			// Sized like the input. geoCoords must hold interleaved (long, lat) pairs, so its
			// length must be even.
			devCoord = new double[geoCoords.length];
		}
		currentSheet.getProjection().fwd(geoCoords, devCoord);
		// Transformed in place: the projection output becomes device positions.
		viewMatrix.transform(devCoord, 0, devCoord, 0, geoCoords.length / 2);
		return devCoord;
	}

	/**
	 * Converts a map coordinat to device coordinats. Makes an array translate
	 * from coordinats to device viewport positions. This fill out the
	 * paramater and also returns it. Could be used with a null paremater,
	 * returns a new fill out array.
	 * 
	 * @param mapCoords
	 *            coordinat.
	 * @param devCoord
	 *            a array of positions to translate to.
	 * @return position values.
	 */
	public float[] mapToDevCoords(double[] mapCoords, float[] devCoord) {
		if (currentSheet == null) {
			return null;
		}
		if (devCoord == null) {
			devCoord = new float[mapCoords.length];
		}
		viewMatrix.transform(mapCoords, 0, devCoord, 0, mapCoords.length / 2);
		return devCoord;
	}

	/**
	 * Converts device coordinats to map coordinats. Makes an array translate
	 * from device viewport positions to coordinats. This fill out the
	 * paramater and also returns it. Could be used with a null parameter,
	 * returns a new fill out array.
	 * 
	 * @param devCoords
	 *            The device coordinats to translate from.
	 * @param mapCoord
	 *            a array of positions to translate to.
	 * @return position values. map coordinats
	 */
	public double[] devToMapCoords(double[] devCoords, double[] mapCoord) {
		if (currentSheet == null) {
			return null;
		}
		if (mapCoord == null) {
			mapCoord = new double[devCoords.length];
		}
		invViewMatrix.transform(devCoords, 0, mapCoord, 0, devCoords.length / 2);
		return mapCoord;
	}

	/**
	 * The <code>DisplayWindow</code> has changed size. Updates parameter and
	 * redraws.
	 */
	public void resize() {
		DisplayCommand dispCom = new DisplayCommand(this, centerLongitude,
				centerLatitude, inverseScale, dispPar, false, false);

		// A resize runs the command directly on comList, bypassing GisDisplay, and redraws only if
		// the command can execute.
		if (dispCom.canExecute()) {
			comList.execute(dispCom);
			this.redrawLayers();
		}
	}

	/**
	 * Fast redraw of <code>DisplaySetting</code>; does nothing.
	 */
	public void fastRedraw() {
	}

	/**
	 * Pans this <code>DisplaySetting</code> by a geographical delta.
	 * 
	 * @param deltaLong
	 *            The delta longitude.
	 * @param deltaLat
	 *            The delta latitude.
	 */
	public void panGeographic(double deltaLong, double deltaLat) {
		DisplayCommand dispCom = new DisplayCommand(this, centerLongitude + deltaLong,
				centerLatitude + deltaLat, inverseScale, dispPar, false, false);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Pans this <code>DisplaySetting</code> by a delta in client
	 * coordinats.
	 * 
	 * @param aDeltaEast
	 *            The delta east coordinat.
	 * @param aDeltaNorth
	 *            The distance to go north in client coordinats.
	 */
	public void panMeter(double aDeltaEast, double aDeltaNorth) {
		if (currentSheet == null) {
			return;
		}
		// Panning is done in map metres and then converted back to degrees. A pan therefore keeps
		// its ground distance whatever the latitude.
		tmpPts[0] = centerEast + aDeltaEast;
		tmpPts[1] = centerNorth + aDeltaNorth;
		currentSheet.getProjection().inv(tmpPts, tmpPts);
		double deltaLong = tmpPts[0] - centerLongitude;
		double deltaLat = tmpPts[1] - centerLatitude;
		panGeographic(deltaLong, deltaLat);
	}

	protected void handleCommand(DisplayCommand dispCom) {
		if (dispCom.canExecute()) {
			this.comList.execute(dispCom);
			if (current && dispTheme.isCurrent()) {
				updE.fireUpdated(4, this);
				this.redrawLayers();
			}
		}
	}

	/**
	 * Pans in East-West directions of this <code>DisplaySetting</code>.
	 * <code>aDx</code> and <code>aDy</code> in pixels. Moves view by a
	 * mousedrag or click or keyboard actions.
	 * 
	 * @param aDx
	 *            The delta from the original in pixels
	 * @param aDy
	 *            The delta from the original in pixels
	 */
	public void panPixel(int aDx, int aDy) {
		tmpPts[0] = aDx;
		tmpPts[1] = aDy;
		// Only the delta is transformed, so translation is ignored. The Y flip makes a positive
		// pixel dy a move south in map units.
		invViewMatrix.deltaTransform(tmpPts, 0, tmpPts, 0, 1);
		panMeter(tmpPts[0], tmpPts[1]);
	}

	/**
	 * Panning of this <code>DisplaySetting</code>. Indication if panning
	 * north, south, east or west. Moves view by a mousedrag or keyboard
	 * actions.
	 * 
	 * @param aPanDirection
	 *            Direction of panning, 1 to 8; odd values are straight,
	 *            even values are diagonal between their neighbours.
	 * @param aNoPixel
	 *            Size of pan.
	 */
	public void panDirection(int aPanDirection, int aNoPixel) {
		int dx = 0, dy = 0;
		// 1 moves +y, 3 moves -x, 5 moves -y, 7 moves +x; even values combine their neighbours.
		// Any other value pans by zero.
		switch (aPanDirection) {
			case 1:
				dy = aNoPixel;
				break;
			case 2:
				dy = aNoPixel;
				dx = -aNoPixel;
				break;
			case 3:
				dx = -aNoPixel;
				break;
			case 4:
				dy = -aNoPixel;
				dx = -aNoPixel;
				break;
			case 5:
				dy = -aNoPixel;
				break;
			case 6:
				dy = -aNoPixel;
				dx = aNoPixel;
				break;
			case 7:
				dx = aNoPixel;
				break;
			case 8:
				dy = aNoPixel;
				dx = aNoPixel;
				break;
		}
		panPixel(dx, dy);
	}

	/**
	 * Reset this <code>DisplaySetting</code> to its original parameters.
	 * 
	 * Reset region all the way to default.
	 */
	public void resetRegion() {
		DisplayCommand dispCom = new DisplayCommand(this, defCenterLongitude,
				defCenterLatitude, defInverseScale, dispPar, false, false);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Centers a longe and lat on a device position.
	 * 
	 * @param x
	 *            The device x
	 * @param y
	 *            The device y
	 */
	public void centerAround(int x, int y) {
		double[] llCenter = new double[2];
		// getCenter leaves llCenter at 0,0 when there is no sheet, so this would recentre on (0,
		// 0).
		getCenter(x, y, llCenter);
		DisplayCommand dispCom = new DisplayCommand(this, llCenter[0],
				llCenter[1], inverseScale, dispPar, false, false);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Centers on a lat and long.
	 * 
	 * @param longitude
	 *            The new center longitude.
	 * @param latitude
	 *            The new center latitude.
	 */
	public void centerAround(double longitude, double latitude) {
		if (currentSheet == null) {
			return;
		}
		DisplayCommand dispCom = new DisplayCommand(this, longitude, latitude,
				inverseScale, dispPar, false, false);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Find an inverse scale for a specific map area. The map area is specified
	 * the number of meters for the device to represent. By translation of the
	 * area, the scaling factor is calcualted.
	 * 
	 * @param sMeter
	 *            number of meters/width
	 * @param sPixel
	 *            the number of pixels on the device.
	 * @return inverse/scaling factor.
	 */
	public double calcInvScale(double sMeter, int sPixel) {
		double pixPM = dispWin.getPixelPrMeter();
		// Map metres per device metre. For example 500 m over 1000 px at 4000 px/m gives an
		// inverse scale of 2000.
		return sMeter * pixPM / (double) sPixel;
	}

	/**
	 * Translates a delta in map coordinat to a delta in geographical
	 * coordinat. Makes a delta transformation from meters to degree. This is
	 * validated in the current center.
	 * 
	 * @param deltaMap
	 *            in meter.
	 * @param deltaGeo
	 *            conodrinat, long and lat
	 */
	public void deltaMapToGeo(double[] deltaMap, double[] deltaGeo) {
		if (currentSheet == null) {
			return;
		}

		double[] cMap = Projection.newPoint(centerEast, centerNorth);
		currentSheet.getProjection().deltaInv(cMap, deltaMap, deltaGeo);
	}

	/**
	 * Translates a delta in geographical coordinat to a delta in map
	 * coordinat. Makes a delta transformation from degree to meters. This is
	 * validated in the current center.
	 * 
	 * @param deltaGeo
	 *            conodrinat, long and lat
	 * @param deltaMap
	 *            in meter.
	 */
	public void deltaGeoToMap(double[] deltaGeo, double[] deltaMap) {
		if (currentSheet == null) {
			return;
		}

		double[] cGeo = Projection.newPoint(centerLongitude, centerLatitude);
		currentSheet.getProjection().deltaFwd(cGeo, deltaGeo, deltaMap);
	}

	/**
	 * Get the long and lat coordinats from d evce size coordinats. Translates
	 * the coordinats to longitude and latitude for a given size of a viewport
	 * on the device. The size is given in device pixel coordinats.
	 * 
	 * @param devSize
	 *            pixel coordinats { deltaX, deltaY }.
	 * @return the delta in long and lat. <br>
	 *         { deltaLong, deltaLat }
	 */
	public double[] meterDevToLongLat(double[] devSize) {
		double[] mapSize = new double[2];
		double[] geoSize = new double[2];
		invViewMatrix.deltaTransform(devSize, 0, mapSize, 0, 1);
		deltaMapToGeo(mapSize, geoSize);
		return geoSize;
	}

	/**
	 * Zooms a longe and lat coordinats. This will set a new attribute to a
	 * view, it will set longitude, latitude and scale. If a complete
	 * geographical region is zoomed in (that must be equal to the point zoom
	 * case), this method redrirects to <code>centerAround(...)</code>.
	 * 
	 * @param geoRegion
	 *            for zooming.
	 * @param cmBorder -
	 *            add cm (on screen) to a zoom box.
	 */
	public void zoomGeoRegion(GeoBox geoRegion, double cmBorder) {

		if (currentSheet == null) {
			return;
		}
		// A zero-size region is treated as a point and only recentres, keeping the current scale.
		if (geoRegion.getWidth() == 0 && geoRegion.getHeight() == 0) {
			centerAround(geoRegion.getX(), geoRegion.getY());
		} else {
			MapBox mapRegion;
			// Check if given georegion actually are inside the view.
			// If they are both horisontally and vertically completely
			// enclosed, the region iz zoomed into the center of the
			// geobox, and not the specific region.

			double lCentLong = geoRegion.getX() + geoRegion.getWidth() * 0.5;// Centre
																				// long.
			double lCentLat = geoRegion.getY() + geoRegion.getHeight() * 0.5;// Centre
																				// lat.

			// center position is on horisontal(vertical) points of geo box
			// then test if box on zoom fit in current box on screen for diff
			// use

			int w = dispWin.getmWidth();
			int h = dispWin.getmHeight();
			MapBox lMapReg = currentSheet.getProjection().calcMapBox(w, h,
					dispWin.getPixelPrMeter(), lCentLong, lCentLat,
					inverseScale);
			GeoBox boundGeo = currentSheet.getProjection().inv(lMapReg);
			// The region already fits at the current scale around its centre, so only the centre
			// moves and the scale is kept.
			if (boundGeo.contains(geoRegion)) {
				centerAround(lCentLong, lCentLat);
			} else {
				mapRegion = currentSheet.getProjection().fwd(geoRegion);
				if (cmBorder > 0.0) {
					zoomMapRegion(expandMapBox(mapRegion, cmBorder));
				} else {
					zoomMapRegion(mapRegion);
				}
			}
		}
	}

	/**
	 * Zooms a region of a view.
	 * 
	 * @param mapRegion
	 *            The region in map coordinat.
	 */
	public void zoomMapRegion(MapBox mapRegion) {
		if (currentSheet == null) {
			return;
		}

		tmpPts[0] = mapRegion.getX() + mapRegion.getWidth() * 0.5; // Centre
																	// east.
		tmpPts[1] = mapRegion.getY() + mapRegion.getHeight() * 0.5; // Centre
																	// north.
		double[] outPts = new double[2];
		currentSheet.getProjection().inv(tmpPts, outPts);

		double sE = calcInvScale(mapRegion.getWidth(), dispWin.getmWidth());
		double sN = calcInvScale(mapRegion.getHeight(), dispWin.getmHeight());

		// The larger of the two axis scales keeps the whole region visible in both directions.
		DisplayCommand dispCom = new DisplayCommand(this, outPts[0],
				outPts[1], Math.max(sE, sN), dispPar, true, false);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	public void zoomLayer(GisLayer aGisLayer) {
		if (currentSheet == null || aGisLayer.getRootNode(dispWin) == null) {
			return;
		}
		MapBox lmBox = aGisLayer.getRootNode(dispWin).getMapBounds2D(
				this.getMapSheet().getProjection());
		zoomMapRegion(lmBox);
	}

	/**
	 * Zooms a region on a device.
	 * 
	 * @param aX
	 *            The x coordinat.
	 * @param aY
	 *            The y coordinat.
	 * @param aWidth
	 *            The width of the region on the viewport.
	 * @param aHeight
	 *            The hieght of the region on the viewport.
	 */
	public void zoomRegion(int aX, int aY, int aWidth, int aHeight) {
		if (currentSheet == null) {
			return;
		}
		// Integer halving. An odd width or height shifts the centre down or left by half a pixel.
		int cx = aX + aWidth / 2;
		int cy = aY + aHeight / 2;

		double[] llCenter = new double[2];

		getCenter(cx, cy, llCenter);
		tmpPts[0] = aWidth;
		tmpPts[1] = aHeight;

		// Only the size is transformed. abs below undoes the sign flipped by the Y axis.
		invViewMatrix.deltaTransform(tmpPts, 0, tmpPts, 0, 1);
		double sE = calcInvScale(Math.abs(tmpPts[0]), dispWin.getmWidth());
		double sN = calcInvScale(Math.abs(tmpPts[1]), dispWin.getmHeight());

		// Change this in order to test nice Number zoom.
		boolean niceNumber = false;

		DisplayCommand dispCom = new DisplayCommand(this, llCenter[0],
				llCenter[1], Math.max(sE, sN), dispPar, true, niceNumber);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	public void zoomOut() {
		DisplayCommand dispCom = new DisplayCommand(this, centerLongitude,
				centerLatitude, inverseScale * 2.0, dispPar);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	public void zoomIn() {
		DisplayCommand dispCom = new DisplayCommand(this, centerLongitude,
				centerLatitude, inverseScale * 0.5, dispPar);
		dispTheme.getGisDisplay().executeCommand(dispCom, this);
	}

	/**
	 * Selects a point on a viewport and handles some of the geographic objects
	 * in this view related to selections. A single pixel position is used.
	 * 
	 * @param aSelectMode
	 *            The mode for this select.
	 * @param aX
	 *            The device x position.
	 * @param aY
	 *            Vertical position on the viewport.
	 */
	public void selectPoint(int aSelectMode, int aX, int aY) {
		if (dispTheme == null || dispTheme.isEditable()) {
			// Mode 1 replaces the selection: everything is cleared first. Other modes add to or
			// toggle the existing selection.
			if (aSelectMode == 1) {
				deselectAll();
			}
			GisLeafModel glm = getClosestLeaf(aX, aY, HALF_SELECT_SIZE,
					2, false, new Point2D.Float(
							aX, aY));
			if (glm != null && glm.canSelect()) {
				handleSelect(aSelectMode, glm);
			}
		}
	}

	public void probeObjectAtPoint(int aX, int aY) {
		getClosestLeaf(aX, aY, HALF_SELECT_SIZE,
				2, false, new Point2D.Float(
						aX, aY));
	}

	/**
	 * Selects a region of a viewport. Some or all objects are selelected based
	 * on their dispaly region. Displayregion is region on a map sheet.
	 * 
	 * @param aSelectMode
	 *            The mode of the selection, add, inverse etc.
	 * @param aX
	 *            The device x position.
	 * @param aY
	 *            The device y.
	 * @param aWidth
	 *            width of the select region.
	 * @param aHeight
	 *            hieght.
	 */
	public void selectRegion(int aSelectMode, int aX, int aY, int aWidth,
			int aHeight) {
		if (dispTheme == null || dispTheme.isEditable()) {
			if (currentSheet == null) {
				return;
			}
			MapBox selClipMap = makeViewportMapRegion(aX, aY, aWidth, aHeight);
			// makeViewportMapRegion returns null without a current sheet. That case returns
			// above.
			GeoBox selClipGeo = getProjection().inv(selClipMap);
			List inList = getLeafInRegion(selClipMap, selClipGeo,
					2);
			// Deselection happens after the region query, so the query does not see its own
			// cleared state.
			if (aSelectMode == 1) {
				deselectAll();
			}
			Iterator git = inList.iterator();
			while (git.hasNext()) {
				GisLeafModel glm = (GisLeafModel) git.next();
				handleSelect(aSelectMode, glm);
			}
		}
	}

	/**
	 * Moves a <code>Layer</code> up or down in this
	 * <code>DisplaySetting</code>.
	 * 
	 * @param aLayer
	 *            The layer to be move.
	 * @param aLayerMove
	 *            Direction of move. Move up or down.
	 */
	public void moveLayer(GisLayer aLayer, int aLayerMove) {
		layerSet.moveLayer(aLayer, aLayerMove);
		if (current && dispTheme.isCurrent()) {
			updE.fireUpdated(4,
					getLayerHolderIterator());
		}
		layersUpdated = true;
	}

	/**
	 * Add a <code>Layer</code> to this <code>DisplaySetting</code>.
	 * Mapsheet info is updated for this layer if it is on by default.
	 * 
	 * @param aLayer
	 *            The layer to add to this displaysetting.
	 */
	public void addLayer(GisLayer aLayer) {
		LayerHolder lHold = layerSet.addLayer(aLayer);
		// Registration pairs with removeGisEventListener in removeLayer and dispose, both keyed by
		// dispWin.
		aLayer.addGisEventListener(dispWin, this);
		if (current && dispTheme.isCurrent()) {
			if (aLayer.isDefaultOn()) {
				prepareLayer(aLayer);
			}
			updE.fireUpdated(0, lHold);
		}
		layersUpdated = true;
	}

	/**
	 * Removes a <code>Layer</code>from this
	 * <code>DisplaySetting</code>.
	 * 
	 * @param aLayer
	 *            the layer to remove
	 */
	public void removeLayer(GisLayer aLayer) {
		layerSet.removeLayer(aLayer);
		aLayer.removeGisEventListener(dispWin, this);
		if (current && dispTheme.isCurrent()) {
			updE.fireUpdated(1, aLayer);
			redrawLayers();
		}
		layersUpdated = true;
	}

	/**
	 * Updates this display setting. Handles a GisEvent from an observed
	 * <code>Layer</code> objects.
	 * 
	 * @param aGisEvent
	 *            Must be from the observed layer of this
	 *            <code>DisplaySetting</code>.
	 */
	public void update(GisEvent aGisEvent) {
		handleEvent(aGisEvent);
	}

	/**
	 * Assign a updatedListener.
	 * 
	 * @param updL
	 *            the listener
	 */
	public void addUpdateListener(UpdateListener updL) {
		updE.addUpdateListener(updL);
	}

	/**
	 * Remove a updatedListener.
	 * 
	 * @param updL
	 *            the listener
	 */
	public void removeUpdateListener(UpdateListener updL) {
		updE.removeUpdateListener(updL);
	}

	/**
	 * Is there a <code>MapSheet</code> valid for this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return the there a map sheet.
	 */
	public boolean hasMapSheet() {
		double[] newScale = new double[1];
		// Uses getLargest=true. A side effect of the call is that the one-shot
		// searchMapSheetChanged flag is consumed.
		MapSheet sheet = findNewMapSheetAndScale(centerLongitude,
				centerLatitude, inverseScale, newScale, true);
		return sheet != null;
	}

	/**
	 * Add the current <code>DisplaySetting</code> as listerner to all the
	 * observed layers in this DisplaySetting.
	 */
	protected void setListnersLayer() {
		Iterator lhi = layerSet.getLayerHolderIterator();
		while (lhi.hasNext()) {
			GisLayer gl = ((LayerHolder) lhi.next()).getGisLayer();
			gl.addGisEventListener(dispWin, this);
		}
	}

	/**
	 * Notice all that this <code>DisplaySetting</code> has been set visible.
	 * All the layers and mapsheet is initialized.
	 */
	protected void setVisible() {
		if (currentSheet != null && current) {
			setMapSheetLayers();
			setCenterAndScale(centerLongitude, centerLatitude,
					inverseScale, false);
		}
	}

	/**
	 * Getter for the <code>DisplayTheme</code> of this
	 * <code>DisplaySetting</code>.
	 * 
	 * @return the display theme
	 */
	public DisplayTheme getDisplayTheme() {
		return this.dispTheme;
	}

	/**
	 * Set the settings to those in the last save.
	 * 
	 * @param aDispPar
	 */
	private void setOldSettings(DisplayParameters aDispPar) {
		this.centerLatitude = aDispPar.centerLatitude;
		this.centerLongitude = aDispPar.centerLongitude;
		dispTheme.setCenterPos(centerLatitude, centerLongitude);
		this.inverseScale = aDispPar.inverseScale;
		this.currentSheet = searchSheet
				.getMapSheetFromId(aDispPar.mapSheetId);
		this.current = aDispPar.current;
		this.defCenterLatitude = aDispPar.centerLatitude;
		this.defCenterLongitude = aDispPar.centerLongitude;
		this.defInverseScale = aDispPar.defInverseScale;
	}

	/**
	 * Helper method for updating map sheet parameters for all layers on.
	 */
	private void setMapSheetLayers() {
		if (current && dispTheme.isCurrent()) {
			Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
			if (layersOnIter != null) {
				while (layersOnIter.hasNext()) {
					GisLayer gisLay = layersOnIter.next();
					gisLay.setMapSheet(dispWin, currentSheet);
				}
			}
		}
	}

	/**
	 * Helper method for updating geographic region parameters for all layers
	 * on.
	 */
	private void setDisplayRegionLayers() {
		if (current && dispTheme.isCurrent() && dispWin.getWidth() > 0
				&& dispWin.getHeight() > 0) {
			Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
			while (layersOnIter.hasNext()) {
				GisLayer gisLay = layersOnIter.next();
				gisLay.setDisplayRegion(dispWin, bBoxMap, bBoxGeo, inverseScale,
						nameFilterList);
			}
		}

	}

	/**
	 * Finds the <code>Gis2dModel</code> that is closest to a point. This is
	 * used when user click or draw a line with the input. All layers are used,
	 * only the current theme and <code>DisplaySetting</code>.
	 * 
	 * @param point
	 *            The coordinat the objects listed must be closest.
	 * @param minDist
	 *            Initial distance, replaced by the first match.
	 * @param aMBox
	 *            The current <code>DisplayParameters</code> bounding box on
	 *            the device.
	 * @param aGBox
	 *            The geographical box.
	 * @param mode
	 *            The mode of the map box.
	 * @param mustHaveInfoString
	 *            Filter if only leafs with an InfoString are OK.
	 * @param screenCoord -
	 *            the coordinates of the mouse.
	 * @return the closest leaf, else null.
	 */
	private GisLeafModel getClosestLeaf(double[] point, double minDist,
			MapBox aMBox, GeoBox aGBox, int mode, boolean mustHaveInfoString,
			Point2D screenCoord) {
		GisLeafModel closest = null;
		Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
		// Filters are fetched once per query. A null array means no filtering.
		NameFilter[] filters = nameFilterList.getFilters();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = layersOnIter.next();
			Iterator gis2dIt = gisLay.getModeIterator(dispWin, aMBox, aGBox,
					mode);
			if (gis2dIt != null) {
				while (gis2dIt.hasNext()) {
					GisLeafModel gl = (GisLeafModel) gis2dIt.next();
					if (filters != null
							&& NameFilterList.doNotDraw(gl
									.getHieracialName(), 0,
									filters)) {
						continue;
					}
					double dist = gl.getSqMapDist(point[0], point[1], aMBox,
							getProjection(), dispWin, screenCoord);
					// The distance is computed before the info-string check, even for leaves that
					// are then skipped.
					if ((mustHaveInfoString && gl.getInfoString() != null && gl
							.getInfoString().length() > 0)
							|| !mustHaveInfoString) {
						if (closest == null) {
							closest = gl;
							minDist = dist;
						} else {
							// Strictly less, so on ties the earliest leaf in layer order wins.
							if (dist < minDist) {
								closest = gl;
								minDist = dist;
							}
						}
					}
				}

			}
		}
		return closest;
	}

	/**
	 * Gets all the objects is a region.
	 * 
	 * @param aMBox
	 *            The current <code>DisplayParameters</code> bounding box on
	 *            the device.
	 * @param aGBox
	 *            The geographical box.
	 * @param mode
	 *            The mode of the map box.
	 * @return <code>Gis2dModel</code> objects in a <code>List</code>.
	 */
	private List getLeafInRegion(MapBox aMBox, GeoBox aGBox, int mode) {
		List<GisLeafModel> outList = new LinkedList<GisLeafModel>();
		Iterator layersOnIter = layerSet.getLayersOnIterator();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = (GisLayer) layersOnIter.next();
			Iterator gis2dIt = gisLay.getModeIterator(dispWin, aMBox, aGBox,
					mode);
			if (gis2dIt != null) {
				while (gis2dIt.hasNext()) {
					GisLeafModel gl = (GisLeafModel) gis2dIt.next();
					// Only leaves wholly inside the region are included. Partial overlaps are
					// dropped.
					if (gl.allInside(aMBox, getProjection(), dispWin)) {
						outList.add(gl);
					}
				}
			}
		}
		return outList;
	}

	/**
	 * Translates a device location to geographic posistion. The geographic
	 * position will be in the center of the this device position. Makes
	 * translation and longitude and latitude coordinats.
	 * 
	 * @param x
	 *            The device x.
	 * @param y
	 *            The device y.
	 * @param llCenter
	 *            { Longitude, Latitude }.
	 */
	private void getCenter(int x, int y, double[] llCenter) {
		if (currentSheet == null) {
			return;
		}
		tmpPts[0] = x;
		tmpPts[1] = y;
		invViewMatrix.transform(tmpPts, 0, tmpPts, 0, 1);
		currentSheet.getProjection().inv(tmpPts, tmpPts);
		llCenter[0] = tmpPts[0];
		llCenter[1] = tmpPts[1];
	}

	/**
	 * Initializa this <code>DisplaySetting</code>. Checks all
	 * initializations and updates setting data.
	 */
	private void init() {
		pixelPrMeter = dispWin.getPixelPrMeter();
		dpi = dispWin.getDpi();
		layerSet = new LayerSetting(dispTheme.listAllLayer(dispWin));
		setListnersLayer();
		// Keeps the scale when currentSheet was already set (for example restored from
		// DisplayParameters).
		double[] newScale = new double[] {inverseScale, 0};
		if (currentSheet == null) {
			currentSheet = findNewMapSheetAndScale(centerLongitude,
					centerLatitude, inverseScale, newScale, false);
		}
		if (currentSheet != null) {
			// Adopts the scale chosen by the sheet search, which may differ from the requested
			// scale.
			inverseScale = newScale[0];
			setMapSheetLayers();
			calcParameters();
			if (current && dispTheme.isCurrent()) {
				this.redrawLayers();
			}
			// Records the resolved sheet, centre and scale in the master parameters. This only
			// happens when a sheet was found.
			dispPar.setGeoParameters(currentSheet, centerLongitude,
					centerLatitude, inverseScale);
		}
		GisLayer[] layers;
		// The undo/redo history is created only here, at the end of init. Any command executed
		// earlier during init would find comList null.
		comList = new CommandList(15);
		// Created after calcParameters and redrawLayers above, so layer updates made during init
		// receive a null filter list.
		nameFilterList = new NameFilterList();
		layers = dispTheme.listAllLayer(dispWin);
		timeline = new Timeline();
		boolean useTime = false;
		// Each layer contributes its time extent to the shared timeline before this object is
		// registered as its navigation listener.
		for (int i = 0; i < layers.length; i++) {
			layers[i].readExtents(timeline);
		}

		// Registered last, so timeline changes made by readExtents do not call back into
		// timeChanged.
		timeline.setNavListener(this);
	}

	/**
	 * Checks if the old <code>MapSheet</code> can be still used for the
	 * given region and scale.
	 * 
	 * @param aCentLong
	 *            the new center longitude coordinat.
	 * @param aCentLat
	 *            the new center latitude coordinat.
	 * @param anInvScale
	 *            the new inverse scaling factor.
	 * @return if the current MapSheet can be reused.
	 */
	private boolean useOldMapSheet(double aCentLong, double aCentLat,
			double anInvScale) {
		// This is a one-shot flag. It is cleared on the first query after a search-space change,
		// so only the next lookup is forced to search again.
		if (searchMapSheetChanged) {
			searchMapSheetChanged = false;
			return false;
		}
		if (currentSheet == null) {
			return false;
		}

		// This is an exact floating-point comparison. Any scale that differs from the sheet's own
		// inverse scale, even slightly, triggers a new search.
		if (currentSheet.getInvscale() != anInvScale) {
			return false;
		}
		// A CMapSearch search space always forces a new search and never reuses the current sheet.
		if (searchSheet instanceof CMapSearch) {
			return false;
		}

		// This is a tolerance of 5e-05 degrees on each axis. Any larger move of the centre counts
		// as a new position and forces a search.
		if ((Math.abs(aCentLong - centerLongitude) > 5e-05)
				|| (Math.abs(aCentLat - centerLatitude) > 5e-05)) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the best matching <code>MapSheet</code> for a region and a
	 * scale. Returns the largest or smallesr match. Calculates a area that is
	 * om the given center, it has the size of the (widht, height) from the
	 * parameters, it scales the rectangle with inversescale if there is no
	 * great variate on the region.
	 * 
	 * @param aCentLong
	 *            Center point to choose a map sheet, it the center of the area
	 *            on the plane when different map sheet crosses the area.
	 * @param aCentLat
	 *            Center point to choose a map sheet, it the center of the area
	 *            on the plane when different map sheet crosses the area.
	 * @param anInvScale
	 *            Scale factor of the area, 1:scale
	 * @param getLargest
	 *            A <code>MapSheet</code> with lowest scale is searched for.
	 * @return <code>MapSheet</code> that is the most suitable for the
	 *         given parameters, else null.
	 */
	private MapSheet findNearestMapSheet(double aCentLong, double aCentLat,
			double anInvScale, boolean getLargest) {
		if (searchSheet == null) {
			return null;
		}
		return searchSheet.getNearestMapSheet(dispWin.getmWidth(), dispWin
				.getmHeight(), dpi, aCentLong, aCentLat, anInvScale, null,
				getLargest);
	}

	/**
	 * Redraws all the layers of a display. If this
	 * <code>DisplaySetting</code> is the current in a
	 * <code>DisplayWindow</code> and ther eis a <code>MapSheet</code>
	 * available, then the canvas is drawn.
	 */
	public void redrawLayers() {
		if (!getDisplayTheme().getGisDisplay().doDraw()) {
			return;
		}
		// Without a sheet, a display command on the current centre and scale is tried so a sheet
		// can be found; nothing is drawn in this call.
		if (currentSheet == null) {
			DisplayCommand dispCom = new DisplayCommand(this, centerLongitude,
					centerLatitude, inverseScale, dispPar);
			if (dispCom.canExecute()) {
				comList.execute(dispCom);
			} else {
				Log
						.warning("currentSheet is null in DisplaySetting.redrawLayers(...)");
			}
			return;
		}
		if (current && dispTheme.isCurrent()) {
			// Draws on a copy and swaps it in, so a partly drawn canvas is never shown.
			BufferedImage img = dispWin.getCopyOfCanvas();

			if (img != null) {
				Graphics2D g2d = (Graphics2D) img.getGraphics();
				doDrawLayers(g2d);
				dispWin.setCanvasImage(img);
				dispWin.repaint();
			}

		}
		// Cleared even when this view is not on screen, so a pending update is considered handled.
		layersUpdated = false;
	}

	/**
	 * Main place drawing actually takes places. The map part. For each layer
	 * <code>Gis2dModel</code> and a iterator are made and these are used by
	 * the layer specific <code>PresentationMapper</code>.
	 * 
	 * @param g2d
	 *            2D graphics.
	 */
	public void doDrawLayers(Graphics2D g2d) {
		Iterator<GisLayer> layersOnIter = layerSet.getLayersOnIterator();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = layersOnIter.next();
			try {
				PresentationMapper presMap = gisLay.getPresentationMapper();
				Iterator gis2dIt = gisLay.getDisplayIterator(this.dispWin);
				presMap.draw(g2d, dispWin, this, null, gis2dIt);
			} catch (Throwable ex) {
				Log
						.printStackTrace(
								"Greide ikke tegne ut lag :" + gisLay.name, ex);
			}
		}
	}

	/**
	 * Prepare the layer to be shown, i.e. update the mapsheet information.
	 * Prepares to show, change mapsheet and updates the region.
	 * 
	 * @param aLayer
	 *            the layer to prepare.
	 */
	public void prepareLayer(GisLayer aLayer) {
		// Skipped for a zero-size window, because the view boxes would be degenerate.
		if (dispWin.getHeight() > 0 && dispWin.getWidth() > 0) {
			aLayer.setMapSheet(dispWin, currentSheet);
			aLayer.setDisplayRegion(dispWin, bBoxMap, bBoxGeo, inverseScale,
					nameFilterList);
		}
	}

	/**
	 * Calcules the geographic and map parameters for this
	 * <code>DisplaySetting</code>. geographic, map bounds.
	 */
	private void calcParameters() {
		if (currentSheet == null) {
			return;
		}
		tmpPts[0] = centerLongitude;
		tmpPts[1] = centerLatitude;
		// The centre in map coordinates is needed for panning and for the view matrix below.
		currentSheet.getProjection().fwd(tmpPts, tmpPts);
		centerEast = tmpPts[0];
		centerNorth = tmpPts[1];
		viewWidth = dispWin.getmWidth();
		viewHeight = dispWin.getmHeight();
		// The boxes and the matrix all come from the same centre, scale and window size, so they
		// stay consistent with each other.
		bBoxMap = currentSheet.getProjection().calcMapBox(viewWidth,
				viewHeight, dispWin.getPixelPrMeter(), centerLongitude,
				centerLatitude, inverseScale);
		bBoxGeo = currentSheet.getProjection().inv(bBoxMap);
		double pixPrM = dispWin.getPixelPrMeter();
		setViewmatrix(viewMatrix, pixPrM, viewWidth, viewHeight, inverseScale,
				centerEast, centerNorth);
		try {
			// If inversion fails, invViewMatrix keeps its previous value or stays null, so
			// device-to-map calls then use a stale or missing transform.
			invViewMatrix = viewMatrix.createInverse();
		} catch (NoninvertibleTransformException nte) {
			Log.printStackTrace(nte);
		}
		// Layers receive the new regions only after both matrices are set.
		setDisplayRegionLayers();
		createBoundingBox(bBoxMap);
		if (this.current && dispTheme.isCurrent() && dispWin.isDetail()) {
			this.dispTheme.getGisDisplay().currDetailSettingUpdated(
					this.getGeoBox());
		}
	}

	/**
	 * Set necessary parameters for this viewport. To be used from subclasses,
	 * setting common viewport parameters, such as {@link AffineTransform},
	 * {@link MapBox} and {@link GeoBox}.
	 * 
	 * @param aMapBox
	 *            parameter to set
	 * @param aGeoBox
	 *            parameter to set
	 * @param aViewMatrix
	 *            parameter to set
	 */
	public void setViewParam(MapBox aMapBox, GeoBox aGeoBox,
			AffineTransform aViewMatrix) {
		bBoxMap = aMapBox;
		bBoxGeo = aGeoBox;
		viewMatrix = aViewMatrix;
		try {
			invViewMatrix = viewMatrix.createInverse();
		} catch (NoninvertibleTransformException nte) {
			Log.printStackTrace(nte);
		}
		setDisplayRegionLayers();
	}

	/**
	 * Expands a region with given cm in all directions.
	 * 
	 * @param mapR
	 *            (in map coordinats) region to be zoomed into
	 * @param cmBorder
	 *            border on all sides in cm (at the screen).
	 * @return the border expanded region on map sheet.
	 */
	private MapBox expandMapBox(MapBox mapR, double cmBorder) {
		// cmBorder in centimetres becomes pixels, and only its size is transformed to map units.
		tmpPts[0] = cmBorder * 1e-2 * dispWin.getPixelPrMeter();
		tmpPts[1] = cmBorder * 1e-2 * dispWin.getPixelPrMeter();
		invViewMatrix.deltaTransform(tmpPts, 0, tmpPts, 0, 1);
		double dX = Math.abs(tmpPts[0]);
		double dY = Math.abs(tmpPts[1]);
		return new MapBox(mapR.getX() - dX, mapR.getY() - dY, mapR.getWidth()
				+ 2.0 * dX, mapR.getHeight() + 2.0 * dY);
	}

	/**
	 * Handles the selection of a single <code>CommonModel</code> of current
	 * <code>DisplaySetting</code> valid for
	 * <code>LayerTheme</code>s. All resent layers for displaysetting. This is
	 * used for different select modes. The selection could be new, added or
	 * inverted, depending on <code>aSelectMode</code>.
	 * 
	 * @param aSelectMode
	 *            Type of selection.
	 * @param glm
	 *            Object to select.
	 * 
	 */
	public void handleSelect(int aSelectMode, CommonModel glm) {
		if (aSelectMode == 1) {
			glm.setSelected(true);
		} else if (aSelectMode == 2) {
			// Mode 2 toggles. Mode 1 and any other value select.
			glm.setSelected(!glm.isSelected());
		} else {
			glm.setSelected(true);
		}
		if (current && dispTheme.isCurrent()) {
			updE.fireUpdated(2,
					getEditableObjects());
		}
	}

	/**
	 * Deselect all objects <code>SelectorInterface</code> for this
	 * <code>DisplaySetting</code>. All resent layers for displaysetting are
	 * deselected.
	 */
	public void deselectAll() {
		Iterator layersOnIter = layerSet.getLayersOnIterator();
		while (layersOnIter.hasNext()) {
			GisLayer gisLay = (GisLayer) layersOnIter.next();
			Iterator gis2dIt = gisLay.getSelectedIterator(dispWin);
			if (gis2dIt != null) {
				while (gis2dIt.hasNext()) {
					GisLeafModel gl = (GisLeafModel) gis2dIt.next();
					gl.setSelected(false);
				}
			}
		}
		if (current && dispTheme.isCurrent()) {
			updE.fireUpdated(2,
					getEditableObjects());
		}

	}

	/**
	 * Handles a event coming from a <code>Layer</code>. Is used if
	 * registered with a <code>Layer</code>. Will only propagate if
	 * displaysetting and event source <code>Layer</code> exists for current
	 * state.
	 * 
	 * @param aGisEvent
	 *            the GisEvent.
	 */
	private void handleEvent(GisEvent aGisEvent) {
		if (isLayerOn(aGisEvent.getGisLayer()) && isCurrent()
				&& dispTheme.isCurrent()) {
			// Event ID 51 re-prepares the layer. IDs 10 and 11 republish the editable selection.
			// Any event from a visible layer marks the view for redraw.
			if (aGisEvent.getID() == 51) {
				prepareLayer(aGisEvent.getGisLayer());
			}
			layersUpdated = true;
			if (aGisEvent.getID() == 11 || aGisEvent.getID() == 10) {
				updE.fireUpdated(2,
						getEditableObjects());
			}
		}
	}

	private void createBoundingBox(MapBox bBoxMap) {
		GeneralLine gl = new GeneralLine.Double();
		double minX, minY, maxX, maxY;
		minX = bBoxMap.getMinX();
		minY = bBoxMap.getMinY();
		maxX = bBoxMap.getMaxX();
		maxY = bBoxMap.getMaxY();
		double[] mapCorners = new double[8];
		mapCorners[0] = minX;
		mapCorners[1] = minY;
		mapCorners[2] = maxX;
		mapCorners[3] = minY;
		mapCorners[4] = maxX;
		mapCorners[5] = maxY;
		mapCorners[6] = minX;
		mapCorners[7] = maxY;
		double[] geoCorners = new double[8];
		// Four corners in counter-clockwise order are converted to geographic coordinates. The
		// closed outline is then published as a type-4 update.
		currentSheet.getProjection().inv(mapCorners, 0, geoCorners, 0, 4,
				2);
		gl.moveTo(geoCorners[0], geoCorners[1]);
		for (int i = 2; i < geoCorners.length; i += 2) {
			gl.lineTo(geoCorners[i], geoCorners[i + 1]);
		}
		gl.closePath();
		updE.fireUpdated(4, gl);
	}

	public static void setViewmatrix(AffineTransform aMatrix, double pixPrM,
			int width, int height, double invScale, double centEast,
			double centNorth) {
		// Builds device = S·T(-tx,-ty) after a Y flip and a downward shift, so map north points up
		// on screen while device y grows downward.
		aMatrix.setToIdentity();
		aMatrix.scale(1.0, -1.0);
		aMatrix.translate(0, -height);

		// Pixels per map metre at this scale. For example 4000 px/m at 1:50000 gives 0.08, so one
		// screen pixel covers 12.5 map metres.
		double scale = pixPrM / invScale;
		aMatrix.scale(scale, scale);
		// This is half the view width in map metres. For example 800 px / 0.08 = 10000, times 0.5
		// gives 5000, so the left edge is 5000 m west of centEast.
		double w2m = ((double) width / scale) * 0.5;
		double h2m = ((double) height / scale) * 0.5;
		double tx = centEast - w2m;
		double ty = centNorth - h2m;
		// Shifts the map so that (tx, ty) lands at the bottom-left device corner, which puts
		// (centEast, centNorth) at the viewport centre.
		aMatrix.translate(-tx, -ty);
	}

	public void createRandomChange() {
		int val = (int) Math.round(Math.random() * 3);
		if (val == 0) {
			double lLat = Math.random()* 15 + 50;
			double lLong = Math.random()*10+5;
			this.setCenterAndScale(lLong, lLat, getInverseScale(), false);
		}
		else if (val == 1) {
			val = (int)Math.round((Math.random()));
			if (val == 0)
				this.zoomIn();
			else
				this.zoomOut();
		} else {
			val = (int) Math.round(Math.random() * 4);
			setSearchMapSheet(DefaultSheetSearch.getSeaSheetSearch(val),true,true);
		}
	}

	public void deleted() {
		dispTheme = null;
		layerSet = null;
	}

	public void setTracking(String ID, String Name, TargetQueryer queryer) {
		trackingID = ID;
		trackingName = Name;
		targetQueryer = queryer;
		if (trackingID != null) {
			int w = getDisplayWindow().getmWidth();
			int h = getDisplayWindow().getmHeight();
			int[] winpos = posToWin(getTargetPosition(trackingID));
			int x = winpos[0];
			int y = winpos[1];
			int margin = 150;
			// A target already within the 150-pixel inner area keeps its screen offset from the
			// centre. Otherwise tracking centres on it.
			if (x >= margin && x <= w - margin && y >= margin
					&& y <= h - margin) {
				trackOffsetX = x - (w / 2);
				trackOffsetY = y - (h / 2);
			} else {
				trackOffsetX = 0;
				trackOffsetY = 0;
			}
		}
	}

	public String getTrackingName() {
		return trackingName;
	}

	public boolean isLastTrackingOK() {
		return lastTrackingOK;
	}

	public boolean followTarget() {
		lastTrackingOK = true;
		if (trackingID != null && targetQueryer != null) {
			lastTrackingOK = false;
			int winWidth = getDisplayWindow().getmWidth();
			int winHeight = getDisplayWindow().getmHeight();
			double longitude, latitude;
			if (currentSheet == null) {
				return false;
			}
			double[] pos = getTargetPosition(trackingID);
			longitude = pos[0];
			latitude = pos[1];
			int[] xy;
			int x, y;
			// An unknown position (NaN), like a missing sheet above, makes the tracking fail and
			// leaves lastTrackingOK false.
			if (!Double.isNaN(latitude)
					&& !Double.isNaN(longitude)) {
				xy = posToWin(longitude, latitude);
				x = xy[0];
				y = xy[1];
				int margin = 150;
				// Recentres only when the target leaves the inner area, so small moves do not
				// scroll the map.
				if (x < margin || x > winWidth - margin || y < margin
						|| y > winHeight - margin) {
					// Subtracting the stored offset keeps the target at the same relative screen
					// place. If setTracking was never called, the offset is still MAX_VALUE.
					centerAround(x - trackOffsetX, y - trackOffsetY);
				}
				lastTrackingOK = true;
				return true;
			}
			return false;
		}
		return false;
	}

	private int[] posToWin(double[] longlat) {
		return posToWin(longlat[0], longlat[1]);
	}

	private int[] posToWin(double longitude, double latitude) {
		double[] pts = new double[2];
		int[] xy = new int[2];
		pts[0] = longitude;
		pts[1] = latitude;
		currentSheet.getProjection().fwd(pts, pts);
		try {
			// Inverting the inverse matrix maps the point from map coordinates to device
			// coordinates.
			invViewMatrix.inverseTransform(pts, 0, pts, 0, 1);
		} catch (NoninvertibleTransformException e) {
			Log.printStackTrace(e);
		}
		xy[0] = (int) Math.round(pts[0]);
		xy[1] = (int) Math.round(pts[1]);
		return xy;
	}

	private double[] getTargetPosition(String target) {
		int winWidth = getDisplayWindow().getmWidth();
		int winHeight = getDisplayWindow().getmHeight();
		double[] pos = new double[2];
		targetQueryer.getPosition(target, currentSheet.getProjection(),
				getMapBox(), winWidth, winHeight, pos);
		return pos;
	}

	/**
	 * @return the trackingID
	 */
	public String getTrackingID() {
		return trackingID;
	}

	public void navStatusChanged() {

	}

	public void timeChanged(Date newDate) {
		// Tracking is updated before the layers receive the new time.
		followTarget();
		GisLayer[] layers = dispTheme.listAllLayer(dispWin);
		for (int i = 0; i < layers.length; i++) {
			layers[i].timeChanged(newDate);
		}
	}

	public Timeline getTimeline() {
		return timeline;
	}
}// end class
