/*
 * Stores operation data in a SQL database over one JDBC connection and searches it. connectDB
 * prepares shared statements on that connection; the constructor then loads factIDtoType from
 * FACTSET, which decides value columns, insert layouts and which fields can be searched. A fact is
 * held as FACT rows keyed by ID and FACTID, and lists and areas take one row per element, numbered
 * in INTVAL. Most writes commit themselves, but the factIsStandard flag lets batch callers commit
 * once. Marine calls go to MarineCallStore, and search() orders the fields before searchV1 builds
 * a self-join over FACT and MSG.
 */
package no.welraria.hrs.sar.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactArea;
import no.welraria.hrs.sar.model.FactCombo;
import no.welraria.hrs.sar.model.FactDate;
import no.welraria.hrs.sar.model.FactList;
import no.welraria.hrs.sar.model.FactLocation;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.FactNumerical;
import no.welraria.hrs.sar.model.FactString;
import no.welraria.hrs.sar.model.FactText;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.server.HRSMsgRelay;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Quadruple;
import no.welraria.tools.StringComparator;
import no.welraria.tools.UTCOffsetGen;

import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Kommunisere med SQL-databse. */
public class DBController {



    // Blir initialisert i konstruktøren
    DocumentBuilder parser = null;

    // Egne SQL-setninger av hensyn til 'or'.
    String strDeleteFactOrResource = "delete from fact where (id = ? and factid = ?) " +
            " or (owner = ? and id = ?)";
    /**
     * Removes one fact of a resource: ID holds the resource id, FACTID the fact and OWNER the
     * operation the resource belongs to. deleteFactRes uses it when the object id has two dots.
     * The statement above covers both an operation fact and a whole resource in one delete.
     */
    String strDeleteResourceFact = "delete from fact where id = ? and factid = ? " +
            " and owner = ?";

    /**
     * Hent ut DocumentBuilder.
     * @return DocumentBuilder-instans.
     */
    public DocumentBuilder getParser() {
        return parser;
    }

    /**
     * Name of the SQL function that lowercases text, read once from properties with lcase as
     * default. getSQLRelCol wraps STRVAL in it when case-insensitive search is on, and
     * appendTextRelation lowercases the search value to match.
     */
    private static final String LCASEFUNCNAME = Props.getProperty("sara.database.functions.tolower", "lcase");

    /**
     * Hent ut maksimalt antall treff å returnere fra et søk.
     * @return Heltallsverdi.
     */
    public static int getMaxReturnNum() {
        return maxReturnNum;
    }

    /**
     * Hent ut melding om for mange resultatet.
     * @return Strengbuffer.
     */
    public static StringBuffer getTooManyResultsMsg() {
        return TOMANYRESULTS;
    }

    /**
     * Upper limit on search hits, read once at class load with 1000 as default. A value that is
     * not an integer makes parseInt throw, and class initialisation then fails.
     */
    static int maxReturnNum = Integer.parseInt(Props.getProperty("sara.database.return.num", "1000"));

    /**
     * Built once during class initialisation. It is declared after maxReturnNum, so the number it
     * embeds has already been parsed. searchV1 appends the hit count to this text.
     */
    private static final StringBuffer TOMANYRESULTS = new StringBuffer("For mange treff (returnerer de " + maxReturnNum + " første), gjør søket mer spesifikt");

    private StringComparator stringComp = new StringComparator(true);

    // Referanse MessageExchange databuss.
    private HRSMsgRelay myMessageExchange = null;

    //Felt med en referanse til databasekoblingen
    /**
     * Hent ut database-tilkobling.
     * @return Database-tilkobling.
     */
    public Connection getConnection() {
        return con;
    }

    /**
     * Shared by every statement and commit in this class. It stays null until connectDB succeeds.
     * It is reset to null when preparing statements fails, and disconnectDB sets it to null again
     * so that connectDB can reconnect.
     */
    private Connection con = null;

    //PreparedStatements for å legge til nye fakta
    private PreparedStatement sqlGetFactInfo;
    /**
     * Each statement is prepared once on con in connectDB and reused by every caller. JDBC keeps
     * bound parameters between executions, so a method must bind or clear each parameter it relies
     * on; several methods call clearParameters for this reason.
     */
    private PreparedStatement sqlAddFact;
    private PreparedStatement sqlUpdateFact;
    private PreparedStatement sqlAddFactSet;
    private PreparedStatement sqlGetFactSetInfo;
    private PreparedStatement sqlDeleteFact;
    private PreparedStatement sqlDeleteFactCombo;
    private PreparedStatement sqlAddFactCombo;
    private PreparedStatement sqlGetFact;
    private PreparedStatement sqlHasFactValue;
    private PreparedStatement sqlGetFactComboMaxIndex;
    private PreparedStatement sqlGetFactComboPublic;
    private PreparedStatement sqlGetComboItem;

    private PreparedStatement sqlGetSpecMessages;
    private PreparedStatement sqlAddMessage;
    private PreparedStatement sqlUpdateMessage;
    private PreparedStatement sqlRemoveMessage;
    private PreparedStatement sqlGetLoggedOn;
    private PreparedStatement sqlLogonOperator;
    private PreparedStatement sqlLogoffOperator;

    private PreparedStatement sqlGetOpPractice;

    private PreparedStatement sqlUpdateFactAreaName;
    private PreparedStatement sqlGetMessage;

    private PreparedStatement sqlDeleteFactOrResource;
    private PreparedStatement sqlDeleteResourceFact;

	/**
	 * MODIFIED marks a FACT row as holding a set value. setFactModified writes it and hasFactValue
	 * tests it. sqlRemoveDefaultFacts deletes an operation's rows where it is still null.
	 */
	private PreparedStatement sqlUpdateFactMod;
	private PreparedStatement sqlRemoveDefaultFacts;

    //Faste fakta-ID-er, settes i konstruktøren
    private String FINISHEDFACTID;
    /**
     * Fixed fact ids taken from IDHelper in the constructor. The FINISHEDFACTID row of an
     * operation carries its end time in DATETIMEVAL and its practice flag in PRACTICE. OPIDFACTID
     * and FIRST_ALERTFACTID are marked modified after a fact list is added. LOCATIONFACTID is the
     * stored row behind the virtual latitude and longitude facts.
     */
    private String OPIDFACTID;
    private String LOCATIONFACTID;
    private String FIRST_ALERTFACTID;

	// Tabell for å ha oversikt over alle fakta med tilhørende FACTID og typer. Fylles ved initialisering med
    // verdier fra FACTSET tabellen, og holdes a jour etter hvert som nye fakta legges til.
	private Hashtable factIDtoType = null;

    //Tabell for å oversette LDAP relasjoner til SQL relasjoner, for både tall og dato og for tekst
    private Hashtable ldapReltoSQLrel = null;
    /**
     * Two relation tables keyed by the relation words used in search quadruples. ldapReltoSQLrel
     * gives comparison operators for numbers, dates and positions. ldapReltoSQLTextrel maps the
     * same words for text, where 'er' becomes like and 'er ikke' becomes not like, so % and _ in a
     * value act as SQL wildcards.
     */
    private Hashtable ldapReltoSQLTextrel = null;



    // Faktapunkt brukes til både lengde og breddegrad, disse finnes i en tuppel så må skilles fra hverandre
    private final String vFactID_LATITUDE = "latitude";
    /**
     * latitude and longitude are virtual fact ids. Both are typed 5 in factIDtoType, and
     * getRealFIDfromVirtualFID maps both to LOCATIONFACTID. getSQLCol reads them from FLOATVAL and
     * FLOATVAL2 of that one row.
     */
    private final String vFactID_LONGITUDE = "longitude";


    /** SQL for å hente ut en gitt FACTSET. */
    private final String strGetFactSetInfo =
        "select count(*) C from FACTSET where FACTID = ?";



    /**
     * SQL-statements
     */
    /** SQL for å hente ut bestemt fakta. */
    private final String strGetFactInfo =
        "select count(*) C from FACT where ID = ? and FACTID = ?";
    /** SQL for å legge til en FACTSET. */
    private final String strAddFactSet =
        "insert into FACTSET  (FACTID, LABEL, FACTTYPE, DBVER) values (?, ?, ?, ?)";
    /** SQL for å legge til et fakta. */
    private final String strAddFact =
        "insert into FACT (ID,  FACTID, STRVAL, INTVAL, FLOATVAL, FLOATVAL2, "
        + "DATETIMEVAL, OWNER, DBVER, PRACTICE) "
        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /** SQL for å hente ut offenlig tilgjengelige kombofakta. */
    private final String strGetFactComboPublic =
        "select count(*) from FACTCOMBO where ID='*' and FACTID=?";
    /** SQL for å legee til et kombofakta. */
    private final String strAddFactCombo =
        "insert into FACTCOMBO (ID,  FACTID, IDX, STRVAL, DBVER) values (?, ?, ?, ?, ?)";



    /** SQL for å oppdatere/endre et fakta. */
    private final String strUpdateFact =
        "update FACT set STRVAL = ?, INTVAL = ?, FLOATVAL = ?, "
        +     "FLOATVAL2 = ?, DATETIMEVAL = ? where ID = ? and FACTID = ?";
    /** SQL for å telle kombofakta. */
    private final String strGetFactComboInfo =
        "select count(*) from FACTCOMBO where ID=? and FACTID=?";
    /** SQL for å hente ut et fakta. */
    private final String strGetFact =
        "select strval, intval, floatval, floatval2, datetimeval from fact where id = ? and factid = ?";
    /** SQL for å undersøke om et faktapunkt har verdi. */
    private final String strHasFactValue =
        "select count(*) C from FACT where ID = ? and FACTID = ? and MODIFIED is not null";
    /** SQL for å fjerne et fakta. */
    private final String strDeleteFact =
        "delete from FACT where ID=? and FACTID=?";
    /** SQL for å fjerne et kombofakta. */
    private final String strDeleteFactCombo =
        "delete from FACTCOMBO where ID=? and FACTID=?";
    /** SQL for å hente ut høyeste indeks for et kombofakta. */
    private final String strGetFactComboMaxIndex =
        "select max(IDX) M from FACTCOMBO "
        + "where (ID = ? or ID='*') and FACTID = ?";
    /** SQL for å hente ut ett kombofaktaelement. */
    private final String strGetComboItem =
        "select STRVAL from FACTCOMBO where (ID = ? or ID='*') and FACTID=? and IDX=?";
    /** SQL for å hente ut PRACTICE-verdien til en operasjon. */
    private final String strGetOpPractice =
        "select PRACTICE from FACT where ID=? and FACTID=?";
    /** SQL for å endre på navnet til et gruppefakta. */
    private final String strUpdateFactAreaName =
        "update FACT set STRVAL = ? where ID = ? and FACTID = ?";



    /** SQL for å sette modifikasjonsdato for et fakta. */
    private final String strUpdateFactMod =
        "update FACT set MODIFIED = ? where ID = ? and FACTID = ?";
    /** SQL for å fjerne fakta med uendret verdi. */
    private final String strRemoveDefaultFacts =
        "delete from FACT where ID = ? and MODIFIED is null";


    //Flagg for å vite om vi holder på å legge til standardfakta
    private boolean factIsStandard = false;

    /** SQL for å hente ut spesifikke meldinger. */
    private final String strGetSpecMessages =
        "select count(*) C from MSG where ID=? and OWNER=?";

    /** SQL for å legge til en ny melding. */
    private final String strAddMessage =
        "insert into MSG(ID, OWNER, FROMVAL, TOVAL, GIVENDATE, STRVAL, DBVER) "
        + "values (?, ?, ?, ?, ?, ?, ?)";
    /** SQL for å oppdatere en melding. */
    private final String strUpdateMessage =
        "update MSG set STRVAL=? where ID=? and OWNER=?";
    /** SQL for å hente ut en bestem melding. */
    private final String strGetMessage =
        "select STRVAL from MSG where ID=?";

    private final String strRemoveMessage =
        "delete from MSG where ID=? and OWNER=?";
    /** SQL for å hente ut oversikt over innloggede operatører. */
    private final String strGetLoggedOn =
        "select operator, role, logoffby, logondate, logoffdate, location from watchlog "
        + "where location = ? and logoffdate is null";
    /** SQL for å logge på en operatør. */
    private final String strLogonOperator =
        "insert into watchlog (operator, role, logondate, location, dbver) "
                + "values(?, ?, ?, ?, ?)";
    /** SQL for å logge av en operatør. */
    private final String strLogoffOperator =
        "update watchlog set logoffby=?, logoffdate=? where operator=? and location=? and logoffdate is null";

    /** SARA sin dbversjon. */
    static public final short SARADBVER = 1;

    /** Maksimum lengde på strengverdi. */
    private static final int MAX_STRVAL_LENGTH = 250;


    //Denne streng markerer slutt for en melding i feltet i tabellen for meldingsinnhold
    private static final String DOCDELIM = "@END MESSAGE@";

    // Er sann hvis vi klarte å koble oss til SARA-DB.
    private static boolean CONNECT_TO_STATUS = false;

    /**
     * Hent ut riktighet av tilkoblingsstatus.
     * @return Sann eller usann.
     */
    public static boolean getCONNECT_TO_STATUS() {
        return CONNECT_TO_STATUS;
    }


    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy");


    /**
     * Static, so all instances share it. getLoggedOn clears and refills this same list and returns
     * it, so a list a caller holds is overwritten by the next call. Each constructor call replaces
     * it with a new list.
     */
    private static ArrayList operatorList;

    /**
     * Created in connectDB after the statements are prepared and kept across later reconnects. It
     * stays null while no connection has been made.
     */
    private MarineCallStore mcStore;

    /**
     * Connects first, because the FACTSET query below needs con. With no connection,
     * createStatement fails on the null con and the exception is logged, so factIDtoType then
     * holds only the latitude and longitude entries. A parser configuration failure is only logged
     * and leaves parser null.
     */
    public DBController() {
        connectDB();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            parser = (DocumentBuilder) factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.printStackTrace(e);
        }

        FINISHEDFACTID = IDHelper.getPredefinedObjectID(9);
        OPIDFACTID = IDHelper.getPredefinedObjectID(0);
        LOCATIONFACTID = IDHelper.getPredefinedObjectID(15);
        FIRST_ALERTFACTID = IDHelper.getPredefinedObjectID(3);

        // Oppretter Tabell for å ha oversikt over alle fakta med tilhørende FACTID og typer.
        factIDtoType = new Hashtable();

        // Legger først inn faktapunktene lat/long, disse blir sammenslått til et faktapunkt i databasen
        factIDtoType.put(new String(vFactID_LATITUDE), new Integer(5));
        // Entered by hand because both virtual ids read parts of the location fact's row. The
        // FACTSET rows loaded next are added after them.
        factIDtoType.put(new String(vFactID_LONGITUDE), new Integer(5));

        try {
            Statement factTypes = con.createStatement();
            // Distinct pairs are read. Should one FACTID come with two types, the row read last
            // decides, because put replaces the earlier value.
            ResultSet rs = factTypes.executeQuery("select distinct FACTID, FACTTYPE from FACTSET");
            while (rs.next()) {
                //factIDtoType legger inn alle fakta med FactID og fakta-typer.
                factIDtoType.put(rs.getString(1), new Integer(rs.getInt(2)));
            }
            rs.close();
            factTypes.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        // For numbers, dates and positions, searchV1 rewrites 'høres ut som' to 'er' before
        // looking up this table, so both end up as =.
        ldapReltoSQLrel = new Hashtable();
        ldapReltoSQLrel.put("er", "=");
        ldapReltoSQLrel.put("er større enn eller lik", ">=");
        ldapReltoSQLrel.put("er mindre enn eller lik", "<=");
        ldapReltoSQLrel.put("er ikke", "!=");
        ldapReltoSQLrel.put("høres ut som", "=");

        // Used by appendTextRelation for string, combo and free-text fields. Ordering relations
        // compare strings with >= and <=. 'er' and 'er ikke' use like, so a value may carry SQL
        // wildcards.
        ldapReltoSQLTextrel = new Hashtable();
        ldapReltoSQLTextrel.put("er", "like");
        ldapReltoSQLTextrel.put("er større enn eller lik", ">=");
        ldapReltoSQLTextrel.put("er mindre enn eller lik", "<=");
        ldapReltoSQLTextrel.put("er ikke", "not like");
        ldapReltoSQLTextrel.put("høres ut som", "=");


        operatorList = new ArrayList();
    }


    /**
     * Returnerer en streng med dato og tidspunkt, accepterer et Calendar-objekt
     * som parameter.
     */
    public String getDateTimeString(Calendar aCalendar) {
        // Formats day.month.year hour:minute with two-digit fields, then a space and the offset
        // text UTCOffsetGen computes for the same calendar. A new SimpleDateFormat is made on each
        // call and shadows the static formatter field.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String dateString = formatter.format(aCalendar.getTime()) + " ";
        dateString = dateString + UTCOffsetGen.computeOffset(aCalendar);
        return dateString;
    }


    /**
     * Gjør en spørring etter den som er logget på.
     *
     */
    public List getLoggedOn(int aLocation, List aActivePeriods) {
        // The returned list starts with two header entries: the location as an Integer, and a
        // Boolean that is true when no periods were given. OperatorLogItem entries follow. On a
        // failure the headers stay, along with any rows added before the failure.
        operatorList.clear();
        operatorList.add(new Integer(aLocation));
        operatorList.add(new Boolean(aActivePeriods == null));
        try {
            ResultSet rs;
            // Without periods, the prepared query lists sessions at this location whose logoffdate
            // is still null. With periods, getLoggedOnForPeriod builds a query for sessions that
            // overlap them.
            if (aActivePeriods == null) {
                sqlGetLoggedOn.setInt(1, aLocation);
                rs = sqlGetLoggedOn.executeQuery();
            } else {
                rs = getLoggedOnForPeriod(aLocation, aActivePeriods);
            }
            while (rs.next()) {
                // A null logoff time means the session is still open; it is passed on as 0.
                Timestamp lTs = rs.getTimestamp(5);
                long lLogoffTime = ((lTs == null) ? 0 : lTs.getTime());
                operatorList.add(new OperatorLogItem(rs.getString(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getTimestamp(4).getTime(),
                        lLogoffTime, rs.getInt(6)));
            }
            con.commit();
            rs.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            try {
                con.rollback();
            } catch (Exception e2) {
                Log.printStackTrace("Feil ved database rollback", e2);
            }
        }
        return operatorList;
    }



    /*
     * Hent ut practice-verdi basert på ID til en operasjon.
     *
     * @param ID String
     * @return short
     */
    public short getOpPractice(String ID) {
        // The operation id is the part before the first dot, lowercased, so 'Op1.Res2' and 'Op1'
        // both give 'op1'. The PRACTICE column of that operation's FINISHEDFACTID row is returned;
        // addOperation wrote 1 there for a practice operation and 0 otherwise.
        String opID = "<invalid>";
        int p = ID.indexOf('.');
        if (p != -1) {
            opID = ID.toLowerCase().substring(0, p);
        }
        else {
            opID = ID.toLowerCase();
        }
        ResultSet rs = null;
        try {
            sqlGetOpPractice.setString(1, opID);
            sqlGetOpPractice.setString(2, FINISHEDFACTID);
            rs = sqlGetOpPractice.executeQuery();
            if (rs.next()) {
                return rs.getShort(1);
            }
            else {
                // A missing operation row becomes an exception, so it is logged like a query
                // failure and the method returns 0, the value for a non-practice operation.
                throw new Exception("Database : getOpPractice: OPID  " + opID);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            return 0;
        } finally {
            // The finally block also runs after the return inside the try, so the result set is
            // closed on both the found and the error path.
            try {
                rs.close();
            } catch (Exception e2) {
                Log.printStackTrace("Feil ved close() av resultset.", e2);
            }
        }
    }


    /**
     * Metode for å sette opp forbindelse til databasen, if any.
     *
     * @return true   Hvis vi har kunnet koble oss til databasen med de aktuelle opplysningene fra Props,
     *         false  Hvis feil ved oppkobling.
     */
    public boolean connectDB() {
        // Calling this again while connected changes nothing and reports success.
        if (con != null) {
            Log.warning("connectDB() : Ignored, already connected.");
            return true;
        }

        String url;
        // CONNECT_TO_STATUS is static and only records whether sara.database.url is set. The url
        // itself is not used here, because DBConFactory creates the connection. Without the
        // property no connection is attempted and the method still returns true.
        CONNECT_TO_STATUS = (url = Props.getProperty("sara.database.url")) != null;

        if (CONNECT_TO_STATUS) {
            try {
                // All statements are prepared in one try block, so a failure on any of them
                // abandons the whole connection below.
                con = DBConFactory.createConnection();

                sqlGetFactInfo
                    = con.prepareStatement(strGetFactInfo);
                sqlAddFact
                    = con.prepareStatement(strAddFact);
                sqlUpdateFact
                    = con.prepareStatement(strUpdateFact);
                sqlGetFactSetInfo
                    = con.prepareStatement(strGetFactSetInfo);
                sqlAddFactSet
                    = con.prepareStatement(strAddFactSet);
                sqlDeleteFact
                    = con.prepareStatement(strDeleteFact);
                sqlDeleteFactCombo
                    = con.prepareStatement(strDeleteFactCombo);
                sqlAddFactCombo
                    = con.prepareStatement(strAddFactCombo);
                sqlGetFact
                    = con.prepareStatement(strGetFact);
                sqlHasFactValue
                    = con.prepareStatement(strHasFactValue);
                sqlGetFactComboMaxIndex
                    = con.prepareStatement(strGetFactComboMaxIndex);
                sqlGetFactComboPublic
                    = con.prepareStatement(strGetFactComboPublic);
                sqlGetComboItem
                    = con.prepareStatement(strGetComboItem);

                sqlGetSpecMessages
                    = con.prepareStatement(strGetSpecMessages);
                sqlAddMessage
                    = con.prepareStatement(strAddMessage);
                sqlUpdateMessage
                    = con.prepareStatement(strUpdateMessage);
                sqlRemoveMessage
                    = con.prepareStatement(strRemoveMessage);
                sqlGetOpPractice
                = con.prepareStatement(strGetOpPractice);

                sqlGetLoggedOn
                    = con.prepareStatement(strGetLoggedOn);
                sqlLogonOperator
                    = con.prepareStatement(strLogonOperator);
                sqlLogoffOperator
                    = con.prepareStatement(strLogoffOperator);

                sqlUpdateFactAreaName
                    = con.prepareStatement(strUpdateFactAreaName);
                sqlGetMessage
                    = con.prepareStatement(strGetMessage);

                sqlDeleteFactOrResource
                    = con.prepareStatement(strDeleteFactOrResource);
                sqlDeleteResourceFact
                    = con.prepareStatement(strDeleteResourceFact);

                sqlUpdateFactMod
                	= con.prepareStatement(strUpdateFactMod);
                sqlRemoveDefaultFacts
                	= con.prepareStatement(strRemoveDefaultFacts);

                // MarineCallStore receives this controller. It is built after the statements
                // exist, and only when none exists yet, so a reconnect reuses the same store.
                if (mcStore == null) {
                    mcStore = new MarineCallStore(this);
                }

            } catch (Exception e) {
                Log.printStackTrace(e);
                // Resetting con lets a later connectDB call try to connect again.
                con = null;
                return false;
            }
        }
        return true;
    }





    /**
     * Method for terminating the connection.
     */
    public void disconnectDB() {
        try {
            if (con != null) {
                // Pending work is committed before closing. Setting con to null lets connectDB
                // prepare fresh statements on a new connection.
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
    }



    /**
     * Registers a new operation by inserting its FINISHEDFACTID row with every value column null,
     * so the operation counts as not finished. deleteOp later sets the end time and getReopened
     * clears it. The FACTSET entry for that id is created with date type 1 when it is missing.
     */
    public void addOperation(Operation aOperation) {
        if (CONNECT_TO_STATUS) {
            try {
                PreparedStatement sqlCheck = con.prepareStatement("select count(*) C from FACTSET "
                + "where FACTID = ? and FACTTYPE = ?");
                sqlCheck.setString(1, FINISHEDFACTID);
                sqlCheck.setInt(2, 1);
                ResultSet rs = sqlCheck.executeQuery();
                int numFound;
                if (rs.next()) {
                    numFound = rs.getInt(1);
                } else {
                    throw new Exception("Database : AddOperation : Feil ved sjekk av FACTSET : " + aOperation.getItemName());
                }
                rs.close();
                sqlCheck.close();
                // The check matches on FACTID and FACTTYPE 1 together, so only an entry with the
                // date type counts as present.
                if (numFound == 0) {
                    // Object not found in DB
                    PreparedStatement sqlAddFS = con.prepareStatement("insert into FACTSET (FACTID, LABEL, FACTTYPE, DBVER) values(?, ?, ?, ?)");
                    sqlAddFS.setString(1, FINISHEDFACTID);
                    sqlAddFS.setString(2, "Avsluttet");
                    sqlAddFS.setInt(3, 1);
                    sqlAddFS.setShort(4, SARADBVER);
                    sqlAddFS.executeUpdate();
                }
                // sqlAddFact is shared with addFact and change, so earlier bindings are cleared
                // and every column is set here. The value columns and OWNER are bound null; DBVER
                // and PRACTICE are bound below.
                sqlAddFact.clearParameters();
                sqlAddFact.setNull(3, Types.VARCHAR);
                sqlAddFact.setNull(4, Types.INTEGER);
                sqlAddFact.setNull(5, Types.FLOAT);
                sqlAddFact.setNull(6, Types.FLOAT);
                sqlAddFact.setNull(7, Types.TIMESTAMP);
                sqlAddFact.setNull(8, Types.VARCHAR);

                // PRACTICE holds 1 for a practice operation and 0 otherwise. getOpPractice reads
                // it back, and addFact and change copy it into the fact rows of the operation.
                short isPractice;
                // Tilstand 2 betyr øvelse
                if ( aOperation.getState() == Operation.STATE_PRACTICE ) {
                	isPractice = 1;
                }
                else {
                	isPractice = 0;
                }
                sqlAddFact.setShort(10, isPractice);
                sqlAddFact.setShort(9, SARADBVER);
                sqlAddFact.setString(1, aOperation.getItemName());
                sqlAddFact.setString(2, FINISHEDFACTID);
                sqlAddFact.executeUpdate();
                // The insert is committed before setFactModified runs. That method executes and
                // commits its own update, marking the new row as modified now.
                con.commit();
                setFactModified(FINISHEDFACTID, aOperation.getItemName(), Calendar.getInstance().getTime().getTime());

            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }


    /**
     *
     * Add a new fact on a checklist/resource, this may also
     * be a default fact.
     *
     * @param aFact     Input fact
     * @param addFactToID  Owner checklist/resource id
     *
     */
    public void addFact(Fact aFact, String addFactToID, long aTime, boolean isNewOpType) {
        // Fetch the different relevant parts of the new fact
        String ObjID = aFact.getID();
        // The dots in the fact's object id decide the owner. With at most one dot the fact belongs
        // directly to the row ID; otherwise the part before the first dot is the owning operation.
        // For example, 'Op1.Res2.F3' gives owner 'op1', while 'Op1.F3' gives an empty owner,
        // stored as null. The row ID itself comes from addFactToID, not from this id.
        int firstPointPos = ObjID.indexOf('.');
        int lastPointPos = ObjID.lastIndexOf('.');

        String FactID = aFact.getOrigId();
        String ID = addFactToID;

        String Owner;
        if (lastPointPos == firstPointPos) {
            Owner = "";
        }
        else {
            Owner = ObjID.substring(0, firstPointPos).toLowerCase();
        }
        int FactType = aFact.getIntType();

        // Type 99 er uinitialisert, type 9 er marine anrop
        if (CONNECT_TO_STATUS && FactType != 99) {
            // Marine calls are stored by MarineCallStore with the given time, which is the only
            // use of aTime in this method.
            if (FactType == 9) {
                mcStore.addMarineCall((FactMarineCall) aFact, addFactToID, aTime);


            } else {
                try {
                    // A fact id seen for the first time gets a FACTSET row with its type.
                    // rs.next() is not checked because count(*) returns one row.
                    sqlGetFactSetInfo.setString(1, FactID);
                    ResultSet rs = sqlGetFactSetInfo.executeQuery();
                    rs.next();
                    boolean NewFact = (rs.getInt(1) == 0);
                    rs.close();

                    if (NewFact) {
                        String Label = aFact.getLabel();
                        // Labels longer than 20 characters are cut to 20.
                        if (Label.length() > 20) {
                            Label = Label.substring(0, 20);
                        }
                        sqlAddFactSet.setString(1, FactID);
                        sqlAddFactSet.setString(2, Label);
                        sqlAddFactSet.setInt(3, FactType);
                        sqlAddFactSet.setShort(4, SARADBVER);
                        sqlAddFactSet.executeUpdate();
                    }

                    // After an operation type change, a fact that already has a MODIFIED time
                    // keeps its row untouched. In every other case, including each call with
                    // isNewOpType false, a row is inserted.
                    boolean FactHasValue = false;
                    if (isNewOpType) {
						FactHasValue = hasFactValue(ID, FactID);
                    }

                    if (!FactHasValue) {

                        // Feltet har ikke verdi fra før
                        sqlAddFact.clearParameters();
                        // PRACTICE is copied through getOpPractice, which uses the part of ID
                        // before its first dot, so an ID such as 'op1.res2' takes the flag of
                        // 'op1'.
                        sqlAddFact.setShort(10, getOpPractice(ID));
                        sqlAddFact.setShort(9, SARADBVER);

                        sqlAddFact.setString(1, ID);
                        sqlAddFact.setString(2, FactID);
                        // OWNER is bound here only when it is non-empty. Each case below binds
                        // null otherwise, so no binding from an earlier call survives.
                        if (Owner.length() > 0) {
                            sqlAddFact.setString(8, Owner);
                        }

                        switch (FactType) {

                        case 0: // numerisk
                            sqlAddFact.setNull(3, Types.VARCHAR);
                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            // NaN means no value and is stored as a null FLOATVAL.
                            if (!Double.isNaN(((FactNumerical) aFact).getDoubleValue())) {
                                sqlAddFact.setDouble(5, ((FactNumerical) aFact).getDoubleValue());
                            }
                            else {
                                sqlAddFact.setNull(5, Types.DOUBLE);
                            }
                            sqlAddFact.executeUpdate();
                            break;
                        case 1: // dato
                            sqlAddFact.setNull(3, Types.VARCHAR);
                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(5, Types.DOUBLE);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            // A missing date stores a null DATETIMEVAL; otherwise the instant of
                            // the Calendar becomes the timestamp.
                            if (((FactDate) aFact).getDate() != null) {
                                sqlAddFact.setTimestamp(7, new Timestamp(((FactDate) aFact).getDate().getTime().getTime()));
                            }
                            else {
                                sqlAddFact.setNull(7, Types.TIMESTAMP);
                            }
                            sqlAddFact.executeUpdate();
                            break;
                        case 2: // streng

                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(5, Types.DOUBLE);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            // An empty string is stored as null rather than as an empty value.
                            if ((((String) ((FactString) aFact).getValue()).length() > 0)) {
                                sqlAddFact.setString( 3, (String) ((FactString) aFact).getValue() );
                            }
                            else {
                                sqlAddFact.setNull(3, Types.VARCHAR);
                            }

                            sqlAddFact.executeUpdate();
                            break;
                        case 3: // kombo

                            sqlAddFact.setNull(5, Types.DOUBLE);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            //Sletter eksisterne FACT
                            sqlDeleteFact.setString(1, ID);
                            sqlDeleteFact.setString(2, FactID);
                            sqlDeleteFact.executeUpdate();

                            FactCombo fc = (FactCombo) aFact;
                            // The selected choice is stored twice: its index in INTVAL, and its
                            // text in STRVAL, which search compares as a string.
                            sqlAddFact.setInt(4, fc.getSelectedIndex());
                            sqlAddFact.setString(3, fc.getSelectedValue());
                            sqlAddFact.executeUpdate();

                            //Legger til FACTCOMBO.

                            //fjerne alle Fcombo ut fra aktuelle faktafelt.

                            sqlDeleteFactCombo.setString(1, ID);
                            // Only choices stored under this ID are cleared; shared choices under
                            // '*' stay.
                            sqlDeleteFactCombo.setString(2, FactID);
                            sqlDeleteFactCombo.executeUpdate();


                            //Legg til de nye.
                            List fcElements = fc.getChoiceList();
                            // Standard facts keep their choices under '*'. These are shared by all
                            // operations and are found by the "ID = ? or ID='*'" lookups in
                            // change, and they are written only when no shared choices for this
                            // fact exist yet. Other combos store their choices under their own ID,
                            // numbered from 0, so ['A','B','C'] becomes IDX 0, 1 and 2.
                            String comboLink = ID;
                            boolean existsInDB = false;
                            if (factIsStandard) {
                                sqlGetFactComboPublic.setString(1, FactID);
                                rs = sqlGetFactComboPublic.executeQuery();
                                if (!rs.next()) {
                                    throw new Exception("Feil ved sjekk av public combo");
                                }
                                existsInDB = (rs.getInt(1) > 0);
                                rs.close();
                                comboLink = "*";
                            }

                            if (!existsInDB) {
                                sqlAddFactCombo.setString(1, comboLink);
                                sqlAddFactCombo.setString(2, FactID);
                                sqlAddFactCombo.setShort(5, SARADBVER);
                                for (int i = 0; i < fcElements.size(); i++) {
                                    sqlAddFactCombo.setInt(3, i);
                                    sqlAddFactCombo.setString(4, (String) fcElements.get(i));
                                    sqlAddFactCombo.executeUpdate();
                                }
                            }

                            break;
                        case 4: // liste
                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(5, Types.DOUBLE);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            //Sletter eksisterne FACT
                            sqlDeleteFact.setString(1, ID);
                            sqlDeleteFact.setString(2, FactID);
                            sqlDeleteFact.executeUpdate();

                            // A list spans several rows, so its old rows are deleted first. An
                            // empty list leaves no row for the fact, and ['x','y'] gives two rows
                            // with INTVAL 0 and 1.
                            FactList fl = (FactList) aFact;
                            List flElements = (List) fl.getValue();
                            for (int i = 0; i < flElements.size(); i++) {
                                // One row per element, numbered in INTVAL as change() does.
                                sqlAddFact.setString(3, (String) flElements.get(i));
                                sqlAddFact.setInt(4, i);
                                sqlAddFact.executeUpdate();
                            }
                            break;

                        case 5: // posisjon

                            sqlAddFact.setNull(3, Types.VARCHAR);
                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            // Latitude goes to FLOATVAL and longitude to FLOATVAL2. If either is
                            // NaN, both are stored null, so no half position is written.
                            double lLat = ((FactLocation) aFact).getLatValue();
                            double lLong = ((FactLocation) aFact).getLongValue();
                            if (Double.isNaN(lLat) || Double.isNaN(lLong)) {
                                //innkommende data har ikke lat/long.
                                sqlAddFact.setNull(5, Types.DOUBLE);
                                sqlAddFact.setNull(6, Types.DOUBLE);
                            }
                            else {
                                sqlAddFact.setDouble(5, lLat);
                                sqlAddFact.setDouble(6, lLong);
                            }
                            sqlAddFact.executeUpdate();
                            break;


                        case 6: // område
                            // An area becomes one row per point after its old rows are deleted.
                            // Each row repeats the area name in STRVAL, numbers the point in
                            // INTVAL, and holds its latitude and longitude in FLOATVAL and
                            // FLOATVAL2. An area with three points thus gives rows with INTVAL 0,
                            // 1 and 2.
                            FactArea fa = (FactArea) aFact;

                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            sqlDeleteFact.setString(1, ID);
                            sqlDeleteFact.setString(2, FactID);
                            sqlDeleteFact.executeUpdate();

                            sqlAddFact.setString(3, fa.getName());

                            List Locations = (List) fa.getValue();
                            for (int i = 0; i < Locations.size(); i++) {
                                sqlAddFact.setInt(4, i);
                                sqlAddFact.setDouble(5, ((TimePos) Locations.get(i)).getLatitude().doubleValue());
                                sqlAddFact.setDouble(6, ((TimePos) Locations.get(i)).getLongitude().doubleValue());
                                sqlAddFact.executeUpdate();
                            }
                            break;
                        case 7: // tekst
                            sqlAddFact.setNull(4, Types.INTEGER);
                            sqlAddFact.setNull(5, Types.DOUBLE);
                            sqlAddFact.setNull(6, Types.DOUBLE);
                            sqlAddFact.setNull(7, Types.TIMESTAMP);
                            if (Owner.length() <= 0) {
                                sqlAddFact.setNull(8, Types.VARCHAR);
                            }

                            // Handled like strings: an empty text is stored as null.
                            if ((((String) ((FactText) aFact).getValue()).length() > 0) ) {
                                sqlAddFact.setString(3, (String) ((FactText) aFact).getValue());
                            }
                            else {
                                sqlAddFact.setNull(3, Types.VARCHAR);
                            }
                            sqlAddFact.executeUpdate();

                            break;
                        }


                        // Standard facts are left uncommitted so that addFactList or
                        // newOperationType can commit the batch once; other facts are committed
                        // here. Types outside 0 to 7 bind nothing and insert no row, but they are
                        // still put into factIDtoType right after, which keeps search and
                        // factSearchable aware of facts added after startup.
                        if (!factIsStandard) {
                            con.commit();
                        }
                        // Legger fakta inn i hash tabellen
                        factIDtoType.put(FactID, new Integer(FactType));
                    }

                } catch (Exception e) {
                    // When factIsStandard is set, this rollback also discards standard facts of
                    // the same batch that were not yet committed.
                    Log.printStackTrace(e);
                    try {
                        con.rollback();
                    } catch (Exception e2) {
                        Log.printStackTrace("Feil ved database rollback", e2);
                    }
                }

            }
        }
    }


    /**
     *
     * Add a list of facts on a checklist/resource.
     *
     * @param aFactList     Fact list.
     * @param addFactToID   Fact ID.
     *
     */
    public void addFactList(List aFactList, String addFactToID, boolean isNewOpType) {
        // The flag makes addFact defer its commits and store combo choices as shared '*' entries,
        // and it is reset before the single commit. The time passed to addFact is 0 because
        // addFact uses it only for marine calls.
        factIsStandard = true;
        for (int i = 0; i < aFactList.size(); i++) {
            addFact((Fact) aFactList.get(i), addFactToID, 0, isNewOpType);
        }
        factIsStandard = false;
        try {
            con.commit();
        } catch (SQLException e) {
            Log.printStackTrace(e);
            try {
                con.rollback();
            } catch (Exception e2) {
                Log.printStackTrace("Feil ved database rollback", e2);
            }
        }
        // Marks the OPIDFACTID and FIRST_ALERTFACTID rows of the target as modified now, so
        // removeDefaultFacts keeps them. Each of the two calls commits on its own.
        setFactModified(OPIDFACTID, addFactToID, Calendar.getInstance().getTime().getTime());
        setFactModified(FIRST_ALERTFACTID, addFactToID, Calendar.getInstance().getTime().getTime());

    }


    /**
     * Add a new resource.
     *
     * The facts that describe the resource are stored with the resource name as ID.
     *
     * @param aResource Resource-objekt
     * @param addResourceToID Ressurs-ID
     * @param factsAboutResource liste med fakta som skal legges til ressursen
     *
     */
    public void addResource(Resource aResource, String addResourceToID, List factsAboutResource) {
        // The resource's facts are stored with its item name as row ID. isNewOpType false inserts
        // them without checking for earlier values.
        addFactList(factsAboutResource, aResource.getItemName(), false);
    }


    /**
     * Deal with the change of operation type. The procedure is to add all relevant
     * facts to SARA-DB
     * @param aFactlist     Standard-fakta
     * @param aChecklist    Foreslåtte oppgaver
     * @param aFrontUrl     SARA-element.
     * @param anOperationId Operasjons-ID
     * @param aOpType       Operasjonstype
     * @param aTime         Tidspunkt
     */
    public void newOperationType(List aFactlist, List aChecklist, String aFrontUrl,
    		String anOperationId, String aOpType, long aTime) {
        if (CONNECT_TO_STATUS) {

            // Fjerner innholdet for default-faktene.
            removeDefaultFacts( anOperationId );

        	// The clearing above deletes the operation's rows that still lack a MODIFIED time; the
        	// deletion stays uncommitted until the commit below. A fact with no row left is added
        	// as standard, with shared combo choices and a deferred commit. If the clearing
        	// succeeded, a fact whose row survived has a MODIFIED time, so addFact's hasFactValue
        	// check leaves it as it is.
        	Iterator lIt = aFactlist.iterator();
        	while (lIt.hasNext()) {
        		Fact lFact = (Fact)lIt.next();
        		String lFactID = lFact.getOrigId();

        		boolean lFactExists = false;
        		try {
    				sqlGetFactInfo.setString(1, anOperationId);
    				sqlGetFactInfo.setString(2, lFactID);
    				ResultSet rs = sqlGetFactInfo.executeQuery();
    				rs.next();
    				lFactExists = (rs.getInt(1) > 0);
    				rs.close();
    			} catch (SQLException e) {
    				// A fact whose existence check fails is skipped, and the loop goes on with the
    				// rest of the type change.
    				continue;
    			}

    			if ( !lFactExists ) {
    				factIsStandard = true;
    				addFact(lFact, anOperationId, 0, true);
    				factIsStandard = false;
    			}
    			else {
    				addFact(lFact, anOperationId, 0, true);
    			}
        	}
        	// The standard facts added above are not committed by addFact
        	try {
        		con.commit();
        	} catch (SQLException e) {
        		Log.printStackTrace(e);
        	}
        }
    }


    /**
     * Add checklist to SARA DB, not implemented.
     *
     * @param aChecklistNode Sjekkliste-noden.
     * @param addNodeToID Node-ID
     */
    public void addCheck(ChecklistNode aChecklistNode,
                         String addNodeToID) {
        // Not implemented
    }






    /**
     * Legg til en melding.
     *
     * @param aMessage    Melding-objekt
     * @param addMessageToID Melding-ID
     */
    public void addMessage(Message aMessage, String addMessageToID) {
        // Bare meldinger av type 0 lagres
    	if (aMessage.getType() == Message.TYPE_HRS
    			&& CONNECT_TO_STATUS) {
            try {
                // A message is identified by its original id together with its owner. The same
                // message under another owner is inserted again, while a repeat under the same
                // owner inserts nothing but still commits.
                sqlGetSpecMessages.setString(1, aMessage.getOrigId());
                sqlGetSpecMessages.setString(2, aMessage.getIdOfOwnerObject());
                ResultSet rs = sqlGetSpecMessages.executeQuery();
                rs.next();
    			boolean msgThere = (rs.getInt(1) > 0);
    			rs.close();

    			if (!msgThere) {
                    // The stored text is the message text followed by each action after a
                    // separator line, with no line break before the separator. For example, text
                    // 'T' and actions 'A','B' give 'T----- Tiltak -----\nA----- Tiltak -----\nB'.
                    StringBuffer lMessageText = new StringBuffer(aMessage.getText());
                    List lActionList = aMessage.getActionList();
                    if (lActionList != null) {
                        Iterator lIt =  lActionList.iterator();
                        while (lIt.hasNext()) {
                            lMessageText.append("----- Tiltak -----\n");
                            lMessageText.append(((String)lIt.next()));
                        }
                    }

                    // Hvis meldingen ikke er i DB ennå
                    //Limiting from/to strings to 20 characters.
                    String lFrom = aMessage.getFrom();
                    if (lFrom != null && lFrom.length() > 20) {
                        lFrom = lFrom.substring(0, 20);
                    }
                    String lTo = aMessage.getTo();
                    if (lTo != null && lTo.length() > 20) {
                        lTo = lTo.substring(0, 20);
                    }

                    sqlAddMessage.setString(1, aMessage.getOrigId());
                    sqlAddMessage.setString(2, aMessage.getIdOfOwnerObject());
                    sqlAddMessage.setString(3, lFrom);
                    sqlAddMessage.setString(4, lTo);
                    // GIVENDATE is the instant of the message's Calendar.
                    sqlAddMessage.setTimestamp(5, new Timestamp(aMessage.getDate().getTime().getTime()));
                    sqlAddMessage.setString(6, lMessageText.toString());
                    sqlAddMessage.setShort(7, SARADBVER);
                    sqlAddMessage.executeUpdate();
                }
                con.commit();
            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }




    /**
     * Sett at et gitt faktapunkts modifikasjonstidpunkt.
     * @param aFactID       Fakta-ID
     * @param aOPID         Operasjons-ID
     * @param aTime         Tidspunkt
     */
    public void setFactModified( String aFactID, String aOPID, long aTime ) {
		// A time of 0 stores a null MODIFIED, which makes the row a default again for
		// removeDefaultFacts. The commit here also commits any earlier uncommitted statements on
		// the shared connection, so change's updates are already committed by this call. Failures
		// are only logged, without a rollback.
		try {
			sqlUpdateFactMod.clearParameters();
			if ( aTime != 0 ) {
				sqlUpdateFactMod.setTimestamp(1, new Timestamp( aTime ) );
			}
			else {
				sqlUpdateFactMod.setNull(1, Types.TIMESTAMP);
			}
			sqlUpdateFactMod.setString(2, aOPID);
			sqlUpdateFactMod.setString(3, aFactID);
			sqlUpdateFactMod.executeUpdate();
			con.commit();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}



    /**
     * Fjern alle fakta med uendret verdi for en gitt operasjon.
     * @param opID      Operasjons-ID
     */
    public void removeDefaultFacts(String opID) {
    	// Deletes every FACT row of the operation whose MODIFIED is null, combo and list rows
    	// included. It does not commit; the deletion takes effect at the next commit on the
    	// connection, such as the one newOperationType runs after re-adding facts.
    	try {
			sqlRemoveDefaultFacts.clearParameters();
			sqlRemoveDefaultFacts.setString(1, opID);
			sqlRemoveDefaultFacts.executeUpdate();
    	}
    	catch (Exception e){
    		Log.printStackTrace(e);
    	}
    }

    /**
     * Method for performing a change in dbase
     */
    public void change(ChangeObject aChangeObj) {

        //Fetch the different relevant parts of the new fact
        String ObjID = aChangeObj.getObjID();
        // The row ID is the object id without its last dot segment, lowercased, and the owner is
        // the first segment when there are two dots. For example, 'Op1.Res2.F3' gives ID
        // 'op1.res2' and owner 'op1'; 'Op1.F3' gives ID 'op1' and an empty owner; an id without a
        // dot is used unchanged.
        int firstPointPos = ObjID.indexOf('.');
        int lastPointPos = ObjID.lastIndexOf('.');

        String FactID = aChangeObj.getOrigID();
        String ID;
        if (firstPointPos != -1) {
            ID = ObjID.substring(0, lastPointPos).toLowerCase();
        }
        else {
            ID = ObjID;
        }
        String Owner;
        if (lastPointPos == firstPointPos) {
            Owner = "";
        }
        else {
            Owner = ObjID.substring(0, firstPointPos).toLowerCase();
        }
        if (CONNECT_TO_STATUS) {
            try {
                // Type 9 er marine anrop
                if (aChangeObj.getFactType() != Fact.FACTTYPE_MARINECALL) {
                    sqlUpdateFact.clearParameters();
                    sqlAddFact.clearParameters();

                    sqlUpdateFact.setString(6, ID);
                    sqlUpdateFact.setString(7, FactID);
                    sqlAddFact.setString(1, ID);
                    sqlAddFact.setString(2, FactID);
                    // Unlike addFact, an empty owner is bound here as an empty string rather than
                    // null, for the rows the list and area cases insert again.
                    sqlAddFact.setString(8, Owner);

                    // For a row ID such as 'op1.res2', getOpPractice uses the part before the
                    // first dot, so the operation's practice flag is copied.
                    sqlAddFact.setShort(10, getOpPractice(ID));
                    sqlAddFact.setShort(9, SARADBVER);

                    // aMatch stays true for every known type, including cases that end without
                    // writing, so the fact is marked modified and committed. Only an unknown type
                    // rolls back.
                    boolean aMatch = true;
                    ResultSet rs;
                    switch (aChangeObj.getFactType()) {
                    case 0: // numerisk
                        sqlUpdateFact.setNull(1, Types.VARCHAR);
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);
                        // The double received is stored, not cut to float; with NaN the value is cleared.
                        if (!Double.isNaN(aChangeObj.getNewDouble())) {
                            sqlUpdateFact.setDouble(3, aChangeObj.getNewDouble());
                        }
                        else {
                            sqlUpdateFact.setNull(3, Types.DOUBLE);
                        }
                        sqlUpdateFact.executeUpdate();
                        break;
                    case 1: // dato
                        sqlUpdateFact.setNull(1, Types.VARCHAR);
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(3, Types.DOUBLE);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        // -1 marks a cleared date and stores null.
                        if (aChangeObj.getNewDateLong() != -1) {
                            sqlUpdateFact.setTimestamp(5, new Timestamp(aChangeObj.getNewDateLong()));
                        }
                        else {
                            sqlUpdateFact.setNull(5, Types.TIMESTAMP);
                        }
                        sqlUpdateFact.executeUpdate();
                        break;
                    case 2: // streng
                    case 7: // tekst
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(3, Types.DOUBLE);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);

                        // Limiter til 250 tegn
                        String lNewString = aChangeObj.getNewString();
                        // A null or empty value stores a null STRVAL. A 300-character value is cut
                        // to its first 250 characters, with a warning.
                        if (lNewString != null && lNewString.length() > 0) {
                            if (lNewString.length() > DBController.MAX_STRVAL_LENGTH) {
                                Log.warning("String in DBController.change(" +
                                		ObjID +
                                		") truncated from " +
                                		lNewString.length() +
                                		" characters to " +
                                		DBController.MAX_STRVAL_LENGTH +
                                		" characters");
                                lNewString = lNewString.substring(0, DBController.MAX_STRVAL_LENGTH);
                            }
                            sqlUpdateFact.setString(1, lNewString);
                        }
                        else {
                            sqlUpdateFact.setNull(1, Types.VARCHAR);
                        }
                        sqlUpdateFact.executeUpdate();

                        break;

                    case 3: // kombo
                        sqlUpdateFact.setNull(3, Types.DOUBLE);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);

                        String strVal = aChangeObj.getNewString();
                        rs = null;

                        // A 'selected' change sets the chosen index in INTVAL and its text in
                        // STRVAL. When the text is missing, it is looked up in FACTCOMBO by that
                        // index among this ID's own choices and the shared '*' ones, and a missing
                        // choice aborts the change with a rollback.
                        if (aChangeObj.getFieldName().equals("selected")) {
                            int intVal = aChangeObj.getNewInt();
                            // Mangler strengverdien, hentes den fra FACTCOMBO ut fra indeksen.
                            if (strVal == null || strVal.equals("")) {
                                sqlGetComboItem.setString(1, ID);
                                sqlGetComboItem.setString(2, FactID);
                                sqlGetComboItem.setInt(3, intVal);
                                rs = sqlGetComboItem.executeQuery();
                                if (rs.next()) {
                                    strVal = rs.getString(1);
                                }
                                else {
                                    throw new Exception("Combo item ikke funnet ved change() for " + ObjID + " (ID: " + ID + ", FactID: " + FactID + ", Value: " + intVal);
                                }
                                rs.close();
                            }
                            sqlUpdateFact.setString(1, strVal);
                            sqlUpdateFact.setInt(2, intVal);

                            sqlUpdateFact.executeUpdate();

                        }
                        else {
                            // Any other field name adds the free text as a new choice and leaves
                            // the selected value in FACT as it was.
                            strVal = aChangeObj.getNewString();
                            //Legger til en ny verdi for combo, basert på fritekst.
                            sqlGetFactComboMaxIndex.setString(1, ID);
                            sqlGetFactComboMaxIndex.setString(2, FactID);
                            rs = sqlGetFactComboMaxIndex.executeQuery();
                            if (!rs.next()) {
                                throw new Exception("Combo fact ikke funnet ved change() for " + ObjID);
                            }
                            // Both the operation's own choices and the shared '*' ones count.
                            int newIdx = rs.getInt(1) + 1;
                            rs.close();
                            sqlAddFactCombo.setString(1, ID);
                            sqlAddFactCombo.setString(2, FactID);
                            sqlAddFactCombo.setInt(3, newIdx);
                            sqlAddFactCombo.setString(4, strVal);
                            sqlAddFactCombo.setShort(5, SARADBVER);
                            sqlAddFactCombo.executeUpdate();

                        }

                        break;
                    case 4: // liste
                        sqlUpdateFact.setNull(1, Types.VARCHAR);
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(3, Types.DOUBLE);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);

                        //Sletter eksisterne FACT
                        sqlDeleteFact.setString(1, ID);
                        sqlDeleteFact.setString(2, FactID);
                        sqlDeleteFact.executeUpdate();
                        sqlAddFact.setNull(5, Types.DOUBLE);
                        sqlAddFact.setNull(6, Types.DOUBLE);
                        sqlAddFact.setNull(7, Types.TIMESTAMP);

                        // The whole list is rewritten, so an empty new list removes every row of
                        // the fact.
                        List flElements = aChangeObj.getNewList();
                        //Add elements to list
                        for (int i = 0; i < flElements.size(); i++) {
                            sqlAddFact.setString(3, (String) flElements.get(i));
                            // List rows are numbered, as in addFact.
                            sqlAddFact.setInt(4, i);
                            sqlAddFact.executeUpdate();
                        }
                        break;
                    case 5: // posisjon
                        sqlUpdateFact.setNull(1, Types.VARCHAR);
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);

                        // Position changes carry latitude in newLat and longitude in newDouble;
                        // either missing leaves the stored position as it is.
                        if (Double.isNaN(aChangeObj.getNewDouble())
                            || Double.isNaN(aChangeObj.getNewLat())) {
                            // This early break still counts as a match, so the fact is marked
                            // modified and committed although no value changed.
                            break;
                        }
                        else {
							sqlUpdateFact.setDouble(3, aChangeObj.getNewLat());
							sqlUpdateFact.setDouble(4, aChangeObj.getNewDouble());
                        }
                        sqlUpdateFact.executeUpdate();
                        break;
                    case 6: // område
                        sqlUpdateFact.setNull(1, Types.VARCHAR);
                        sqlUpdateFact.setNull(2, Types.INTEGER);
                        sqlUpdateFact.setNull(3, Types.DOUBLE);
                        sqlUpdateFact.setNull(4, Types.DOUBLE);
                        sqlUpdateFact.setNull(5, Types.TIMESTAMP);


                        sqlAddFact.setNull(7, Types.TIMESTAMP);

                        String AreaName = "";

                        // With 'newList' the points are written with an empty name; with
                        // 'newListAndName' they get the new name. Each Pair's first value goes to
                        // FLOATVAL and its second to FLOATVAL2, the columns addFact uses for
                        // latitude and longitude, and the point number goes to INTVAL.
                        if (aChangeObj.getFieldName().equals("newList") ||
                            aChangeObj.getFieldName().equals("newListAndName")) {
                            //Sletter eksisterne FACT
                            sqlDeleteFact.setString(1, ID);
                            sqlDeleteFact.setString(2, FactID);
                            sqlDeleteFact.executeUpdate();

                            if (aChangeObj.getFieldName().equals("newListAndName")) {
                                AreaName = aChangeObj.getNewString();
                            }

                            sqlAddFact.setString(3, AreaName);


                            List Locations = (List) aChangeObj.getNewList();
                            for (int i = 0; i < Locations.size(); i++) {
                                sqlAddFact.setDouble(5, ((Double) ((Pair) Locations.get(i)).getFirst()).doubleValue());
                                sqlAddFact.setDouble(6, ((Double) ((Pair) Locations.get(i)).getSecond()).doubleValue());
                                sqlAddFact.setInt(4, i);
                                sqlAddFact.executeUpdate();
                            }
                        }
                        else if (aChangeObj.getFieldName().equals("newName")) {
                            // 'newName' only renames. The update matches every point row of the
                            // area by ID and FACTID, so all of them get the new STRVAL.
                            AreaName = aChangeObj.getNewString();
                            sqlUpdateFactAreaName.clearParameters();
                            sqlUpdateFactAreaName.setString(1, AreaName);
                            sqlUpdateFactAreaName.setString(2, ID);
                            sqlUpdateFactAreaName.setString(3, FactID);
                            sqlUpdateFactAreaName.executeUpdate();
                        }
                        break;

                    //Dealing with messages

                    case 99:
                        // Only a 'moved' string change is handled. The stored message text gets a
                        // line saying where the message went or came from, stamped with the change
                        // time as day.month.year hour:minute.
                        if (aChangeObj.getFieldName().equals("moved")
                            && aChangeObj.getFieldType() == ChangeObject.STRING_FIELD) {
                            String idOfOwner = ID;

                            sqlGetMessage.setString(1, aChangeObj.getOrigID());
                            rs = sqlGetMessage.executeQuery();
                            if (!rs.next()) {
                                throw new Exception("Melding ikke funnet origid = " + aChangeObj.getOrigID());
                            }
                            String messageText = rs.getString(1);
                            rs.close();

                            String from = IDHelper.formatOperationID(aChangeObj.getOldString());
                            String to = IDHelper.formatOperationID(aChangeObj.getNewString());

                            String dateString;
                            SimpleDateFormat formatter;
                            // When the old owner equals this row's ID, the message left this owner
                            // and a 'flyttet til' note is added; otherwise it arrived here and a
                            // 'flyttet fra' note is added. The MSG row updated is the one stored
                            // under this ID.
                            if (aChangeObj.getOldString().compareTo(idOfOwner)==0) {
                                formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                dateString = formatter.format(new Date(aChangeObj.getTime()));
                                messageText += "\nMelding flyttet til "+ to +" "+dateString;
                            } else {
                                formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                dateString = formatter.format(new Date(aChangeObj.getTime()));
                                messageText += "\nMelding flyttet fra "+ from + " " +dateString;
                            }
                            sqlUpdateMessage.setString(1, messageText);
                            sqlUpdateMessage.setString(2, aChangeObj.getOrigID());
                            sqlUpdateMessage.setString(3, idOfOwner);
                            sqlUpdateMessage.executeUpdate();
                        }
                        break;
                    default:
                        // An unknown type is rolled back below and the fact is not marked
                        // modified.
                        aMatch = false;
                        break;
                    }

                    if (aMatch) {
                        // setFactModified commits as well, so the updates above are already
                        // committed when the commit below runs.
                        setFactModified(FactID, ID, aChangeObj.getGivenTime());
                        con.commit();
                    }
                    else {
                        Log.warning("Change : ingen match for type, rollback utføres");
                        con.rollback();
                    }

                }
                else {
                    // Marine calls are handed to MarineCallStore as the old and the new call, with
                    // the owner taken from the object id.
                    FactMarineCall oldCall = (FactMarineCall) aChangeObj.getFromObject();
                    FactMarineCall newCall = (FactMarineCall) aChangeObj.getToObject();
                    mcStore.changeMarineCall(oldCall, newCall, Owner, aChangeObj.getGivenTime());
                }

            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }


    /**
     * Search marine call.
     * @param anAttributeList   Attributt-liste.
     * @param aSearch           Søkeobjekt.
     * @param aAndRelation      JA hvis AND-relasjon, NEI om ikke.
     * @return Dokumentet for søkeresultat.
     */
    public Document searchMarineCall(String[] anAttributeList, ArrayList aSearch, boolean aAndRelation) {
        Document result = null;
        try {
            // A failure in the store is logged and returns a null document instead of a result
            // carrying an error.
            result = mcStore.search(anAttributeList, aSearch, aAndRelation);
        } catch (Exception e) {
            Log.printStackTrace(e);
            return null;
        }
        return result;
    }



    /**
     * 	Metode for å gjennomføre søk etter fakta basert på relasjoner basert på fakta-verdi om bestemte faktapunkter.
     * Søk kan inneholde faktapunkter knyttet til operasjon, ressurs og meldinger.
     *
     * @param anAttributeList
     * 			Data om hva som ønskes retunert fra søket.
     * @param aSearch
     * 			Relasjonsobjekter i en liste, ArrayList.
     * @param aAndRelation
     *			Sann hvis det ønskes å søke med OG-relasjoner, usann betyr ELLER-relasjoner.
     * @return
     *			Xml-dokument med resultat av søket.
     */
    public Document search(String[] anAttributeList, ArrayList aSearch, boolean aAndRelation) {
        SearchResults result = new SearchResults("");
        result.setSearchType("OPERATION");

        // Each relation in aSearch is a Quadruple of fact id, relation word, value and item type
        // as a string. Item types 0 and 2 are joined to the main row by ID, 1 by OWNER, and 3
        // reads the MSG table.
        int numSelects = anAttributeList.length;
        int numRels = aSearch.size();

        ArrayList allFields = new ArrayList();
        ArrayList selectFields = new ArrayList();
        ArrayList rels = new ArrayList();
        Hashtable itemTypes = new Hashtable();

        allFields.clear();
        selectFields.clear();
        rels.clear();
        itemTypes.clear();

        int numFacts = 0;
        int numMsgs = 0;
        int i;


        // Først hentes informasjon frem og lagres i hjelpedatastrukturer.

        for (i = 0; i < numSelects; i++) {
            // Requested attributes that are not searchable, such as lists, areas or unknown ids,
            // get no column; searchV1 later reports a blank for them.
            if (factSearchable(anAttributeList[i])) {
                // Fakta er select-bart (dvs. kan brukes i select-delen av SQL-setningen)
                selectFields.add(anAttributeList[i]);
            }
        }
        numSelects = selectFields.size();

        // Selected attributes come first in allFields and are typed 0. A relation on the same fact
        // may later replace that type.
        for (i = 0; i < numSelects; i++) {
            allFields.add(selectFields.get(i));
            itemTypes.put(selectFields.get(i), new Integer(0));
            numFacts++;
        }

        for (i = 0; i < numRels; i++) {
            Quadruple q = (Quadruple) aSearch.get(i);
            String f = (String) q.getFirst();
            int	it;

            // latitude and longitude are forced to item type 0, and their fourth element is not
            // read here.
            if (f.compareToIgnoreCase("latitude") != 0
                    && f.compareToIgnoreCase("longitude") != 0) {
                // Fakta er ikke lat eller long, hent faktatypen:
                it = Integer.parseInt((String)q.getFourth());
            } else {
                it = 0;
            }
            // Cases 0 to 2 fall through to default, so each non-message relation adds its fact
            // once. Message relations (3) are left for the second pass.
            switch (it) {
            case 0:
            case 1:
            case 2:
                numFacts++;
            default:
            	if (allFields.indexOf(f) == -1
                        && factSearchable(f) ) {
            		allFields.add(f);
                }
                itemTypes.put(f, new Integer(it));
                break;
            case 3:
                break;
            }
        }
        for (i = 0; i < numRels; i++) {
            Quadruple q = (Quadruple) aSearch.get(i);
            String f = (String) q.getFirst();
            int	it;
            if (f.compareToIgnoreCase("latitude") != 0
                    && f.compareToIgnoreCase("longitude") != 0) {
                it = Integer.parseInt((String) q.getFourth());
            } else {
                it = 0;
            }
            switch (it) {
            case 0:
            case 2:
                break;
            // The first message relation is renamed MSGVAL0, which getFactType treats as text, and
            // falls through to be added with item type 3. Later message relations keep their own
            // fact id.
            case 3:
                // Meldingsfelt
                if (numMsgs == 0) {
                    f = "MSGVAL" + Integer.toString(numMsgs);
                    numMsgs++;
                }
            default:
                // Legg til alle faktapunkter knyttet til objektet
                if (allFields.indexOf(f) == -1
                    &&  factSearchable(f) ) {
                    allFields.add(f);
                }
                itemTypes.put(f, new Integer(it));
                break;
            }
        }

        // Resource facts (item type 1) go after the other facts and before the messages, as the
        // joins in searchV1 number them.
        allFields.sort(Comparator.comparingInt(f -> {
            // Example: with selected 'a' and relations on 'b' as type 1 and 'c' as type 0,
            // allFields goes from [a, b, c] to [a, c, b], giving aliases FACT0, FACT1 and FACT2 in
            // that order. List.sort is stable, so fields of equal rank keep their order.
            int t = ((Integer) itemTypes.get(f)).intValue();
            return t == 0 || t == 2 ? 0 : t == 1 ? 1 : 2;
        }));
        // numTables counts every field, message fields included; searchV1 gives FACT aliases only
        // to item types 0 to 2.
        int numTables = allFields.size();

        return searchV1(numTables, allFields, itemTypes, numRels, aSearch, aAndRelation, result, anAttributeList);
    }



    /** Bygger og utfører SQL-søket, og gjør resultatet om til et dokument. */
    private Document searchV1(int numTables, ArrayList allFields,
                              Hashtable itemTypes, int numRels,
                              ArrayList aSearch, boolean aAndRelation,
                              SearchResults result, String[] anAttributeList) {
        // The query text is built in four parts that are joined at the end: the select list, the
        // from list, the join conditions and the relation conditions. Text values are bound as
        // parameters, while numbers and dates are written into the SQL.
        Document lDoc = parser.newDocument();
        StringBuffer selectList = new StringBuffer("select fact0.ID as ID");
        StringBuffer fromList = new StringBuffer("from FACT FACT0");
        StringBuffer joinList = new StringBuffer("where ");
        StringBuffer relList = new StringBuffer(500);
        StringBuffer relation = new StringBuffer(100);
        StringBuffer tableAlias = new StringBuffer("UNINIT");
        List searchParams = new ArrayList();


        int numFacts = 0;
        int numMsgs = 0;
        int i;

        // Relasjonen mellom ressurs og fakta er litt annerledes: fakta kobles via ID mot operasjonen,
        // ressursfakta kobles via OWNER mot operasjonen.
        int numResFacts = 0;

        // Bygg opp relasjonene (type 'joins') mellom tabellene.
        for (i = 0; i < numTables; i++) {

            String fID = (String) allFields.get(i);
            String sqlFID = fID.replace('-', '_');
            // Because search() sorted the fields, numFacts + numResFacts equals the field's index
            // in allFields, which is how the relation loop and the result columns find it. Each
            // alias selects its value column as F plus the fact id with '-' turned into '_'.
            int ft = ((Integer) itemTypes.get(fID)).intValue();

            switch (ft) {
            case 0:
            case 1:
            case 2:    // (Faktapunkttabell.)

                tableAlias = new StringBuffer("FACT");
                tableAlias.append(numFacts + numResFacts);

                selectList.append(", ");
                selectList.append(getSQLCol(tableAlias.toString(), fID));
                selectList.append(" as F");
                selectList.append(sqlFID);

                joinList.append("FACT");
                joinList.append(numFacts + numResFacts);
                joinList.append(".FACTID='");
                // Virtual latitude and longitude filter on the location fact's FACTID.
                joinList.append(getRealFIDfromVirtualFID(fID));
                joinList.append("' and ");
                if (ft == 1) {
                     numResFacts++;
                } else {
                     numFacts++;
                }

                break;
            case 3:
                // (Meldingstabell.)
                if (numMsgs == 0) {
                    // All message fields share the single MSG0 table, joined to the main row
                    // through OWNER.
                    fromList.append(", MSG MSG");
                    fromList.append(numMsgs);
                    joinList.append("MSG");
                    joinList.append(numMsgs);
                    joinList.append(".OWNER=FACT0.ID");
                    joinList.append(" and ");
                    numMsgs++;
                }

                break;
            default:
                break;
            }
        }

        // Koble alle faktatabeller med IDen fra hoved-faktatabellen.
        for (i = 1; i < numFacts; i++) {
            // FACT0 is already in the from list, so FACT1 up to FACT(numFacts-1) are added and
            // joined by ID. No separator follows the last join of all, because the relation part
            // adds its own leading ' and '. For aliases a, c and resource b this gives
            // 'FACT1.ID=FACT0.ID and FACT2.OWNER=FACT0.ID'.
            fromList.append(", FACT FACT");
            fromList.append(i);
            //where-delen
            joinList.append("FACT");
            joinList.append(i);
            joinList.append(".ID=FACT0.ID");
            if ( i != (numFacts + numResFacts - 1) ) {
                joinList.append(" and ");
            }
        }

        // Koble alle ressurstabeller til hoved-faktatabellen.
        for (i = numFacts; i < (numFacts + numResFacts); i++) {
            // Resource facts follow the other aliases and are joined to the main row by OWNER,
            // matching the owner addFact stores from the object id.
            fromList.append(", FACT FACT");
            fromList.append(i);
            //where-delen
            joinList.append("FACT");
            joinList.append(i);
            joinList.append(".OWNER=FACT0.ID");
            if ( i != (numFacts + numResFacts - 1)) {
                joinList.append(" and ");
            }
        }

        // Begynn med relasjonsdefinisjonene mellom fakta og deres verdier. With a single fact table
        // there is no join, and the where-clause already ends with the " and " of its filter.
        relList.append((numFacts + numResFacts > 1) ? " and ( " : " ( ");
        numMsgs = 0;
        numFacts = 0;
        // numOKrels counts relations turned into SQL; the query runs only when it equals the
        // number of relations.
        int numOKrels = 0;


        for (i = 0; i < numRels; i++) {
            Quadruple q = (Quadruple) aSearch.get(i);
            String fact = (String) q.getFirst();
            String rel = (String) q.getSecond();
            String val = (String) q.getThird();
            int it = Integer.parseInt((String) q.getFourth());
            relation.setLength(0);

            // Relations after the first are joined by and or by or, according to aAndRelation.
            if (i > 0) {
                if (aAndRelation) {
                    relation.append(" and ");
                } else {
                    relation.append(" or ");
                }
            }

            switch (it) {
            case 0:
            case 1:
            case 2:
                tableAlias = new StringBuffer("FACT");
                // The alias index is the field's position in allFields, which search() orders as
                // the aliases are numbered: facts first, then resource facts.
                tableAlias.append(allFields.indexOf(fact));
                break;
            case 3:
                // Message relations compare the MSG0 row's text column; getFactType types 'MSGVAL'
                // as text.
                fact = "MSGVAL";
                tableAlias = new StringBuffer("MSG");
                tableAlias.append('0');
                break;
            default:
                break;
            }
            relation.append(getSQLRelCol(tableAlias.toString(), fact));

            char delim = getSQLDelim(fact);
            String errorMessage = "";
            boolean relationOK = false;

            search:
            if (factSearchable(fact)) {
                // 'er definert' works for any value type and only tests that the column is not
                // null.
                if (rel.equals("er definert")) {
                    relation.append(" is not null");
                    relationOK = true;
                } else {
                    switch (getFactType(fact)) {
                    // For free text, ordering and sounds-like relations become a contains match
                    // before falling through to the text handling.
                    case 7:
                        if (rel.equals("er mindre enn eller lik")
                            || rel.equals("er større enn eller lik")
                            || rel.equals("høres ut som")) {
                            rel = "inneholder";
                        }
                        //fall through
                    case 2:
                    case 3:
                        // Apostrophes are removed, and the value goes into searchParams for a
                        // parameter marker. The error text is only shown if appendTextRelation
                        // rejects the relation.
                        StringBuffer valBuffer = new StringBuffer(val);
                        cleanString(valBuffer); //Fjerner apostrofer
                        relationOK = appendTextRelation(valBuffer.toString(), rel, relation, searchParams);
                        errorMessage = "Relasjon '" + rel
                                       + "' kan ikke brukes på tekst, liste eller valg felt.";
                        break search;
                    case 0:
                    case 1:
                    case 5:
                        break;
                    // Other value types, such as lists and areas, leave relationOK false and end
                    // the search with an empty error text.
                    default:
                        break search;
                    }
                    // An empty value is not converted, so "er" below can search for a missing value.
                    if (getFactType(fact) == 1 && val.length() > 0) {
                        // convertDate turns a short Norwegian date or date-time into the
                        // database's literal text; a value it cannot parse stops the search with
                        // an error.
                        String lConvertDate = convertDate(val);
                        if (lConvertDate == null) {
                            errorMessage = "Ugyldig dato/tid angitt.";
                            break search;
                        } else {
                            val = lConvertDate;
                        }
                    } else if (val.length() > 0 && ((getFactType(fact) == 5) || (getFactType(fact) == 0))) {
                        try {
                            // Numbers are only checked to parse. Positions are divided by 10 000
                            // 000 to compare with the stored values, so 600000000 becomes '60.0'.
                            double dblval = Double.parseDouble(val);
                            if ( getFactType(fact) == 5 ) {
                                //riktig format = (antall grader*10^7)
                                val = Double.toString((dblval / (10000000)));
                            }
                        } catch (NumberFormatException ex) {
                            errorMessage = val + " er ikke et gyldig tall";
                            break search;
                        }
                    }
                    // Text-style relations on numbers, dates and positions fall back to equality
                    // or inequality.
                    if (rel.equals("inneholder") || rel.equals("slutter med") || rel.equals("begynner med") || rel.equals("høres ut som")) {
                        rel = "er";
                    } else if (rel.equals("inneholder ikke")) {
                        rel = "er ikke";
                    }
                    // 'er' with an empty value searches for a missing value. Otherwise the
                    // operator comes from ldapReltoSQLrel and the value is wrapped in
                    // getSQLDelim's character: a quote for dates, a space for numbers. For
                    // example, a number relation gives 'FACT1.FLOATVAL >=  5 '.
                    if (rel.equals("er") && val.length() == 0) {
                        relation.append(" is null ");
                        relationOK = true;
                    } else if (rel.equals("er")
                               || rel.equals("er større enn eller lik")
                               || rel.equals("er mindre enn eller lik")
                               || rel.equals("er ikke")) {
                        relation.append(' ');
                        relation.append(ldapReltoSQLrel.get(rel));
                        relation.append(' ');
                        relation.append(delim);
                        relation.append(val);
                        relation.append(delim);
                        relationOK = true;
                    }
                    errorMessage = "Relasjon '" + rel
                                   + "' kan ikke brukes på numeriske og tidspunkt felt.";
                }

            } else {
                errorMessage = "Faktapunkt ikke funnet i database.";
            }
            // The first rejected relation stops the loop, so numOKrels stays below numRels, no
            // query runs, and the error goes into the result document.
            if (!relationOK) {
                result.setErrorMessage(errorMessage);
                break;
            }
            relList.append(relation);

            numOKrels++;
        }

        relList.append(" )");
        if (numOKrels == 0) {
            relList.setLength(0);
        }

        // For one string fact a with relation 'er' this gives about: select fact0.ID as ID,
        // FACT0.STRVAL as Fa from FACT FACT0 where FACT0.FACTID='a' and ( FACT0.STRVAL like ? ).
        String searchSQL = selectList + " " + fromList
                           + " " + joinList + " " + relList;
        if (CONNECT_TO_STATUS && (numOKrels == numRels)) {
            try {
                int numFound = 0;
                PreparedStatement searchStmt = con.prepareStatement(searchSQL);
                // Markers are bound in the order the text relations added their values, which is
                // also the order they appear in the SQL.
                for (int p = 0; p < searchParams.size(); p++) {
                    searchStmt.setString(p + 1, (String) searchParams.get(p));
                }
                ResultSet rs = searchStmt.executeQuery();
                List resultList = new ArrayList();

                List uniqueResults = new ArrayList();

                while (rs.next() ) {
                    OneSearchResult lRes = new OneSearchResult();
                    Map lMap = new HashMap();
                    lRes.setDn(rs.getString(1));

                    // The joins can return one operation several times, for example once per
                    // message or per resource, so only the first row for each ID is kept.
                    if (uniqueResults.indexOf(lRes.getDn()) < 0) {

                        uniqueResults.add(lRes.getDn());

                        int col;
                        for (i = 0; i < anAttributeList.length; i++) {
                            String thisFactID = anAttributeList[i];
                            // Column 1 holds the ID, and column k+2 holds the field at index k of
                            // allFields. An attribute missing from allFields gets index -1, hence
                            // column 1, and is reported as a blank, as are null values.
                            col = allFields.indexOf(thisFactID) + 2;
                            Object oVal = (col < 2) ? null : rs.getObject(col);
                            String strVal;
                            if (oVal != null) {
                                strVal = oVal.toString();
                            } else {
                                strVal = " ";
                            }
                            lMap.put(thisFactID, strVal);
                        }
                        lRes.setMap(lMap);

                        resultList.add(lRes);
                        numFound++;
                    }
                }


                rs.close();
                searchStmt.close();
                // Hits beyond maxReturnNum are cut off, and the warning reports the capped count.
                // With the default of 1000 and 1500 hits, 1000 are returned with '(1000 treff)'.
                if (resultList.size() > DBController.getMaxReturnNum()) {
                resultList = resultList.subList(0, DBController.getMaxReturnNum());
                result.setErrorMessage(DBController.getTooManyResultsMsg().
                                       toString() + " (" + resultList.size() +
                                       " treff)");
                }
                result.setResults(resultList);
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.error("SQL with Exception: " + searchSQL);
                // A failing query is logged with its SQL, and the exception message is put into
                // the result.
                result.setErrorMessage("Søk kunne ikke gjennomføres" + e.getMessage());
            }
        }

        Element lResEl = result.getResultsAsXmlElement(lDoc);
        lDoc.appendChild(lResEl);
        return lDoc;
    }



    /**
     * Rydd opp i en stringbuffer.
     * @param valBuffer Strengbufferen.
     */
    private void cleanString(StringBuffer valBuffer) {
        // Fjerner alle apostrofer
        for (int j = 0; j < valBuffer.length(); ) {
            // The index advances only past kept characters, so runs of apostrophes are removed
            // too; it''s becomes its.
            if (valBuffer.charAt(j) == '\'') {
                valBuffer.deleteCharAt(j);
            } else {
                j++;
            }
        }
    }


    /**
     * Gjør LDAP-relasjon om til SQL-relasjon med parametermarkør for verdien.
     * @param val   Verdi for dette fraktumet.
     * @param rel   Relasjons-strenger.
     * @param relation  Strengbuffer for relasjonen.
     * @param params    Liste som verdien for parametermarkøren legges til i.
     * @return Sann hvis alt ble ok, ellers usann.
     */
    private boolean appendTextRelation(String val, String rel, StringBuffer relation, List params) {
        String relVal;
        // With case-insensitive search the value is lowercased, to match the column that
        // getSQLRelCol wraps in LCASEFUNCNAME.
        if (Props.getProperty("sara.dbsearch.case-insensitive", "false").equalsIgnoreCase("true")) {
            relVal = val.toLowerCase();
        } else {
            relVal = val;
        }

        if (rel.equals("er")
                || rel.equals("er større enn eller lik")
                || rel.equals("er mindre enn eller lik")
                || rel.equals("er ikke")
                || rel.equals("høres ut som")) {
            relation.append(' ');
            relation.append(ldapReltoSQLTextrel.get(rel));
            relation.append(" ?");
            params.add(relVal);
        } else if (rel.equals("inneholder")) {
            // Wildcards are added to the parameter, not to the SQL. The value ab becomes %ab% for
            // contains, ab% for begins with and %ab for ends with.
            relation.append(" like ?");
            params.add("%" + relVal + "%");
        } else if (rel.equals("inneholder ikke")) {
            relation.append(" not like ?");
            params.add("%" + relVal + "%");
        } else if (rel.equals("begynner med")) {
            relation.append(" like ?");
            params.add(relVal + "%");
        } else if (rel.equals("slutter med")) {
            relation.append(" like ?");
            params.add("%" + relVal);
        } else {
            // An unknown relation adds no parameter and returns false, which ends the search.
            return false;
        }
        return true;
    }


    /**
     * Gjør LDAP-relasjon om til SQL-relasjon.
     * @param val   Verdi for dette fraktumet.
     * @param rel   Relasjons-strenger.
     * @param relation  Strengbuffer for relasjonen.
     * @param delim Strengdelimiter.
     * @return Sann hvis alt ble ok, ellers usann.
     */
    boolean textRelValToSQL(String val, String rel, StringBuffer relation, char delim) {
        // Builds the same relations as appendTextRelation, but writes the value into the SQL
        // between delim characters. For example, 'begynner med' with ab and a quote delimiter
        // appends " like 'ab%'". An unknown relation appends nothing and returns false.
        boolean relationOK = false;
        String relVal;
        // Søket kan gjøres uavhengig av store og små bokstaver.
        if (Props.getProperty("sara.dbsearch.case-insensitive", "false").equalsIgnoreCase("true")) { 
            // Konverter verdi som skal søkes på.
            relVal = val.toLowerCase();
        } else {
            relVal = val;
        }
        
        if (rel.equals("er")
                || rel.equals("er større enn eller lik")
                || rel.equals("er mindre enn eller lik")
                || rel.equals("er ikke")
                || rel.equals("høres ut som")) {
            relation.append(' ');
            relation.append(ldapReltoSQLTextrel.get(rel));
            relation.append(' ');
            relation.append(delim);
            relation.append(relVal);
            relation.append(delim);
            relationOK = true;
        } else if (rel.equals("inneholder")) {
            relation.append(" like ");
            relation.append(delim);
            relation.append('%');
            relation.append(relVal);
            relation.append('%');
            relationOK = true;
            relation.append(delim);
        } else if (rel.equals("inneholder ikke")) {
            relation.append(" not like ");
            relation.append(delim);
            relation.append('%');
            relation.append(relVal);
            relation.append('%');
            relationOK = true;
            relation.append(delim);
        } else if (rel.equals("begynner med")) {
            relation.append(" like ");
            relation.append(delim);
            relation.append(relVal);
            relation.append('%');
            relation.append(delim);
            relationOK = true;
        } else if (rel.equals("slutter med")) {
            relation.append(" like ");
            relation.append(delim);
            relation.append('%');
            relation.append(relVal);
            relation.append(delim);
            relationOK = true;
        }
        return relationOK;
    }


    /**
     * Method for ending an operation.
     */
    public void deleteOp(String aObjId, String aFieldName, String aComment, long aTime) {
        // Ending an operation stores aTime as the DATETIMEVAL of its FINISHEDFACTID row and clears
        // the row's other value columns; getReopened clears the time again. The row is then marked
        // modified with the same time.
        if (CONNECT_TO_STATUS) {
            try {
                sqlUpdateFact.clearParameters();

                sqlUpdateFact.setNull(1, Types.VARCHAR);
                sqlUpdateFact.setNull(2, Types.INTEGER);
                sqlUpdateFact.setNull(3, Types.FLOAT);
                sqlUpdateFact.setNull(4, Types.FLOAT);
                sqlUpdateFact.setTimestamp(5, new Timestamp(aTime));

                sqlUpdateFact.setString(6, aObjId);
                sqlUpdateFact.setString(7, FINISHEDFACTID);
                sqlUpdateFact.executeUpdate();
                con.commit();
                setFactModified(FINISHEDFACTID, aObjId, aTime);
            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }

    /**
     * Method for deleting a fact or resource.
     */
    public void deleteFactRes(String aObjId, String aFieldName, int factType, String aComment, long aTime) {
        // A delete of fact can be done on fact or resource, fetch owner
        int firstPointPos = aObjId.indexOf('.');
        // Object ids carry dots: 'op1.f3' names an operation fact or a resource, and 'op1.res2.f3'
        // names a fact of a resource. An id without a dot is expected only for a marine call. For
        // other types the warning is logged, the substring calls below throw, and the handler logs
        // the exception and rolls back.
        int lastPointPos = aObjId.lastIndexOf('.');

        // Type 9 er marine anrop
        if ((firstPointPos == -1 || lastPointPos == -1) && factType != 9) {
            Log.warning("DBController failed to delete id: " + aObjId + " field: " + aFieldName
            + " comment: " + aComment + " time: " + aTime + ", expecting fact, checklist or resource");
        }

        String operationId;
        String factOrResId;
        String resId = "ikke brukt";

        if (CONNECT_TO_STATUS) {
            try {
                // A marine call without a dot is not deleted; MarineCallStore marks it Deleted.
                if (factType == 9 && firstPointPos == -1) {
                    mcStore.setState(aObjId, "Deleted");
                }
                // A delete with a field removes one element of a list or an area; the fact's rows
                // stay, as the database does not follow its elements either.
                else if (aFieldName.length() == 0) {
                    if (lastPointPos == firstPointPos) {
                        operationId = aObjId.substring(0, firstPointPos).
                                      toLowerCase();
                        factOrResId = aObjId.substring(firstPointPos + 1);
                    }
                    else {
                        operationId = aObjId.substring(0, firstPointPos).
                                      toLowerCase();
                        resId = aObjId.substring(0, lastPointPos).toLowerCase();
                        factOrResId = aObjId.substring(lastPointPos + 1).
                                      toLowerCase();
                    }

                    // With one dot, a single delete covers both meanings. 'op1.res2' removes a
                    // fact row with ID op1 and FACTID res2, and also the rows owned by op1 whose
                    // ID is the whole object id, which are the facts of resource op1.res2.
                    if (lastPointPos == firstPointPos) {
                        sqlDeleteFactOrResource.clearParameters();
                        sqlDeleteFactOrResource.setString(1, operationId);
                        sqlDeleteFactOrResource.setString(2, factOrResId);
                        sqlDeleteFactOrResource.setString(3, operationId);
                        sqlDeleteFactOrResource.setString(4, aObjId);
                        sqlDeleteFactOrResource.executeUpdate();
                    }
                    else {
                        // With two dots, 'op1.res2.f3' removes fact f3 of resource op1.res2, owned
                        // by operation op1.
                        sqlDeleteResourceFact.clearParameters();
                        sqlDeleteResourceFact.setString(1, resId);
                        sqlDeleteResourceFact.setString(2, factOrResId);
                        sqlDeleteResourceFact.setString(3, operationId);
                        sqlDeleteResourceFact.executeUpdate();
                    }

                    con.commit();
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }


    /**
     * Register that an operator has logged on.
     *
     * @param user  Operatør-id
     * @param date  Logon-tidspunkt
     * @param role  Rolle
     * @param aLocation Posisjon for logonn.
     */
    public void logOn(String user, long date, String role, int aLocation) {
        try {
            // A new watchlog row with a null logoffdate counts as an open session; getLoggedOn
            // lists it until logOff closes it.
            sqlLogonOperator.setString(1, user);
            sqlLogonOperator.setString(2, role);
            sqlLogonOperator.setTimestamp(3, new Timestamp(date));
            sqlLogonOperator.setInt(4, aLocation);
            sqlLogonOperator.setShort(5, SARADBVER);
            sqlLogonOperator.executeUpdate();
            con.commit();
        } catch (Exception e) {
            Log.printStackTrace(e);
            try {
                con.rollback();
            } catch (Exception e2) {
                Log.printStackTrace("Feil ved database rollback", e2);
            }
        }
    }


    /**
     * Register that an operator has logged off.
     *
     * @param user  Operatøren som logges av
     * @param date  Logoff-tidspunktet
     * @param byWhom    Hvem som logget denne off
     * @param aLocation Logoff-posisjonen
     */
    public void logOff(String user, long date, String byWhom, int aLocation) {
        try {
            // Closes every open session of this operator at this location. A date of 0 stores a
            // null logoffdate, so the session still counts as open.
            sqlLogoffOperator.setString(1, byWhom);

            if (date != 0) {
                sqlLogoffOperator.setTimestamp(2, new Timestamp(date));
            }
            else {
                sqlLogoffOperator.setNull(2, Types.TIMESTAMP);
            }
            sqlLogoffOperator.setString(3, user);
            sqlLogoffOperator.setInt(4, aLocation);
            sqlLogoffOperator.executeUpdate();
            con.commit();
        } catch (Exception e) {
            Log.printStackTrace(e);
            try {
                con.rollback();
            } catch (Exception e2) {
                Log.printStackTrace("Feil ved database rollback", e2);
            }
        }
    }


    /**
     * Called when an ended operation is reopened.
     *
     * @param opId  Operasjonns-ID
     */
    protected void getReopened(String opId) {
        if (CONNECT_TO_STATUS) {
            try {
                // Clearing the DATETIMEVAL of FINISHEDFACTID removes the end time deleteOp stored,
                // so the operation counts as not finished. MODIFIED is left as it was.
                sqlUpdateFact.setNull(1, Types.VARCHAR);
                sqlUpdateFact.setNull(2, Types.INTEGER);
                sqlUpdateFact.setNull(3, Types.FLOAT);
                sqlUpdateFact.setNull(4, Types.FLOAT);
                sqlUpdateFact.setNull(5, Types.TIMESTAMP);
                sqlUpdateFact.setString(6, opId);
                sqlUpdateFact.setString(7, FINISHEDFACTID);
                sqlUpdateFact.executeUpdate();
                con.commit();
            } catch (Exception e) {
                Log.printStackTrace(e);
                try {
                    con.rollback();
                } catch (Exception e2) {
                    Log.printStackTrace("Feil ved database rollback", e2);
                }
            }
        }
    }


    /**
     * Metode for å utlede og hente ut hvilket type SARA-fakta gitt.
     * @param aFactID
     * 			Fakta-ID'en som skal sjekkes.
     * @return
     * 			Fakta-typen, 99 hvis ukjent
     */
    private int getFactType(String aFactID) {
        // Types come from FACTSET or from addFact. Ids starting with MSGVAL, such as MSGVAL0 from
        // search(), are treated as text (7); anything else is 99, which factSearchable rejects.
        Object o = factIDtoType.get(aFactID);
        if (o != null) {
            return((Integer) o).intValue();
        }
        // Meldingsfaktafeltene starter alle med 'MSGVAL'.
        if (aFactID.startsWith("MSGVAL")) {
            return 7;
        }
        return 99;
    }

    /**
     * Fetch the SQL column containing the value to match for a LDAP-type relation
     */
    private String getSQLRelCol(String aTableAlias, String aFactID) {
        int t = getFactType(aFactID);
        // With case-insensitive search, string, combo, list and text columns are compared through
        // the lowercase function, for example lcase(FACT1.STRVAL) with the default name. Other
        // types use the plain value column.
        if ((t == 7 || t == 2 || t == 3 || t == 4) &&  Props.getProperty("sara.dbsearch.case-insensitive", "false").equalsIgnoreCase("true")) {
            return LCASEFUNCNAME + "(" + aTableAlias + '.' + "STRVAL" + ")";
        } else
             return getSQLCol(aTableAlias, aFactID, t);
    }

    /**
     * Fetch the SQL column containing the value for the fq item.
     */
    private String getSQLCol(String aTableAlias, String aFactID) {
        int t = getFactType(aFactID);
     return getSQLCol(aTableAlias, aFactID, t);
    }

    /**
     * Fetch the SQL column containing the value for the fq item,
     * given type of value.
     */

    private String getSQLCol(String aTableAlias, String aFactID, int t) {
        // Look at type:
        switch (t) {
        // Returns FLOATVAL for numbers, DATETIMEVAL for dates and STRVAL for text-like types. For
        // type 5 the result depends on the id, and a type-5 id not matched below gives null.
        case 0:
            return aTableAlias + '.' + "FLOATVAL";
        case 1:
            return aTableAlias + '.' + "DATETIMEVAL";
        case 2: case 3: case 4: case 7:
            return aTableAlias + '.' + "STRVAL";
        case 5:
            // Fetch values from both floats to make a location value
            if (aFactID.compareTo(LOCATIONFACTID) == 0) {
                // The location fact is selected as one text value: the first float, ';', then the
                // second float.
                return ("char(" + aTableAlias + ".floatval) concat ';' concat char(" + aTableAlias + ".floatval2)" );
            }
            else if (aFactID.compareToIgnoreCase(vFactID_LATITUDE) == 0) {
                // Check for latitude
                return aTableAlias + '.' + "FLOATVAL";
            }
            else if (aFactID.compareToIgnoreCase(vFactID_LONGITUDE) == 0) {
                // Check for longitude
                return aTableAlias + '.' + "FLOATVAL2";
            }
            break;
        default:
            break;
        }
        return null;
    }

    /**
     * Return the character used to delimit strings in SQL-queries for a certain fact id.
     */
    private char getSQLDelim(String aFactID) {
        // Dates and text-like values are quoted in inline SQL. Numbers, positions and unknown
        // types get a space, so their value is written bare.
        int t = getFactType(aFactID);
        switch (t) {
        case 1: case 2: case 3: case 4: case 7:
            return '\'';
        case 99:
            return ' ';
        default:
            return ' ';
        }
    }

    /**
     * Return the real DB facID from a virtual FactID.
     * dvs. for lat- og lon-faktapunktene returneres
     * faktapunktet LOCATIONFACTID.
     */
    private String getRealFIDfromVirtualFID(String vfID) {
        // Searching both latitude and longitude therefore joins two aliases to the same stored
        // location row, one reading each float.
        if (vfID.compareToIgnoreCase(vFactID_LATITUDE) == 0
                || vfID.compareToIgnoreCase(vFactID_LONGITUDE) == 0) {
            return LOCATIONFACTID;
        } else {
            return vfID;
        }
    }


    /**
     * Finn logget-på-operatørene for en bestemt periode.
     * @param aLocation int
     * @param aActivePeriods List
     * @return ResultSet
     * @throws SQLException
     */
    ResultSet getLoggedOnForPeriod(int aLocation, List aActivePeriods) throws SQLException {
        // aActivePeriods is a flat list of Long millisecond times read in pairs, start then end;
        // an odd final start has no end. A closed period matches sessions that begin inside it,
        // end inside it, span it, or began before its start and are still open. The location is
        // written into the SQL text, and each time is bound as a parameter. getLoggedOn closes the
        // returned result set.
        StringBuffer lSelect = new StringBuffer("select operator, role, logoffby, logondate, logoffdate, location from watchlog where "
                + "location = " + Integer.toString(aLocation));
        Iterator lIt = aActivePeriods.iterator();
        boolean lHasPeriods = lIt.hasNext();
        if ( lHasPeriods ) {
            lSelect.append(" and (");
        }
        while (lIt.hasNext()) {
            String lStart = null;
            String lEnd = null;
            long lStartLong = ((Long) lIt.next()).longValue();
            lStart = convertDate(lStartLong);
            if (lIt.hasNext()) {
                // Neste verdi er sluttidspunktet for perioden
                long lEndLong = ((Long) lIt.next()).longValue();
                lEnd = convertDate(lEndLong);
            }
            // For one closed period the clause is ((logondate >= ? and logondate <= ?) or
            // (logoffdate >= ? and logoffdate <= ?) or (logondate <= ? and logoffdate >= ?) or
            // (logondate <= ? and logoffdate is null)).
            lSelect.append("((logondate >= ?");
            if (lEnd != null) {
                lSelect.append(" and logondate <= ?");
            }
            lSelect.append(
                    ") or (logoffdate >= ?");
            if (lEnd != null) {
                lSelect.append(" and logoffdate <= ?");
            }
            if ( lEnd != null ) {
                lSelect.append(") or (logondate <= ?");
                lSelect.append(
                        " and logoffdate >= ?");
            }
            lSelect.append(") or (logondate <= ?");
            lSelect.append(" and logoffdate is null");
            // An open last period matches sessions that began or ended after its start, or that
            // are still open.
            if ( !lIt.hasNext() && (lEnd == null) ) {
                // Siste periode er uten sluttidspunkt
                lSelect.append(") or (logoffdate is null");
            }
            lSelect.append("))");
            if ( lIt.hasNext() ) {
                lSelect.append(" or ");
            }
        }
        if ( lHasPeriods ) {
            lSelect.append(")");
        }
        // An empty period list adds no period clause, so every session at the location is
        // returned, ordered by logon and then logoff time.
        lSelect.append(" order by logondate,logoffdate");

        PreparedStatement selectDates = con.prepareStatement(lSelect.toString());

        // Loop through array list once again to populate parameters:
        int count = 1;
        // The second pass must bind in the order the markers were written: s, e, s, e, s, e, s for
        // a closed period and s, s, s for an open one. The convertDate strings only serve to tell
        // whether an end exists.
        lIt = aActivePeriods.iterator();

        while (lIt.hasNext()) {
            String lStart = null;
            String lEnd = null;
            long lStartLong = ((Long) lIt.next()).longValue();
            lStart = convertDate(lStartLong);
            long lEndLong = Long.MIN_VALUE;
            if (lIt.hasNext()) {
                // Neste verdi er sluttidspunktet for perioden
                lEndLong = ((Long) lIt.next()).longValue();
                lEnd = convertDate(lEndLong);
            }
            selectDates.setTimestamp(count, new Timestamp(lStartLong));
            count++;
            if (lEnd != null) {
                selectDates.setTimestamp(count, new Timestamp(lEndLong));
                count++;
            }
            selectDates.setTimestamp(count, new Timestamp(lStartLong));
            count++;
            if (lEnd != null) {
                selectDates.setTimestamp(count, new Timestamp(lEndLong));
                count++;
            }

            if (lEnd != null) {
                selectDates.setTimestamp(count, new Timestamp(lStartLong));
                count++;
                selectDates.setTimestamp(count, new Timestamp(lEndLong));
                count++;
            }

            selectDates.setTimestamp(count, new Timestamp(lStartLong));
            count++;
        }

        ResultSet rs = selectDates.executeQuery();
        return rs;
    }


    /**
     * Finn ut om faktapunktet har fått en verdi (er modifisert) tidligere.
     * @param anOperationID String
     * @param aFactOrigID String
     * @return boolean
     */
    private boolean hasFactValue(String anOperationID, String aFactOrigID) {
        try {
            // Counts rows that have a MODIFIED time. A query failure returns false, so addFact
            // then inserts the fact.
            sqlHasFactValue.setString(1, anOperationID);
            sqlHasFactValue.setString(2, aFactOrigID);
            ResultSet lResultSet = sqlHasFactValue.executeQuery();
            lResultSet.next();
            boolean lFactHasValue = (lResultSet.getInt(1) > 0);
            lResultSet.close();
            return lFactHasValue;
        }
        catch (SQLException ex) {
            return false;
        }
    }


    /** Er faktapunkt søkbart eller ikke. */
    private boolean factSearchable(String aFactID) {
        boolean res = false;
        // Finn fakta-typen:
        int t = getFactType(aFactID);
        // Numbers, dates, strings, combos, positions and text are searchable. Lists (4), areas
        // (6), marine calls (9) and unknown ids (99) are not.
        if (t != 99 &&
            (t == 0
            || t == 2
            || t == 7
            || t == 1
            || t == 5
            || t == 3)) {
            res = true;
        }
        return res;
    }


    /**
     * Konverter en dato.
     * @param aDateStr  Datostrengen.
     * @return  Den konverterte datoen.
     */
    static String convertDate(String aDateStr) {
        // Input with a space or tab is parsed as a short Norwegian date-time, otherwise as a short
        // date, whose time then reads as midnight. A parse failure returns null.
        aDateStr = aDateStr.trim();
        Locale lLocale = new Locale("no", "NO");
        DateFormat lDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, lLocale);
        DateFormat lDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, lLocale);

        Calendar lCal = Calendar.getInstance();

        Date lDate;
        try {
            if ( (aDateStr.indexOf(' ') != -1) || (aDateStr.indexOf('\t') != -1) ) {
                lDate = lDateTimeFormatter.parse(aDateStr);
            } else {
                lDate = lDateFormatter.parse(aDateStr);
            }
        } catch (ParseException e) {
            return null;
        }
        lCal.setTime(lDate);

        NumberFormat lFormat4 = new DecimalFormat("0000");
        NumberFormat lFormat2 = new DecimalFormat("00");
        // When the sara.database property equals sqlServer, ignoring case, the result is
        // yyyy-MM-dd HH:mm:ss. Otherwise it is a four-digit year followed by two-digit month, day,
        // hour, minute and second, joined by '-' and '.'.
        if (Props.getProperty("sara.database", "db2").equalsIgnoreCase("sqlServer")) {
            SimpleDateFormat form = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            return form.format(lCal.getTime());
        }
            return (lFormat4.format(lCal.get(Calendar.YEAR)) + '-' +
                    lFormat2.format(lCal.get(Calendar.MONTH) + 1) + '-' +
                    lFormat2.format(lCal.get(Calendar.DATE)) + '-' +
                    lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + '.' +
                    lFormat2.format(lCal.get(Calendar.MINUTE)) + '.' +
                lFormat2.format(lCal.get(Calendar.SECOND)));
    }

    /**
     * Konverter dato/tidspunkt som long-verdi.
     * @param aDateLong Datoen + tida.
     * @return Datoen + tida som streng.
     */
    static String convertDate(long aDateLong) {

        // Formats the instant in the default time zone in the same
        // year-month-day-hour.minute.second shape, without looking at the sara.database property.
        Calendar lCal = Calendar.getInstance();

        Date lDate;
        lDate = new Date(aDateLong);

        lCal.setTime(lDate);

        NumberFormat lFormat4 = new DecimalFormat("0000");
        NumberFormat lFormat2 = new DecimalFormat("00");

        return (lFormat4.format(lCal.get(Calendar.YEAR)) + '-' +
                lFormat2.format(lCal.get(Calendar.MONTH) + 1) + '-' +
                lFormat2.format(lCal.get(Calendar.DATE)) + '-' +
                lFormat2.format(lCal.get(Calendar.HOUR_OF_DAY)) + '.' +
                lFormat2.format(lCal.get(Calendar.MINUTE)) + '.' +
                lFormat2.format(lCal.get(Calendar.SECOND)));
    }

    /**
     * Hent ut liste over aktive marine anrop.
     * @param location  Posisjons-ID.
     * @return  Liste over anrop.
     */
    public List getActiveMarineCalls(int location)
    {
        try {
            // The call pattern comes from properties, with %UNASSIGNED% as default, and is handed
            // with the location to MarineCallStore. A failure is logged and yields an empty list.
            String pattern = Props.getProperty("sara.db.activecallpattern","%UNASSIGNED%");
            return mcStore.getActiveCalls(pattern, location);
        } catch (Exception e) {
            Log.printStackTrace(e);
            return new ArrayList();
        }
    }

    /**
     * Sett forventet ankomst for en ressurs.
     * @param operationId   Operasjons-ID
     * @param resourceId    Ressurs-ID
     * @param aEta  Forventet ankomst.
     */
    public void setResourceETA(String operationId, String resourceId, Date aEta)
    {
        // Delegates to ResourceDB with the shared connection.
        ResourceDB.setETA(operationId, resourceId, aEta, getConnection());
    }

    /**
     * Trekk ut operasjons-ID.
     * Returnerer delen før første punktum, med små bokstaver.
     *
     * @param ID    Fullstendig ID.
     * @return  Operasjons-ID, eller null hvis ID-en ikke inneholder punktum.
     */
    static String extractOperationID(String ID)
    {
        String opID = null;
        int p = ID.indexOf('.');
        if (p != -1)
        {
            // 'Op1.Res2' gives 'op1', while 'Op1' has no dot and gives null.
            opID = ID.toLowerCase().substring(0, p);
        }
        return opID;
    }
}
