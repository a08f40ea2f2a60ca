/*
 * Resolves which police district, county and municipality polygon contains a longitude/latitude
 * position, through one shared instance. The three region lists are static and a background thread
 * started at class initialisation loads them, so lookups made before loading ends, or after it
 * fails, return null rather than wait.
 */
package no.welraria.giscore.util;

import java.io.IOException;

import no.welraria.giscore.RegionEntryList;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.RegionHelpInterface;

/**
 * Class to find what Region belongs to which position.
 * 
 * 
 */
public class RegionHelp implements RegionHelpInterface {
    static RegionEntryList koList = null;

    static RegionEntryList fyList = null;
    static RegionEntryList polList = null;
    
    private final static RegionHelp instance = new RegionHelp();
    
    static {
    	// Loads the lists in the order police districts, counties, municipalities; an IOException
    	// on one leaves it and every list after it null, and the exception is only logged.
    	Runnable run = new Runnable() {
			public void run() {
				String urlStr="http://"+Props.getProperty("sara.www.server")+"/";
				// Without the home property the area files are read from the server root, with no
				// subfolder.
				if(Props.getProperty("sara.www.home")!=null)
					urlStr = urlStr + Props.getProperty("sara.www.home")+"/"+ "grenser/"; 
				String polFile = urlStr + "PolitiDistrikt-4.area";
				String fyFile = urlStr +"N2000fy.area";
				String koFile = urlStr +"N2000ko.area";
				long time=System.currentTimeMillis();
				try {
					polList = VectorDataIO.readRegionEntryList(polFile,
							"Politidistrikt");
					fyList = VectorDataIO.readRegionEntryList(fyFile, "Fylke");
					koList = VectorDataIO.readRegionEntryList(koFile,
							"Kommune");
				} catch (IOException ie) {
					Log.printStackTrace(ie);
				}
			}
		};
		Thread th = new Thread(run); 
		th.start();
    }
        
    private RegionHelp(){}
    public static RegionHelp getInstance(){
    	return instance;
    }


    public String getPoliceDistrict(double longV, double latV) {
        if (polList != null) {
            return polList.getRegionName(longV, latV);
        }

        return null;
    }

    public String getCounty(double longV, double latV) {
        if (fyList != null) {
            return fyList.getRegionName(longV, latV);
        }

        return null;
    }

    public String getMunicipal(double longV, double latV) {
        if (koList != null) {
            return koList.getRegionName(longV, latV);
        }

        return null;
    }

}
