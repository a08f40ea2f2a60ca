package no.welraria.hrs.sar.tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.welraria.tools.Props;

/**
 * IDHelper class. Used to get IDs for new activities and objects.
 *
 */
public class IDHelper {


/////////////////////////////////////////////// Static init ///////////////////////
    private static Map<String, IDHelper> allOrgs = new HashMap<String, IDHelper>();

    /**
     * The entries are the location strings (such as "S") whose IDs are generated at this site;
     * isLocationLocal compares against them.
     */
    private static List localIdGenerator;
    /**
     * The entries are the location strings whose IDs come from another site; isLocationRemote and
     * getLocString compare against them.
     */
    private static List remoteIdGenerator;

	private static String[] orgList;

	/**
	 * This is replaced by the first entry of organization.list in the static block before any
	 * constructor runs, so the constructors compare against the configured home organization.
	 */
	private static String HOME_ORG = "HOME";




    static{
        // Both lists are split on commas with no trimming, so "S, N" yields " N", which matches no
        // location string.
        String localStr = Props.getProperty("organization.generate.local.id", "S");
        String remoteStr = Props.getProperty("organization.generate.remote.id", "N");
        String[] localList = localStr.split(",");
        String[] remoteList = remoteStr.split(",");
        localIdGenerator = Arrays.asList(localList);
        remoteIdGenerator = Arrays.asList(remoteList);


		String orgs = Props.getProperty("organization.list", "HRS");
		orgList = orgs.split(",");

		// The first organization listed is the home organization. It reads its ranges and
		// locations from the un-prefixed "organization.*" properties; the others use
		// "organization.external.<name>.*".
		HOME_ORG = orgList[0];

		// These helpers are built while the class is still initializing. The static fields
		// declared further down (myLocation, PEND and the rest) are not yet set at this point, but
		// the two indicator strings are constants and are already usable.
		for (String o : orgList) {
	        IDHelper org = new IDHelper(o);
			allOrgs.put(o,org) ;
		}


    }



    public int getOrg_exercice_id_min() {
		return org_exercice_id_min;
	}

    /**
     * Constructor.
     */
    private IDHelper( String shortOrgName ) {
        name = shortOrgName;
        String orgPropertyPart = "";
        if( shortOrgName != null && shortOrgName.length() != 0 && !shortOrgName.equalsIgnoreCase( HOME_ORG) )
            orgPropertyPart = ".external."+shortOrgName;

        // Location numbers for an organization lie from min (inclusive) to max (exclusive); see
        // getIDHelperForLocation. A non-numeric value throws and fails class initialization.
        org_id_min = Integer.parseInt( Props.getProperty( "organization"+orgPropertyPart+".min.id", "1" ) );
        org_id_max = Integer.parseInt( Props.getProperty( "organization"+orgPropertyPart+".max.id", "9" ) );
        // The integer division truncates before Math.ceil sees it, so the result is min +
        // floor((max-min)/2). With min 1 and max 9: 1 + 4 = 5. With max 10: 1 + 4 = 5 as well.
        org_exercice_id_min = org_id_min + (int) Math.ceil((org_id_max- org_id_min)/2);

        locLocStrMap = new HashMap();
        locStrLocMap = new HashMap();

        baseLocLocStrMap = new HashMap();
        baseLocStrLocMap = new HashMap();

        locationNames = new HashMap();
        nameLocations = new HashMap();

        // The name list must have at least as many entries as the location string list, or the
        // loop below throws ArrayIndexOutOfBoundsException.
        String locStr = Props.getProperty( "organization"+ orgPropertyPart +".location.string.list", "S,N" );
        String locNames = Props.getProperty( "organization"+ orgPropertyPart +".location.name.list", "Sola,Bod\u00F8" );
        String[] list = locStr.split(",");
        String[] names = locNames.split(",");

        for( int i = 0; i < list.length; i++ ){
            locStr = list[ i ];
            locNames = names[ i ];

            // Each location takes two numbers: an odd one for itself and the next one for its
            // remote variant, provided org_id_min is odd. With min 1, the list "S,N" gives S=1,
            // SR=2, N=3, NR=4, and exercise ES=5, ESR=6, EN=7, ENR=8.
            int locNum = org_id_min+i*2;

            // Only the real, non-remote number is a base location. Name lookup and
            // getBaseLocations use just these.
            baseLocLocStrMap.put( new Integer( locNum ), locStr );
            locationNames.put( new Integer( locNum ), locNames );

            // Real
            locLocStrMap.put( new Integer( locNum ), locStr );
            locLocStrMap.put( new Integer( locNum+1 ), 
                              locStr+REMOTE_INDICATOR );

            // Exercise
            locLocStrMap.put( new Integer( i*2 + org_exercice_id_min ), 
                              EXERCISE_INDICATOR+locStr );
            locLocStrMap.put( new Integer( i*2 + org_exercice_id_min + 1 ), 
                              EXERCISE_INDICATOR+locStr+REMOTE_INDICATOR );

            // Real
            locStrLocMap.put( locStr, 
                              new Integer( locNum ) );
            locStrLocMap.put( locStr+REMOTE_INDICATOR, 
                              new Integer( locNum+1 ) );

            // Exercise
            locStrLocMap.put( EXERCISE_INDICATOR+locStr, 
                              new Integer( i*2 + org_exercice_id_min ) );
            locStrLocMap.put( EXERCISE_INDICATOR+locStr+REMOTE_INDICATOR, 
                              new Integer( i*2 + org_exercice_id_min + 1 ) );

            // The base maps hold only the plain string and number, never the E or R forms.
            baseLocStrLocMap.put( locStr, new Integer( locNum ) );

            nameLocations.put( locNames, new Integer( locNum ) );
        }
    }


    /** Indicator for exercise locations and objects */
    public static final String EXERCISE_INDICATOR = "E";

    /** Indicator for remote locations */
    public static final String REMOTE_INDICATOR = "R";

    /**
     * The message boxes use numbers 10 to 13, and LAST_CHANGE continues from 14. The operation
     * constants count up from 0 independently.
     */
    public static final int PREDEFINED_MESSAGES_PENDING = 10;
    public static final int PREDEFINED_MESSAGES_LOSTFOUND = PREDEFINED_MESSAGES_PENDING + 1;
    public static final int PREDEFINED_MESSAGES_ADM = PREDEFINED_MESSAGES_LOSTFOUND + 1;
    public static final int PREDEFINED_MESSAGES_IN = PREDEFINED_MESSAGES_ADM + 1;
    public static final int PREDEFINED_OPERATION_ID = 0;
    public static final int PREDEFINED_OPERATION_TYPE = PREDEFINED_OPERATION_ID + 1;
    public static final int PREDEFINED_OPERATION_PHASE = PREDEFINED_OPERATION_TYPE + 1;
    public static final int PREDEFINED_FIRST_ALERT = PREDEFINED_OPERATION_PHASE + 1;
    public static final int PREDEFINED_ETA = PREDEFINED_FIRST_ALERT + 1;
    public static final int PREDEFINED_RESOURCE_STATUS = PREDEFINED_ETA + 1;
    public static final int PREDEFINED_RESOURCE_ACTIVATION_TIME = PREDEFINED_RESOURCE_STATUS + 1;
    public static final int PREDEFINED_OBJECTNAME = PREDEFINED_RESOURCE_ACTIVATION_TIME + 1;
    public static final int PREDEFINED_OPERATION_CATEGORY = PREDEFINED_OBJECTNAME + 1;
    public static final int PREDEFINED_FINISHEDFACTID = PREDEFINED_OPERATION_CATEGORY + 1;
    public static final int PREDEFINED_LAST_CHANGE = PREDEFINED_MESSAGES_IN + 1;
    public static final int PREDEFINED_LOCATION = PREDEFINED_LAST_CHANGE + 1;
    public static final int PREDEFINED_OBJECTID = PREDEFINED_LOCATION + 1;
    public static final int PREDEFINED_RESOURCEUNIT = PREDEFINED_OBJECTID + 1;
    public static final int PREDEFINED_RESOURCETYPE = PREDEFINED_RESOURCEUNIT + 1;
    public static final int PREDEFINED_RESOURCEALARMTIME = PREDEFINED_RESOURCETYPE + 1;
    public static final int PREDEFINED_RESOURCE_ORGANIZATIONALUNIT = PREDEFINED_RESOURCEALARMTIME + 1;
    public static final int PREDEFINED_RESOURCE_ORGANIZATION = PREDEFINED_RESOURCE_ORGANIZATIONALUNIT + 1;
    public static final int PREDEFINED_INITIAL_MARINECALL = PREDEFINED_RESOURCE_ORGANIZATION + 1;
    public static final int PREDEFINED_MMSI = PREDEFINED_INITIAL_MARINECALL + 1;

    /**
     * This works out to 24. isPredefined treats any number up to and including this value as
     * predefined.
     */
    private static final int PREDEFINED_MAX = PREDEFINED_MMSI + 1;
    private static final int PREDEFINED_MIN = 0;

    /** Length of ID template */
    public static final int ID_TEMPLATE_LENGTH  = 17;
    /** Used in ID Template for predefined objects */
    public static final String ID_TEMPLATE_PREDEF  = "00000000000000000";
    /** Used in ID Template for location/organization */
    public static final String ID_TEMPLATE_LOC    = "000";
    /** Used in ID Template for year */
    public static final String ID_TEMPLATE_YEAR     = "0000";
    /** Used in ID Template for reserved field */
    public static final String ID_TEMPLATE_RESERVED = "0000";
    /** Used in ID Template for operation number/id */
    public static final String ID_TEMPLATE_NUMBER = "0000000000";

	/**
	 * This is read while the class initializes. A missing or non-numeric sara.local.location
	 * throws and makes the whole class unusable.
	 */
	private static final Integer myLocation = new Integer(Props.getProperty("sara.local.location"));


    /**
     * These four IDs are fixed per site, for example location 1 gives "001" + "0000" +
     * "0000000010" for PEND.
     */
    public static final String PEND = getMessagesID(PREDEFINED_MESSAGES_PENDING,myLocation);
    public static final String ADM = getMessagesID(PREDEFINED_MESSAGES_ADM,myLocation);
    public static final String LOST = getMessagesID(PREDEFINED_MESSAGES_LOSTFOUND,myLocation);
    public static final String INCOM = getMessagesID(PREDEFINED_MESSAGES_IN,myLocation);

    public static final int FIRST_OPERATION_ID       = 1;
    public static final int FIRST_RESERVED_OBJECT_ID = 1000;
    public static final int FIRST_OBJECT_ID          = 10000;

	private final int org_id_min;
	private final int org_id_max;
	private final int org_exercice_id_min;

    private Map locLocStrMap;
    private Map locStrLocMap;

    private Map baseLocLocStrMap;
    private Map baseLocStrLocMap;

    private Map locationNames;
    private Map nameLocations;

	private String name;


/////////////////////////////////////////////// Static methods ////////////////////

    /**
     * Makes a "nice" representation of an ID.
     * @param anOperation the ID to be formatted
     * @return a formatted string
     * @exception IllegalArgumentException Thrown if ID is bad
     */
    public static String formatOperationID( String anOperation ) throws IllegalArgumentException {
        // Any string that is not 17 characters long is returned unchanged, so already formatted
        // IDs pass through.
        if( anOperation.length() != ID_TEMPLATE_LENGTH ) {
            return anOperation;
        }


        int location = getLocationOfOperation( anOperation );

        // Message-box IDs are matched against the base location. An exercise or remote variant
        // therefore also gets the box name only if its base location formats the same way.
        if( anOperation.equals( getMessagesID( PREDEFINED_MESSAGES_PENDING, location ) ) )
            return "Uavsluttede meldinger";
        else if( anOperation.equals( getMessagesID( PREDEFINED_MESSAGES_ADM, location ) ) )
            return "Administrative meldinger";
        else if( anOperation.equals( getMessagesID( PREDEFINED_MESSAGES_LOSTFOUND, location ) ) )
            return "Tapt/funnet meldinger";
        else if( anOperation.equals( getMessagesID( PREDEFINED_MESSAGES_IN, location ) ) )
            return "Innkommende meldinger";

        String lLocStr    = anOperation.substring( 0, 3 );
        String lYearStr   = anOperation.substring( 3, 7 );
        String lNumberStr = anOperation.substring( 7 );

        String lFormatedLocStr;
        String lFormatedNumberStr;

        try {
            // Known numbers become their location string, such as "S"; unknown or non-numeric ones
            // keep the raw 3 digits.
            String locS = getStringLocFromLoc( new Integer( lLocStr ) );
            if( locS != null )
                lFormatedLocStr = locS;
            else
                lFormatedLocStr = lLocStr;
        }
        catch( NumberFormatException e ){
            lFormatedLocStr = lLocStr;
        }

        try {
            int lNum = Integer.parseInt( lNumberStr );
            // Parsing drops the leading zeros: "0000012345" becomes "12345". The result is
            // year-location-number, e.g. "2004-S-12345".
            lFormatedNumberStr = Integer.toString( lNum );
        }
        catch( NumberFormatException e ){
            lFormatedNumberStr = lNumberStr;
        }

        return lYearStr+"-"+lFormatedLocStr+"-"+lFormatedNumberStr;
    }


    /**
     * Takes a pretty-formatted ID, and convert it to a unformatted ID.
     * @param anOperation the ID to be unformatted
     * @return an unformatted ID
     * @exception IllegalArgumentException Thrown if ID is bad
     */
    public static String unformatOperationID( String anOperation ) throws IllegalArgumentException {

        int lLength = anOperation.length();

        // This is the inverse of formatOperationID and expects "YYYY-LOC-NUM", with the year
        // always in the first four characters.
        if( lLength < 8 )
            throw( new IllegalArgumentException( "Ugyldig format på ID "+anOperation ) );

        int lSeparator = anOperation.indexOf( '-' );
        if( lSeparator == -1 || lSeparator == lLength-1 )
            throw( new IllegalArgumentException( "ID ("+anOperation+")  inneholder ingen -" ) );

        // The location is taken between the first and second '-'. Characters after a third '-' end
        // up in the number part and make it fail to parse.
        lSeparator = anOperation.indexOf( '-', lSeparator+1 );
        if( lSeparator == -1 || lSeparator == lLength-1 )
            throw( new IllegalArgumentException( "ID ("+anOperation+") inneholder ikke to - " ) );

        String lYearStr;
        String lLocStr;
        String lIDStr;
        try {
            lYearStr = anOperation.substring( 0, 4 );
            int lYear = Integer.parseInt( lYearStr );
            if( lYear < 0 || lYear > 9999 )
                throw( new IllegalArgumentException( "Ugyldig år i ID "+anOperation ) );

            // This assumes the first '-' is at index 4. A year of other width shifts the location
            // substring.
            lLocStr = anOperation.substring( 5, lSeparator );

            int lLoc;

            // A known location string such as "ES" maps back to its number; otherwise a plain
            // number from 9 to 999 is accepted.
            Integer lLocInt = getLocFromStringLoc( lLocStr );
            if( lLocInt != null )
                lLoc = lLocInt.intValue();
            else {
                lLoc = Integer.parseInt( lLocStr );
                if( lLoc < 9 || lLoc > 999 )
                    throw( new IllegalArgumentException( "Ugylding lokasjon "+lLoc ) );

            }

            // Both parts are zero-padded back to their template widths: 3 digits for location and
            // 10 for number.
            DecimalFormat formatter = new DecimalFormat(ID_TEMPLATE_LOC);
            lLocStr = formatter.format(lLoc);

            lIDStr = anOperation.substring( lSeparator+1 );
            int lID = Integer.parseInt( lIDStr );
            if( lID < 0 )
                throw( new IllegalArgumentException( "Ugylding lokasjon "+lLoc ) );

            formatter = new DecimalFormat(ID_TEMPLATE_NUMBER);
            lIDStr = formatter.format( lID );

        } catch( NumberFormatException e ) {
            throw( new IllegalArgumentException( "Ugylding ID-format: "+anOperation ) );
        }

        // The order is location, then year, then number, matching the 17-character layout.
        return lLocStr+lYearStr+lIDStr;
    }



    /**
     * Finds the year in an ID.
     * @param anOperationId the ID to search
     * @return the year
     */
    public static String getOperationYear( String anOperationId ) {
        // The reserved template "0000" is returned whenever the year cannot be read.
        if( anOperationId.length() != ID_TEMPLATE_LENGTH )
            return ID_TEMPLATE_RESERVED;

        String lYearStr = anOperationId.substring( 3, 7 );

        try {
            int lYear = Integer.parseInt( lYearStr );
            if( lYear < 0 || lYear > 9999 )
                return ID_TEMPLATE_RESERVED;
        } catch( NumberFormatException e ) {
            return ID_TEMPLATE_RESERVED;
        }

        return lYearStr;
    }


    public static int getOrg_exercise_min() {
        // These three getters always describe the home organization, not the one an ID belongs to.
        return allOrgs.get( HOME_ORG ).org_exercice_id_min;

    }

    public static int getOrg_id_min() {
        return allOrgs.get( HOME_ORG ).org_id_min;
    }

    public static int getOrg_id_max() {
        return allOrgs.get( HOME_ORG ).org_id_max;    
    }


    /**
     * Finds the base location of an ID.
     * @param anOperation the ID to search
     * @return the location
     */
    public static int getLocationOfOperation( String anOperation ) {
        // This returns -1 for a wrong length, a non-numeric location or one outside every
        // organization's range, so callers must handle -1.
        if( anOperation.length() != ID_TEMPLATE_LENGTH )
            return -1;

        try {
            int lLocation = Integer.parseInt( anOperation.substring( 0, 3 ) );
            lLocation = getBaseLocationForLocation( lLocation );
            return lLocation;
        } catch( NumberFormatException e ) {
            return -1;
        } catch( NullPointerException e ) {
            return -1;
        }
    }


	/**
	 * Matches the supplied string to a known location number. Runs through all the organizations to check if any is matching.
	 *
	 * @param aLocString URL-string
	 * @return Loc-number or null
	 */
	   public static Integer getLocFromStringLoc( String aLocString ){
		   Integer locNum=null;
		   // Organizations are tried in organization.list order, and the first match wins if two
		   // use the same string.
		   for( String org : orgList ) {
			   locNum = getLocFromStringLoc(org,aLocString);
			   if(locNum != null) break;
		   }

		   return locNum;

		}

    /**
	 * Matches the supplied string to a known location number according to the supplied org name.
	 *
	 * @param org organization name
	 * @param aLocString URL-string
	 * @return Loc-number or null
	 */
    public static Integer getLocFromStringLoc( String org, String aLocString ){
		return (Integer)allOrgs.get( org ).locStrLocMap.get( aLocString );
    }


    /**
     * Gets a string representation of all locations in use.
     * @return the locations
     */
    public static String[] getLocStrings(){
        return getLocStrings(HOME_ORG);
    }

    public static String[] getLocStrings(String org){
				// This line builds an array and discards it; the result below comes from the
				// requested organization.
				allOrgs.get( HOME_ORG ).locLocStrMap.values().toArray();

        // The values come in HashMap order, not sorted, and include the E and R forms.
        String[] arr = (String[])allOrgs.get( org ).locLocStrMap.values().toArray( new String[allOrgs.get( org ).locLocStrMap.size()] );
        return arr;
    }

    /**
     * Gets the numbers of all locations in use.
     * @return the locations
     */
    public static Integer[] getLocationNumbers(){
        return getLocationNumbers(HOME_ORG);
    }

    public static Integer[] getLocationNumbers(String org){
        // The keys include remote and exercise numbers, sorted ascending. An unknown org name
        // throws NullPointerException.
        List keys = new ArrayList(allOrgs.get( org ).locLocStrMap.keySet());
        Collections.sort(keys);
        Integer[] arr = (Integer[])keys.toArray( new Integer[ keys.size() ] );
        return arr;
    }

    /**
     * Gets the known locations.
     * @return the locations
     */
    public static Integer[] getBaseLocations(){
							return getBaseLocations(HOME_ORG);
    }


    public static Integer[] getBaseLocations(String org){
				List keys = new ArrayList(allOrgs.get( org ).baseLocLocStrMap.keySet());
        Collections.sort(keys);
        Integer[] arr = (Integer[])keys.toArray( new Integer[ keys.size() ] );
        return arr;
    }

    /**
     * Looks up and returns the string representation of a location.
     * @param aLoc the loction to look up
     * @return the string representation
     */
    public static String getStringLocFromLoc( Integer aLoc ){
			// Like getLocFromStringLoc, this tries organizations in list order and returns null if
			// none has the number.
			for( String o : orgList ) {
				String lookup = getStringLocFromLoc(o, aLoc);
				if( lookup != null ) return lookup;
			}
		 return null;
		}

    private static String getStringLocFromLoc( String org, Integer aLoc ) {
        return (String)allOrgs.get( org ).locLocStrMap.get( aLoc );
    }


    /**
     * Finds the base location for a given location.
     * @param aLocation the location
     * @return the base location
     */
    public static int getBaseLocationForLocation( int aLocation ) {
        // Even numbers are remote variants, so stepping down one gives the odd real number (6
        // becomes 5).
        if( aLocation % 2 == 0 )
            aLocation--;

        // A location outside every organization's range leaves this null, and the next line then
        // throws NullPointerException.
        IDHelper orgHelper = getIDHelperForLocation( aLocation );


        // Exercise numbers are shifted back by the distance between the two ranges: with min 1 and
        // exercise min 5, 5 becomes 1.
        if( aLocation >= orgHelper.org_exercice_id_min ) {
            aLocation = aLocation - (orgHelper.org_exercice_id_min-orgHelper.org_id_min);
        }

        return aLocation;
    }

	private static synchronized IDHelper getIDHelperForLocation( int aLocation ) {
			IDHelper ret = null;

		for( IDHelper h : allOrgs.values() ){
			// The range includes min and excludes max. If ranges overlap, the last match in
			// HashMap iteration wins.
			if( h.org_id_min <= aLocation && h.org_id_max > aLocation ) ret = h;
		}

		return ret;

	}


    /**
     * Finds a string representation of given location.
     * @param aLocation The location number
     * @param aExercise exercisemode or not
     * @return String with the desired info
     */
	public static String getLocString( int aLocation, boolean aExercise )	{
			String locStr;

			// If the number is unknown, this gives null, and the result then reads "Enull" or
			// "null".
			locStr = getStringLocFromLoc(aLocation);

			// The exercise prefix is added from the flag, independent of the number passed in.
			if( aExercise )	locStr = EXERCISE_INDICATOR+locStr;

			if( isLocationRemote(aLocation) ) locStr = locStr+REMOTE_INDICATOR;

			return locStr;

	}

    /**
     * Looks up and returns the name of a location.
     * @param aLocation the location to look up
     * @return the name
     */
    public static String getLocationName( Integer aLocation ) {
				// The name is found only for base numbers; remote or exercise numbers return null.
				// A number outside every range throws NullPointerException.
				return (String)getIDHelperForLocation( aLocation ).locationNames.get( aLocation );
    }


    public static Integer getLocation( String aName ) {
			Integer l;
			for( IDHelper h : allOrgs.values() ){
					l = (Integer)h.nameLocations.get( aName );
					if( l != null ){
							return l;
					}
			}

			return null;
    }


    /**
     * Generates message IDs.
     * @param predefinedIndex the index og a predefined message
     * @param aLocationId location info
     * @return the message ID
     */
    public static String getMessagesID( int predefinedIndex, int aLocationId ) {

        // Out-of-range indexes give the all-zero predefined template, not an exception.
        if( predefinedIndex < PREDEFINED_MIN || predefinedIndex > PREDEFINED_MAX )
            return ID_TEMPLATE_PREDEF;

        DecimalFormat locFormatter = new DecimalFormat( ID_TEMPLATE_LOC );
        DecimalFormat reservedFormatter = new DecimalFormat( ID_TEMPLATE_RESERVED );
        DecimalFormat idFormatter = new DecimalFormat( ID_TEMPLATE_NUMBER );
        // The reserved field takes the year's position, so these IDs show year "0000" in
        // getOperationYear.
        return locFormatter.format( aLocationId ) +
            reservedFormatter.format(0) +
            idFormatter.format(predefinedIndex);
    }

    /**
     * Finds out if an operation ID is reserved.
     * @param anId the ID to check
     * @return true if ID is reserved, otherwise false
     */
    public static boolean isReserved( String anId )
    {
        if( anId.length() != ID_TEMPLATE_LENGTH )
            return false;

        try {
            String lNumStr = anId.substring( 7 );
            int lId = Integer.parseInt( lNumStr );
            // Numbers below 10000 are reserved, which also covers all predefined numbers (0 to
            // 24).
            if( lId < FIRST_OBJECT_ID )
                return true;
            else
                return false;

        } catch( NumberFormatException e ) {
            return false;
        }
    }


    /**
     * Finds out if an operation ID is predefined.
     * @param anId the ID to check
     * @return true if ID is predefined, otherwise false
     */
    public static boolean isPredefined( String anId )
    {
        if( anId.length() != ID_TEMPLATE_LENGTH )
            return false;

        try {
            String lNumStr = anId.substring( 7 );
            int lId = Integer.parseInt( lNumStr );
            if( lId <= PREDEFINED_MAX )
                return true;
            else
                return false;

        } catch( NumberFormatException e ) {
            return false;
        }
    }



    /**
     * Examines whether or not the supplied operation id is an exercise operation.
     *
     * @param anId the ID to check
     * @return true if exercise, otherwise false
     */
    public static boolean isExercise( String anId )
    {
        // A formatted ID ("YYYY-LOC-NUM") is judged by its location string, and an unformatted one
        // by its first three digits.
        int lFirstPos = anId.indexOf( "-" );
        if( lFirstPos != -1 ){
            int lSecondPos = anId.lastIndexOf( "-" );

            String lLoc = anId.substring( lFirstPos+1, lSecondPos );

					Integer loc = getLocFromStringLoc(lLoc);
					return loc == null ? false : isExcercise(loc);
        }
        else {
            try {
                int lLocation  = Integer.parseInt( anId.substring( 0, 3 ) );
                // The catch also covers a location with no owning organization, where the lookup
                // returns null.
                return (lLocation >= getIDHelperForLocation( lLocation ).org_exercice_id_min);

            } catch( Exception e ) {
                return false;
            }
        }
    }


		public static boolean isExcercise( int aLoc ) {
			// This throws NullPointerException when no organization's range contains aLoc.
			return aLoc >= getIDHelperForLocation( aLoc ).org_exercice_id_min;
		}


    /**
     * Generates a predefined objectID.
     * @param predefinedIndex the index of a predefined object
     * @return a predefined objectID
     */
    public static String getPredefinedObjectID( int predefinedIndex ) {
        if( predefinedIndex < PREDEFINED_MIN || predefinedIndex > PREDEFINED_MAX )
            return ID_TEMPLATE_PREDEF;

        // The index is padded to 17 digits, for example 3 becomes "00000000000000003".
        DecimalFormat formatter = new DecimalFormat( ID_TEMPLATE_PREDEF );
        return formatter.format( predefinedIndex );
    }




    /**
     * Checks if a location is from this source (local site).
     * @param aLocation the location to check
     * @return true if local
     */
    public static boolean isLocationLocal( int aLocation ) {
        // Remote and exercise numbers reduce to their base, so 2, 5 and 6 all check the string for
        // 1.
        String baseLoc = getStringLocFromLoc (new Integer(getBaseLocationForLocation( aLocation )));

        if( localIdGenerator.indexOf( baseLoc ) != -1 )
            return true;

        return false;
    }


    /**
     * Checks if a location is from another source (remote site).
     * @param aLocation the location to check
     * @return true if remote
     */
    public static boolean isLocationRemote( int aLocation ) {
        String baseLoc = getStringLocFromLoc (new Integer(getBaseLocationForLocation( aLocation )));

        // This is the list the remote indicator in getLocString depends on.
        if( remoteIdGenerator.indexOf( baseLoc ) != -1 )
            return true;

        return false;

    }

    public static boolean isOpInMyOrg(String s)
    {
        return false;
    }


	public static String[] getOrganizationNames()
	{
		return orgList;
	}


	public static String getOrgNameFromLocation(int aLocation)
	{
			IDHelper h = getIDHelperForLocation(aLocation);
		if( h != null ) return h.getName();

		return null;
	}


	public String getName()
	{
		return name;
	}


	public static void main(String[] args){
		getBaseLocationForLocation(55);
	}


}
