/*
 * Before each test the database is cleared, the log files are removed and three operations are
 * stored through the Logger, with A and B at location 1 and C at location 2. The tests then run
 * the reporting and rebuild tools on that data and compare their output with literal values.
 * NormalizedStatusDB fills SARASTATUS in the report database with a column per fact. DBActionList
 * writes a semicolon-separated file for one year. DbBuildFromLog refills the cleared tables from
 * copied log files. Under feature set KR, marine calls go into MARINECALL and the active-list
 * reply. Property changes are reloaded into Props and undone in finally blocks.
 */
package no.welraria.hrs.sar.database;

import static no.welraria.hrs.sar.database.TestDb.op;
import static no.welraria.hrs.sar.database.TestDb.rows;
import static no.welraria.hrs.sar.database.TestDb.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import no.welraria.tools.FileUtils;
import no.welraria.tools.Props;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NormalizedStatusDB, DBActionList, DbBuildFromLog and marine calls, on the
 * operations stored by the server's Logger.
 */
public class DbToolsTest extends TestDb {

    /**
     * CALL is a marine call that is not tied to any operation. Its log is removed together with
     * those of the three operations.
     */
    private static final String A = op(21), B = op(22), C = op(23), CALL = "00100000000080001";

    /**
     * Holds the copied log tree for the rebuild test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Logger logger;

    @Before
    public void start() throws Exception {
        TestDb.clear();
        // Removing logs before the test as well as after it keeps files left by an interrupted run
        // from adding to this run's logs.
        TestDb.removeLogs(new String[] {A, B, C, CALL});
        logger = new Logger();
        send(logger, 65565, A, "ALL", TestDb.operation(A, 1, "Havbris", 3));
        send(logger, 65565, B, "ALL", TestDb.operation(B, 1, "Sjøstjerne", 7));
        // Unlike in DbRulesTest, C gets the value 1 here instead of NaN.
        send(logger, 65565, C, "ALL", TestDb.operation(C, 2, "Kvitøy", 1));
    }

    @After
    public void stop() {
        TestDb.removeLogs(new String[] {A, B, C, CALL});
    }

    @Test
    public void normalizedStatusHasARowPerAction() throws Exception {
        // Finishing B sets its fact 9, so B's end-time column is not null (FALSE) while A's is
        // (TRUE).
        send(logger, 65548, B, "ALL", TestDb.delete(B, -1));
        // With argument 1, only A and B, the two operations created at 1, get rows. The position
        // fact is split into LAT and LONG columns.
        NormalizedStatusDB.main(new String[] {"1"});
        String lSql = "select ID, F00000000000001005, F00000000000000015LAT, F00000000000000015LONG, F00000000000001001, "
                + "F00000000000000009 is null from SARASTATUS order by ID";
        assertEquals(Arrays.asList(A + "|Havbris|59.5|5.25|3.0|TRUE", B + "|Sjøstjerne|59.5|5.25|7.0|FALSE"),
                rows(TestDb.REPORT_URL, lSql));

        // a second run replaces the rows, and a new fact gets its column
        send(logger, 65547, A, "ALL", TestDb.update(A, "00000000000001005", 2, "",
                "<string_data string_val=\"Havbris\"/>", "<string_data string_val=\"Havbris II\"/>"));
        send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\">"
                + TestDb.fact("00000000000001008", "<str_fact value=\"God\"/>") + "</add_to_op></add>");
        // The second run must replace the earlier rows. Fact 1008, new since the first run, gets
        // its own column, and it is null for B.
        NormalizedStatusDB.main(new String[] {"1"});
        assertEquals(Arrays.asList(A + "|Havbris II|God", B + "|Sjøstjerne|null"),
                rows(TestDb.REPORT_URL, "select ID, F00000000000001005, F00000000000001008 from SARASTATUS order by ID"));
    }

    @Test
    public void actionListHasALinePerAction() throws Exception {
        // The tool writes to a file named after the year in the working directory, which the
        // finally block deletes.
        File lOut = new File("actions" + TestDb.YEAR + ".txt");
        System.setProperty("sara.list.year", TestDb.YEAR);
        Props.reload();
        try {
            DBActionList.main(new String[0]);
            String[] lLines = FileUtils.getStringFromFile(lOut).split("\r?\n");
            // Four lines: a header of column ids, a header of labels, and one line each for A and
            // B.
            assertEquals(4, lLines.length);
            assertTrue(lLines[0].startsWith("F_ID;F_00000000000000000;F_00000000000000003;F_00000000000000009;"
                    + "F_00000000000000015_lat;F_00000000000000015_long;F_00000000000001001;"));
            assertTrue(lLines[1].startsWith("\"ID\";\"F00000\";\"F00003\";\"Avsluttet\";\"F00015 (lat)\";\"F00015 (long)\""));
            // The number is written with a decimal comma (3,0), and the end-time field after the
            // date is empty because A is not finished.
            assertTrue(lLines[2], lLines[2].matches("\"" + A + "\";\"" + TestDb.YEAR + "-S-0021\";[0-9. :]+;;59.5;5.25;3,0;\"Fly\";\"Havbris\""));
            assertTrue(lLines[3].startsWith("\"" + B + "\";"));
        } finally {
            lOut.delete();
            System.clearProperty("sara.list.year");
            Props.reload();
        }
    }

    @Test
    public void databaseIsRebuiltFromTheLogFiles() throws Exception {
        send(logger, 65546, A, "ALL", TestDb.message(A, "00100000000080002", "Tauet inn"));
        send(logger, 65547, A, "ALL", TestDb.update(A, "00000000000001001", 0, "",
                "<num_data format=\"double\" num_val=\"3\"/>", "<num_data format=\"double\" num_val=\"4\"/>"));
        send(logger, 65548, B, "ALL", TestDb.delete(B, -1));
        send(logger, 65548, A + ".00000000000001004", "ALL", TestDb.delete(A + ".00000000000001004", 7));
        // The number of log entries for A before the rebuild, used at the end to check that the
        // original log is left unchanged.
        int lLogged = FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size();
        String lFacts = "select ID, FACTID, STRVAL, INTVAL, FLOATVAL, FLOATVAL2, DATETIMEVAL, OWNER, PRACTICE from FACT "
                + "where FACTID<>'00000000000000009' order by ID, FACTID, INTVAL";
        // The FACT rows (fact 9 left out of the query) and the MSG rows are recorded now, and the
        // rebuilt database must give the same lists.
        List<String> lBefore = rows(lFacts);
        List<String> lMsgs = rows("select * from MSG");

        File lDir = tmp.newFolder("log");
        FileUtils.copyFile(TestDb.logFile(A), new File(lDir, "1/" + A + ".xml"), true, true);
        // A finished operation's log is taken from, and copied into, a folder for finished
        // operations under the year.
        FileUtils.copyFile(TestDb.finishedFile(B), new File(lDir, "1/AvsluttedeHendelser/" + TestDb.YEAR + "/" + B + ".xml"), true, true);
        FileUtils.copyFile(TestDb.logFile(C), new File(lDir, "1/" + C + ".xml"), true, true);
        // The tables are emptied, so everything found afterwards must come from the copied logs.
        TestDb.clear();
        new DbBuildFromLog(lDir.getPath());
        assertEquals(lBefore, rows(lFacts));
        assertEquals(lMsgs, rows("select * from MSG"));
        assertEquals(Arrays.asList("3"), rows("select count(distinct ID) from FACT"));
        // The rebuild reads the copies in the temporary folder and must add nothing to A's
        // original log.
        assertEquals(lLogged, FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size());
    }

    @Test
    public void marineCallsAreStoredAndListedWhileActive() throws Exception {
        // The marine-call behaviour checked here is tested with feature set KR switched on.
        System.setProperty("sara.featureset", "KR");
        Props.reload();
        try {
            // An active-list request subscribed to location 1. The lists below are read from its
            // reply.
            String lActive = "<get_act_op><subscribe_to><list><list_el value=\"1\"/></list></subscribe_to></get_act_op>";
            // A call sent on its own is stored with a null OWNER. The call sent inside A is stored
            // under A.id with OWNER A.
            send(logger, 65546, CALL, "ALL", "<add datetime_data=\"" + TestDb.T + "\">" + call(CALL, "Unhandled") + "</add>");
            send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\">"
                    + call("00100000000080003", "Acknowledged") + "</add_to_op></add>");
            assertEquals(Arrays.asList(CALL + "|null|Unhandled|59.2|5.1|257123450",
                    A + ".00100000000080003|" + A + "|Acknowledged|59.2|5.1|257123450"),
                    rows("select ID, OWNER, STATE, LAT, LONG, MMSI from MARINECALL order by ID"));
            // the calls not tied to an operation come last in the active list of each location
            List lList = (List) send(logger, 65568, "client", "DB", lActive);
            // The next-to-last element of the reply holds the calls not tied to an operation,
            // which is why the call inside A is missing from it.
            String lCalls = (String) lList.get(lList.size() - 2);
            assertTrue(lCalls, lCalls.contains("id=\"" + CALL + "\"") && lCalls.contains("state=\"Unhandled\""));
            assertFalse(lCalls.contains("00100000000080003"));

            // A type-9 update with the old and the new call content changes only the stored STATE,
            // here to Acknowledged.
            send(logger, 65547, CALL, "ALL", "<update datetime_data=\"" + TestDb.T + "\"><update_object id=\"" + CALL
                    + "\" origId=\"" + CALL + "\" fact_type=\"9\" field=\"\">" + call(CALL, "Unhandled")
                    + call(CALL, "Acknowledged") + "</update_object></update>");
            assertEquals(Arrays.asList("Acknowledged"), rows("select STATE from MARINECALL where ID='" + CALL + "'"));
            // Deleting the call keeps its row but sets STATE to Deleted, and the call then drops
            // out of the active list.
            send(logger, 65548, CALL, "ALL", TestDb.delete(CALL, 9));
            assertEquals(Arrays.asList("Deleted"), rows("select STATE from MARINECALL where ID='" + CALL + "'"));
            lList = (List) send(logger, 65568, "client", "DB", lActive);
            assertFalse(((String) lList.get(lList.size() - 2)).contains(CALL));
        } finally {
            System.clearProperty("sara.featureset");
            Props.reload();
        }
    }

    private static String call(String anId, String aState) {
        // Builds a marine-call fact that has fixed position, MMSI and name, the given state, and
        // the current time as callTime.
        return TestDb.fact(anId, "<fact_marine_call lat_value=\"59.2\" long_value=\"5.1\" MMSI=\"257123450\" callSign=\"LM1234\" "
                + "name=\"Havbris\" state=\"" + aState + "\" distressType=\"Sinking\" responsible=\"1\" callTime=\""
                + System.currentTimeMillis() + "\"/>");
    }
}
