/*
 * Starts an embedded broker once per class with the database switched off through a system
 * property, then for each test builds a fresh HRSserver and a client HRSMsgExchange subscribed to
 * location 1. The client collects direct replies and location publications in an Inbox, and the
 * tests wait on it by message type and read the payload from index 3 of the delivered array. Log
 * files the server may write for location 1, and the shutdown file, are collected in a list and
 * deleted after each test so runs do not see each other's leftovers. The property is set and Props
 * reloaded before any HRSserver is built, and teardown closes the client before stopping the
 * server.
 */
package no.welraria.hrs.sar.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import no.welraria.hrs.sar.comm.HRSMsg;
import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.database.Logger;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Props;
import no.welraria.tools.XmlTool;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HRSserver in-process on an embedded broker (database off), a client through
 * HRSMsgExchange, and the relay's rules: reply or publish, reply queue, text or object, TOLOG.
 */
public class HRSserverTest {

    /** An operation id at location 1 used for the factory services; its log is removed after. */
    private static final String OP = "00120269999999999";

    /**
     * Recreated for each test; a test that stops the server itself or hands it to another thread
     * sets this to null so teardown does not stop it a second time.
     */
    private HRSserver server;
    /**
     * Receives what the client gets; next(type) waits for a message of that type and returns an
     * array whose index 3 is the payload.
     */
    private EmbeddedBroker.Inbox inbox;
    private HRSMsgExchange client;
    /**
     * Files that a test expects the server may create; each is deleted in teardown, and
     * File.delete just returns false for one that was never written.
     */
    private List<File> made = new ArrayList<File>();

    @BeforeClass
    public static void startBroker() throws Exception {
        // The broker is started first because every connection in these tests goes to it, and the
        // nodb property is set before Props.reload so each server built later reads it.
        EmbeddedBroker.start();
        System.setProperty("sara.runserver.nodb", "true");
        Props.reload();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Clearing the property and reloading Props gives later test classes in the same JVM the
        // normal settings again.
        EmbeddedBroker.stop();
        System.clearProperty("sara.runserver.nodb");
        Props.reload();
    }

    @Before
    public void start() throws Exception {
        server = new HRSserver();
        inbox = new EmbeddedBroker.Inbox();
        client = new HRSMsgExchange(true, inbox);
        // Subscribing to location 1 lets publications to that location reach the inbox as well as
        // direct replies, which several tests rely on to see distributed answers.
        client.subscribe(Integer.valueOf(1));
        client.startReceive(null);
        // Registered up front because factoryServices and relayRules make the server write the log
        // of OP.
        made.add(log(OP));
    }

    @After
    public void stop() {
        client.shutDownJMSConnection();
        // Null when the test has already stopped the server or passed it to its own thread.
        if (server != null) {
            server.stop();
        }
        for (File lFile : made) {
            lFile.delete();
        }
    }

    private static File log(String anOpId) {
        // One XML log per operation id under the location's folder, here always location 1.
        return new File(Const.LOG_DIR + "1/" + anOpId + ".xml");
    }

    private static Document doc(String aXml) throws Exception {
        return XmlTool.getXmlDocFromString(aXml);
    }

    private static Element root(Object[] aMsg) {
        // Takes the payload at index 3 of a received message and treats it as an XML Document.
        return ((Document) aMsg[3]).getDocumentElement();
    }

    /** Waits up to five seconds for the server to write a file (it is there, empty, before its text). */
    private static boolean appears(File aFile) throws InterruptedException {
        // File.length is 0 both for a missing file and for one still empty, so the loop covers
        // both; 50 rounds of 100 ms make up the wait, and it returns as soon as the length is
        // positive.
        for (int i = 0; i < 50 && aFile.length() == 0; i++) {
            Thread.sleep(100);
        }
        return aFile.length() > 0;
    }

    /** HRS_ALIVE is answered; the shutdown file stops the server, which tells every location. */
    @Test
    public void answersAliveAndStopsOnShutdownFile() throws Exception {
        // The answer is looked for under the same type that was sent.
        client.sendMessage(65576, "ALIVE", "DB", Integer.valueOf(65576), -1, false);
        assertEquals("alive", inbox.next(65576)[3]);

        // The file is in place before run() starts, so it is already there whenever the server
        // looks for it.
        File lShutDown = new File(Const.SERVERHOME_DIR, "servershutdown.txt");
        assertTrue(lShutDown.createNewFile());
        made.add(lShutDown);
        // The server is kept in a final local for the thread, and the field is nulled so teardown
        // does not stop it again once run() has shut it down.
        final HRSserver lServer = server;
        server = null;
        Thread lRun = new Thread(new Runnable() {
            public void run() {
                lServer.run();
            }
        });
        // A daemon thread cannot keep the JVM alive if run() does not return.
        lRun.setDaemon(true);
        lRun.start();
        // The farewell arrives as type 65581 through the location-1 subscription.
        assertEquals("Server stengt ned", inbox.next(65581)[3]);
        Thread.sleep(1000);                             // lets the server close its connections
    }

    /** The create_op message gives a new operation (check list alarms from their delays), published to its location and logged; an unknown type is answered to the requester only. */
    @Test
    public void createsOperation() throws Exception {
        client.sendMessage(65564, "klient1", "FACTORY",
            doc("<create_op datetime_data=\"1\" location=\"1\" op_type=\"Leteaksjon\" creator=\"klient1\" state=\"0\"/>"), 1);
        Object[] lNew = inbox.next(65565);
        String lId = (String) lNew[1];
        // Registered at once, so the new operation's log is removed even if an assertion below
        // fails.
        made.add(log(lId));
        Element lOp = (Element) root(lNew).getElementsByTagName("operation").item(0);
        assertEquals(lId, lOp.getAttribute("id"));
        // The visible id fact must be the formatted form of the raw id carried at index 1 of the
        // message.
        assertEquals(IDHelper.formatOperationID(lId), ((Element) lOp.getElementsByTagName("str_fact").item(0)).getAttribute("value"));
        assertEquals(2, lOp.getElementsByTagName("check_el").getLength());
        long lAlarm = Long.parseLong(((Element) lOp.getElementsByTagName("datetime_data").item(0)).getAttribute("date_val"));
        // The alarm is compared with now plus 30 minutes, 1 800 000 ms, allowing one minute either
        // way; an alarm at creation time T plus 1 800 000 differs by only the few milliseconds the
        // test took.
        assertTrue(Math.abs(lAlarm - System.currentTimeMillis() - 30 * 60000) < 60000);   // 30 minutes after creation
        assertTrue(appears(log(lId)));
        assertTrue(FileUtils.getStringFromFile(log(lId)).contains("id=\"" + lId + "\""));

        client.sendMessage(65564, "klient1", "FACTORY",
            doc("<create_op datetime_data=\"1\" location=\"1\" op_type=\"Ukjent\" creator=\"klient1\" state=\"0\"/>"), 1);
        // The error for the unknown type comes back on the request's own type 65564 and is not
        // published.
        assertTrue(((String) inbox.next(65564)[3]).contains("Ukjent"));
    }

    /** Ids and configuration files are answered to the requester; a type change, new objects and resource facts are published to the operation's location. */
    @Test
    public void factoryServices() throws Exception {
        client.sendMessage(65558, "klient1", "FACTORY", doc("<get_id id_type=\"id_type_object\" location=\"1\"/>"), 1);
        // An object id is checked as 17 digits beginning with 0010000.
        assertTrue(root(inbox.next(65558)).getAttribute("id").matches("0010000\\d{10}"));

        // Each space in lDates becomes =\"0\" plus a space, so summary_fact_map_date facts_date
        // turns into summary_fact_map_date="0" facts_date="0"; with every date at zero the full
        // configuration is expected.
        String lDates = "summary_fact_map_date facts_date op_type_list_date res_att_fact_map_date search_res_fact_att_date "
            + "res_header_fact_att_date search_op_fact_date search_name_fact_date object_types_date ";
        client.sendMessage(65550, "klient1", "FACTORY", doc("<get_config location=\"1\" " + lDates.replace(" ", "=\"0\" ") + "/>"), 1);
        Element lAdm = root(inbox.next(65550));
        assertEquals("remote", lAdm.getAttribute("type"));
        assertEquals(1, lAdm.getElementsByTagName("operation_types").getLength());
        assertEquals(1, lAdm.getElementsByTagName("object_types").getLength());
        // Nine children, as many as the date attributes sent.
        assertEquals(9, lAdm.getChildNodes().getLength());
        // Dates a minute ahead of now are treated as newer than any stored configuration, so the
        // second answer has no children; this request also carries no location attribute.
        String lLater = "=\"" + (System.currentTimeMillis() + 60000) + "\" ";
        client.sendMessage(65550, "klient1", "FACTORY", doc("<get_config " + lDates.replace(" ", lLater) + "/>"), 1);
        assertEquals(0, root(inbox.next(65550)).getChildNodes().getLength());

        // Sent with OP as sender; the new type is published on 65552 and not answered on 65551.
        client.sendMessage(65551, OP, "FACTORY", doc("<change id=\"" + OP + "\" op_type=\"Ambulanse\"/>"), 1);
        assertEquals("Ambulanse", root(inbox.next(65552)).getAttribute("newOpType"));

        // The add, new and add_to_resource requests below are all answered by a publication of
        // type 65546 to the location.
        client.sendMessage(65571, OP, "FACTORY", doc("<add><create_object type=\"Person\" name=\"Ola\"/></add>"), 1);
        Element lObject = (Element) root(inbox.next(65546)).getElementsByTagName("object").item(0);
        assertEquals("Person", lObject.getAttribute("objectType"));
        assertEquals("Ola", ((Element) lObject.getElementsByTagName("str_fact").item(0)).getAttribute("value"));

        // The object is sent without an id and comes back with one assigned in the object-id form.
        client.sendMessage(65566, OP, "FACTORY", doc("<new id=\"" + OP + "\"><object objectType=\"Person\" pos=\"1\"/></new>"), 1);
        lObject = (Element) root(inbox.next(65546)).getElementsByTagName("object").item(0);
        assertTrue(lObject.getAttribute("id").matches("0010000\\d{10}"));

        client.sendMessage(65577, OP, "FACTORY",
            doc("<add_to_resource id=\"r1\"><resTemp id=\"00000000000000018\" value=\"Skøyte\"/></add_to_resource>"), 1);
        Element lRes = (Element) root(inbox.next(65546)).getElementsByTagName("add_to_res").item(0);
        assertEquals("r1", lRes.getAttribute("id"));
        assertEquals("Skøyte", ((Element) lRes.getElementsByTagName("str_fact").item(0)).getAttribute("value"));
    }

    /**
     * The relay answers to the queue named in CMR_REPLYQUEUE_NAME before JMSReplyTo, a document as
     * text and anything else as an HRSMsg object; a change without TOLOG is logged, one with TOLOG
     * false is not.
     */
    @Test
    public void relayRules() throws Exception {
        // create=false connects to the in-VM broker the class started without creating another;
        // trusting all packages lets an ObjectMessage carry an HRSMsg.
        ActiveMQConnectionFactory lFactory = new ActiveMQConnectionFactory("vm://sara-test?create=false");
        lFactory.setTrustAllPackages(true);
        Connection lConn = lFactory.createConnection();
        lConn.start();
        try {
            Session lSession = lConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A producer without a destination, so each send names its own queue or topic.
            MessageProducer lProducer = lSession.createProducer(null);
            Queue lServer = lSession.createQueue("SARA.SERVER");
            Queue lTemp = lSession.createTemporaryQueue();

            // Both a named reply queue and JMSReplyTo are set, so the test shows the named queue
            // is used; the consumer below reads SARA.NAMED, the name after the dynamicQueues/
            // prefix.
            Message lRequest = head(lSession.createTextMessage("<get_id id_type=\"id_type_reserved\" location=\"1\"/>"), 65558, "x", "FACTORY");
            lRequest.setStringProperty(ResourceFactoryServer.REPLYNAME, "dynamicQueues/SARA.NAMED");
            lRequest.setJMSReplyTo(lTemp);
            lProducer.send(lServer, lRequest);
            // receive gives null after five seconds, which would fail the next line with a
            // NullPointerException rather than an assertion.
            TextMessage lReply = (TextMessage) lSession.createConsumer(lSession.createQueue("SARA.NAMED")).receive(5000);
            assertTrue(lReply.getText().matches("(?s).*id=\"\\d{17}\".*"));
            // The reply keeps the request's SENDER property.
            assertEquals("x", lReply.getStringProperty("SENDER"));

            // With no named queue the answer goes to JMSReplyTo, and because the request is not a
            // document it comes back as an HRSMsg object whose document is OK.
            Message lAlive = head(lSession.createObjectMessage(new HRSMsg(65576, "x", "DB", Integer.valueOf(65576), false, -1)), 65576, "x", "DB");
            lAlive.setJMSReplyTo(lTemp);
            lProducer.send(lServer, lAlive);
            ObjectMessage lOk = (ObjectMessage) lSession.createConsumer(lTemp).receive(5000);
            assertEquals("OK", ((HRSMsg) lOk.getObject()).getDoc());

            // A second test operation at location 1, used for the change that must not be logged.
            String lQuiet = "00120269999999998";
            made.add(log(lQuiet));
            // Changes go straight to the location topic: this one marked TOLOG false, the next one
            // for OP without the property.
            Message lChange = head(lSession.createTextMessage("<add datetime_data=\"1\"><add_to_op id=\"" + lQuiet + "\"/></add>"), 65546, lQuiet, "ALL");
            lChange.setBooleanProperty("TOLOG", false);
            lProducer.send(lSession.createTopic("SARA.CHANGE.1"), lChange);
            lProducer.send(lSession.createTopic("SARA.CHANGE.1"),
                head(lSession.createTextMessage("<add datetime_data=\"1\"><add_to_op id=\"" + OP + "\"/></add>"), 65546, OP, "ALL"));
            // Waiting for OP's log also gives the quiet change, sent first, time to be handled
            // before its log's absence is checked.
            assertTrue(appears(log(OP)));
            assertFalse(log(lQuiet).exists());
        } finally {
            lConn.close();
        }
    }

    /** A handler's answer is published to the message's location when it shall be distributed, else sent to the requester only; no answer sends nothing. */
    @Test
    public void replyOrPublish() throws Exception {
        // The test's own server is stopped and replaced by a bare relay whose handler decides
        // every answer, so only the relay's routing is checked.
        server.stop();
        server = null;
        HRSMsgRelay lRelay = new HRSMsgRelay(new ServRecvMsg(new Factory(), new Logger(), new ResourceServer()) {
            // the relay takes its own publication back from the topic; like the Logger, no answer to that
            public HRSReplyMsg incommingServerMsg(int aType, String aSender, String aReceiver, Object aMsg, boolean isReplicated, int aLocation, boolean toLog) {
                // Only type 65570 is marked for distribution; payloads meg and alle get an answer
                // text and anything else, here ingen, gets null, which sends nothing.
                return new HRSReplyMsg(aType == 65570, aMsg.equals("meg") || aMsg.equals("alle") ? "svar " + aType : null);
            }
        });
        // A second exchange on location 1 sends nothing itself, so it sees only publications.
        EmbeddedBroker.Inbox lWatcher = new EmbeddedBroker.Inbox();
        HRSMsgExchange lListener = new HRSMsgExchange(true, lWatcher);
        try {
            // Drains the farewell so it is not taken for one of the two answers below.
            inbox.next(65581);                          // the stopped server's farewell
            lListener.subscribe(Integer.valueOf(1));
            lListener.startReceive(null);
            client.sendMessage(65573, "klient1", "DB", "ingen", 1);
            client.sendMessage(65589, "klient1", "DB", "meg", 1);
            client.sendMessage(65570, "klient1", "DB", "alle", 1);
            // the reply (queue) and the publication (topic) may come in either order; 65573 gives none
            java.util.Set<Object> lGot = new java.util.TreeSet<Object>();
            lGot.add(inbox.messages.poll(5, TimeUnit.SECONDS)[3]);
            lGot.add(inbox.messages.poll(5, TimeUnit.SECONDS)[3]);
            assertEquals("[svar 65570, svar 65589]", lGot.toString());
            assertNull(inbox.messages.poll(1, TimeUnit.SECONDS));   // the publication comes once
            assertEquals("svar 65570", lWatcher.messages.poll(5, TimeUnit.SECONDS)[3]);
        } finally {
            lListener.shutDownJMSConnection();
            lRelay.shutDown();
        }
    }

    /**
     * Sets the properties the relay routes on, always with location 1, and returns the same
     * message so it can be passed straight to send.
     */
    private static Message head(Message aMsg, int aType, String aSender, String aReceiver) throws Exception {
        aMsg.setIntProperty("MSGTYPE", aType);
        aMsg.setStringProperty("SENDER", aSender);
        aMsg.setStringProperty("RECEIVER", aReceiver);
        aMsg.setIntProperty("LOCATION", 1);
        return aMsg;
    }
}
