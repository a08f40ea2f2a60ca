package no.welraria.giscore.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import no.welraria.geo.hilbert.Hilbert;
import no.welraria.geo.hilbert.HilbertRangeList;
import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisNodeModel;
import no.welraria.giscore.GisPointStatic;
import no.welraria.giscore.ObjectAttribute;
import no.welraria.giscore.PresentationMapper;
import no.welraria.ldap.LDAP;
import no.welraria.ldap.NameServerSelector;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * Factory class to create a GisNodeModel with categorized name-leafs.
 */
public abstract class NameTreeBuilder {

    /**
     * The name of the root node
     */
    private static final String ROOT_NAME = "name.root";

    /**
     * The maximum hilbert curve depth
     */
    private static final int HILBERT_MAX_DEPTH = 10;
    
    /**
     * Only used by addHilbertToSearchFilter.
     */
    private static final int HILBERT_MAX_RANGE = 4;

    /**
     * The LDAP version used in this query
     */
    private static final int LDAP_VERSION = 3;
    

    /**
     * Name of the Props for the Location Name serverport
     */
    private static final String NAME_PORT_PROPERTY = "sara.name.port";

    /**
     * The LDAP attribute labeled "latitude"
     */
    private static final String NAME_RETURN_ATTR_LATITUDE = "latitude";

    /**
     * The LDAP attribute labeled "longitude"
     */
    private static final String NAME_RETURN_ATTR_LONGITUDE = "longitude";

    /**
     * The LDAP attribute labeled "locationId"
     */
    private static final String NAME_RETURN_ATTR_LOCATIONID = "locationId";

    /**
     * The LDAP attribute labeled "locationName"
     */
    private static final String NAME_RETURN_ATTR_NAME = "locationName";

    /**
     * The LDAP attributes to return.
     */
    private static final String[] NAME_RETURN_ATTRS = {
        NAME_RETURN_ATTR_LATITUDE, NAME_RETURN_ATTR_LONGITUDE,
        NAME_RETURN_ATTR_NAME, NAME_RETURN_ATTR_LOCATIONID, "c", "st", "l"};

    /**
     * LDAP object class constants
     */
    private static final String NAME_OBJECTCLASS = "geographicLocality";

    /**
     * The LDAP attribute for the String category this object belong to
     */
    private static final String STRING_CATEGORY_ATTRIBUTE = "locationid";

    /**
     * The LDAP attribute for the int category this object belong to
     */
    private static final String INT_CATEGORY_ATTRIBUTE = "presentationlevel";

    /**
     * The LDAP connection
     */
    private LDAP ldapConnection;

    /**
     * The LDAP search base
     */
    private String ldapBaseDN;

    private Hilbert hilbert;
    private DecimalFormat latFormatter;
    private DecimalFormat longFormatter;
    
    /**
     * The total summed up tree creation runtime for this instance.
     */
    private long runTime;
    
    /**
     * The presentation mapper to use
     */
	private PresentationMapper presMap;
	
	/**
	 * The name of the category attribute
	 */
	private String categoryAttribute;

	
	/**
	 * Indicates if a openldap server is accessed
	 */
	protected boolean openLDAP = false;
	
    /**
     * NameTreeBuilder constructor.
     */
    public NameTreeBuilder(PresentationMapper aPresMap) {
        // init runs before presMap is set, so nothing in init may use presMap.
        init();
        presMap = aPresMap;
    }

    /**
     * Initializes this instance
     */
    private void init() {

        // setup LDAP
        String lServer = NameServerSelector.getServer();
        int lPort;
        // A missing or non-numeric port becomes -1, which disables the connection below.
        try {
            lPort = Integer.parseInt(Props.getProperty(NAME_PORT_PROPERTY));
        } catch (NumberFormatException ex) {
            lPort = -1;
        }
        ldapBaseDN = NameServerSelector.getBase();
        // If the server, port or base is unset, ldapConnection stays null and every later search
        // returns null.
        if (lServer == null || lPort == -1 || ldapBaseDN == null) {
            Log.warning("Illegal LDAP name server: host=" + lServer + ", port=" + lPort);
        } else {
            ldapConnection = new LDAP(LDAP_VERSION, lServer, lPort, null, null);
            // This connect/disconnect pair only checks that the server is reachable. Each search
            // reconnects on its own.
            boolean ok = ldapConnection.connect();
            if (!ok) {
            	Log.printStackTrace("Unable to connect to LDAP name server: host=" + lServer + ", port=" + lPort);
            }
            ldapConnection.disconnect();
        }
    	// openLDAP compares values as strings, so bounds are zero-padded to a fixed width. For
    	// example, 5.5 becomes "005.5000000" as latitude; a negative value takes only "-" as its
    	// prefix.
    	latFormatter = new DecimalFormat("00.0000000", new DecimalFormatSymbols(Locale.US)); 
    	latFormatter.setNegativePrefix("-");
    	latFormatter.setPositivePrefix("0");
    	longFormatter = new DecimalFormat("000.0000000", new DecimalFormatSymbols(Locale.US)); 
    	longFormatter.setNegativePrefix("-");
    	longFormatter.setPositivePrefix("0");

        // The Hilbert grid covers the whole globe: x from -180 over a width of 360, y from -90
        // over a height of 180.
        MapBox lRect = new MapBox(-180.0, -90.0, 360.0, 180.0);
        hilbert = new Hilbert(HILBERT_MAX_DEPTH, lRect);
		categoryAttribute = INT_CATEGORY_ATTRIBUTE;
    }

    /**
     * Retrieves the formatted GisNodeModel. The tree is not cached.
     * @param aGeoRegion the georegion to fetch names from
     * @param anInvScale the scale of the current view
     * @return the current visible namenode list
     */
    public GisNodeModel getRootNode(GeoBox aGeoRegion, double anInvScale) {
        return createTree(aGeoRegion, anInvScale);
    }

    /** 
     * Actually does the creation of the tree. 
     * @param aGeoRegion the georegion to fetch names from
     * @param anInvScale the scale of the current view
     * @return the current visible namenode list
     */
    protected GisNodeModel createTree(GeoBox aGeoRegion, double anInvScale) {
    	long lStart = System.currentTimeMillis();
        GisNodeModel lRoot = new GisNode(ROOT_NAME, 1);
        
        // Fetch the LDAP objects
        SearchResults lNodes = searchLDAP(aGeoRegion, anInvScale);
        
        // Returns an empty root on no connection, an unusable filter, or no hits. It never returns
        // null.
        if (lNodes == null || lNodes.getResults().size() == 0) {
        	return lRoot;
        }
        
        for (Iterator lIt = lNodes.getResults().iterator(); lIt.hasNext();) {
            OneSearchResult lNameInfo = (OneSearchResult) lIt.next();
            // A hit lacking a parsable latitude or longitude is logged and skipped, so one bad
            // entry does not stop the rest.
            try {
                double lLat = Double.parseDouble(lNameInfo.getAttribute(NAME_RETURN_ATTR_LATITUDE));
                double lLong = Double.parseDouble(lNameInfo.getAttribute(NAME_RETURN_ATTR_LONGITUDE));
                ObjectAttribute lObjAttr = null;
                if( presMap != null ) {
                	// Every leaf gets the same attribute key, unless a subclass overrides
                	// getObjectAttributeString.
                	lObjAttr = presMap.makeObjectAttribute(getObjectAttributeString(NAME_RETURN_ATTR_LOCATIONID));
                } 
                else {
                    lObjAttr = new ObjectAttribute(getObjectAttributeString(NAME_RETURN_ATTR_LOCATIONID));
                }
                CommonModel lLeafNode = new GisPointStatic(lLong, lLat, 0.0, 1, lObjAttr, lNameInfo.getAttribute(NAME_RETURN_ATTR_NAME));
                lRoot.addObject(lLeafNode);
            } catch (NumberFormatException | NullPointerException ex) {
            	Log.printStackTrace(ex);
            }
        }
        long lTime = System.currentTimeMillis() - lStart;
        // The runtime is summed only for searches that return hits, because early returns skip
        // this.
        runTime += lTime;
        return lRoot;
    }
    
    /**
     * Returns the string that is used as ObjectAttribute string
     * @param aPostfix the name attribute
     */
    protected String getObjectAttributeString(String aPostfix) {
		return aPostfix;
	}

	/**
     * Executes the QUERY for names.
     * @param aGeoRegion the georegion to fetch names from
     * @param anInvScale the scale of the current view
     * @return the search results, or null if no search could be made
     */
    private SearchResults searchLDAP(GeoBox aGeoRegion, double anInvScale) {

        if (ldapConnection == null) {
        	Log.warning("NameTreeBuilder: connection to LDAP nameserver broken");
            return null;
        }

        String lSearchFilter = createSearchFilter(aGeoRegion, anInvScale);
        if (lSearchFilter == null) {
            return null;
        }
        SearchResults lSearchResults = null;
        try {
        	// A failed connect is only logged. The search still runs, and any NamingException from
        	// it is logged, giving null.
        	boolean ok = ldapConnection.connect();
        	if (!ok) {
        		Log.printStackTrace("Unable to connect to LDAP name server");
        	}
            // The base is read again here instead of reusing ldapBaseDN.
            String base = NameServerSelector.getBase();
            NamingEnumeration res = ldapConnection.search(base, lSearchFilter, NAME_RETURN_ATTRS, 2);
            lSearchResults = new SearchResults(res, "NAME", base, NAME_RETURN_ATTRS);
            Iterator it = lSearchResults.getResults().iterator();
            // The server keeps coordinates as integers times 1e7. They are converted in place to
            // degrees before createTree parses them.
            while (it.hasNext()) {
            	OneSearchResult osr = (OneSearchResult) it.next();
            	String lAttr = osr.getAttribute(NAME_RETURN_ATTR_LATITUDE);
            	if (lAttr != null) {
            		osr.setAttribute(NAME_RETURN_ATTR_LATITUDE, convertLatLongIntToFloat(lAttr));
            	}
            	lAttr = osr.getAttribute(NAME_RETURN_ATTR_LONGITUDE);
            	if (lAttr != null) {
            		osr.setAttribute(NAME_RETURN_ATTR_LONGITUDE, convertLatLongIntToFloat(lAttr));
            	}
            }
        } catch (NamingException ne) {
        	Log.printStackTrace(ne);
        }
        ldapConnection.disconnect();
        return lSearchResults;
    }

    /**
     * Returns the categories to show for givent scale
     * @param anInvScale the scale
     */
    protected abstract String[] getCategories(double anInvScale);

    /**
     * Creates an LDAP search filter for the given region and scale
     * @param aGeoRegion the visible region in geographic coordinates, clipped to the current map
     * @param anInvScale the zoom level (scale)
     * @return the ldap search string
     */
    private String createSearchFilter(GeoBox aGeoRegion, double anInvScale) {
        String[] lCategories = getCategories(anInvScale);
        // A category array needs an operator or "!" at index 0 plus at least one value. Null or
        // fewer than two entries means no search.
        if (lCategories == null || lCategories.length <= 1 || aGeoRegion == null ||
                aGeoRegion.isEmpty()) {
        	if (aGeoRegion == null || aGeoRegion.isEmpty()) {
        		Log.warning("No categories found for scale "+anInvScale+" or invalid region "+aGeoRegion);
        	}
            return null;
        }
        StringBuffer lSearchFilter = new StringBuffer("(&");
        addLatLongToSearchFilter(aGeoRegion, lSearchFilter);
        String lPrefix = "";
        String lPostfix = "";
        // With one value and no "!", the value is added bare. For example, {"|","2","3"} gives
        // "(|(presentationlevel=2)(presentationlevel=3))". With "!" and two or more values it
        // gives "(!(&...))".
        if (lCategories.length > 2 || "!".equals(lCategories[0])) {
            if ("!".equals(lCategories[0]) && lCategories.length > 2) {
                lPrefix = "(!(&";
                lPostfix = "))";
            } else {
                lPrefix = "(" + lCategories[0];
                lPostfix = ")";
            }
        }
        lSearchFilter.append(lPrefix);
        for (int i = 1; i < lCategories.length; i++) {
            lSearchFilter.append("(").append(categoryAttribute).append("=").append(lCategories[i]).append(")");
        }
        lSearchFilter.append(lPostfix);
        lSearchFilter.append(")");
        return lSearchFilter.toString();
    }

    private void addLatLongToSearchFilter(GeoBox aGeoRegion, StringBuffer aSearchFilter) {
    	String lMinLat;
    	String lMaxLat;
    	String lMinLong;
    	String lMaxLong;
    	if (openLDAP) {
    		lMinLat = latFormatter.format(aGeoRegion.getY());
    		lMaxLat = latFormatter.format(aGeoRegion.getY()+aGeoRegion.getHeight());
    		lMinLong = longFormatter.format(aGeoRegion.getX());
    		lMaxLong = longFormatter.format(aGeoRegion.getX()+aGeoRegion.getWidth());
    	} else {
    		// For example, 59.9 gives 599000000. The int cast truncates toward zero, and 1e7
    		// scaling fits an int for any degrees up to 180.
    		lMinLat = Integer.toString((int)(aGeoRegion.getY()*1e7));
    		lMaxLat = Integer.toString((int)((aGeoRegion.getY()+aGeoRegion.getHeight())*1e7));
    		lMinLong = Integer.toString((int)(aGeoRegion.getX()*1e7));
    		lMaxLong = Integer.toString((int)((aGeoRegion.getX()+aGeoRegion.getWidth())*1e7));
    	}
    	aSearchFilter.append("(&(latitude>=").append(lMinLat).append(")");
    	aSearchFilter.append("(latitude<=").append(lMaxLat).append(")");
    	aSearchFilter.append("(longitude>=").append(lMinLong).append(")");
    	aSearchFilter.append("(longitude<=").append(lMaxLong).append("))");
    }
    
    private void addHilbertToSearchFilter(GeoBox aGeoRegion, StringBuffer aSearchFilter) {
        HilbertRangeList lRanges = hilbert.computeRanges(aGeoRegion, HILBERT_MAX_RANGE);
        aSearchFilter.append(lRanges.getLDAPranges(hilbert));
    }

    /**
     * Gets the total summed up tree creation runtime for this instance.
     */
    public long getRunTime() {
        return runTime;
    }
    
    /**
     * For example, "599000000" gives "59.9". Text that cannot be parsed is returned unchanged, and
     * float keeps only about seven significant digits.
     */
    private String convertLatLongIntToFloat(String aVal) {
    	try {
    		float lNumValue = Float.parseFloat(aVal);
    		lNumValue = lNumValue/1e7f;
    		aVal = Float.toString(lNumValue);
    	} catch (Exception ex) {
    		// Ignore.
    	}
    	return aVal;
    }
}
