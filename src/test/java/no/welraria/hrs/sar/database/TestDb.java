/*
 * Shared base of the database tests. Its class-level setup points the server's settings at an
 * in-memory H2 database, loaded with the schema script, and at a second in-memory report database,
 * then clears the status tables. The static helpers build the XML messages the tests send and hand
 * them to a Logger through the call HRSserver makes. Other helpers read query results back as text
 * and locate or delete the test operations' log files. All message timestamps are offsets from one
 * time T, so adds, updates and deletes stay in that order.
 */
package no.welraria.hrs.sar.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.Props;
import no.welraria.tools.XmlTool;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.w3c.dom.Document;

/**
 * Test support: the status database as an in-memory H2 with the shipped schema (the report
 * database beside it), the client messages the tests start from, table rows as text, and removal of
 * the log files of the test operations.
 */
abstract class TestDb {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections each helper
     * opens and closes; INIT runs the schema script when a connection opens, and NON_KEYWORDS lets
     * VALUE be used as a name.
     */
    static final String URL = "jdbc:h2:mem:sara-test;MODE=DB2;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:sara-schema.sql'";
    /**
     * The report database gets no schema script.
     */
    static final String REPORT_URL = "jdbc:h2:mem:sara-test-rapport;MODE=DB2;DB_CLOSE_DELAY=-1";
    static final String YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    /**
     * One hour before class loading; messages use T, T+60000 and T+120000, so their times lie in
     * the past in the order add, update, delete.
     */
    static final long T = System.currentTimeMillis() - 3600000L;

    /** Operation n of this year at location 1, in a number range kept for these tests. */
    static String op(int n) {
        // Three digits of location, four of year, then 999990 and n as four digits: op(1) is "001"
        // + YEAR + "9999900001", 17 characters in all.
        return "001" + YEAR + "999990" + String.format("%04d", Integer.valueOf(n));
    }

    @BeforeClass
    public static void startDb() throws Exception {
        System.setProperty("sara.database.url", URL);
        System.setProperty("sara.report.database.url", REPORT_URL);
        Props.reload();
        clear();
    }

    @AfterClass
    public static void stopDb() {
        System.clearProperty("sara.database.url");
        System.clearProperty("sara.report.database.url");
        Props.reload();
    }

    static Connection connect(String aUrl) throws Exception {
        return DriverManager.getConnection(aUrl, Props.getProperty("sara.database.auth"),
                Props.getProperty("sara.database.password"));
    }

    /**
     * Empties the seven status tables but keeps the schema; the report database is not touched.
     */
    static void clear() throws Exception {
        Connection lCon = connect(URL);
        Statement lSt = lCon.createStatement();
        String[] lTables = {"FACTSET", "FACT", "FACTCOMBO", "MSG", "WATCHLOG", "MARINECALL", "ATTRIBUTE"};
        for (int i = 0; i < lTables.length; i++) {
            lSt.execute("delete from " + lTables[i]);
        }
        lCon.close();
    }

    /** Each row of the query as its columns joined with '|'. */
    static List<String> rows(String aSql) throws Exception {
        return rows(URL, aSql);
    }

    /**
     * A null column comes out as the text "null"; a three-column row reads like
     * "00100000000050001|<owner>|Tauet inn".
     */
    static List<String> rows(String aUrl, String aSql) throws Exception {
        Connection lCon = connect(aUrl);
        ResultSet lRs = lCon.createStatement().executeQuery(aSql);
        List<String> lRows = new ArrayList<String>();
        int lCols = lRs.getMetaData().getColumnCount();
        while (lRs.next()) {
            StringBuffer lRow = new StringBuffer();
            for (int i = 1; i <= lCols; i++) {
                lRow.append(i > 1 ? "|" : "").append(lRs.getString(i));
            }
            lRows.add(lRow.toString());
        }
        lCon.close();
        return lRows;
    }

    static File logFile(String anId) {
        // The folder is the location as a plain number, so an id starting "001" maps to LOG_DIR +
        // "1/" + id + ".xml".
        return new File(Const.LOG_DIR + Integer.parseInt(anId.substring(0, 3)) + "/" + anId + ".xml");
    }

    static File finishedFile(String anId) {
        // Finished logs are looked for under location folder 1 and the current year, whatever the
        // id.
        return new File(Const.LOG_DIR + "1/AvsluttedeHendelser/" + YEAR + "/" + anId + ".xml");
    }

    static void removeLogs(String[] anIds) {
        for (int i = 0; i < anIds.length; i++) {
            // File.delete returns false for a missing file, so ids without logs pass without
            // error.
            logFile(anIds[i]).delete();
            finishedFile(anIds[i]).delete();
        }
    }

    /** What the server's Logger answers to a message, as HRSserver hands it over. */
    static Object send(Logger aLogger, int aType, String aSender, String aReceiver, Object aMsg) throws Exception {
        // Strings are parsed to a DOM document first; any other payload, such as the Pair in the
        // operator log test, is passed as it is. The three trailing arguments are the same in
        // every call.
        HRSReplyMsg lReply = aLogger.incommingServerMsg(aType, aSender, aReceiver,
                aMsg instanceof String ? XmlTool.getXmlDocFromString((String) aMsg) : aMsg, false, 1, true);
        return lReply.getObj();
    }

    static String fact(String anId, String aBody) {
        // The label is F plus the last five digits: "00000000000001005" gets "F01005".
        return "<fact id=\"" + anId + "\" label=\"F" + anId.substring(12) + "\" pos1=\"0\" pos2=\"0\" comp=\"n\" "
                + "relTo=\"\" edit=\"y\">" + aBody + "</fact>";
    }

    /** An operation as the factory publishes it (65565), with one fact of each stored type. */
    static String operation(String anId, int aState, String aName, double aNum) {
        // Fact 00000000000000000 gets the year digits of the id, "-S-" and its last four digits,
        // so op(1) gives YEAR + "-S-0001".
        return "<add datetime_data=\"" + T + "\"><operation id=\"" + anId + "\" state=\"" + aState
                + "\" creator=\"test\" datetime_data=\"" + T + "\">"
                + fact("00000000000000000", "<str_fact value=\"" + anId.substring(3, 7) + "-S-" + anId.substring(13) + "\"/>")
                + fact("00000000000000003", "<date_fact value=\"" + T + "\"/>")
                + fact("00000000000000015", "<loc_fact lat_value=\"59.5\" long_value=\"5.25\"/>")
                + fact("00000000000001001", "<num_fact value=\"" + aNum + "\" min=\"0\" max=\"100\" antdec=\"0\"/>")
                + fact("00000000000001002", "<combo_fact selectedItem=\"Fly\"><combo_el>Båt</combo_el>"
                        + "<combo_el>Fly</combo_el></combo_fact>")
                + fact("00000000000001003", "<list_fact><list_el>Radio</list_el><list_el>VHF</list_el></list_fact>")
                + fact("00000000000001004", "<text_fact value=\"Motorstopp ved " + aName + "\"/>")
                + fact("00000000000001005", "<str_fact value=\"" + aName + "\"/>")
                + fact("00000000000001006", "<fact_area name=\"Område\"><position_occurrence lat=\"59.1\" long=\"4.8\"/>"
                        + "<position_occurrence lat=\"59.2\" long=\"4.9\"/></fact_area>")
                + "</operation></add>";
    }

    /** A change as a client publishes it (65547). */
    static String update(String anId, String aFact, int aType, String aField, String aFrom, String aTo) {
        // The object id is operation id, dot, fact id, with the fact id again as origId; aFrom and
        // aTo are inserted one after the other.
        return "<update datetime_data=\"" + (T + 60000) + "\"><update_object id=\"" + anId + "." + aFact + "\" origId=\""
                + aFact + "\" fact_type=\"" + aType + "\" field=\"" + aField + "\">" + aFrom + aTo
                + "</update_object></update>";
    }

    /** A delete of an object, or with type -1 the finish of an operation (65548). */
    static String delete(String anId, int aType) {
        return "<delete datetime_data=\"" + (T + 120000) + "\"><delete_object id=\"" + anId + "\" type=\"" + aType
                + "\" field=\"\" comment=\"\"/></delete>";
    }

    static String message(String anOwner, String anId, String aText) {
        return "<add datetime_data=\"" + T + "\"><add_to_op id=\"" + anOwner + "\"><message id=\"" + anId + "\" origId=\"" + anId
                + "\" from=\"Skøyta\" to=\"HRS\" given_time=\"" + T + "\" start_time=\"" + T + "\" registered_time=\""
                + T + "\" type=\"0\"><message_body>" + aText + "</message_body></message></add_to_op></add>";
    }

    /** The number of documents in the list that name one of the ids (other operations may be in the log folder). */
    static int docs(Object aList, String[] anIds) {
        // A document naming several of the ids is counted once, because of the break; the list's
        // elements must be Strings.
        int lNum = 0;
        for (Object lDoc : (List) aList) {
            for (int i = 0; i < anIds.length; i++) {
                if (((String) lDoc).contains("id=\"" + anIds[i] + "\"")) {
                    lNum++;
                    break;
                }
            }
        }
        return lNum;
    }

    static Document doc(Object aString) throws Exception {
        return XmlTool.getXmlDocFromString((String) aString);
    }
}
