/*
 * Drives the server's Logger through the call HRSserver makes (via TestDb.send) and checks the
 * results in three places: rows in the in-memory database, the operation log files and the reply
 * objects. Every test starts from a cleared database holding two published operations, A and B, at
 * location 1. The log files of A, B and ADM3 are removed before and after each test, so each
 * active log starts with the single add written by start(). Settings changed through system
 * properties are cleared and reloaded in finally blocks, so later tests see the database again.
 */
package no.welraria.hrs.sar.database;

import static no.welraria.hrs.sar.database.TestDb.delete;
import static no.welraria.hrs.sar.database.TestDb.docs;
import static no.welraria.hrs.sar.database.TestDb.op;
import static no.welraria.hrs.sar.database.TestDb.rows;
import static no.welraria.hrs.sar.database.TestDb.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server's Logger on an in-memory H2 with the shipped schema, fed the messages as
 * HRSserver hands them over; log files under the server home's log folder.
 */
public class LoggerTest extends TestDb {

    /**
     * A and B are op(1) and op(2), 17-digit ids in the test number range; ADM3 is the container
     * the message test files its messages under at location 3.
     */
    private static final String A = op(1), B = op(2);
    private static final String ADM3 = IDHelper.getMessagesID(12, 3);

    private Logger logger;

    @Before
    public void start() throws Exception {
        // The tables are cleared and old log files removed before the Logger is created and the
        // operations are sent, so every test sees exactly these two operations and one add
        // document in each log file.
        TestDb.clear();
        TestDb.removeLogs(new String[] {A, B, ADM3});
        logger = new Logger();
        send(logger, 65565, A, "ALL", TestDb.operation(A, 1, "Havbris", 3));
        send(logger, 65565, B, "ALL", TestDb.operation(B, 1, "Sjøstjerne", 7));
    }

    @After
    public void stop() {
        // Log files live on disk, outside the in-memory database, so they are removed here as well
        // as in start().
        TestDb.removeLogs(new String[] {A, B, ADM3});
    }

    @Test
    public void storesAndLogsPublishedChanges() throws Exception {
        send(logger, 65546, A, "ALL", TestDb.message(A, "00100000000050001", "Tauet inn"));
        send(logger, 65547, A, "ALL", TestDb.update(A, "00000000000001005", 2, "",
                "<string_data string_val=\"Havbris\"/>", "<string_data string_val=\"Havbris II\"/>"));
        // Sent with the fact's own id (operation id, a dot, fact id) as sender and object, this
        // removes that one fact, unlike the type -1 finish below.
        send(logger, 65548, A + ".00000000000001004", "ALL", delete(A + ".00000000000001004", 7));
        assertEquals(Arrays.asList("Havbris II"), rows("select STRVAL from FACT where ID='" + A + "' and FACTID='00000000000001005'"));
        assertEquals(0, rows("select * from FACT where FACTID='00000000000001004' and ID='" + A + "'").size());
        assertEquals(Arrays.asList("00100000000050001|" + A + "|Tauet inn"), rows("select ID, OWNER, STRVAL from MSG"));
        // Four documents: the add from start(), then the message, the update and the delete.
        assertEquals(4, FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size());

        // Type -1 finishes A, so its active log file must be gone afterwards.
        send(logger, 65548, A, "ALL", delete(A, -1));
        assertFalse(TestDb.logFile(A).exists());
        // the finish message is added to the log, and the end time to the finished fact
        assertEquals(5, FileUtils.getXmlDocsForFile(TestDb.finishedFile(A)).size());
        assertEquals(1, rows("select * from FACT where ID='" + A + "' and FACTID='00000000000000009' and DATETIMEVAL is not null").size());
    }

    @Test
    public void activeFinishedReopenedAndMergedOperations() throws Exception {
        // Asks for the active operations of location 1; the answer is a list of XML strings,
        // counted with docs() because other operations may be in the log folder.
        String lList = "<get_act_op><subscribe_to><list><list_el value=\"1\"/></list></subscribe_to></get_act_op>";
        String[] lBoth = {A, B};
        assertEquals(2, docs(send(logger, 65568, "client", "DB", lList), lBoth));
        send(logger, 65548, B, "ALL", delete(B, -1));
        assertEquals(1, docs(send(logger, 65568, "client", "DB", lList), lBoth));
        assertEquals(1, docs(send(logger, 65568, "client", "DB", lList), new String[] {A}));

        String lGet = "<get_op id=\"" + B + "\"/>";
        // Fetching finished B returns its log as a list of two documents, the add and the finish;
        // asking from B itself gives the identical list.
        List lFinished = (List) send(logger, 65560, "client", "DB", lGet);
        assertEquals(2, lFinished.size());
        assertTrue(((String) lFinished.get(1)).contains("Hendelse avsluttet"));
        assertEquals(lFinished, send(logger, 65562, B, "DB", lGet));

        // Called directly rather than through send, because the test needs the reply's
        // distribution flag as well as its object. Reopening answers with one document more than
        // the finished log and recreates the active log file.
        HRSReplyMsg lReopened = logger.incommingServerMsg(65570, B, "DB", TestDb.doc(lGet), false, 1, true);
        assertTrue(lReopened.shallDistr());
        assertEquals(3, ((List) lReopened.getObj()).size());
        assertTrue(TestDb.logFile(B).exists());
        // The end time is cleared again; rows() shows a null column as the text "null", because
        // StringBuffer.append of a null String writes those four letters.
        assertEquals(Arrays.asList("null"), rows("select DATETIMEVAL from FACT where ID='" + B + "' and FACTID='00000000000000009'"));

        // B merged into A: status 1 logs the merge in A, status 0 finishes B
        String lMerge = "<merge fromId=\"" + B + "\" toId=\"" + A + "\" datetime_data=\"" + TestDb.T + "\" status=\"";
        send(logger, 65563, A, "ALL", lMerge + "1\"/>");
        send(logger, 65563, B, "ALL", lMerge + "0\"/>");
        // A's log now holds two documents, its add and the merge entry.
        assertEquals(2, FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size());
        assertTrue(TestDb.finishedFile(B).exists());
    }

    @Test
    public void activeOperationsWithoutDatabase() throws Exception {
        // Both properties are set and Props reloaded before the Logger is constructed, so the new
        // Logger is built under these settings.
        System.setProperty("sara.runserver.nodb", "true");
        System.setProperty("sara.featureset", "KR");
        no.welraria.tools.Props.reload();
        try {
            Object lRes = send(new Logger(), 65568, "client", "DB", "<get_act_op><subscribe_to><list><list_el value=\"1\"/></list></subscribe_to></get_act_op>");
            assertEquals(2, docs(lRes, new String[] {A, B}));
        } finally {
            System.clearProperty("sara.runserver.nodb");
            System.clearProperty("sara.featureset");
            no.welraria.tools.Props.reload();
        }
    }

    @Test
    public void searchIsAnsweredWithResults() throws Exception {
        // One condition, field 00000000000001005 beginning with "Hav": of the two names, Havbris
        // and Sjøstjerne, only A's matches, so one result with dn A is expected.
        String lSearch = "<search andoperator=\"yes\"><attribute attName=\"00000000000001005\" operator=\"begynner med\" "
                + "value=\"Hav\" itemType=\"0\"/><result_attribute value=\"00000000000001005\"/></search>";
        Element lRes = ((Document) send(logger, 65555, "client", "DB", lSearch)).getDocumentElement();
        assertEquals("search_result_res", lRes.getNodeName());
        assertEquals(A, ((Element) lRes.getElementsByTagName("result").item(0)).getAttribute("dn"));
        assertEquals(1, lRes.getElementsByTagName("result").getLength());

        // an unknown field: no hits and an error message
        lRes = ((Document) send(logger, 65555, "client", "DB",
                lSearch.replace("00000000000001005\" operator", "99999999999999999\" operator"))).getDocumentElement();
        assertEquals(0, lRes.getElementsByTagName("result").getLength());
        assertEquals("Faktapunkt ikke funnet i database.", lRes.getAttribute("error"));
    }

    @Test
    public void operatorsLogOnAndOff() throws Exception {
        // ola logs on at T and kari at T+1000 at location 1; the third message logs kari off by
        // ola at T+60000, with on_date 0.
        send(logger, 65573, "client", "DB", "<operator_log operator=\"ola\" role=\"vakt\" logged_off_by=\"\" on_date=\"" + TestDb.T + "\" off_date=\"0\" location=\"1\"/>");
        send(logger, 65573, "client", "DB", "<operator_log operator=\"kari\" role=\"vakt\" logged_off_by=\"\" on_date=\"" + (TestDb.T + 1000) + "\" off_date=\"0\" location=\"1\"/>");
        send(logger, 65573, "client", "DB", "<operator_log operator=\"kari\" role=\"\" logged_off_by=\"ola\" on_date=\"0\" off_date=\"" + (TestDb.T + 60000) + "\" location=\"1\"/>");
        // Without a period (null second element) the answer has three entries. With the period T
        // to T+30000 it has four, the last naming ola as the one who logged kari off, although
        // that log-off at T+60000 lies after the period's end.
        List lNow = (List) send(logger, 65574, "client", "DB", new Pair(Integer.valueOf(1), null));
        assertEquals(3, lNow.size());
        assertEquals(Boolean.TRUE, lNow.get(1));
        assertEquals("ola", ((OperatorLogItem) lNow.get(2)).getOperator());
        List lPeriod = (List) send(logger, 65574, "client", "DB", new Pair(Integer.valueOf(1),
                Arrays.asList(Long.valueOf(TestDb.T), Long.valueOf(TestDb.T + 30000))));
        assertEquals(4, lPeriod.size());
        assertEquals("ola", ((OperatorLogItem) lPeriod.get(3)).getLoggedOffBy());
    }

    @Test
    public void messagesAreListedAndRemoved() throws Exception {
        // Both messages are filed under ADM3 and then listed for location 3, the location the list
        // request names.
        send(logger, 65546, ADM3, "ALL", TestDb.message(ADM3, "00300000000050001", "Vaktskifte"));
        send(logger, 65546, ADM3, "ALL", TestDb.message(ADM3, "00300000000050002", "Prøve"));
        String lList = "<get_messages><subscribe_to><list><list_el value=\"3\"/></list></subscribe_to></get_messages>";
        assertEquals(2, ((List) send(logger, 65589, "client", "DB", lList)).size());
        // Removing one message by id, location and container leaves only the other in the list.
        send(logger, 65579, "client", "ALL", "<removemessage id=\"00300000000050002\" location=\"3\" containerId=\"" + ADM3 + "\"/>");
        List lLeft = (List) send(logger, 65589, "client", "DB", lList);
        assertEquals(1, lLeft.size());
        assertTrue(((String) lLeft.get(0)).contains("Vaktskifte"));
        // Logger.main takes the same three values (id, location, container) as arguments and
        // removes the remaining message.
        Logger.main(new String[] {"00300000000050001", "3", ADM3});
        assertEquals(0, ((List) send(logger, 65589, "client", "DB", lList)).size());
    }

    @Test
    public void changesWhileTheDatabaseIsStoppedAreStoredAfterTheStart() throws Exception {
        // The embedded broker is started before the database is shut down. It is stopped only
        // after the Logger is shut down, in finally, so a failed assertion does not leave it
        // running.
        EmbeddedBroker.start();
        try {
            send(logger, 65583, "SHUTDOWN", "DB", "<db_shutdown/>");
            send(logger, 65547, A, "ALL", TestDb.update(A, "00000000000001005", 2, "",
                    "<string_data string_val=\"Havbris\"/>", "<string_data string_val=\"Havbris III\"/>"));
            send(logger, 65548, B, "ALL", delete(B, -1));
            // While the database is stopped, the update is not in the table yet, but A's log file
            // already has both the add and the update.
            assertEquals(Arrays.asList("Havbris"), rows("select STRVAL from FACT where ID='" + A + "' and FACTID='00000000000001005'"));
            assertEquals(2, FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size());
            // After the start, the held update reaches the table, and A's log still has two
            // documents, so the start adds nothing to the log.
            send(logger, 65584, "SHUTDOWN", "DB", "<db_startup/>");
            assertEquals(Arrays.asList("Havbris III"), rows("select STRVAL from FACT where ID='" + A + "' and FACTID='00000000000001005'"));
            // the finish is stored although its log file was moved before the start
            assertEquals(1, rows("select * from FACT where ID='" + B + "' and FACTID='00000000000000009' and DATETIMEVAL is not null").size());
            assertEquals(2, FileUtils.getXmlDocsForFile(TestDb.logFile(A)).size());
        } finally {
            logger.shutDown();
            EmbeddedBroker.stop();
        }
    }
}
