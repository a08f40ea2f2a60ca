package no.welraria.giscore;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.welraria.geo.ConvenienceAutoProjFactory;
import no.welraria.geo.projection.NormalMercator;
import no.welraria.geo.projection.Projection;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;
import no.welraria.tools.Version;
import no.welraria.tools.XmlTool;
import no.welraria.webmap.WmsLayerDescriptor;
import no.welraria.webmap.WmsSearch;
import no.welraria.webmap.WmsServerDescriptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class to manage different maps sheets searches.
 */
public class DefaultSheetSearch {

	/**
	 * Both index file names are appended to a base directory URL that is first given a trailing
	 * slash.
	 */
	private final static String METAINDEX_FILENAME = "metaindex.txt";
	private final static String AIRMETAINDEX_FILENAME = "airmetaindex.txt";

	private static SearchMapSheet landMapSearch;

	private static SearchMapSheet kartV_landMapSearch;

	private static SearchMapSheet airMapSearch;

	private static SearchMapSheet worldMapSearch;
	private static SearchMapSheet seaMapSearchB;
	private static SearchMapSheet seaMapSearchS;
	private static SearchMapSheet seaMapSearchF;
	private static SearchMapSheet kongsbergSearch;
	/**
	 * Entries are added in the order the static block runs, and that order matters: the default
	 * getters fall back to the first entry.
	 */
	private static List searchMapList = new ArrayList();
	
	static {
		// Base location of the land map index; the metaindex file name is appended to it below.
		String lMetaIndex = Props.getProperty("map.home");

		// Legg til / om den mangler
		if (!lMetaIndex.endsWith("/"))
			lMetaIndex += "/";
		lMetaIndex += METAINDEX_FILENAME;

    // With map.cmaponly set to Y, only the CMap sea chart searches below are registered, so the
    // land, world and air getters return null.
    if (!Props.getProperty("map.cmaponly", "N").equalsIgnoreCase("Y")) {
      try {
        URL lURL = new URL(lMetaIndex);
        // A failing land index read is only logged, so the land search stays null and is left out
        // of the list.
        landMapSearch = new SimpleMapSearch(lURL, "Landkart");
        searchMapList.add(landMapSearch);
      } catch (IOException ex) {
        Log.printStackTrace(ex);
      }

      ConvenienceAutoProjFactory mAutoProjFactory = ConvenienceAutoProjFactory.getInstance();

      String wmsConfigUrlStr = Props.getProperty("wms.background.configfile.url");
      if (wmsConfigUrlStr != null) {
        try {
          URL wmsUrl = new URL(wmsConfigUrlStr);
          // When a WMS configuration file is given, it replaces the built-in Kartverket and world
          // map setup in the else branch.
          Document wmsDoc = UrlTool.getXmlDocFromURL(wmsUrl, false);
          NodeList ln = wmsDoc.getElementsByTagName("wmsserver");
          Element element = null;
          for (int i = 0; i < ln.getLength(); i++) {
            try {
              // Kept outside the try so the catch can log the element that failed.
              element = (Element) ln.item(i);

              WmsServerDescriptor wsd = new WmsServerDescriptor(element);
              Projection projection = null;
              // AUTO:42400 is not looked up by SRS; it gets a fixed NormalMercator with arguments
              // 60.0 and 10.0.
              if (wsd.getSrs().equals("AUTO:42400"))
                projection = new NormalMercator(60.0, 10.0);
              else
                projection = mAutoProjFactory.getProjectionFromSRS(wsd.getSrs());
              WmsSearch search = new WmsSearch(wsd, projection);

              // TODO: W A R N I N G!
              // The following code fails to work on anything but the standard
              // wmsconfig.xml file!
              // Should support the feature in some meaningful way
              if (wsd.getName().equalsIgnoreCase("verdenskart") || wsd.getName().indexOf("worldmap") > -1)
                worldMapSearch = search;
              // Every configured server is added, including the one also kept as worldMapSearch.
              searchMapList.add(search);
            } catch (Exception e) {
              // A catch per element lets one bad wmsserver entry be skipped while the rest still
              // load.
              Log.warning(e.getMessage() + "\nError parsing wmsserverelement\n" + XmlTool.xmlElementToString(element));
            }
          }
        } catch (Exception e) {
          // Any failure reading or parsing the whole document leaves no WMS searches from the
          // configuration file.
          Log.warning("unable to read wmslayerconfig");
        }
      } else {
       		
        //Here use Kartverk WMS connect
        if (Props.getProperty("map.use.kartv", "true").equalsIgnoreCase("true")){
          // The layer list is comma separated; the names are used as given, without trimming, as
          // both name and title.
          String kartvLayers = Props.getProperty("kartverket.layers", "FKB_ADRESSE_PUNKT,FKB_BYGG_FLATE,FKB_BYGG_LINJE,FKB_GATENAVN,FKB_HOYDE_LINJE,FKB_MARKSLAG_FLATE,FKB_Stedsnavn_linje_ltema,FKB_Stedsnavn_punkt_ptema,FKB_VANN_FLATE,FKB_VANN_LINJE,FKB_VEGNETT_LINJE,N1000Elver,N1000Markslag,N1000Stedsnavn_linje,N1000Stedsnavn_punkt,N1000Vannflate,N1000Vannkontur,N1000Veger,N2000Elver,N2000Jernbane,N2000Markslag,N2000Stedsnavn_linje,N2000Stedsnavn_punkt,N2000Vannflate,N2000Vannkontur,N2000Veger,N250Elver,N250Hoydekurver,N250Jernbane,N250Markslag,N250Stedsnavn_punkt,N250Vannflate,N250Vannkontur,N250Veger,N5000Elver,N5000Fylkesnavn,N5000Markslag,N5000Vannflate,N5000Vannkontur,N500Elver,N500Hoydekurver,N500Jernbane,N500Markslag,N500Stedsnavn_linje,N500Stedsnavn_punkt,N500Vannflate,N500Vannkontur,N500Veger,N50Bebyggelse,N50Elver,N50Hoydekurver,N50Jernbane,N50Kommunegrenser,N50Markslag,N50Stedsnavn_linje,N50Stedsnavn_punkt,N50Vannflate,N50Vannkontur,N50Veger");
          List kartlayers = new ArrayList();
          String lays[] = kartvLayers.split(",");
          for (int i=0; i<lays.length ; i++){
            String lay = lays[i];
            kartlayers.add(new WmsLayerDescriptor(lay, lay, "", true, false));
          }
          // The projection matches the EPSG:32633 SRS set on the server descriptor below.
          Projection projection = mAutoProjFactory.getProjectionFromSRS("EPSG:32633");
          String kartVUrl = Props.getProperty("kartverket.map.url", "http://basiswms.statkart.no/wmsconnector/com.esri.wsit.WMSServlet/NorgeKart");
          WmsServerDescriptor 	ws = new WmsServerDescriptor("Kartverket WMS Norge", kartVUrl, "", "1.1.1", kartlayers, null, false, false, null, "PNG", "EPSG:32633");
          kartV_landMapSearch = new WmsSearch(ws, projection);
          searchMapList.add(kartV_landMapSearch);
        }
        
        // Standard implementation assumes that we use the Verdenskart service
        // TODO: Completely decouple  
        String wordMapURL = Props.getProperty("worldmap.url");
        String worldMapLayers = Props.getProperty("worldmap.layers", "Bathymetry,Countries,Topography,Hillshading,Waterbodies,Inundated,Rivers,Streams,Railroads,Roads,Trails,Coastlines,Borders,Cities");
        // No world map search is created unless worldmap.url is set.
        if (wordMapURL != null) {
          List layers = new ArrayList();
          String lays[] = worldMapLayers.split(",");
          for (int i=0; i<lays.length ; i++){
            String lay = lays[i];
            // Names are trimmed here, so "Countries, Rivers" gives "Countries" and "Rivers".
            layers.add(new WmsLayerDescriptor(lay.trim()));
          }
          WmsServerDescriptor ws = new WmsServerDescriptor("Verdenskart", Props.getProperty("worldmap.url","http://maps.example/wms/request.asp"), "", "1.0.0", layers, null, false, false, null, "PNG", "EPSG:4326");
          Projection projection = mAutoProjFactory.getProjectionFromSRS("EPSG:4326");
          worldMapSearch = new WmsSearch(ws, projection);
          searchMapList.add(worldMapSearch);
        }
      }

      // Defaults to an empty string, which means no air map search.
      String lAirMetaIndex = Props.getProperty("air.map.home", "");

      // TODO: W A R N I N G!
      // THIS WON'T WORK OUT OF THE BOX!
      //
      // A prerequisite is that we create a metaindex for airmaps as well.
      // If the property "air.map.home" is not set - or if the index
      // file can't be read - no air map search is available.
      if (lAirMetaIndex != null && !"".equals(lAirMetaIndex)) {
        if (!lAirMetaIndex.endsWith("/"))
          lAirMetaIndex += "/";
        lAirMetaIndex += AIRMETAINDEX_FILENAME;
        try {
          URL lURL = new URL(lAirMetaIndex);
          // If the index cannot be read, airMapSearch stays null and is not added to the list.
          airMapSearch = new SimpleMapSearch(lURL, "Flykart");
          searchMapList.add(airMapSearch);
        } catch (IOException ex) {
          airMapSearch = null;
        }
      } else
        airMapSearch = null;

    }
		
		// The sea chart searches are registered even when map.cmaponly is set.
		String CMapURL =  Props.getProperty("cmap.url");
		if (CMapURL != null){		
			// The type codes 0, 1 and 2 match the cases in getSeaSheetSearch.
			seaMapSearchB = new CMapSearch(CMapURL, 0);
			seaMapSearchS = new CMapSearch(CMapURL, 1);
			seaMapSearchF = new CMapSearch(CMapURL, 2);
      searchMapList.add(seaMapSearchB);
      searchMapList.add(seaMapSearchS);
      searchMapList.add(seaMapSearchF);
		}
		
	}

	/**
	 * Get the map search engine used to search for land maps.
	 * 
	 */
	public static SearchMapSheet getLandSheetSearch() {
		return landMapSearch;
	}

	/**
	 * Get the map search engine used to search for air maps.
	 * 
	 */
	public static SearchMapSheet getAirSheetSearch() {
		return airMapSearch;
	}

	/**
	 * Get the map search engine used to search for the base map.
	 * 
	 */
	public static SearchMapSheet getWorldSheetSearch() {
		return worldMapSearch;
	}

	/**
	 * Get the map search engine used to search for the Sea Charts
	 * @param aType The kind of sea chart: 0 basic, 1 standard, 2 full
	 * 
	 */
	public static SearchMapSheet getSeaSheetSearch(int aType) {
                switch (aType) {
                case 0: return seaMapSearchB;
                case 1: return seaMapSearchS;
                case 2: return seaMapSearchF;
                default:
                	// An unknown type falls back to the standard chart, which is null when
                	// cmap.url is not set.
                	return seaMapSearchS;
                }
	}

	/**
	 * Get a list of all possible SearchMapSheet objects (Search maps)
	 */
	public static List getSearchMapList() {
		return searchMapList;
	}
	
	/**
     * Get a specific search sheet
	 */
    public static SearchMapSheet getSearchMapSheet(String aDesc){
      Iterator it = searchMapList.iterator();
      boolean found = false;
      SearchMapSheet sms = null;

      // The first search in list order whose description matches is returned. Null is returned
      // when none matches.
      while (it.hasNext() && !found) {
        SearchMapSheet lSheet = (SearchMapSheet) it.next();
        if (lSheet.getTypeDescr().equals(aDesc)) {
          found = true;
          sms = lSheet;
        }
      }
	
	  return sms;
    }

	/**
	 * Will return the default search map sheet
	 */
	public static SearchMapSheet getDefaultSeachMapSheet() {
		// Under the KR feature set this is null when cmap.url was not configured.
		if (Version.getFeatureSet().equalsIgnoreCase("KR")) {
			// The KR feature set uses the full version chart
			return seaMapSearchF;
		}
		// This is the first registered search, which is normally the land search unless it failed
		// or was skipped.
		return searchMapList.size()>0 ? (SearchMapSheet)(searchMapList.get(0)) : null;
	}
	
	/**
	 * Will return the default outline sheet
	 */
	public static SearchMapSheet getDefaultOutlineSheet() {
		if (Version.getFeatureSet().equalsIgnoreCase("KR")) {
			// The KR feature set uses the full version chart
			return seaMapSearchF;
		}
		// The world map search is preferred here over the first list entry.
		if (worldMapSearch != null)
			return worldMapSearch;
		return searchMapList.size()>0 ? (SearchMapSheet)(searchMapList.get(0)) : null;
	}

}
