package no.welraria.hrs.sar.comm;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.jms.CMRQueueConnectionWrapper;
import no.welraria.jms.CMRQueueReceiverWrapper;
import no.welraria.jms.CMRTopicConnectionWrapper;
import no.welraria.jms.CMRTopicPublisherWrapper;
import no.welraria.jms.CMRTopicSubscriberWrapper;
import no.welraria.jms.JNDIContext;
import no.welraria.tools.DomWriter;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The client side of the JMS message exchange. Messages from or to ALL are published on the change
 * topic of their location; all other messages go to the server queue (report uploads, carried as a
 * ServerCommand, to the factory server queue when one is set) with this exchange's reply queue as
 * JMSReplyTo. Replies and the changes published on the subscribed locations are handed, one at a
 * time, to the HRSMsgExchangeInterface.
 * <p>
 * Message properties: MSGTYPE, SENDER, RECEIVER, LOCATION, REPLICATED (always false here), TOLOG.
 * An XML document travels as the text of a TextMessage, anything else as an HRSMsg in an
 * ObjectMessage.
 */
public class HRSMsgExchange implements ExceptionListener, SaraMessageExchange {

    /** JNDI name of the change topic of a location, without the location number. */
    public static final String changeTopicBase = "dynamicTopics/SARA.CHANGE.";
    /** JNDI name of a wildcard topic that takes the change topics of every location. */
    public static final String changeTopicAll = changeTopicBase + ">";

    /** Settings key of the JNDI name of the main server queue. */
    public static final String SERVER_QUEUE = "sara.jms.name.server.queue";

    /** Time between two HRS_ALIVE (65576) requests once receiving has started. */
    private static final int SERVERALIVE_DELAY = 60 * 1000;

    HRSMsgExchangeInterface exchange;
    private DocumentBuilder parser;
    /**
     * Set true only as the last step of the constructor, so any failure leaves it false.
     */
    private boolean ok = false;

    private CMRQueueConnectionWrapper qcWrapper;
    private CMRTopicConnectionWrapper tcWrapper;
    private QueueConnection qConn;
    private TopicConnection tConn;
    private QueueSession sendSession;
    private QueueSender queueSender;
    private Queue serverQueue;
    private Queue factoryQueue;
    private CMRQueueReceiverWrapper replyReceiver;

    /**
     * One subscriber and one publisher per location, made on demand and dropped on shutdown.
     */
    private Map<Integer, CMRTopicSubscriberWrapper> subTo = new HashMap<Integer, CMRTopicSubscriberWrapper>();
    private Map<Integer, CMRTopicPublisherWrapper> pubTo = new HashMap<Integer, CMRTopicPublisherWrapper>();
    private Timer serverAlive;
    /** Incoming messages are handled one at a time, apart from the lock senders take. */
    private final Object recvLock = new Object();

    /**
     * Shared by the reply receiver and every subscriber, so all incoming messages go through
     * handleMessage.
     */
    private final MessageListener listener = new MessageListener() {
        public void onMessage(Message aMessage) {
            handleMessage(aMessage);
        }
    };

    /**
     * Connects to JMS; messages can be sent at once. Nothing is received before startReceive.
     * A failure is logged and leaves isOk() false.
     *
     * @param aReplyQueueIsLocal true: replies come to a temporary queue of this connection,
     *                           false: to the queue named by sara.jms.name.reply.queue
     * @param cbo                the receiver of the incoming messages
     */
    public HRSMsgExchange(boolean aReplyQueueIsLocal, HRSMsgExchangeInterface cbo) {
        exchange = cbo;
        try {
            parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            qcWrapper = new CMRQueueConnectionWrapper(Props.getProperty("sara.jms.qcf"));
            qConn = qcWrapper.getQueueConnection();
            qConn.setExceptionListener(this);
            tcWrapper = new CMRTopicConnectionWrapper(Props.getProperty("sara.jms.tcf"));
            tConn = tcWrapper.getTopicConnection();
            tConn.setExceptionListener(this);

            // One non-transacted session for all sending; sendMessage is synchronized because a
            // JMS session may be used by one thread at a time.
            sendSession = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // A sender without a destination; the queue is given on each send.
            queueSender = sendSession.createSender(null);
            Context ctx = JNDIContext.getContext();
            serverQueue = (Queue) ctx.lookup(Props.getProperty(SERVER_QUEUE));
            String lFactoryQueue = Props.getProperty("sara.jms.name.factory.server.queue");
            // Without a factory queue setting, report uploads go to the server queue.
            factoryQueue = lFactoryQueue == null ? serverQueue : (Queue) ctx.lookup(lFactoryQueue);

            if (aReplyQueueIsLocal) {
                replyReceiver = new CMRQueueReceiverWrapper(qConn);
            } else {
                replyReceiver = new CMRQueueReceiverWrapper(qConn, Props.getProperty("sara.jms.name.reply.queue"));
            }
            ok = true;
        } catch (JMSException je) {
            handleJMSException(je);
            // Closes whatever was opened before the failure.
            shutDownJMSConnection();
        } catch (Exception e) {
            Log.printStackTrace("Greide ikke koble til JMS", e);
            shutDownJMSConnection();
        }
    }// End constructor


    /** @return true if the connection to JMS was made */
    public boolean isOk() {
        return ok;
    }


    /* Wrapper for sendMessage(int,String,String,Object,int,boolean). Assumes logMsg=true. */
    public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation) {
        sendMessage(msgType, sender, receiver, msg, aLocation, true);
    }


    /**
     * Publishes the message on the change topic of aLocation when sender or receiver is ALL,
     * otherwise sends it to the server. A failure goes to handleMessageException of the receiver
     * of this exchange.
     */
    public synchronized void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation, boolean logMsg) {
        try {
            Message lMess = createMessage(sendSession, msgType, sender, receiver, msg, aLocation, logMsg);
            if ("ALL".equals(receiver) || "ALL".equals(sender)) {
                // The publisher is made on first use for the location, then reused.
                addPublisher(new Integer(aLocation));
                pubTo.get(new Integer(aLocation)).publishJMSMessage(lMess);
            } else {
                // Replies come to the current reply queue, which is the named one after
                // startReceive(name).
                lMess.setJMSReplyTo(replyReceiver.getQueue());
                queueSender.send(msg instanceof ServerCommand ? factoryQueue : serverQueue, lMess);
            }
        } catch (Exception e) {
            // A JMS failure is also logged with its linked exception; every failure reaches the
            // receiver together with the unsent object.
            if (e instanceof JMSException) {
                handleJMSException((JMSException) e);
            }
            exchange.handleMessageException(e, msg);
        }
    }


    /**
     * The JMS message for a SARA message: a document as text, a report upload (ServerCommand) as
     * text with the path in COMMAND, anything else wrapped in an HRSMsg; with the message
     * properties MSGTYPE, SENDER, RECEIVER, REPLICATED (false), TOLOG and LOCATION.
     */
    public static Message createMessage(Session sendSession, int msgType, String sender, String receiver, Object msg, int aLocation, boolean logMsg) throws JMSException {
        Message lMess;
        // A Document is tested first; anything that is neither a Document nor a ServerCommand must
        // be serializable.
        if (msg instanceof Document) {
            DomWriter lDW = new DomWriter();
            lDW.print((Document) msg, 0);
            lMess = sendSession.createTextMessage(lDW.getString());
            // Closed only after the text is taken.
            lDW.closeWriter();
        } else if (msg instanceof ServerCommand) {
            // The command text is the body, the command itself (the report path) a property.
            lMess = sendSession.createTextMessage(((ServerCommand) msg).getStringObject());
            lMess.setStringProperty("COMMAND", ((ServerCommand) msg).getCommand());
        } else {
            lMess = sendSession.createObjectMessage(new HRSMsg(msgType, sender, receiver, msg, false, aLocation));
        }
        lMess.setIntProperty("MSGTYPE", msgType);
        lMess.setStringProperty("SENDER", sender);
        lMess.setStringProperty("RECEIVER", receiver);
        lMess.setBooleanProperty("REPLICATED", false);
        lMess.setBooleanProperty("TOLOG", logMsg);
        lMess.setIntProperty("LOCATION", aLocation);
        return lMess;
    }


    /**
     * Starts delivery of replies and subscribed changes, and asks the server every minute whether
     * it is alive (the answers go to setServerAlive, not to incommingMessage).
     *
     * @param aReceiverName JNDI name of a queue to take the replies from instead of the reply
     *                      queue, or null
     */
    public synchronized void startReceive(String aReceiverName) {
        try {
            // The old receiver is shut down before the named queue takes over.
            if (aReceiverName != null) {
                replyReceiver.shutDown();
                replyReceiver = new CMRQueueReceiverWrapper(qConn, aReceiverName);
            }
            // The listener is set before the connections start, so delivery never begins without
            // one.
            replyReceiver.setMessageListener(listener);
            qConn.start();
            // Subscriptions made after this deliver at once, as the topic connection is already
            // started.
            tConn.start();
            // Only one timer, however often startReceive is called; as a daemon it does not keep
            // the JVM alive.
            if (serverAlive == null) {
                serverAlive = new Timer("ServerAlive", true);
                serverAlive.schedule(new TimerTask() {
                    public void run() {
                        // Not logged, location -1. It goes to the server queue; failures reach
                        // handleMessageException like any send.
                        sendMessage(65576, "ALIVE", "DB", new Integer(65576), -1, false);
                    }
                }, SERVERALIVE_DELAY, SERVERALIVE_DELAY);
            }
        } catch (JMSException je) {
            handleJMSException(je);
        } catch (Exception e) {
            Log.printStackTrace("Greide ikke starte mottak", e);
        }
    }


    /** Subscribes to the changes published for a location (once). */
    public synchronized void subscribe(Integer location) throws IOException, NamingException {
        // A second subscribe for the same location does nothing.
        if (subTo.containsKey(location)) {
            return;
        }
        try {
            // Example: location 3 gives "dynamicTopics/SARA.CHANGE.3".
            CMRTopicSubscriberWrapper lSub = new CMRTopicSubscriberWrapper(tConn, changeTopicBase + location);
            lSub.setMessageListener(listener);
            subTo.put(location, lSub);
        } catch (JMSException je) {
            // The location is not recorded, so a later subscribe tries again.
            handleJMSException(je);
        }
    }


    /** Subscribes to the local location and every base location. */
    public void subscribeAll(Integer localLocation) throws IOException, NamingException {
        subscribe(localLocation);
        Integer[] locations = IDHelper.getBaseLocations();
        for (int i = 0; i < locations.length; i++) {
            subscribe(locations[i]);
        }
    }


    public synchronized void unsubscribe(Integer location) {
        // An unknown location is ignored.
        CMRTopicSubscriberWrapper lSub = subTo.remove(location);
        if (lSub != null) {
            lSub.shutDownJMSConnection();
            lSub.shutDown();
        }
    }


    /** Makes the publisher for a location, if it is not there already. */
    public synchronized void addPublisher(Integer location) throws IOException, NamingException, JMSException {
        if (!pubTo.containsKey(location)) {
            pubTo.put(location, new CMRTopicPublisherWrapper(tConn, changeTopicBase + location));
        }
    }


    /** Ends the given subscriptions and closes the connections. */
    public void shutDown(List aSubscribesTo) {
        if (aSubscribesTo != null) {
            Iterator it = aSubscribesTo.iterator();
            while (it.hasNext()) {
                unsubscribe((Integer) it.next());
            }
        }
        shutDownJMSConnection();
    }


    /**
     * Closes both connections, and with them every session, receiver and publisher. Not
     * synchronized: closing waits for a running message handler, which may itself be sending.
     */
    public void shutDownJMSConnection() {
        if (serverAlive != null) {
            serverAlive.cancel();
        }
        if (tcWrapper != null) {
            tcWrapper.shutDownJMSConnection();
        }
        if (qcWrapper != null) {
            qcWrapper.shutDownJMSConnection();
        }
        // Entries are dropped, not closed one by one; closing the connections closes them.
        subTo.clear();
        pubTo.clear();
    }


    /**
     * A reply to HRS_ALIVE (65576) only tells that the server is alive. A text message holds an
     * XML document, except for 65581 (server stopped) whose text is passed on as it is; an object
     * message holds an HRSMsg whose content is passed on.
     */
    private void handleMessage(Message aMessage) {
        // Replies and every subscription may arrive on different threads; the lock hands them on
        // one at a time. It also guards parser, since a DocumentBuilder may be used by one thread
        // at a time.
        synchronized (recvLock) {
            // Defaults kept for the log line when reading the properties fails.
            int msgType = -1;
            String sender = "";
            String receiver = "";
            try {
                msgType = aMessage.getIntProperty("MSGTYPE");
                sender = aMessage.getStringProperty("SENDER");
                receiver = aMessage.getStringProperty("RECEIVER");
                Object doc;
                // Checked before the message class, so an alive reply is never passed to
                // incommingMessage.
                if (msgType == 65576) {
                    exchange.setServerAlive();
                    return;
                } else if (aMessage instanceof ObjectMessage) {
                    // An object that is not an HRSMsg gives a ClassCastException, which is logged.
                    doc = ((HRSMsg) ((ObjectMessage) aMessage).getObject()).getDoc();
                } else if (aMessage instanceof TextMessage) {
                    String lDocString = ((TextMessage) aMessage).getText();
                    // 65581 text is not XML and is passed on unparsed.
                    if (msgType == 65581) {
                        doc = lDocString;
                    } else {
                        doc = parser.parse(new InputSource(new StringReader(lDocString)));
                    }
                } else {
                    // Other message classes are dropped with a warning.
                    Log.warning("Mottatt melding av typen :" + aMessage.getClass().getName());
                    return;
                }
                exchange.incommingMessage(msgType, sender, receiver, doc);
            } catch (Exception e) {
                // Failures inside incommingMessage are caught here too; they are only logged.
                Log.printStackTrace("Feil ved mottak av melding\nMeldingstype = " + msgType + "\n Avsender = " + sender + "\n mottaker = " + receiver, e);
            }
        }
    }


    private void handleJMSException(JMSException e) {
        Log.printStackTrace(e.getMessage(), e);
        // The linked exception is the provider's underlying cause, logged separately.
        Exception le = e.getLinkedException();
        if (le != null)
            Log.printStackTrace("linked exception: " + le.getMessage(), le);
    }


    /**
     * Connection failures arrive here asynchronously; they are only logged and ok is not changed.
     */
    public void onException(JMSException e) {
        handleJMSException(e);
    }

}// End class
