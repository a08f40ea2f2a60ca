package no.welraria.hrs.sar.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import no.welraria.hrs.sar.server.BrokerErrorHandler;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.Props;
import no.welraria.tools.XmlTool;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The client side of the wire protocol, against plain JMS on an embedded broker: what
 * HRSMsgExchange puts on the queues and topics, and how it hands incoming messages over.
 */
public class HRSMsgExchangeTest {

    /**
     * One plain JMS connection and session shared by all tests, to watch and feed the queues and
     * topics apart from HRSMsgExchange.
     */
    private static Connection raw;
    private static Session session;
    private EmbeddedBroker.Inbox inbox;
    private HRSMsgExchange exchange;

    @BeforeClass
    public static void startBroker() throws Exception {
        EmbeddedBroker.start();
        // create=false joins the broker EmbeddedBroker.start made instead of starting a second
        // in-VM broker.
        ActiveMQConnectionFactory lFactory = new ActiveMQConnectionFactory("vm://sara-test?create=false");
        // Lets getObject deserialize HRSMsg and ArrayList; ActiveMQ otherwise refuses classes from
        // packages outside its allowed list.
        lFactory.setTrustAllPackages(true);
        raw = lFactory.createConnection();
        // Consumers on a connection receive nothing until it is started.
        raw.start();
        session = raw.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The connection is closed before the broker it runs on goes down.
        raw.close();
        EmbeddedBroker.stop();
    }

    @Before
    public void connect() {
        inbox = new EmbeddedBroker.Inbox();
        // A fresh inbox and exchange per test, so messages left from one test are not read by the
        // next.
        exchange = new HRSMsgExchange(true, inbox);
        assertTrue(exchange.isOk());
    }

    @After
    public void disconnect() {
        // This also runs after reportsSendFailure has already shut the connection down, so a
        // second shutdown must not throw.
        exchange.shutDownJMSConnection();
    }

    private static Document doc(String aXml) throws Exception {
        return XmlTool.getXmlDocFromString(aXml);
    }

    /** A document goes to the server queue as text, anything else as an HRSMsg object, each with the header properties and the reply queue. */
    @Test
    public void sendsTextOrObjectWithProperties() throws Exception {
        MessageConsumer lServer = session.createConsumer(session.createQueue("SARA.SERVER"));
        // Location 1 and the false flag show up as LOCATION 1 and TOLOG false below.
        exchange.sendMessage(65558, "klient1", "FACTORY", doc("<get_id location=\"1\"/>"), 1, false);
        TextMessage lText = (TextMessage) lServer.receive(5000);
        assertTrue(lText.getText().contains("<get_id location=\"1\"/>"));
        assertEquals(65558, lText.getIntProperty("MSGTYPE"));
        assertEquals("klient1", lText.getStringProperty("SENDER"));
        assertEquals("FACTORY", lText.getStringProperty("RECEIVER"));
        assertEquals(1, lText.getIntProperty("LOCATION"));
        assertFalse(lText.getBooleanProperty("REPLICATED"));
        assertFalse(lText.getBooleanProperty("TOLOG"));
        assertNotNull(lText.getJMSReplyTo());

        // This overload has no last flag, and TOLOG comes out true; the Integer is not a Document,
        // so it goes as an ObjectMessage.
        exchange.sendMessage(65576, "ALIVE", "DB", Integer.valueOf(65576), -1);
        ObjectMessage lObject = (ObjectMessage) lServer.receive(5000);
        assertEquals(Integer.valueOf(65576), ((HRSMsg) lObject.getObject()).getDoc());
        assertTrue(lObject.getBooleanProperty("TOLOG"));
        lServer.close();
    }

    /** A report upload goes to the factory server queue with its path as COMMAND; a message to or from ALL is published on the location's topic, not queued. */
    @Test
    public void routesCommandsAndPublishes() throws Exception {
        MessageConsumer lFactory = session.createConsumer(session.createQueue("SARA.FACTORY"));
        MessageConsumer lServer = session.createConsumer(session.createQueue("SARA.SERVER"));
        // Made before sending: a non-durable topic consumer gets only messages published after it
        // exists.
        MessageConsumer lTopic = session.createConsumer(session.createTopic("SARA.CHANGE.3"));

        exchange.sendMessage(65590, "op", "FACTORY", new ServerCommand("a/b.htm", "<html/>"), 1);
        TextMessage lCommand = (TextMessage) lFactory.receive(5000);
        assertEquals("a/b.htm", lCommand.getStringProperty("COMMAND"));
        assertEquals("<html/>", lCommand.getText());

        exchange.sendMessage(65546, "op", "ALL", doc("<add/>"), 3);
        // A message from ALL is published as well, though its receiver is DB.
        exchange.sendMessage(65573, "ALL", "DB", doc("<log_on/>"), 3);
        assertEquals(65546, lTopic.receive(5000).getIntProperty("MSGTYPE"));
        assertEquals(65573, lTopic.receive(5000).getIntProperty("MSGTYPE"));
        // The short wait is enough to show that neither ALL message was also queued to the server.
        assertNull(lServer.receive(300));
        lFactory.close();
        lServer.close();
        lTopic.close();
    }

    /** Only subscribed locations arrive; a text is parsed, except the server-stopped text; an object gives its content; an HRS_ALIVE reply only marks the server alive. */
    @Test
    public void handsIncomingMessagesOver() throws Exception {
        // Only location 1 is subscribed, so the message on SARA.CHANGE.2 must not arrive.
        exchange.subscribe(Integer.valueOf(1));
        exchange.startReceive(null);
        MessageProducer lOther = session.createProducer(session.createTopic("SARA.CHANGE.2"));
        MessageProducer lPub = session.createProducer(session.createTopic("SARA.CHANGE.1"));
        // head gives every message LOCATION 1, so this one is kept out by its topic, not by the
        // property.
        lOther.send(head(session.createTextMessage("<add/>"), 65546, "elsewhere"));
        lPub.send(head(session.createTextMessage("<add/>"), 65546, "here"));
        lPub.send(head(session.createTextMessage("Server stengt ned"), 65581, "SERVER"));
        ArrayList lList = new ArrayList();
        lList.add("x");
        lPub.send(head(session.createObjectMessage(new HRSMsg(65568, "DB", "klient1", lList, false, 1)), 65568, "DB"));
        lPub.send(head(session.createObjectMessage(new HRSMsg(65576, "ALIVE", "DB", "OK", false, 1)), 65576, "ALIVE"));

        // Polling the raw queue takes the first arrival, so "here" as sender shows the message
        // from elsewhere was dropped. Index 1 holds the sender and 3 the content.
        Object[] lAdd = inbox.messages.poll(5, TimeUnit.SECONDS);
        assertEquals("here", lAdd[1]);
        assertEquals("add", ((Document) lAdd[3]).getDocumentElement().getNodeName());
        assertEquals("Server stengt ned", inbox.next(65581)[3]);
        // The object's content arrives as the list that was sent.
        assertEquals(lList, inbox.next(65568)[3]);
        // The reply's "OK" is not passed on; the inbox gets "alive".
        assertEquals("alive", inbox.next(65576)[3]);
    }

    /** A message that cannot be sent goes to handleMessageException of the receiver. */
    @Test
    public void reportsSendFailure() throws Exception {
        // With the connection shut the send cannot succeed, and the failure reaches the inbox's
        // errors within a second instead of being thrown.
        exchange.shutDownJMSConnection();
        exchange.sendMessage(65583, "SHUTDOWN", "DB", doc("<db_shutdown/>"), 1);
        assertNotNull(inbox.errors.poll(1, TimeUnit.SECONDS));
    }

    /** A message stored by BrokerErrorHandler is read back and sent to the replicate queue by flushUnsentMessages. */
    @Test
    public void storedMessageIsFlushed() throws Exception {
        // Props.reload makes the new property take effect for the flush below.
        System.setProperty("sara.jms.name.replicate.queue", "dynamicQueues/SARA.REPLICATE");
        Props.reload();
        // The message is stored for later, and true means it was.
        assertTrue(BrokerErrorHandler.brokerException(head(session.createTextMessage("<update/>"), 65547, "klient1")));
        assertTrue(BrokerErrorHandler.flushUnsentMessages((QueueConnection) raw));
        Message lSent = session.createConsumer(session.createQueue("SARA.REPLICATE")).receive(5000);
        assertEquals("<update/>", ((TextMessage) lSent).getText());
        assertEquals(65547, lSent.getIntProperty("MSGTYPE"));
        assertTrue(BrokerErrorHandler.errorFolder.delete());   // empty: the sent file was removed
    }

    /**
     * Sets the header properties HRSMsgExchange reads on incoming messages: every message goes to
     * ALL at location 1.
     */
    private static Message head(Message aMsg, int aType, String aSender) throws Exception {
        aMsg.setIntProperty("MSGTYPE", aType);
        aMsg.setStringProperty("SENDER", aSender);
        aMsg.setStringProperty("RECEIVER", "ALL");
        aMsg.setIntProperty("LOCATION", 1);
        return aMsg;
    }
}
