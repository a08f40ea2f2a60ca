/*
 * Shared string constants for attribute names, action names and JSP page names, plus a few numeric
 * defaults for sizing a map bounding box. Keeping them in one class of static final fields gives
 * the code that writes an attribute and the code that reads it one spelling.
 */
package no.welraria.search;

public class AISconsts{
	/**
	 * Each constant's value is the literal key string, so renaming a constant changes nothing at
	 * runtime, but changing its value changes the key that all users of the constant read and
	 * write.
	 */
	public static final String SRS_ATT = "srs";
	public static final String AIS_WMS_URL_ATT = "aisWmsUrl";
	public static final String BACKGROUND_WMS_URL_ATT = "backgroundWmsUrl";
	public static final String BACKGROUND_WMS_LAYERS_ATT = "backgroundWmsLayers";
	public static final String AISTRAFFICINFO_ATT = "aistrafficinfo";
	public static final String FILTERMAP_ATT = "filtermap";
	public static final String FILTERDIR_ATT = "filterdir";
	public static final String FILTERPATH_ATT = "filterpath";
	public static final String ENABLE_SNAPSHOT_ATT = "enableSnapshot";
	public static final String SNAPSHOT_DIR_ATT = "snapshotdir";
	public static final String FILL_URL_LIST = "fillUrlList";
	/**
	 * The value is the string "-1", not a number, so it has to be compared with equals against
	 * other strings.
	 */
	public static final String NOT_SELECTED = "-1"; // TODO perhaps not the best name?
	public static final String ATTRIBUTES_ATT = "attributes";
	public static final String OPERATORS_ATT = "operators";
	public static final String VESSEL_ATT = "vessel";
	public static final String VESSELS_ATT = "vessels";
	public static final String FILTER_ATT = "filter";
	public static final String FILTERNAME_ATT = "filtername";
	public static final String FILTERLIST_ATT = "filterlist";
	public static final String MMSI_ATT = "mmsi";
	public static final String PRIMARY_KEY_ATT = "primaryKey";
	public static final String CONSTRAINT_INDEX_ATT = "constraintIndex";
	public static final String CONSTRAINTS_ATT = "constraints";
	public static final String ACTION_ATT = "action";
	public static final String BBOX_ATT = "bbox";
	public static final String PIXEL_WIDTH_ATT = "pixelWidth";
	public static final String PIXEL_HEIGHT_ATT = "pixelHeight";
	public static final String LAT_LON_BBOX_ATT = "latLonBbox";
	
	/**
	 * Three short prefixes for attribute, operator and value names, kept apart from the full names
	 * above.
	 */
	public static final String ATT_PREFIX = "att";
	public static final String OP_PREFIX = "op";
	public static final String VALUE_PREFIX = "value";
	
	/**
	 * Action names are all distinct strings, so a received action value matches at most one of
	 * them.
	 */
	public static final String LIST_ACTION = "list";
	public static final String DETAIL_ACTION = "detail";
	public static final String NEW_ACTION = "new";
	public static final String LOAD_ACTION = "load";
	public static final String SAVE_ACTION = "save";
	public static final String DELETE_ACTION = "delete";
	public static final String ADD_CONSTRAINT_ACTION = "addConstraint";
	public static final String ATTRIBUTE_SELECTED_ACTION = "attributeSelected";
	public static final String DELETE_CONSTRAINT_ACTION = "deleteConstraint";
	public static final String ALL_ACTION = "all";
	public static final String EXPORT_ACTION = "export";
	
	/**
	 * Page file names are given without a directory, and two of them use capitals, so they must be
	 * referenced exactly as written.
	 */
	public static final String LIST_PAGE = "list.jsp";
	public static final String MENU_PAGE = "menu.jsp";
	public static final String DETAILS_PAGE = "details.jsp";
	public static final String FILTER_PAGE = "filter.jsp";
	public static final String MAP_PAGE = "aisMap.jsp";
	public static final String EXPORT_PAGE = "export.jsp";
	public static final String FEATURE_INFO_PAGE = "FeatureInfo.jsp";
	
	/**
	 * This is a directory name, distinct from FILTERDIR_ATT above, which is only the key
	 * "filterdir".
	 */
	public static final String FILTER_DIR = "imgs";
	
	// Defaults for calculating a minimum map bbox
	public static final int MAP_MIN_WIDTH_METERS = 25000;
	/**
	 * Both minimums are 25000 meters, so the smallest map area is 25 km by 25 km.
	 */
	public static final int MAP_MIN_HEIGHT_METERS = 25000;
	/**
	 * For example, a wanted bbox 40000 m wide gets a margin of 0.05 * 40000 = 2000 m.
	 */
	public static final double MAP_MARGIN_PART = 0.05;	// Margin around the wanted bbox = 5% of bbox size
	
	public static final String ERROR_MSG_ATT = "errorMsg";
	public static final String FISHINGFLEETDIR_ATT = "fishingfleetdir";
	public static final String SERVERCONFIG_ATT = "serverconfigfile";
	
	public static final String STYLE_MAP_ATT = "styleMap";
	public static final String SIMPLE_BACKGROUND_WMS_LAYERS_ATT = "simpleBackgroundWmsLayers";
	public static final String DEFAULT_STYLE_ATT = "defaultStyle";
	public static final String LAYERS_ATT = "layers";
	
	/**
	 * This is a double, unlike the integer meter minimums above, and its name gives no unit.
	 */
	public static final double SINGLE_POINT_WIDTH = 0.02;
	
	public static final String FEATURE_ATTS_ATT = "featureinfoAttributes";
	public static final String FEATURE_INFO_ATT = "featureinfo";
	public static final String FORMAT_ATT = "format";
	/**
	 * These four names use underscores and lower case, unlike the camel-case names elsewhere, so
	 * they must be matched exactly as spelled here.
	 */
	public static final String TARGET_LAT_ATT = "target_latitude";
	public static final String TARGET_LONG_ATT = "target_longitude";
	public static final String TARGET_DISTANCE_ATT = "target_distance";
	public static final String TARGET_TIME_ATT = "target_time";
	public static final String FEATURE_INFO_RECORD_ATT = "featureInfoRecord";
	
	public static final String MAPSERVERS_ATT = "mapServers";
	public static final String FIRST_LAST_RESOLUTION_ATT = "firstLastResolution";
	public static final String FEATURE_NAMES_ATT = "featureNames";
	public static final String SELECTED_FEATURE_NAMES_ATT = "selectedFeatureNames";
	
	public static final String MAPSERVER_ATT = "mapserver";
	
	public static final String OUTPUT_FILENAME_ATT = "outputFilename";
}
