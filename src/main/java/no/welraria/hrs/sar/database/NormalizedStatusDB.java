/*
 * Copies recently modified fact data from the main connection into a wide report table on the
 * report connection, with one row per action. makeNormalizedStatus first loads fact types through
 * initFacts. It then builds parallel lists of column ids and types from FACTSET, splitting a
 * location type into lat and long columns, and checkStatusTable creates the table or adds any
 * missing columns. For each action id modified within the given number of days, facts are gathered
 * into the shared actionFids map through putField, either as quoted text or as plain numbers.
 * putAction then deletes any old row with that ID and inserts the new one. connectDBs must succeed
 * before any of this runs, and disconnectDBs commits and closes both connections.
 */
package no.welraria.hrs.sar.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.UTCOffsetGen;

public class NormalizedStatusDB {

	/**
	 * Source connection read by initFacts and makeNormalizedStatus; it is set by connectDBs and
	 * set back to null by disconnectDBs.
	 */
	private Connection saraCon = null;
	/**
	 * Report connection that holds the status table; every write and commit in checkStatusTable,
	 * createStatusTable, addColumn and putAction goes through it.
	 */
	private Connection repCon = null;
	/**
	 * Maps a fact id to its FACTTYPE number; filled by initFacts, where a later row for the same
	 * id overwrites an earlier one.
	 */
	private Hashtable<String, Integer> factIDtoType = new Hashtable<String, Integer>();

	/**
	 * Keys that initFacts enters with type 5, next to the ids read from FACTSET.
	 */
	private final String vFactID_LATITUDE = "latitude";
	private final String vFactID_LONGITUDE = "longitude";

	private static final String colSEP = ";";

	/**
	 * Column-to-value map for the action now being processed: makeNormalizedStatus clears it for
	 * each action, putField fills it and putAction reads it. Text values are held wrapped in
	 * single quotes with inner quotes doubled, and numbers as plain strings.
	 */
	private Map actionFids = new HashMap();

	private static final String FINISHEDFACTID = IDHelper
			.getPredefinedObjectID(9);
	private static final String OPIDFACTID = IDHelper
			.getPredefinedObjectID(0);
	private static final String LOCATIONFACTID = IDHelper
			.getPredefinedObjectID(15);
	private static final String FIRST_ALERTFACTID = IDHelper.getPredefinedObjectID(3);
	/**
	 * Length at which putAction cuts text values before binding them; a 50-character value keeps
	 * its first 40 characters.
	 */
	private static final int MAX_VARCHAR_SIZE = 40;

	/**
	 * Both connections stay null until connectDBs is called.
	 */
	public NormalizedStatusDB() {
		factIDtoType = new Hashtable();

	}

	/**
	 * Seeds the two coordinate keys with type 5, then adds every distinct FACTID and FACTTYPE pair
	 * from FACTSET. Any exception is only printed, so the map may be left partly filled while the
	 * caller carries on.
	 */
	private void initFacts() {

		this.factIDtoType.put(new String(vFactID_LATITUDE), new Integer(5));
		this.factIDtoType.put(new String(vFactID_LONGITUDE), new Integer(5));
		Statement factTypes;
		try {
			factTypes = this.saraCon.createStatement();
			ResultSet rs = factTypes
					.executeQuery("select distinct FACTID, FACTTYPE from FACTSET");
			while (rs.next())
				this.factIDtoType.put(rs.getString(1), new Integer(rs.getInt(2)));

			rs.close();
			factTypes.close();

		} catch (Exception e) {
			print(e);
		}

	}

	/**
	 * Return string in format dd.MM.yyyy HH:mm, optionally followed by the UTC offset
	 */
    public static String getDateTimeString ( Calendar aCalendar, boolean appendZone)
    {
    	// Instead of using short timezone, for example CET, MET, CEST, MEST, GMT+1, UTC+1 or something like that, return
    	// offset in hours:
    	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    	String dateString = formatter.format(aCalendar.getTime());
    	if(appendZone){
    		dateString += " " + UTCOffsetGen.computeOffset(aCalendar);
    	}
        return dateString;
    }



	/**
	 * Opens both connections. Any exception, or either factory returning null, yields false. If
	 * the second call throws, the first connection stays assigned.
	 */
	public boolean connectDBs() {
		try {
			saraCon = DBConFactory.createConnection();
			repCon =  DBConFactory.getReportConnection();


		} catch (Exception e) {
			return false;
		}

		if (saraCon == null || repCon == null)
			return false;

		return true;
	}

	/**
	 * Only saraCon decides whether a disconnect happens. Both connections are committed before
	 * closing, and the fields are set to null so that a second call just prints a notice. An
	 * exception is only printed, which can leave repCon open.
	 */
	public void disconnectDBs() {
		try {
			if (saraCon != null) {
				saraCon.commit();
				saraCon.close();
				saraCon = null;
				repCon.commit();
				repCon.close();
				repCon = null;
				System.gc();
			} else
				print("disconnectDBs() : Ignored, already disconnected.");

		} catch (Exception e) {
			print(e);
		}
	}


	/**
	 * Parses a Norwegian short date, or a short date and time when the trimmed text contains a
	 * space or tab, and returns it as yyyy-MM-dd-HH.mm.ss. Unparsable text yields null, and a
	 * date-only input ends in -00.00.00 because parsing and Calendar both use the default time
	 * zone.
	 */
	static String convertDate(String aDateStr) {
		aDateStr = aDateStr.trim();
		Locale lLocale = new Locale("no", "NO");
		DateFormat lDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, lLocale);
		DateFormat lDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT, lLocale);
		java.util.Date lDate;
		Calendar lCal = Calendar.getInstance();

		try {
			// No whitespace means date only, otherwise date and time
			if (aDateStr.indexOf(' ') == -1 && aDateStr.indexOf('\t') == -1)
				lDate = lDateFormatter.parse(aDateStr);
			else {
				lDate = lDateTimeFormatter.parse(aDateStr);
			}
		} catch (ParseException e) {
			return null;
		}
		lCal.setTime(lDate);
		NumberFormat lFormat4 = new DecimalFormat("0000");
		NumberFormat lFormat2 = new DecimalFormat("00");
		// Calendar.MONTH is zero-based, hence the +1. DecimalFormat pads with zeros, so month 3
		// becomes 03 and year 987 becomes 0987.
		return lFormat4.format(lCal.get(Calendar.YEAR)) + "-"
				+ lFormat2.format(lCal.get(Calendar.MONTH) + 1) + "-"
				+ lFormat2.format(lCal.get(Calendar.DAY_OF_MONTH)) + "-"
				+ lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + "."
				+ lFormat2.format(lCal.get(Calendar.MINUTE)) + "."
				+ lFormat2.format(lCal.get(Calendar.SECOND));

	}

	// Uses default locale
	static String convertDate(long aDateLong) {
		// Gives the same yyyy-MM-dd-HH.mm.ss layout as the String overload, from epoch
		// milliseconds in the default time zone.
		Calendar lCal = Calendar.getInstance();
		lCal.setTime(new Date(aDateLong));
		NumberFormat lFormat4 = new DecimalFormat("0000");
		NumberFormat lFormat2 = new DecimalFormat("00");
		return lFormat4.format(lCal.get(Calendar.YEAR)) + "-"
				+ lFormat2.format(lCal.get(Calendar.MONTH) + 1) + "-"
				+ lFormat2.format(lCal.get(Calendar.DAY_OF_MONTH)) + "-"
				+ lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + "."
				+ lFormat2.format(lCal.get(Calendar.MINUTE)) + "."
				+ lFormat2.format(lCal.get(Calendar.SECOND));
	}



	// 1. Finn de aksjoner (prosessnivå) som har hendt siden forrige gang vi
	// oppdaterte normalisert statusdb
	// 2. for hver slik aksjon: Hent alle faktene knyttet til den ("rada i
	// statusutskrifta")
	public boolean makeNormalizedStatus(String tableName, int days) {

		// Header query: each fact id starting with 000 and of type 0, 1, 2, 3 or 5, in id order,
		// giving one column, or two for type 5.
		String strGetFactIDs = "select distinct fact.factid, factset.facttype, factset.label from fact, factset where factset.factid = fact.factid and fact.factid like '000%' and factset.facttype in(0,1,2,3,5) order by fact.factid";
		// Action ids are facts with practice 0 and no owner, modified after the cutoff timestamp
		// bound below.
		String strGetActions = "select distinct id from fact where practice = 0 and fact.owner is null and modified > ? ";
		// Limited to the same id prefix and types as the header query, so every value read here
		// has a column in the table.
		String strGetFacts = "select distinct fact.factid, factset.facttype, fact.strval, fact.intval, fact.datetimeval, fact.floatval, fact.floatval2 from fact, factset where fact.id = ? and factset.factid = fact.factid and fact.factid like '000%' and factset.facttype in(0,1,2,3,5) order by fact.factid";
		PreparedStatement idStmt;
		String s;

		try {
			initFacts();

			idStmt = saraCon
					.prepareStatement(strGetActions);

		final	Calendar cal = Calendar.getInstance();
			// The cutoff is now minus days, so days 1 at noon selects facts modified since noon
			// the day before. A days value of 0 puts the cutoff at the present moment.
			cal.add(Calendar.DATE, 0 - days);
      final Timestamp ts = new Timestamp(cal.getTimeInMillis());
      idStmt.setTimestamp(1, ts);
      final Statement factidStmt = this.saraCon.createStatement();
      final PreparedStatement factStmt = this.saraCon.prepareStatement(strGetFacts);
      // fidList and typeList stay parallel, so index i of each describes one column. ID comes
      // first with type 2, which makes it a VARCHAR(80) column.
      final List fidList = new ArrayList();
      List labelList = new ArrayList();
      List typeList = new ArrayList();
			print("Getting headers ...");
			ResultSet fidRS = factidStmt.executeQuery(strGetFactIDs);
			print("Got headers.");



			// Create the headerList
			// Insert id
			fidList.add("ID");
			labelList.add("ID");
      typeList.add(new Integer(2));
      while (fidRS.next())
			{
				int factType = fidRS.getInt(2);
				String label = fidRS.getString(3);

				// split location fact into two fields
				if (factType == 5) {
					// Location columns are typed 0 so that they are created as DOUBLE. For
					// example, id 000X labeled Pos gives columns 000Xlat and 000Xlong, labeled
					// "Pos (lat)" and "Pos (long)".
					String fid = fidRS.getString(1);
					fidList.add(fid + "lat");
					fidList.add(fid + "long");

					labelList.add(label + " (lat)");
					labelList.add(label + " (long)");

					typeList.add(new Integer(0));
					typeList.add(new Integer(0));

				} else {
          fidList.add(fidRS.getString(1));
					labelList.add(label);
          typeList.add(new Integer(factType));

				}
			}
			// The table must exist with every column before any insert. If that check fails,
			// nothing is written and the method returns false.
			if ( !checkStatusTable( tableName, fidList, typeList ) )
			{
				return false;
      }

			print("Getting incidents ...");

			ResultSet RS = idStmt.executeQuery();
			print("Got incidents.");


			while (RS.next()) {
				// the ID
                s = RS.getString(1);

				// The same prepared fact query is rebound for each action id.
				factStmt.setString(1,  s);

				print("Getting facts for " + s + " ...");

				ResultSet factRS = factStmt.executeQuery();


        // Clearing for each action keeps values from the previous action out of this row. ID is
        // always stored quoted, so putAction finds it and binds it as text.
        actionFids.clear();

        putField("ID", "'" + s + "'");
						while (factRS.next()) {
							String fid = factRS.getString(1);
							int factType = factRS.getInt(2);
							String strval = factRS.getString(3);
              // Each wasNull call reflects only the getter just before it, so every read and its
              // check must stay paired in this order.
              boolean strnull = factRS.wasNull();
              java.sql.Timestamp dateTimeval = factRS.getTimestamp(5);
              boolean dateTimenull = factRS.wasNull();
              double floatval = factRS.getDouble(6);
              boolean floatnull = factRS.wasNull();
              double floatval2 = factRS.getDouble(7);
              boolean float2null = factRS.wasNull();

              String numval;
							// A field is added only for a non-null value, so columns without a
							// value are left out of the insert and stay null in the row.
							switch (factType) {
							case 0:
                numval = "";
                if (!floatnull) {
                  numval = Double.toString(floatval);
                  putField(fid, numval);
                }
								break;
							case 5:
								// location is split into a latitude and a longitude column
                String latString = "";
                String longString = "";
                // A null or an exact 0 in either part drops both columns. For example, (59.9, 0.0)
                // writes nothing.
                if (!floatnull && !float2null && floatval != 0 && floatval2 != 0) {
                  latString = Double.toString(floatval);
                  longString = Double.toString(floatval2);
                  putField(fid + "long", longString);
                  putField(fid + "lat", latString);
                }
								break;
							case 2: // fall through
							case 3:
                if (!strnull) {
                  // Quotes are doubled here and undone in putAction once the outer quotes are
                  // stripped. For example, it's is stored as 'it''s' and bound again as it's.
                  putField(fid, "'" + strval.replaceAll("'", "''") + "'");
                }
								break;

              case 1:
                String datetimeString = "";
                if (!dateTimenull) {
                  // The value is quoted like text, so putAction binds it as a string instead of
                  // parsing it as a number.
                  datetimeString = dateTimeval.toString();
                  putField(fid, "'" + datetimeString + "'");
                }
                break;
							default:
								;
							}

						}

        factRS.close();
			print("Writing facts ...");

        // Each action is deleted, inserted and committed on its own, so a failure partway through
        // a run leaves earlier actions written.
        putAction(tableName, actionFids);

			}

			RS.close();
			idStmt.close();

		}

		catch (SQLException e) {
			print(e.getMessage());
			return false;
		}

		return true;
	}


	/**
	 * Check if status table exists; if not then create it; if yes then ensure all
	 * columns exist and add those that don't
   */
  private boolean checkStatusTable( String tableName, List fidList, List typeList )
	{
    boolean exists = true;
		boolean result = true;
		Statement check = null;

		try {
			// forsøk å hente ut tabellen. Er den ukjent, eksisterer den ikke ...
			check = this.repCon.createStatement();
			// A select failing on an unknown table (SQL state class 42) means the table does not
			// exist. Any other failure keeps the table and its rows, and the check fails.
			exists = check.execute( "select * from " + tableName );
		} catch ( SQLException e ) {
			if ( !String.valueOf( e.getSQLState() ).startsWith( "42" ) )
				return false;
			exists = false;
		}

		if ( !exists )
			result = createStatusTable( fidList, typeList, tableName );
		else {
			// Tabellen eksisterer, sjekk om den mangler kolonner og evt. legg disse til ...
			try {
				// The table is queried again to read its column names from the metadata. Ids are
				// upper-cased before the lookup, so fact id 000abc is looked for as F000ABC.
				ResultSet rs = check.executeQuery( "select * from " + tableName );
				ResultSetMetaData md = rs.getMetaData();
				Set colSet = new HashSet();

				for ( int c = 1; c < md.getColumnCount() + 1; c++ )
					colSet.add( md.getColumnName( c ) );

        for ( int f = 0; f < fidList.size(); f++ ) {
          // If new column then add to table
          if ( !colSet.contains(makeColumnName( ( (String) fidList.get( f ) ).toUpperCase() )) ) {
            // addColumn receives the id in its original case, and its type comes from the parallel
            // typeList, so a location's lat and long columns are added as DOUBLE.
            addColumn( tableName, (String)fidList.get(f), ((Integer)typeList.get(f)).intValue() );
          }
        }

			} catch ( SQLException se ) {
				// A failure while adding columns keeps any columns already added and reports
				// false.
				result = false;
			}
		}

		return result;
	}


  /**
   * Builds "alter table <name> add column ( <col> <type> )". For example, id 000abclat with type 0
   * gives add column ( F000abclat DOUBLE ).
   */
  private void addColumn( String tableName, String fidName, int colTypeNum ) throws SQLException
  {
		String colName = makeColumnName( fidName );
		String colType = makeColumnType( colTypeNum );

    String addColSql = "alter table " + tableName + " add column ( " + colName + " " + colType + " )";
    Statement addStmt = this.repCon.createStatement();
    addStmt.execute( addColSql );
	}


	/**
	 * Builds one column list from the parallel lists, so ID with type 2 and 0001 with type 0 give
	 * ( ID VARCHAR(80), F0001 DOUBLE ). The table is dropped first and any error from that is
	 * ignored; only a failed create returns false.
	 */
	private boolean createStatusTable( List fidList, List typeList, String tableName)
	{
		boolean ok = true;

		StringBuffer colSpec = new StringBuffer( "( " );
    for ( int i = 0; i < fidList.size(); i++ ) {
      int factType = (Integer) typeList.get( i );
      String fid = (String) fidList.get( i );
      String colName = makeColumnName( fid );
      String colType = makeColumnType( factType );
			colSpec.append( colName ).append( " " ).append( colType );

      if ( i == fidList.size() - 1 ) {
        colSpec.append( " )" );
      } else {
				colSpec.append( ", " );
      }
    }

    // May not exist, so do not fuzz if error
    String dropStatement = "drop table " + tableName;
    String createStatement = "create table " + tableName + " " + colSpec;

    try {
      Statement st = this.repCon.createStatement();
      st.execute( dropStatement );
    } catch (SQLException e) {}

    try {
      Statement st = this.repCon.createStatement();
      st.execute( createStatement );
    } catch ( SQLException e ) {
			e.printStackTrace();
			ok = false;
		}


		return ok;
	}


	/**
	 * Turns each non-empty map entry into a column name and a bound parameter. A value in single
	 * quotes becomes text, with doubled quotes undone and cut to MAX_VARCHAR_SIZE. Any other value
	 * is parsed as a double, and a non-numeric one throws NumberFormatException.
	 */
	private void putAction( String tableName, Map actionFids ) throws SQLException
	{
    int colCounter = 0;
    String thisFid;
    String s;

    StringBuffer cols = new StringBuffer( "( " );
		StringBuffer vals = new StringBuffer( "( " );
		List<Object> params = new ArrayList<Object>();

    Collection actionFidSet = actionFids.keySet();

		for ( Object o : actionFidSet ) {
			colCounter++;
			thisFid = (String) o;
			Object thisValue = actionFids.get( o );

			s = (String) thisValue;

			// Skip empty values ...
			if ( s.length() == 0 )
				continue;

			Object param;
			if ( s.length() >= 2 && s.startsWith( "'" ) && s.endsWith( "'" ) ) {
				// For example, the stored value 'it''s' becomes it's before the length check.
				String text = s.substring( 1, s.length() - 1 ).replace( "''", "'" );
				// check the length so it does not exceed the VARCHAR(MAX) before updating
				if ( text.length() > MAX_VARCHAR_SIZE ) {
					text = text.substring( 0, MAX_VARCHAR_SIZE );
				}
				param = text;
			} else {
				param = Double.valueOf( Double.parseDouble( s ) );
			}


			String thisColName = makeColumnName( thisFid );
      if ( colCounter > 1 ) {
        cols.append( "," );
        vals.append( "," );
      }

      cols.append( thisColName );
			vals.append( "?" );
			params.add( param );

    }

		cols.append( ")" );
		vals.append( ")" );

		// ID is read back in its quoted form. Without an ID, nothing is deleted or inserted and
		// only the final commit runs.
		String ID = (String) actionFids.get("ID");

		if (ID != null) {
			String deleteStatementString = "delete from " + tableName + " where ID = ?";

			PreparedStatement deleteStatement = this.repCon.prepareStatement(deleteStatementString);
			// Remove the single quotes
			deleteStatement.setString(1,  ID.replaceAll("'","")) ;

			// A failing delete is ignored so that the insert still runs. The delete is committed
			// on its own before the insert.
			try {
				deleteStatement.execute();
			} catch (SQLException e) {
				// probably because the delete did not find anything
				e.getMessage();
			} finally {
				deleteStatement.close();
			}
			this.repCon.commit();

			String insertStatementString = "insert into " + tableName + " " + cols + " values " + vals;


			PreparedStatement insertStatement = this.repCon.prepareStatement(insertStatementString);
			// Parameters were collected in the same order as the columns, so element p is bound to
			// placeholder p+1.
			for ( int p = 0; p < params.size(); p++ ) {
				insertStatement.setObject( p + 1, params.get( p ) );
			}

			// An insert error is rethrown after finally closes the statement, which ends
			// makeNormalizedStatus with false.
			try {
				insertStatement.execute();
			} catch (SQLException e) {
				s = insertStatementString;

				throw e;
			} finally {
				insertStatement.close();
			}
		}


		this.repCon.commit();
	}

  /**
   * A later put for the same fid overwrites the earlier value, so with duplicate fact rows the
   * last row read wins.
   */
  private void putField( String fid, String val )
  {
    actionFids.put( fid, val );
  }


  // Converts from Sara fact id (which is not a valid report db column name) to a valid column name
  private String makeColumnName(String fid)
	{
    // Only a leading digit gets the F prefix, so 0001 becomes F0001 and ID stays ID.
    if (fid.matches( "^[0-9].*" )) {
      return "F" + fid;
    }

    return fid;
  }


  // Converts Sara facttype to report db column type
  private String makeColumnType(int factType)
  {
    String typeName = "";

		switch ( factType ) {
		case 2: // Varchar(80)
		case 3:
      typeName = "VARCHAR(80)";
			break;
		case 0: // DOUBLE
      typeName = "DOUBLE";
			break;
		case 1: // TIMESTAMP (not DateTime-no such type. DATE is only day-granularity. )
      typeName = "TIMESTAMP";
			break;
		default:
      // Type 5, and any number other than 0 to 3, maps here. Location columns never reach this
      // case because they are listed with type 0.
      typeName = "UNSUPPORTED";
			break;
		}
    return typeName;
	}


	// Skriv exception til output
	private void print(Exception e) {
		// Prints the full stack trace only when the system property debug equals true, ignoring
		// case; otherwise prints just the message.
		if (System.getProperties().get("debug") != null && ((String) System.getProperties().get("debug")).equalsIgnoreCase("true"))
			e.printStackTrace();
		else print(e.getMessage());
	}

	private static void print(String s) {
		System.out.println(s);
	}

	 /**
	  * The optional first argument is the number of days to look back, with a default of 1, and a
	  * non-numeric value exits with status 1. Rows always go to table SARASTATUS, and
	  * disconnectDBs runs whatever makeNormalizedStatus returns.
	  */
	 public static void main(String[] args)
	 {

		 NormalizedStatusDB reporter = new NormalizedStatusDB();

			if (reporter.connectDBs()) {

				int numDays = 1;
				if (args.length > 0) {
					try {
						numDays = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						System.err.println("Feil: Numerisk parameter <antallDager>, default er 1");
						System.exit(1);
					}

				}
				print("Processing last " + numDays + " days");
				reporter.makeNormalizedStatus("SARASTATUS", numDays);
				reporter.disconnectDBs();
				print("Done");
			} else
				print("Error connecting to databases");


	 }

}
