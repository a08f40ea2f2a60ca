/*
 * Stores marine calls in the marinecall table and reads them back as FactMarineCall objects or XML
 * search results, using the DBController's connection. addMarineCall, deleteMarineCall and
 * setState each commit on success and roll back on any exception, logging instead of throwing.
 * changeMarineCall defers the delete's commit, so the single commit in addMarineCall covers both
 * steps. getActiveCalls returns recent calls of one responsible location that have no owner, and
 * search builds a dynamic SELECT from attribute keys and criteria and returns a SearchResults XML
 * document. getSQLCol is the one mapping from attribute keys to column names used by the search.
 */
package no.welraria.hrs.sar.database;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.welraria.hrs.sar.dsc.DSCCall;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.tools.SaraDateFormatter;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Quadruple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MarineCallStore
{

	/**
	 * The only source of the JDBC connection, the DOM parser and the search limits used by every
	 * method here.
	 */
	private DBController dbCtl;

	/**
	 * Standardconstructor som setter DBController.
	 */
	public MarineCallStore( DBController theDBC )
	{
		dbCtl = theDBC;	
	}









	/**
	 * The twelve placeholders are filled in the order of this column list; the owner column
	 * receives the operation ID taken from the call ID.
	 */
	private StatementContainer sqlInsertStdMarineValues = new StatementContainer(
		"insert into marinecall (dt,id,name,callsign,mmsi,lat,long, state, owner, distress, responsible, origcall) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

	/**
	 * addFactToID and aTime are not used in this body; the stored time comes from the call itself.
	 */
	public void addMarineCall( FactMarineCall aCall, String addFactToID, long aTime )
	{
		try
		{
			PreparedStatement insertStdValues = this.sqlInsertStdMarineValues.PrepareStatement(dbCtl.getConnection());


		// fetching attributes from call
		String callID = aCall.getID();
		// The owner stored for the call is this operation ID, and getActiveCalls treats a null
		// owner as a call not yet tied to an operation.
		String opID = no.welraria.hrs.sar.database.DBController.extractOperationID( aCall.getID() );
		String callName = aCall.getName();
		String callCallSign = aCall.getCallSign();
		String callMMSI = aCall.getMMSI();

		aCall.getAttributes();
		Double callLat = aCall.getLatValue();
		Double callLong = aCall.getLongValue();
		Long callTime = aCall.getCallTime ();
		String callState = aCall.getState();

		// The initial DSC call is stored in its marshalled text form; if there is none, or
		// marshalling fails, an empty string is stored.
		String origCall = "";
		if (aCall.getInitialCall()!=null) {
			DSCCall lCall = (aCall).getInitialCall();
			StringWriter sw = new StringWriter();
			try {
				lCall.marshal(sw);
				origCall = sw.toString();
			} catch (Exception e){
				origCall = "";
			}
		}
		String callDistressType;
		if ( (aCall.getDistressType())!=null) {
			callDistressType = aCall.getDistressType();
		} else {
			callDistressType= "";
		}
		Integer callResponsible = aCall.getResponsible();
		
		insertStdValues.clearParameters();
		Timestamp dbTime = null;
		// A call without its own time is stamped with the current time, so dt is never null.
		if( callTime!=null ){
			dbTime = new Timestamp( callTime.longValue());
		} else {
			dbTime = new Timestamp( Calendar.getInstance().getTime().getTime() );	
		}
		insertStdValues.setTimestamp (1,dbTime);
		insertStdValues.setString (2, callID);
		insertStdValues.setString (3, callName);
		insertStdValues.setString (4, callCallSign);
		insertStdValues.setString (5, callMMSI);
		if ( callLat != null ) {
			insertStdValues.setDouble(6, callLat.doubleValue() );
		} else {
			insertStdValues.setNull(6, Types.DOUBLE);
		}
		if ( callLong != null) {
			insertStdValues.setDouble (7, callLong.doubleValue() );
		} else {
			insertStdValues.setNull(7, Types.DOUBLE);
		}
		insertStdValues.setString(8, callState);
		if (opID != null){
			insertStdValues.setString(9, opID);
		}else{
			insertStdValues.setNull(9, Types.VARCHAR);
		}

		insertStdValues.setString(10, callDistressType);
		// A missing responsible is stored as -1, and getActiveCalls turns -1 back into null.
		if (callResponsible!=null) {
			insertStdValues.setInt(11,callResponsible.intValue() );
		} else {
			insertStdValues.setInt(11,-1);
		}
		insertStdValues.setString(12, origCall);

		insertStdValues.execute();

		// Explicit commit and rollback show the connection is used outside auto-commit; the insert
		// becomes visible only here.
		dbCtl.getConnection().commit();

		}catch(Exception e){
		Log.error("AddMarineCall : "+e.getMessage()+"\nPerfoming rollback.");
			try{
				dbCtl.getConnection().rollback();
			}catch( SQLException e1 ){
				Log.error("Rollback failed : " + e1.getMessage() );
			}
		}
	}
	private StatementContainer sqlDeleteStdMarineValues = new StatementContainer(
		"delete from marinecall where id = ?");

	private StatementContainer sqlDeleteMarineAttributes = new StatementContainer (
		"delete from attribute where id = ?");


	/**
	 * Returned by getSQLCol for any key it does not know; search rejects it in conditions but not
	 * in the select list.
	 */
	private static final String UNSUPPORTED_SEARCH_COL = "UNSUP_SEARCH";
	


	/**
	 * Removes the call row and its attribute rows by the same ID in one unit, committed here
	 * unless changeMarineCall has deferred the commit.
	 */
	public void deleteMarineCall( FactMarineCall marineCall )
	{
		String callID = marineCall.getID();

		try{
			PreparedStatement deleteStdValues = 
					             sqlDeleteStdMarineValues.PrepareStatement(dbCtl.getConnection());
			PreparedStatement deleteAttributes = sqlDeleteMarineAttributes.PrepareStatement(dbCtl.getConnection());
			deleteStdValues.clearParameters();
			deleteStdValues.setString(1, callID );
			deleteStdValues.execute();

			deleteAttributes.clearParameters();
			deleteAttributes.setString(1, callID);
			deleteAttributes.execute();

			if( !deferDeleteCommit ){
				dbCtl.getConnection().commit();
			}
		}catch( Exception e){
		Log.error("DeleteMarineCall : "+e.getMessage()+"\nPerfoming rollback.");
			try{
				dbCtl.getConnection().rollback();
			}catch( SQLException e1 ){
				Log.error("Rollback failed : " + e1.getMessage() );
			}
		}
	}

	/**
	 * Set only while changeMarineCall runs its delete, and always reset in finally, so an
	 * exception cannot leave later deletes uncommitted.
	 */
	private boolean deferDeleteCommit = false;

	/**
	 * The old rows are deleted without a commit, and the commit or rollback in addMarineCall then
	 * applies to both the delete and the insert. If the delete itself fails, it rolls back and
	 * logs, and the insert still runs.
	 */
	public void changeMarineCall( FactMarineCall oldCall, FactMarineCall newCall, String newOwnerID, long givenTime )
	{
		deferDeleteCommit = true;
		try {
			deleteMarineCall(oldCall);
		} finally {
			deferDeleteCommit = false;
		}
		addMarineCall(newCall, newOwnerID, givenTime);
	}

	/**
	 * Maps a search key to its column, for example "callTime" to DT and "callLat" to LAT. The
	 * match is case-sensitive, so "mmsi" gives UNSUPPORTED_SEARCH_COL.
	 */
	private String getSQLCol( String aKeyName )
	{
		String colName = UNSUPPORTED_SEARCH_COL;
		if( aKeyName.equals("MMSI") )
		{
			colName = "MMSI";
		}
		else if( aKeyName.equals("name") )
		{
			colName = "NAME";
		} 
		else if( aKeyName.equals("state") )
		{
			colName = "STATE";
		}
		else if( aKeyName.equals("callTime") )
		{
			colName = "DT";
		}
		else if( aKeyName.equals("callSign"))
		{
			colName = "CALLSIGN";
		}
		else if( aKeyName.equals("callLat"))
		{
			colName = "LAT";
		}
		else if( aKeyName.equals("callLong"))
		{
			colName = "LONG";
		}
		else if( aKeyName.equals("distressType"))
		{
			colName = "DISTRESS";
		}
		else if( aKeyName.equals("responsible") )
		{
			colName = "RESPONSIBLE";
		}
		return colName;
	}

	/**
	 * Read once per instance; with the default of 48, a query made at 12:00 returns only calls
	 * newer than 12:00 two days earlier.
	 */
	private int maxCallAgeHours = Integer.parseInt(Props.getProperty("sara.marinecall.max-age-hours", "48"));
	private StatementContainer sqlGetActiveStdValues = 
		new StatementContainer(
			"select dt,id,name,callsign,mmsi,lat,long,state,owner, distress, responsible, origcall " +
			" from marinecall where responsible=? and state like ? and owner is null and dt > ?");

	private StatementContainer sqlGetAttributes = 
		new StatementContainer( "select name, value from attribute where id = ?");


	/**
	 * statePattern is a SQL LIKE pattern, so "%" matches every state, and loc is compared with the
	 * responsible column. Only calls without an owner are returned. A SQLException is logged and
	 * ends the read, returning the calls gathered so far.
	 */
	public List getActiveCalls( String statePattern, int loc ){
		List result = new ArrayList();

		try{
			PreparedStatement getActive =
				this.sqlGetActiveStdValues.PrepareStatement(dbCtl.getConnection());
			getActive.clearParameters();
			getActive.setInt(1, loc);
			getActive.setString(2, statePattern );
			Calendar timeoutCal = Calendar.getInstance();
			// Subtracts the age limit from the current time to get the oldest dt that still counts
			// as active.
			timeoutCal.add(Calendar.HOUR, -1 * this.maxCallAgeHours);
			Timestamp timeout = new Timestamp( timeoutCal.getTime().getTime());
			getActive.setTimestamp(3, timeout);
			ResultSet rs = getActive.executeQuery();

			//       select dt,id,name,callsign,mmsi,lat,long,state,owner, distress, responsible, origcall
			while (rs.next()){
				long callTime = rs.getTimestamp(1).getTime();
				String callOrigID = rs.getString(2);
				
				String callName = rs.getString(3);
				String callSign = rs.getString(4);
				String callMMSI = rs.getString(5);
				double latVal = rs.getDouble(6);
				Double callLat;
				// getDouble returns 0 for SQL NULL, so wasNull is needed to tell a missing
				// position from a real 0.0 coordinate.
				if( rs.wasNull() ){
					callLat = null;	
				} else {
					callLat = new Double(latVal);
				}
				double longVal = rs.getDouble(7);
				Double callLong;
				if( rs.wasNull() ){
					callLong = null;	
				} else {
					callLong = new Double(longVal);
				}

				String callState = rs.getString(8);
				String callOwner = rs.getString(9);
				if (rs.wasNull()) { callOwner = null; }
				String callType = rs.getString(10);

				// Both SQL NULL and the -1 written by addMarineCall come back as a null
				// responsible.
				Integer callResponsible = new Integer(rs.getInt(11));
				boolean respNull = rs.wasNull();
				if( respNull || (!respNull && callResponsible.intValue()==-1) ){
					callResponsible = null;	
				}
				String origCall = rs.getString(12);
				FactMarineCall lCall;
						// The label prefix is the name if present, otherwise the MMSI, otherwise
						// the call sign, otherwise empty. For example, empty name and MMSI with
						// call sign "LA2X" gives "LA2X" followed by the formatted call time.
						String label = ((callName == null || callName.equals("")) ? 
										( (callMMSI == null || callMMSI.equals("")) ? ((callSign == null || callSign.equals("")) ? "" : callSign) : callMMSI)
										: callName) +
										SaraDateFormatter.format(callTime);
						lCall = new FactMarineCall("testbus", callOrigID, 999, 999, label, false, "",true, 
																		callOrigID, 0, 
																		callLat, callLong, callMMSI, 
																		callSign, callName, null, 
																		callState, new Long(callTime), callType, callResponsible, origCall);
							result.add( lCall );
			}
			rs.close();
		}catch (SQLException e){
			Log.error("JDBC Exception: " + e.getMessage());
		}
		return result;
	}













	/**
	 * Søk i marinecall-basen.
	 * Kolonnene som skal hentes spesifiseres i parameter anAttributeList.
	 * Søkekriterier og relasjon er beskrevet i aSearch.
	 * Resultatet returneres som et xml-dokument
	 */
	public Document search(String[] anAttributeList,
                           ArrayList aSearch,
                           boolean aAndRelation) throws Exception
	{
		// The returned document always holds a SearchResults element. If the connection status is
		// false, it has no hits; on a query error it carries an error message.
		Document lDoc = dbCtl.getParser().newDocument();
		SearchResults result = new SearchResults("");
		result.setSearchType("MARINECALL");

		int numSelects = anAttributeList.length;
		int numRels= aSearch.size();

//================== Bygg opp sql-strengen for søket
		StringBuffer sql = new StringBuffer("select ");
		int i;
		// Each supported key is selected under its own key as alias, so ["name","callTime"]
		// produces "select NAME name ,DT callTime " before the FROM clause.
		for (i = 0; i < numSelects; i++)
		{
			if (i > 0 ) sql.append( ',');
			String selectCol = this.getSQLCol(anAttributeList[i]);
			sql.append( selectCol);
			sql.append( ' ');
			if( !selectCol.equals(UNSUPPORTED_SEARCH_COL) )
			{
				sql.append( anAttributeList[i]);
				sql.append( ' ');
			}
		}
		sql.append( " from marinecall where ");

		for (i = 0; i < numRels; i++)
		{
			Quadruple q = (Quadruple) aSearch.get(i);
			String fieldCode = (String) q.getFirst();

			// Every criterion must carry item type "6" as its fourth element, or the whole search
			// fails before any SQL is run.
			int it = Integer.parseInt((String)q.getFourth());
			if (it != 6)
			{
				throw new Exception("MarineCallStore : Invalid search item type");
			}

			String value = (String)q.getThird();
			String rel = (String)q.getSecond();
			if( i > 0  ){
				// aAndRelation joins all criteria the same way; mixing AND and OR in one search is
				// not possible.
				sql.append( (aAndRelation) ? " and " : " or ");
			}
			String sqlCol = this.getSQLCol(fieldCode);
			if( sqlCol.equals(UNSUPPORTED_SEARCH_COL)){
				throw new Exception("MarineCallStore.search() : Invalid search column key: " + fieldCode);	
			}
			sql.append( sqlCol );	
			sql.append( ' ');

			// Time and coordinates are passed with a blank instead of a quote, so their values are
			// written into the SQL as bare numbers and the other fields as quoted text.
			boolean isNumeric = fieldCode.equals("callTime") ||
					fieldCode.equals("callLat") ||
					fieldCode.equals("callLong");
			this.dbCtl.textRelValToSQL( value, rel, sql, ( isNumeric ? ' ' : '\'' ));
			sql.append( ' ');
		}
		sql.append("order by dt asc" );
		String searchSQL = sql.toString();
		if( DBController.getCONNECT_TO_STATUS()){
			try{
				int numFound = 0;
				Statement searchStmt = dbCtl.getConnection().createStatement();
				ResultSet rs = searchStmt.executeQuery(searchSQL);

				List resultList = new ArrayList();
				while (rs.next())
				{
					OneSearchResult lRes = new OneSearchResult();
					Map lMap = new HashMap();
					
					// The first selected column becomes the hit's dn, whichever attribute was
					// listed first.
					lRes.setDn(rs.getString(1));
					for ( i = 0; i < anAttributeList.length; i++ )
					{
						String fieldCode = anAttributeList[i];
						// callTime is returned as epoch milliseconds text rather than the
						// database's timestamp text, matching the Long time that FactMarineCall
						// uses.
						if ( fieldCode.equals("callTime") ){
							String strval = Long.toString(rs.getTimestamp(i+1).getTime());
							lMap.put( fieldCode, strval );	
						} else {
							lMap.put( fieldCode, rs.getString(i+1) );
						}
					}
					lRes.setMap(lMap);
					resultList.add(lRes);
					numFound++;
				}
				rs.close();
				searchStmt.close();

				// All rows are read first and then cut to the maximum, so with a limit of 100 and
				// 250 rows, 100 hits are returned along with the too-many-results message.
				if( resultList.size() > DBController.getMaxReturnNum() ){
					resultList = resultList.subList( 0, DBController.getMaxReturnNum());
					result.setErrorMessage( DBController.getTooManyResultsMsg().toString()+" (" + resultList.size()+" treff)");
				}
				result.setResults( resultList );
			} catch ( Exception e ) {
				Log.printStackTrace( e );
				Log.error("SQL with Exception: " + searchSQL);
				result.setErrorMessage("Søk kunne ikke gjennomføres" + e.getMessage() );
			}
		}
		Element lResEl = result.getResultsAsXmlElement(lDoc);
		lDoc.appendChild(lResEl);
		return lDoc;
	}


	private StatementContainer sqlChangeState = new StatementContainer(
			"update marinecall set state=? where id=?" );

	/**
	 * Changes only the state column of the row with this ID and commits at once; an unknown ID
	 * updates nothing and is not reported.
	 */
	public void setState( String callID, String newState )
	{
		try{
			PreparedStatement changeState = sqlChangeState.PrepareStatement(dbCtl.getConnection());
			changeState.clearParameters();
			changeState.setString(1, newState);
			changeState.setString(2, callID);
			changeState.execute();

			dbCtl.getConnection().commit();
		}catch(Exception e){
		Log.error("MarineCallStore.setState : "+e.getMessage()+"\nPerfoming rollback.");
			try{
				dbCtl.getConnection().rollback();
			}catch( SQLException e1 ){
				Log.error("Rollback failed : " + e1.getMessage() );
			}
		}
	}

}
