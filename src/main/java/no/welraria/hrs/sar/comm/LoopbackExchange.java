package no.welraria.hrs.sar.comm;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.database.Logger;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.tools.DomWriter;
import no.welraria.tools.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LoopbackExchange implements ExceptionListener, SaraMessageExchange, Sender {
    Logger logger = new Logger();
    Factory factory = new Factory();

    boolean enableTrace = false;
    boolean subscribesToAll = false;


    @SuppressWarnings("unchecked")
    Map<Integer, Object> subTo = new HashMap();
    @SuppressWarnings("unchecked")
    Map<Integer, Object> pubTo = new HashMap();


    HRSMsgExchangeInterface exchange;
    boolean serverIsLocal = true;
    private DocumentBuilder parser;
    private boolean ok;

    /**
     * @param queue_is_local unused
     * @param cbo            et objekt som n?r vi har mottatt en melding ( meldingsobject eller XML )
     *                       v?re om ? sende den til modulespesifik behandling
     */
    public LoopbackExchange(boolean queue_is_local, HRSMsgExchangeInterface cbo) {
        exchange = cbo;
        m_index = 0;
        // Both handlers get this object as relay, so what they send back comes through this
        // exchange again.
        logger.setRelay(this);
        factory.setRelay(this);

        try {
            // If parser creation fails, parser stays null and every XML text message later fails
            // in handleMessage and is only logged.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            parser = factory.newDocumentBuilder();

        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        // Init the message handling tread.
        flusher = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    // A message that throws is logged and dropped, so one bad message does not
                    // stop the loop.
                    while (!messages.isEmpty()) {
                        // remove(0) on a synchronized Vector; producers add at the end, so order
                        // is first in, first out.
                        Message lMess = (Message) messages.remove(0);
                        try {
                            handleMessage(lMess);
                        } catch (Exception e) {
                            Log.printStackTrace("Greide ikke h\u00e5ndtere meldingen" + lMess.toString(), e);
                        }
                        lMess = null;

                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {

                    }
                }
            }
        });


        // Daemon, so a running loop never keeps the JVM alive on exit.
        flusher.setDaemon(true);
        flusher.setName("Incomingmessagehandler");

        flusher.start();

    }// End constructor


    public boolean isOk() {
        // Always true, even if the XML parser could not be created.
        return true;
    }// end isOk


    /* Wrapper for sendMessage(int,String,String,Object,int,boolean). Assumes logMsg=true. */
    public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation) {
        sendMessage(msgType, sender, receiver, msg, aLocation, true);
    }
// end sendMessage


    /**
     * sendMessage() : Sends a message to the logging server, or publishes it when sender or receiver is ALL.
     *
     * @param msgType   int, message type
     * @param sender    String, sender id
     * @param receiver  String, receiver id
     * @param msg       Object, message, XML or String
     * @param aLocation int, main server location
     * @param logMsg    boolean, true if the message should be logged.
     */

    public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation, boolean logMsg) {
        // If the receiver or the sender is ALL then these messages should be published.
        if ("ALL".equals(receiver) || "ALL".equals(sender)) {


            publish(new Integer(aLocation), msg, msgType, sender, receiver, logMsg);
        } else {
            // Other messages should be sent to the logging server handler.
            toServer(msgType, sender, receiver, msg, aLocation, logMsg);

        }
    }// end sendMessage


    public void shutDown(List aSubscribesTo) {
    }// end shutDown


    public void startReceive(String queueName) {
    }// end startReceive


    public void shutDownJMSConnection() {
        // Sets the flag only; the thread ends after its current queue drain and sleep, and
        // messages still queued then are never handled.
        if (flusher.isAlive()) {
            stopped = true;

        }
    }// end shutDownJMSConnection


    public void subscribe(Integer location) throws IOException, NamingException {
    }// end subscribe


    private void createSubscriber(Integer location) throws JMSException, IOException, NamingException {
    }// end createSubscriber


    private void createPublisher(Integer location) throws JMSException, IOException, NamingException {
    }// end createPublisher


    public void subscribeAll(Integer localLocation) throws IOException, NamingException {
    }// end subscribeAll


    public void unsubscribe(Integer location) {
    }// end unsubscribe


    private void shutdownPublisher(Integer location) {
    }// end shutdownPublisher


    private void shutdownSubscriber(Integer location) {
    }// end shutdownSubscriber


    static int m_index;

    /**
     * XML documents are carried as text, everything else wrapped in an HRSMsg object; the message
     * is then logged and queued for local delivery to the exchange.
     */
    private synchronized boolean publish(Integer aLocation, Object aMsg, int msgType, String aSender, String aReceiver, boolean logMsg) {
        boolean ok = true;
        Message lMess;
        try {
            if (aMsg instanceof Document) {
                lMess = new DummyTextMessage();

                DomWriter lDW = new DomWriter();
                // The object is an XML document. Put it as a XML string into the message.
                lDW.print((Document) aMsg, 0);
                ((TextMessage) lMess).setText(lDW.getString());

                lDW.closeWriter();
            } else {
                lMess = new DummyObjectMessage();


                HRSMsg hrsMsg = new HRSMsg(msgType, aSender, aReceiver, aMsg, false, aLocation);
                // The object is something else. Use the builkt in serialization.
                ((ObjectMessage) lMess).setObject(hrsMsg);
            }

            lMess.setIntProperty("MSGTYPE", msgType);
            lMess.setStringProperty("SENDER", aSender);
            lMess.setStringProperty("RECEIVER", aReceiver);
            lMess.setBooleanProperty("REPLICATED", false);
            lMess.setBooleanProperty("TOLOG", logMsg);
            lMess.setIntProperty("LOCATION", aLocation.intValue());
            // Logged as incoming before queuing, so a publish is recorded even if its later
            // handling fails.
            logger.incommingServerMsg(msgType, aSender, aReceiver, aMsg, false, aLocation, true);
            messages.add(lMess);
        }catch (JMSException ex) {
            ok = false;
            Log.printStackTrace(ex.getMessage(), ex);
            Exception le = ex.getLinkedException();
            if (le != null)
                Log.printStackTrace("linked exception: " + le.getMessage(), le);
        }
        return ok;
    }// end publish

    private void handleJMSException(JMSException e, Object o) {
    }// end handleJMSException


    /* An incomming message is always added to the queue */

    private boolean stopped = false;
    private Vector messages = new Vector(100);
    private Thread flusher;


    protected synchronized void incommingMessage(Message aMessage) {
        messages.add(aMessage);

    }// end incommingMessage


    /**
     * Synchronized on this exchange, so handling a message blocks senders until the exchange
     * callback returns.
     */
    private synchronized void handleMessage(Message aMessage) {
        try {
            if (aMessage instanceof ObjectMessage) {
                // Assumes every object message carries an HRSMsg; anything else throws
                // ClassCastException, caught and logged below.
                HRSMsg lMessage = (HRSMsg) ((ObjectMessage) aMessage).getObject();
                int msgType = lMessage.getMsgType();
                String sender = lMessage.getSender();
                String receiver = lMessage.getReceiver();
                Object doc = lMessage.getDoc();
                exchange.incommingMessage(msgType, sender, receiver, doc);
            } else if (aMessage instanceof TextMessage) {
                // Defaults keep the error log readable when a property read fails before these are
                // set.
                int msgType = -1;
                String sender = "";
                String receiver = "";
                String lDocString = "";
                try {
                    msgType = aMessage.getIntProperty("MSGTYPE");
                    sender = aMessage.getStringProperty("SENDER");
                    receiver = aMessage.getStringProperty("RECEIVER");
                    lDocString = ((TextMessage) aMessage).getText();
                    Document lDoc = null;
                    // For all other messages we parse it.
                    if (msgType != 65581) {
                        StringReader lStrRead = new

                                StringReader(lDocString);
                        lDoc = (Document) parser.parse(new InputSource(lStrRead));
                        lStrRead.close();
                        exchange.incommingMessage(msgType, sender, receiver, lDoc);
                    } else {
                        // Message type 65581 is passed on as the raw string.
                        exchange.incommingMessage(msgType, sender, receiver, lDocString);
                    }
                } catch (Exception e) {
                    Log.printStackTrace("Feil ved parsing av textmelding\nMeldingstype = " + msgType + "\n Avsender = " + sender + "\n mottaker = " + receiver + "Melding = " + lDocString, e);
                }
            } else {
                Log.warning("Mottatt melding av typen :" + aMessage.getClass().getName());
            }
        }catch (JMSException ex) {
            Log.printStackTrace(ex.getMessage(), ex);
            Exception le = ex.getLinkedException();
            if (le != null)
                Log.printStackTrace("linked exception: " + le.getMessage(), le);
        } catch (Exception e) {
            Log.printStackTrace(e.getMessage(), e);
        }
    }// end handleMessage


    private synchronized boolean toServer(int msgType, String aSender, String aReceiver, Object aMsg, int aLocation, boolean logMsg) {
        boolean ok = true;
        try {
            // The text and object messages built in these branches are never sent or queued; only
            // the reply built below is delivered.
            if (aMsg instanceof Document) {
                Message lMess = new DummyTextMessage();

                // The object is an XML document. Put it as a XML string into the message.
                DomWriter lDW = new

                        DomWriter();
                lDW.print((Document) aMsg, 0); // First create the Document as a String.
                ((TextMessage) lMess).setText(lDW.getString());

                lDW.closeWriter();
                lDW = null;
            } else if (aMsg instanceof ServerCommand) {
                ServerCommand cmd = (ServerCommand) aMsg;

                Message lMess = new DummyTextMessage();
                ((TextMessage) lMess).setText(cmd.getStringObject());

                ((DummyTextMessage) lMess).setStringProperty("COMMAND", cmd.getCommand());

            } else {
                Message lMess = new DummyObjectMessage();


                HRSMsg hrsMsg = new HRSMsg(msgType, aSender, aReceiver, aMsg, false, aLocation);
                // The object is something else. Use the builkt in serialization. ( String)
                ((ObjectMessage) lMess).setObject(hrsMsg);
            }

            HRSReplyMsg resp = null;
            // Receiver "FACTORY" goes to the Factory handler, every other receiver to the Logger;
            // a null receiver throws NullPointerException here.
            if (aReceiver.equals("FACTORY")) {
                resp = (HRSReplyMsg) factory.incommingServerMsg(msgType, aSender, aReceiver, aMsg, false, aLocation, logMsg);
            } else {
                resp = (HRSReplyMsg) logger.incommingServerMsg(msgType, aSender, aReceiver, aMsg, false, aLocation, logMsg);
            }
            // No reply is queued when the handler neither asks for distribution nor returns an
            // object; resp must not be null.
            if (!resp.shallDistr() && resp.getObj() == null) {
                return true;
            }
            /* Handle local requests. Do not send it over JMS. */
            HRSMsg lhrsMsg = new HRSMsg(msgType, aSender, aReceiver, resp.getObj(), false, aLocation);
            ObjectMessage om = new DummyObjectMessage();
            om.setIntProperty("MSGTYPE", msgType);
            om.setIntProperty("LOCATION", aLocation);
            om.setStringProperty("SENDER", aSender);
            om.setStringProperty("RECEIVER", aReceiver);
            om.setBooleanProperty("REPLICATED", false);
            om.setBooleanProperty("TOLOG", logMsg);
            om.setObject(lhrsMsg);
            // The reply is queued with the original sender, receiver and type, so the exchange
            // sees it as if it came back from the server.
            incommingMessage((Message) om);
        } catch (JMSException e) {
            ok = false;
            handleJMSException(e, aMsg);
        }
        return ok;
    }// end toServer


    public void addPublisher(Integer location) throws IOException, NamingException, JMSException {
    }// end addPublisher


    public void onException(JMSException e) {
    }// end onException

}// End class
