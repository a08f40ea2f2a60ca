/*
 * Exports search-and-rescue actions from the database to a semicolon-separated text file. main
 * creates the object, which connects and loads fact types, then runs ListActions and finally
 * disconnectDB. ListActions first builds the ordered column list from fact ids and writes two
 * header lines. It then loads the facts of each matching action into the shared actionFids map and
 * writes one row in column order. The ps stream and the actionFids map are shared by ListActions,
 * putHeaders, putAction and putField, so ps must be opened before either put method runs.
 */
package no.welraria.hrs.sar.database;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UTCOffsetGen;

/**
 * A class for database functionality
 *
 */
public class DBActionList {

    /**
     * Single connection with auto-commit off, so changes persist only on commit (disconnectDB
     * commits before closing); null while not connected or after a failed connect.
     */
    private Connection con = null;
    /**
     * Maps a fact id to its numeric fact type; it is seeded with the latitude and longitude keys
     * as type 5 and then filled from FACTSET.
     */
    private Hashtable factIDtoType = null;

    private final String vFactID_LATITUDE = "latitude";
    private final String vFactID_LONGITUDE = "longitude";

    /**
     * Output file stream; it stays null until ListActions opens it, and putHeaders and putAction
     * write through it.
     */
    private PrintStream ps = null;

    private static final String colSEP = ";";

    /**
     * Column key to formatted cell value for the action currently being written; it is cleared per
     * action, so facts missing for that action become empty cells.
     */
    private final Hashtable actionFids = new Hashtable();

    /**
     * Predefined ids are filled in the constructor from IDHelper.
     */
    private String FINISHEDFACTID;
    private String OPIDFACTID;
    private String LOCATIONFACTID;
    private String FIRST_ALERTFACTID;


    /**
     * connectDB runs first because the fact-type query needs con; if connecting fails, con stays
     * null, createStatement throws, and the catch logs it, leaving only the two seeded entries.
     */
    public DBActionList() {
        connectDB();

        FINISHEDFACTID = IDHelper.getPredefinedObjectID(9);
        OPIDFACTID = IDHelper.getPredefinedObjectID(0);
        LOCATIONFACTID = IDHelper.getPredefinedObjectID(15);
        FIRST_ALERTFACTID = IDHelper.getPredefinedObjectID(3);

        // Fact type 5 is a position
        factIDtoType = new Hashtable();
        // The seeded keys go in before the query, so a FACTSET row with the same id replaces them.
        factIDtoType.put(new String(vFactID_LATITUDE), new Integer(5));
        factIDtoType.put(new String(vFactID_LONGITUDE), new Integer(5));

        // Fill the hashtable with factID -> factType for all known facts
        try {
            Statement factTypes = con.createStatement();
            ResultSet rs = factTypes.executeQuery("select distinct FACTID, FACTTYPE from FACTSET");
            while (rs.next()) {
                // DISTINCT applies to the pair, so an id listed with several types keeps whichever
                // row comes last.
                factIDtoType.put(rs.getString(1), new Integer(rs.getInt(2)));
            }
            rs.close();
            factTypes.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    } // cnstr.


    /**
     * Formatts a Calendar to database suitable datetime String
     *
     * @param aCalendar
     * @return a String formatted as 'dd.MM.yyyy HH:mm' and with a -/+ ZZ at the
     *         end given appendZone true
     */
    public static String getDateTimeString(Calendar aCalendar, boolean appendZone) {
        // Example: 5 March 2004 at 14:07 gives "05.03.2004 14:07"; with appendZone a space and the
        // computed UTC offset are appended.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String dateString = formatter.format(aCalendar.getTime());
        if (appendZone)
            dateString += " " + UTCOffsetGen.computeOffset(aCalendar);

        return dateString;
    }

    /**
     * Connects to the DB.
     *
     * @return True if connected or already connected. False at error.
     */
    public boolean connectDB() {
        // Calling it again while connected only logs a warning and returns true, so it can be
        // called more than once.
        if (con == null) {
            try {
                String driver = Props.getProperty("sara.database.driver");
                if (driver == null)
                    driver = "COM.ibm.db2.jdbc.app.DB2Driver";
                Class.forName(driver).newInstance();
                String url = Props.getProperty("sara.database.url");
                con = DriverManager.getConnection(url, Props.getProperty("sara.database.auth"), Props.getProperty("sara.database.password"));
                con.setAutoCommit(false);
                return true;
            } catch (Exception e) {
                Log.error("ConenctDB(): " + e.getMessage());
                Log.printStackTrace(e);
                // con is reset so that a later connectDB call tries again instead of reporting
                // "already connected".
                con = null;
                return false;
            }
        } else {
            Log.warning("connectDB() : Ignored, already connected.");
            return true;
        }
    } // connectDB()

    /**
     * Disconnects from the DB.
     */
    public void disconnectDB() {
        try {
            if (con != null) {
                // Commit comes before close because auto-commit is off; closing without it could
                // lose pending work.
                con.commit();
                con.close();
                con = null;
                System.gc();
            } else {
                Log.warning("disconnectDB() : Igrnored, already disconnected.");
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    } // disconnectDB()


    /**
     * Trimmed input without a space or tab is parsed as a Norwegian short date, otherwise as a
     * short date-time; an unparseable string returns null. The result is formatted as
     * year-month-day-hour.minute.second.
     */
    static String convertDate(String aDateStr) {
        aDateStr = aDateStr.trim();
        Locale lLocale = new Locale("no", "NO");
        DateFormat lDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, lLocale);
        DateFormat lDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, lLocale);
        Calendar lCal = Calendar.getInstance();
        Date lDate;
        try {
            if (aDateStr.indexOf(' ') == -1 && aDateStr.indexOf('\t') == -1)
                lDate = lDateFormatter.parse(aDateStr);
            else
                lDate = lDateTimeFormatter.parse(aDateStr);
        } catch (ParseException e) {
            return null;
        }
        lCal.setTime(lDate);

        NumberFormat lFormat4 = new DecimalFormat("0000");
        NumberFormat lFormat2 = new DecimalFormat("00");
        // Calendar months are zero-based, hence the +1; a time of 5 March 2004 14:07:09 yields
        // "2004-03-05-14.07.09".
        return lFormat4.format(lCal.get(Calendar.YEAR)) + "-" + lFormat2.format((lCal.get(Calendar.MONTH) + 1)) + "-" + lFormat2.format(lCal.get(Calendar.DATE)) + "-" +
                lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + "." + lFormat2.format(lCal.get(Calendar.MINUTE)) + "." + lFormat2.format(lCal.get(Calendar.SECOND));
    }

    /**
     * Same output format as the String variant, from epoch milliseconds in the default time zone.
     */
    static String convertDate(long aDateLong) {
        Calendar lCal = Calendar.getInstance();
        lCal.setTime(new Date(aDateLong));

        NumberFormat lFormat4 = new DecimalFormat("0000");
        NumberFormat lFormat2 = new DecimalFormat("00");
        return lFormat4.format(lCal.get(Calendar.YEAR)) + "-" + lFormat2.format((lCal.get(Calendar.MONTH) + 1)) + "-" + lFormat2.format(lCal.get(Calendar.DATE)) + "-" +
                lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + "." + lFormat2.format(lCal.get(Calendar.MINUTE)) + "." + lFormat2.format(lCal.get(Calendar.SECOND));
    }

    // --------------- SQL Query methods ---------------------------


    /**
     * <p>
     * ListActions
     * </p>
     * <p>
     * Writes all actions of the configured year and location as semicolon
     * separated lines to a text file, one line per action
     * </p>
     */
    private void ListActions() {
        // Year and location come from properties, with defaults when unset; the output file is
        // named actions plus the year, e.g. actions2003.txt.
        String yearStr = Props.getProperty("sara.list.year", "2003");
        String locStr = Props.getProperty("sara.local.location", "1");
        try {
            ps = new PrintStream(new FileOutputStream("actions" + yearStr + ".txt"));
        } catch (FileNotFoundException e) {
            // Without an output stream nothing can be written, so the method returns before
            // touching the database.
            Log.printStackTrace(e.getMessage());
            return;
        }

        // Define and prepare the select statements
        String strGetActions = "select distinct id from fact where practice = 0 and id like '00" + locStr + yearStr + "%'";
        // The action query keeps ids starting with "00" followed by location and year, e.g.
        // "0012003" for location 1 and year 2003, and only rows whose practice column is 0.
        Log.println(strGetActions);
        // Per-action facts are limited to the same five types as the columns and bound to the
        // action id through the single parameter.
        String strGetFacts =
                "select distinct fact.factid, factset.facttype, " +
                        "fact.strval, fact.intval, fact.datetimeval, " +
                        "fact.floatval, fact.floatval2 " +
                        "from fact, factset " +
                        "where fact.id = ? and factset.factid = fact.factid " +
                        " and factset.facttype in(0,1,2,3,5) order by fact.factid";
        // The column set is every fact id starting with "000" of types 0, 1, 2, 3 or 5; an action
        // fact outside this set is stored in actionFids but never printed, since putAction walks
        // only this list.
        String strGetFactIDs =
                "select distinct fact.factid, factset.facttype, factset.label " +
                        "from fact, factset " +
                        "where factset.factid = fact.factid " +
                        "and fact.factid like '000%'" +
                        " and factset.facttype in(0,1,2,3,5) order by fact.factid";

        try {
            Statement idStmt = con.createStatement();
            Statement factidStmt = con.createStatement();
            PreparedStatement factStmt = con.prepareStatement(strGetFacts);
            List fidList = new ArrayList();
            List labelList = new ArrayList();

            Log.debug("Getting headers ...");
            ResultSet fidRS = factidStmt.executeQuery(strGetFactIDs);
            Log.debug("Got headers.");
            // ID is always the first column, matching the putField("ID", ...) key set for each
            // action.
            fidList.add("ID");
            labelList.add("ID");
            while (fidRS.next()) {
                int factType = fidRS.getInt(2);
                String label = fidRS.getString(3);
                // Positions get two columns
                if (factType == 5) {
                    String fid = fidRS.getString(1);
                    fidList.add(fid + "_lat");
                    fidList.add(fid + "_long");
                    labelList.add(label + " (lat)");
                    labelList.add(label + " (long)");
                } else {
                    fidList.add(fidRS.getString(1));
                    labelList.add(label);
                }
            }
            Log.debug("Writing headers ...");
            putHeaders(fidList, labelList);
            Log.debug("Wrote headers.");


            Log.debug("Getting incidents ...");
            ResultSet RS = idStmt.executeQuery(strGetActions);
            Log.debug("Got incidents.");
            while (RS.next()) {
                String s = RS.getString(1);

                factStmt.setString(1, s);

                Log.debug("Getting facts for " + s + " ...");
                ResultSet factRS = factStmt.executeQuery();

                actionFids.clear();
                // The id is quoted like text facts.
                putField("ID", "\"" + s + "\"");

                while (factRS.next()) {
                    String fid = factRS.getString(1);
                    int FactType = factRS.getInt(2);


                    String strval = factRS.getString(3);
                    // wasNull is checked right after each getter because getDouble and
                    // getTimestamp cannot signal SQL NULL on their own; getDouble returns 0.
                    boolean strnull = factRS.wasNull();
                    Timestamp dateTimeval = factRS.getTimestamp(5);
                    boolean dateTimenull = factRS.wasNull();
                    double floatval = factRS.getDouble(6);
                    boolean floatnull = factRS.wasNull();
                    double floatval2 = factRS.getDouble(7);
                    boolean float2null = factRS.wasNull();

                    // Type 0 numbers swap the decimal point for a comma, e.g. 12.5 becomes "12,5";
                    // type 1 dates are formatted without a zone; a NULL value gives an empty cell.
                    switch (FactType) {
                        // Text facts
                        case 2:
                        // Text facts are wrapped in double quotes, and a NULL becomes "".
                        case 3:
                            if (strnull)
                                strval = "";
                            putField(fid, "\"" + strval + "\"");
                            break;
                        // Number facts
                        case 0:
                            String numval = "";
                            if (!floatnull) {
                                numval = Double.toString(floatval);
                            }
                            numval = numval.replace('.', ',');
                            putField(fid, numval);
                            break;
                        // Date/time facts
                        case 1: {
                            String datetimeString = "";
                            if (!dateTimenull) {
                                Calendar c = new GregorianCalendar();
                                c.setTimeInMillis(dateTimeval.getTime());
                                datetimeString = getDateTimeString(c, false);
                            }
                            putField(fid, datetimeString);
                        }
                        break;
                        // Position facts
                        case 5:
                            String latString = "";
                            // Both coordinates are blank unless both are non-null and non-zero;
                            // e.g. lat 60.39 with long 0 leaves both cells empty.
                            if (!floatnull && !float2null && floatval != 0 && floatval2 != 0)
                                latString = Double.toString(floatval);
                            putField(fid + "_lat", latString);
                            String longString = "";
                            if (!floatnull && !float2null && floatval != 0 && floatval2 != 0)
                                longString = Double.toString(floatval2);
                            putField(fid + "_long", longString);
                            break;
                    }
                }
                factRS.close();

                Log.debug("Writing facts ...");
                // One output row per action, in column order.
                putAction(fidList, actionFids);

            }
            RS.close();
            idStmt.close();
        } catch (SQLException e) {
            Log.printStackTrace(e.getMessage());
        }

        // Runs even after an SQLException, so the partly written file is still closed.
        ps.close();
    }

    /**
     * The first line holds the ids prefixed with F_, the second the quoted labels; separators go
     * between cells only, e.g. [ID, 0001] gives "F_ID;F_0001".
     */
    private void putHeaders(List fidList, List labelList) {
        int i;
        for (i = 0; i < fidList.size(); i++) {
            ps.print("F_" + (String) fidList.get(i));
            if (i != fidList.size() - 1)
                ps.print(colSEP);
        }
        ps.println();
        for (i = 0; i < labelList.size(); i++) {
            ps.print("\"" + (String) labelList.get(i) + "\"");
            if (i != labelList.size() - 1)
                ps.print(colSEP);
        }
        ps.println();
    }

    /**
     * An empty cell is printed when a column has no value, so every row keeps the header's column
     * count; e.g. columns [ID, A, B] with only ID and B set give "\"id\";;valB".
     */
    private void putAction(List fidList, Hashtable actionFids) {
        for (int i = 0; i < fidList.size(); i++) {
            Object fid = fidList.get(i);
            if (actionFids.containsKey(fid))
                ps.print((String) actionFids.get(fid));
            if (i != fidList.size() - 1)
                ps.print(colSEP);
        }
        ps.println();
    }

    /**
     * A second put for the same key replaces the first value.
     */
    private void putField(String fid, String val) {
        actionFids.put(fid, val);
    }

    /**
     * The steps must run in this order: the constructor connects, ListActions needs the open
     * connection, and disconnectDB commits and closes it.
     */
    public static void main(String[] args) {
        Log.init("ListActions");
        Log.debug("Startup ...");

        DBActionList actionList = new DBActionList();

        actionList.ListActions();

        actionList.disconnectDB();
        Log.debug("Exit");
    } // main()

}
