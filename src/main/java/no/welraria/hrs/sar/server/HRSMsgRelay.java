/*
 * Connects the server handler ServRecvMsg to JMS through one queue connection and one topic
 * connection. The constructor builds the parser and the send session, registers itself with the
 * server, and only then starts delivery. One listener feeds both the server queue and the change
 * topic into incommingMessage, which decodes the body, asks the server and routes any answer.
 * sendMessage, publish and msgToAll share one QueueSession and the map of per-location publishers,
 * and the synchronized methods share this object's monitor.
 */
package no.welraria.hrs.sar.server;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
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
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSMsg;
import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.jms.CMRQueueConnectionWrapper;
import no.welraria.jms.CMRQueueReceiverWrapper;
import no.welraria.jms.CMRTopicConnectionWrapper;
import no.welraria.jms.CMRTopicPublisherWrapper;
import no.welraria.jms.CMRTopicSubscriberWrapper;
import no.welraria.jms.JNDIContext;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The server side of the JMS message exchange. Takes the messages of the server queue and of the
 * change topics of every location, hands them with their properties to ServRecvMsg, and sends the
 * answer back to the requester's reply queue, or publishes it on the change topic of the message's
 * location (of every base location for -1) when the answer shall be distributed. It is also the
 * Sender of Factory, Logger and ResourceServer. Messages are handled one at a time.
 */
public class HRSMsgRelay implements Sender {

  private ServRecvMsg myServer;
  /**
   * A single DocumentBuilder used only inside the synchronized incommingMessage.
   */
  private DocumentBuilder parser;

  private CMRQueueConnectionWrapper qcWrapper;
  private CMRTopicConnectionWrapper tcWrapper;
  private QueueConnection qConn;
  private TopicConnection tConn;
  /**
   * Creates every outgoing message, including replies and the shutdown notice.
   */
  private QueueSession sendSession;
  /**
   * Made with a null destination at construction, so each send names its own queue: the server
   * queue or a reply queue.
   */
  private QueueSender queueSender;
  private Queue serverQueue;
  private CMRQueueReceiverWrapper queueReceiver;
  private CMRTopicSubscriberWrapper changeSubscriber;
  /**
   * Maps each Integer location to the publisher for changeTopicBase plus that location; filled on
   * first use in publish and never emptied.
   */
  private Map pubTo = new HashMap();

  public HRSMsgRelay(ServRecvMsg aServer) throws JMSException, IOException, NamingException, ParserConfigurationException {
    myServer = aServer;
    DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
    // External entities are turned off, so parsing a TextMessage body does not load outside files
    // or URLs.
    lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser = lFactory.newDocumentBuilder();

    String lQueueName = Props.getProperty(HRSMsgExchange.SERVER_QUEUE);
    qcWrapper = new CMRQueueConnectionWrapper(Props.getProperty("sara.jms.qcf"));
    qConn = qcWrapper.getQueueConnection();
    tcWrapper = new CMRTopicConnectionWrapper(Props.getProperty("sara.jms.tcf"));
    tConn = tcWrapper.getTopicConnection();
    sendSession = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    queueSender = sendSession.createSender(null);
    serverQueue = (Queue) JNDIContext.getContext().lookup(lQueueName);

    // The relay is registered before the connections start at 546 and 547, so the server already
    // has a sender when the first message arrives.
    myServer.setMsgRelay(this);

    // One listener for both sources, so queue and topic messages all pass through the same
    // synchronized handler.
    MessageListener lListener = new MessageListener() {
      public void onMessage(Message aMessage) {
        incommingMessage(aMessage);
      }
    };
    queueReceiver = new CMRQueueReceiverWrapper(qConn, lQueueName);
    queueReceiver.setMessageListener(lListener);
    changeSubscriber = new CMRTopicSubscriberWrapper(tConn, HRSMsgExchange.changeTopicAll);
    changeSubscriber.setMessageListener(lListener);
    qConn.start();
    tConn.start();
    Log.println("Mottar meldinger p\u00e5 " + lQueueName + " og " + HRSMsgExchange.changeTopicAll);
  }

  /**
   * Sends with logMsg true.
   */
  public void sendMessage(int aMsgType, String aSender, String aReceiver, Object aMsg, int aLocation) {
    sendMessage(aMsgType, aSender, aReceiver, aMsg, aLocation, true);
  }

  /**
   * Messages to a server handler (DB, FACTORY, RESOURCE, NAME) go to the server queue, all others
   * are published on the change topic of aLocation, or of every base location for -1.
   */
  public synchronized void sendMessage(int aMsgType, String aSender, String aReceiver, Object aMsg, int aLocation, boolean logMsg) {
    try {
      Message lMess = HRSMsgExchange.createMessage(sendSession, aMsgType, aSender, aReceiver, aMsg, aLocation, logMsg);
      // Receiver names are compared exactly; a null aReceiver throws here and is only logged by
      // the generic catch.
      if (aReceiver.equals("DB") || aReceiver.equals("FACTORY") || aReceiver.equals("RESOURCE") || aReceiver.equals("NAME")) {
        queueSender.send(serverQueue, lMess);
      } else if (aLocation != Const.LOCATION_BROADCAST) {
        publish(lMess, new Integer(aLocation));
      } else {
        msgToAll(lMess);
      }
    } catch (JMSException je) {
      printJMSException(je);
    } catch (Exception e) {
      Log.printStackTrace("Greide ikke sende melding " + aMsgType, e);
    }
  }

  /**
   * Properties with defaults: REPLICATED false, TOLOG true. The broadcasts 65581 (server
   * stopped) and 65587 (new static resources) are not handled here.
   */
  synchronized void incommingMessage(Message aMessage) {
    int msgType = -1;
    String sender = null;
    try {
      msgType = aMessage.getIntProperty("MSGTYPE");
      sender = aMessage.getStringProperty("SENDER");
      String receiver = aMessage.getStringProperty("RECEIVER");
      int location = aMessage.getIntProperty("LOCATION");
      boolean isReplicated = aMessage.getBooleanProperty("REPLICATED");
      // A missing boolean property reads as false in JMS, so the existence check is what makes
      // TOLOG default to true.
      boolean toLog = !aMessage.propertyExists("TOLOG") || aMessage.getBooleanProperty("TOLOG");
      // Checked before the body is read; shutDown sends 65581 as plain text, which would not parse
      // as a document.
      if (msgType == 65581 || msgType == 65587) {
        return;
      }

      Object doc;
      // An ObjectMessage carries an HRSMsg holding the document. A TextMessage carries XML text
      // parsed here. Any other message type is logged and dropped without a reply.
      if (aMessage instanceof ObjectMessage) {
        doc = ((HRSMsg) ((ObjectMessage) aMessage).getObject()).getDoc();
      } else if (aMessage instanceof TextMessage) {
        String lDocString = ((TextMessage) aMessage).getText();
        try {
          doc = parser.parse(new InputSource(new StringReader(lDocString)));
        } catch (Exception e) {
          Log.printStackTrace("Feil ved mottak av TextMessage fra " + sender + " med data lik " + lDocString, e);
          // A body that fails to parse ends the handling, and no answer is sent.
          return;
        }
      } else {
        Log.warning("Feil meldingstype mottatt:\n" + aMessage);
        return;
      }

      HRSReplyMsg retObj = myServer.incommingServerMsg(msgType, sender, receiver, doc, isReplicated, location, toLog);
      // A null reply, or a reply without payload, means the server has nothing to send back.
      if (retObj == null || retObj.getObj() == null) {
        return;
      }
      // The answer keeps the type, sender, receiver and location of the request and is created
      // with logMsg false.
      Message lReply = HRSMsgExchange.createMessage(sendSession, msgType, sender, receiver, retObj.getObj(), location, false);
      if (retObj.shallDistr()) {
        if (location != Const.LOCATION_BROADCAST) {
          publish(lReply, new Integer(location));
        } else {
          msgToAll(lReply);
        }
      } else {
        Destination lReplyTo = getReplyQueue(aMessage);
        if (lReplyTo == null) {
          Log.warning("Ingen svarkø for melding " + msgType + " fra " + sender);
          return;
        }
        // Replies are non-persistent with default priority and no expiry, sent only to the
        // requester's queue.
        queueSender.send(lReplyTo, lReply, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
      }
    } catch (JMSException je) {
      printJMSException(je);
    } catch (Exception e) {
      Log.printStackTrace("Feil ved melding " + msgType + " fra " + sender, e);
    }
  }

  /** The queue named in the CMR_REPLYQUEUE_NAME property, else JMSReplyTo, else null. */
  private Destination getReplyQueue(Message aMessage) throws JMSException, IOException, NamingException {
    String lName = aMessage.getStringProperty(ResourceFactoryServer.REPLYNAME);
    // An empty name counts as absent, so JMSReplyTo is used; the JNDI lookup is repeated for each
    // reply.
    if (lName != null && !lName.equals("")) {
      return (Queue) JNDIContext.getContext().lookup(lName);
    }
    return aMessage.getJMSReplyTo();
  }

  /**
   * Example: location 3 gets a publisher on changeTopicBase + "3" the first time, and later calls
   * reuse it from pubTo.
   */
  private synchronized void publish(Message aMsg, Integer aLocation) throws JMSException, IOException, NamingException {
    CMRTopicPublisherWrapper lPub = (CMRTopicPublisherWrapper) pubTo.get(aLocation);
    if (lPub == null) {
      lPub = new CMRTopicPublisherWrapper(tConn, HRSMsgExchange.changeTopicBase + aLocation);
      pubTo.put(aLocation, lPub);
    }
    lPub.publishJMSMessage(aMsg);
  }

  /**
   * The same Message goes to each base location in turn; an exception on one location stops the
   * loop, and the locations after it are skipped.
   */
  private void msgToAll(Message aMsg) throws JMSException, IOException, NamingException {
    Integer[] locations = IDHelper.getBaseLocations();
    for (int i = 0; i < locations.length; i++) {
      publish(aMsg, locations[i]);
    }
  }

  /**
   * Tells every location that the server stops (65581, plain text), closes the connections and
   * shuts the server handlers down.
   */
  public void shutDown() {
    try {
      // Built by hand with every property incommingMessage reads, so a receiver can tell it apart
      // by MSGTYPE 65581.
      TextMessage lMess = sendSession.createTextMessage("Server stengt ned");
      lMess.setIntProperty("MSGTYPE", 65581);
      lMess.setStringProperty("SENDER", "SERVER");
      lMess.setStringProperty("RECEIVER", "ALL");
      lMess.setBooleanProperty("REPLICATED", false);
      lMess.setBooleanProperty("TOLOG", false);
      lMess.setIntProperty("LOCATION", Const.LOCATION_BROADCAST);
      msgToAll(lMess);
    } catch (JMSException je) {
      printJMSException(je);
    } catch (Exception e) {
      Log.printStackTrace(e);
    }
    // Closing the connections closes every session, receiver and publisher made on them.
    tcWrapper.shutDownJMSConnection();
    qcWrapper.shutDownJMSConnection();
    // The server handlers shut down only after both connections are closed, so no new message
    // reaches them during shutdown.
    myServer.shutDown();
    Log.println("Shutdown");
  }

  private void printJMSException(JMSException jme) {
    Log.printStackTrace(jme.getMessage(), jme);
    // Logs the linked exception as well, since JMS providers put the underlying cause there.
    Exception le = jme.getLinkedException();
    if (le != null) {
      Log.printStackTrace("linked exception: " + le.getMessage(), le);
    }
  }
}
