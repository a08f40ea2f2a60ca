/*
 * Runs a JMS server process that receives requests on one queue and hands them, by the RECEIVER
 * property, to a Factory or a ResourceServer, both of which call back through sendMessage as their
 * Sender. Replies either go straight back to the requester's reply queue or are republished on a
 * per-location change topic, with publishers created on demand and cached in pubTo. A subscriber
 * on the shared change topic watches for the stop request. Report uploads arriving as text are
 * written under the web report directory and announced to the operation. The constructor must
 * finish before messages flow, and shutDownJMSConnection tears everything down before the process
 * exits.
 */
package no.welraria.hrs.sar.server;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.comm.HRSMsg;
import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.hrs.sar.factory.IDGenerator;
import no.welraria.hrs.sar.factory.IDNotCreatedException;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.jms.CMRQueueConnectionWrapper;
import no.welraria.jms.CMRQueueReceiverWrapper;
import no.welraria.jms.CMRQueueSenderWrapper;
import no.welraria.jms.CMRTopicConnectionWrapper;
import no.welraria.jms.CMRTopicPublisherWrapper;
import no.welraria.jms.CMRTopicSubscriberWrapper;
import no.welraria.tools.DomWriter;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.StringComparator;
import no.welraria.view.UI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;


public class ResourceFactoryServer implements ExceptionListener, Sender {

  CMRQueueReceiverWrapper queueReceiver = null;
  QueueConnection connection = null;
  CMRQueueConnectionWrapper qcWrapper = null;

  boolean enableTrace = false;

  CMRTopicConnectionWrapper tcWrapper;
  TopicConnection tConn;

  private CMRTopicSubscriberWrapper changeWrapper;
  /**
   * Every outgoing text or object message is created from this session, so it must be open
   * whenever sendMessage, forwarding or a reply builds a message.
   */
  private TopicSession changeSess;
  Topic aliveTopic;

  /**
   * Topic publishers keyed by Integer location, filled lazily by forwardMsg and emptied by
   * shutDownJMSConnection.
   */
  Map pubTo = new HashMap();

  /**
   * Used only by incommingMessage, which is synchronized, so two messages never parse at the same
   * time.
   */
  private DocumentBuilder parser;

  private String HOST_NAME;
  private String CHANNEL_NAME;
  private String QMGR_NAME;

  private String QUEUE_NAME_RECV;
  private String QUEUE_NAME_RECV_REPLICATED;

  private int PORT_NR;

  private StringComparator strCmp = new StringComparator(false);

  private ResourceServer resServ;
  private Factory factory;

  public static final String REPLYNAME = "CMR_REPLYQUEUE_NAME";

  public static final String LOG_FILENAME = System.getProperty("user.dir") +
      "/resfactvm.log";

  static {
    no.welraria.tools.Log.init("FAC/RES SERVER");
  }

  private static final SimpleDateFormat formatter = new SimpleDateFormat(
      "dd.MM.yyyy HH:mm.ss");
  private static final int NUM_CONNECT_TRIES = 20;
  private static final int CONNECT_DELAY = 10000;
  private static final DateFormat lDateTime = DateFormat.getDateTimeInstance(
      DateFormat.FULL, DateFormat.FULL);


  /**
   * Builds the server in order: parser, log redirection, the two handlers, the JMS connections and
   * then the two listeners. The handlers get their relay before any listener is registered, so a
   * message that arrives at once can already be dispatched and answered.
   */
  public ResourceFactoryServer() throws JMSException, IOException,
      NamingException {

    UI.initUIManager();

    try{
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External general and parameter entities are switched off, so a parsed message cannot pull
      // in content from outside its own text.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser = factory.newDocumentBuilder();
    }
    catch(Exception e){
      // A failure here is only logged and leaves parser null.
      Log.printStackTrace(e);
    }

    PrintStream lLogStream = null;
     try {
       // The log file in the working directory is created if absent and opened in append mode with
       // autoflush. Both standard streams are pointed at it, so all later console output of the
       // process lands there.
       File f = new File(LOG_FILENAME);
       if (!f.exists())
         f.createNewFile();
       lLogStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(LOG_FILENAME,true)),true);
       System.setErr(lLogStream);
       System.setOut(lLogStream);
     }
     catch (IOException e){
       Log.printStackTrace(e);
     }

    factory = new Factory();
    factory.setRelay(this);
    resServ = new ResourceServer();
    resServ.setRelay(this);

    QUEUE_NAME_RECV = Props.getProperty( "sara.jms.name.factory.server.queue");

    qcWrapper = new CMRQueueConnectionWrapper(Props.
        getProperty("sara.jms.qcf"));
    connection = qcWrapper.getQueueConnection();
    // Without start() no message would be delivered to the receiver's listener.
    connection.start();
    try {
        tcWrapper = new CMRTopicConnectionWrapper(Props.getProperty("sara.jms.tcf"));
        tConn = tcWrapper.getTopicConnection();
        tConn.start();
    } catch (JMSException je) {
        // A topic connection failure is only logged, and construction goes on with tConn possibly
        // left null.
        printJMSException(je);
    }

    queueReceiver = new CMRQueueReceiverWrapper(connection,
                                                QUEUE_NAME_RECV);
    // Each message on the server's own queue is handed to incommingMessage on the JMS delivery
    // thread.
    queueReceiver.setMessageListener(new MessageListener() {
      public void onMessage(Message aMessage) {
        incommingMessage(aMessage);
      }
    });

        // Change traffic for all locations arrives here, but only the stop request triggers any
        // action; every other type is ignored.
        String chSubStr = HRSMsgExchange.changeTopicAll;
        changeWrapper = new CMRTopicSubscriberWrapper(tConn, chSubStr);
        changeSess = changeWrapper.getTopicSession();
        changeWrapper.setMessageListener(new MessageListener() {
            public void onMessage(Message aMessage) {
                try {
                    int msgType = aMessage.getIntProperty("MSGTYPE");
                    // stop request: shut down and exit
                    if (msgType == 65581) {
                        // The shutdown runs on a new thread so the listener callback returns
                        // instead of closing its own session and connection from inside onMessage.
                        Thread lThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    shutDownJMSConnection();
                                    System.exit(0);
                                }
                                catch (Throwable e) {
                                    Log.printStackTrace(e);
                                }
                            }
                        });
                        lThread.start();
                    }
                } catch (JMSException jme) {
                    printJMSException(jme);
                }
            }
        });
  }

  /**
   * Closes the JMS resources if the object is garbage-collected without an explicit shutdown.
   */
  public void finalize() {
    shutDownJMSConnection();
  }

    /**
     * Sender entry point that marks every message for logging.
     */
    public void sendMessage(int aMsgType, String aSender,
                            String aReceiver, Object aMsg, int aLocation) {
        sendMessage(aMsgType, aSender, aReceiver, aMsg, aLocation, true);
    }

    /**
     * A DOM Document is serialised to XML text in a TextMessage, and anything else is wrapped in
     * an HRSMsg inside an ObjectMessage. The routing fields are copied into message properties so
     * a receiver can read them without unpacking the body.
     */
    public void sendMessage(int aMsgType, String aSender,
                            String aReceiver, Object aMsg, int aLocation, boolean logMsg) {
        try {
            Object o;
            if (aMsg instanceof Document) {
                o = changeSess.createTextMessage();
                DomWriter lDW = new DomWriter();
                lDW.print((Document) aMsg, 0);
                ((TextMessage) o).setText(lDW.getString());
                lDW.closeWriter();
            } else {
                o = changeSess.createObjectMessage();
                HRSMsg hrsMsg = new HRSMsg(aMsgType, aSender, aReceiver ,aMsg, false, aLocation);
                ((ObjectMessage)o).setObject(hrsMsg);
            }
            ((Message)o).setIntProperty("MSGTYPE", aMsgType);
            ((Message)o).setStringProperty("SENDER", aSender);
            ((Message)o).setStringProperty("RECEIVER", aReceiver);
            ((Message)o).setBooleanProperty("REPLICATED", false);
            ((Message)o).setIntProperty("LOCATION", aLocation);
            ((Message) o).setBooleanProperty("TOLOG", logMsg);

            // Messages for the server-side handlers go to this server's own queue and return
            // through incommingMessage; everything else is published by location. Example:
            // receiver FACTORY goes to the queue whatever aLocation is, while receiver ALL goes to
            // the one location's topic, or to every base location when aLocation is
            // LOCATION_BROADCAST.
            if(aReceiver.equals("DB")||aReceiver.equals("FACTORY") || aReceiver.equals("RESOURCE") || aReceiver.equals("NAME")){
            	send((Message)o, QUEUE_NAME_RECV);
            }
            else{
			    if(aLocation != Const.LOCATION_BROADCAST){
			        forwardMsg((Message)o, new Integer(aLocation));
			    }
			    else{
			        msgToAll((Message)o);
		        }
            }
        } catch (JMSException jme) {
            printJMSException(jme);
        }
    }

  public void onException(JMSException ex) {
    printJMSException(ex);
  }

  /**
   * Decodes one queue message, runs it through the handler named by RECEIVER and delivers the
   * result. It is synchronized so the handlers and the shared parser see one message at a time.
   */
  public synchronized void incommingMessage(Message aMessage) {
    try {
        String replyToName = "";
        Queue lQueue = null;
        // The reply destination comes from the REPLYNAME string property and, only when that is
        // missing or empty, from JMSReplyTo. A topic found there raises ClassCastException, which
        // is logged and leaves no reply queue.
        replyToName = aMessage.getStringProperty(REPLYNAME);
        if (replyToName == null || replyToName.equals("")) {
            try{
                lQueue = (Queue)aMessage.getJMSReplyTo();
            }
            catch(ClassCastException e){
                Log.warning("incommingMessage: "+e.getMessage());
            }
            if (lQueue != null) replyToName = lQueue.getQueueName();
        }
        int msgType = aMessage.getIntProperty("MSGTYPE");
        boolean isReplicated = aMessage.getBooleanProperty("REPLICATED");
        String sender = aMessage.getStringProperty("SENDER");
        String receiver = aMessage.getStringProperty("RECEIVER");
        Object doc = null;
        int distrTo = aMessage.getIntProperty("LOCATION");

        // These three types, the stop request among them, are dropped here; the stop request is
        // acted on by the change-topic listener instead.
        if (msgType == 65576
            || msgType == 65587 || msgType == 65581) {
            return;
        }

        if(aMessage instanceof ObjectMessage){
            // An object message must carry an HRSMsg; its doc is passed on as is, so a handler may
            // receive a body that is not a Document.
            HRSMsg hrsMsg = (HRSMsg)((ObjectMessage)aMessage).getObject();
            doc = hrsMsg.getDoc();
        }
        else if(aMessage instanceof TextMessage){
        	String lDocString = ((TextMessage)aMessage).getText();
        	// report upload: store the file and notify the operation
        	if(msgType == 65590){
        		// COMMAND holds the report path relative to the report directory. A null path, or
        		// one that resolves outside that directory, is rejected before anything is
        		// written.
        		String relRepUrl = aMessage.getStringProperty("COMMAND");
        		String reportDir = Props.
	                getProperty("sara.www.dir")+"/"+Props.
	                getProperty("sara.report.dir");
        		if (relRepUrl == null || !isInsideDir(new File(reportDir), relRepUrl)) {
        			Log.warning("Ugyldig rapportsti mottatt fra " + sender + ": " + relRepUrl);
        			return;
        		}
        		FileUtils.writeFileFromString(lDocString, reportDir+"/"+relRepUrl);
        		// The stored report is announced to the sender's operation with a link whose
        		// bracketed names are put in as literal text.
        		sendMsgToOperation(sender, "Sara", IDHelper.formatOperationID(sender),
        	    	"Rapport lagret", "http://[sara.www.server]/[sara.www.home]/"+
        	    	"[sara.report.dir]/"+relRepUrl.replace('\\', '/'));
        		return;
        	}
        	else{
	        	StringReader lStrRead = new StringReader(lDocString);
		        try {
		        	// Any other text is parsed as XML. A parse error is logged with the raw text,
		        	// and the message is dropped without a reply.
		        	doc = parser.parse(new InputSource(lStrRead));
		        	lStrRead.close();
		        }
		        catch(Exception exe){
		          Log.printStackTrace("Feil ved mottak av TextMessage fra" +
		                              sender + " med data lik " +lDocString, exe);
		          lStrRead.close();
		          return;
		        }
        	}
        }
        else{
        	// Messages that are neither object nor text messages are logged and dropped.
        	Log.warning("Feil meldingstype mottatt:\n"+aMessage);
        	return;
        }

          HRSReplyMsg retObj;
          // Only FACTORY and RESOURCE are dispatched, and toLog is always passed as true. A null
          // RECEIVER property throws here and ends in the outer catch, so no reply is sent.
          if(receiver.equals("FACTORY")){
            retObj = factory.incommingServerMsg(msgType,sender,receiver,doc,isReplicated,distrTo,true);
          }
          else if(receiver.equals("RESOURCE")){
            retObj = resServ.incommingServerMsg(msgType,sender,receiver,doc,isReplicated,distrTo,true);
          }
          else{
              Log.warning("Feil mottaker i resourceFactoruServer incomingMessage "+receiver);
              return;
          }

          // A non-distributed result goes back to the requester, using the JMSReplyTo queue object
          // when one was found and otherwise the queue name. A null result object means no reply
          // at all.
          if (!retObj.shallDistr() && retObj.getObj() != null) {
              if (lQueue != null) replyToSender(retObj.getObj(), msgType, lQueue);
              else replyToSender(retObj.getObj(), msgType, replyToName);
          }

          else if (retObj.shallDistr() && retObj.getObj() != null) {
              try {
                  Object o;
                  // A distributed result is wrapped with the request's sender, receiver and
                  // location, then published straight to distrTo's topic through forwardMsg. This
                  // skips the broadcast expansion and the TOLOG property that sendMessage adds.
                  if (retObj.getObj() instanceof Document) {
                      o = changeSess.createTextMessage();
                      DomWriter lDW = new DomWriter();
                      lDW.print((Document) retObj.getObj(), 0);
                      ((TextMessage)o).setText(lDW.getString());
                      lDW.closeWriter();
                  } else {
                      o = changeSess.createObjectMessage();
                      HRSMsg lhrsMsg = new HRSMsg(msgType,sender,receiver,
                         retObj.getObj(), false, distrTo);
                      ((ObjectMessage)o).setObject(lhrsMsg);
                  }
                  ((Message)o).setIntProperty("MSGTYPE", msgType);
                  ((Message)o).setStringProperty("SENDER", sender);
                  ((Message)o).setStringProperty("RECEIVER", receiver);
                  ((Message)o).setBooleanProperty("REPLICATED", false);
                  ((Message)o).setIntProperty("LOCATION", distrTo);
                  forwardMsg((Message)o, new Integer(distrTo));
              } catch (JMSException jme) {
                  Log.printStackTrace("Unable to create message", jme);
                  printJMSException(jme);
              }
          }
      }
      catch(Exception ex){
        Log.printStackTrace(ex);
      }
  }

  /**
   * Opens a short-lived sender for one message: aQueueId is either a Queue object or a queue name,
   * and any other type fails with ClassCastException. The sender is closed right after sending,
   * and a failure to close is only logged.
   */
  public void send(Message aMsg, Object aQueueId, int persistent) throws JMSException,
      IOException, NamingException {

      CMRQueueSenderWrapper queueSender = null;
      if(aQueueId instanceof Queue){
          queueSender = new CMRQueueSenderWrapper(connection,
                                                  (Queue)aQueueId);
      }
      else{
          queueSender = new CMRQueueSenderWrapper(connection,
                                                  (String)aQueueId);
      }
      queueSender.sendJMSMessage(aMsg, persistent);

      if (queueSender != null) {
          try {
              queueSender.shutDownJMSConnection();
              queueSender = null;
          }catch(Exception e) {Log.warning(e.getMessage());
          }
      }
  }

  public void send(Message aMsg, Object aQueueId) {
      try{
          // Keeps the message's own delivery mode. All failures are logged, not thrown, so callers
          // never learn that a send failed.
          send(aMsg, aQueueId, aMsg.getJMSDeliveryMode());
      }
      catch(JMSException e){
          Log.printStackTrace(e);
      }
      catch(Exception e){
          Log.printStackTrace(e);
      }
  }

  /**
   * The topic name is built from changeTopicBase and the location, and its publisher is created
   * once and reused from pubTo. Failing to create a publisher or to publish is treated as fatal:
   * JMS is shut down and the process exits with status 0.
   */
  public void forwardMsg(Message aMsg, Integer location){
      CMRTopicPublisherWrapper changePub = (CMRTopicPublisherWrapper)pubTo.get(location);
      if(changePub == null) {
          try {
              changePub = new CMRTopicPublisherWrapper(tConn,
                  HRSMsgExchange.changeTopicBase+location);
              pubTo.put(location, changePub);
          }
          catch (Exception e) {
              Log.printStackTrace("Unable to create publisher for location "+location, e);
              shutDownJMSConnection();
              System.exit(0);
          }
      }
      try {
          changePub.publishJMSMessage(aMsg);
      }
      catch (JMSException e) {
          Log.printStackTrace("Unable to send message for location "+location, e);
          shutDownJMSConnection();
          System.exit(0);
      }
  }

  /**
   * Sends the same message object to each base location in turn; a failure at one location exits
   * the process before the rest are reached.
   */
  public void msgToAll(Message aMsg) {
      Integer[] locations = IDHelper.getBaseLocations();
      for (int i = 0; i < locations.length; i++) {
          forwardMsg(aMsg, locations[i]);
      }
  }

  /**
   * Closes the publishers, the subscriber's session, the topic connection, the queue receiver and
   * the queue connection, in that order, nulling each one so a second call skips what is already
   * closed. Everything sits in one try, so an exception stops the remaining steps and is only
   * logged at debug level.
   */
  private void shutDownJMSConnection() {
      try {
          CMRTopicPublisherWrapper lPub = null;

          Iterator it = pubTo.entrySet().iterator();
          while (it.hasNext()) {
              Map.Entry nxtMap = (Map.Entry) it.next();
              lPub = (CMRTopicPublisherWrapper) nxtMap.getValue();
              lPub.shutDownJMSConnection();

              lPub = null;
          }
          pubTo.clear();


          if (changeSess != null) {
            changeSess.close();
            changeSess = null;
          }

          if (tConn != null) {
              tConn.stop();
              tConn.close();
              tConn = null;
          }

          if (queueReceiver != null) {
              queueReceiver.shutDownJMSConnection();
              queueReceiver = null;
          }

          if (connection != null) {
            connection.stop();
            connection.close();
            connection = null;
          }
          Log.println("Shutdown");
          // Waits three seconds before returning, which delays the System.exit that follows in
          // every caller except finalize.
          Thread.currentThread().sleep(3000);

      } catch (Exception je) {
          Log.debug("failed with " + je);
      }
  }

  /**
   * Replies are always non-persistent. The copy carries placeholder sender and receiver values and
   * a fixed location, not the request's own values.
   */
  private void replyToSender(Object aMsg, int msgType, Object replyQueue) {

      try {
          Message lMess = createCopyOfMessage(aMsg, msgType);

          lMess.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
          send(lMess, replyQueue, DeliveryMode.NON_PERSISTENT);
      } catch (JMSException jme) {
          printJMSException(jme);
      } catch (Exception e) {
          Log.printStackTrace(e);
      }
  }

  /**
   * Both paths are canonicalised, which resolves .. and symbolic links before the prefix test, and
   * the trailing separator stops a sibling directory with the same prefix from matching. Example:
   * base /www/rep with path ../rep2/x gives /www/rep2/x, which does not start with /www/rep/ and
   * is rejected; path a/b.html gives /www/rep/a/b.html and passes. An IOException propagates to
   * incommingMessage's outer catch.
   */
  private static boolean isInsideDir(File aBase, String aRelPath) throws IOException {
      String basePath = aBase.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
          basePath = basePath + File.separator;
      }
      String targetPath = new File(aBase, aRelPath).getCanonicalPath();
      return targetPath.startsWith(basePath);
  }

  /**
   * Logs the JMS exception and then the provider's linked exception, if present, since that can
   * hold the underlying cause.
   */
  private void printJMSException(JMSException jme) {
      Log.printStackTrace("Unable to create message", jme);
      Exception le = jme.getLinkedException();
      if (le != null) {
          Log.printStackTrace("linked exception: " + le.getMessage(), le);
      }
  }

  /**
   * Wraps a reply the same way sendMessage does, but with sender and receiver set to "undefined"
   * and location 4. If creating the message fails, it returns null or a partly filled message.
   */
  private Message createCopyOfMessage(Object aMsg, int aMsgType) {
    Object o = null;

    try {
        if (aMsg instanceof Document) {
            o = changeSess.createTextMessage();
            DomWriter lDW = new DomWriter();
            lDW.print((Document) aMsg, 0);
	    ((TextMessage)o).setText(lDW.getString());
            lDW.closeWriter();
        } else {
        	o = changeSess.createObjectMessage();
        	HRSMsg hrsMsg = new HRSMsg(aMsgType, "undefined", "undefined" ,aMsg, false, 4);
        	((ObjectMessage)o).setObject(hrsMsg);

        }
        ((Message)o).setIntProperty("MSGTYPE", aMsgType);
        ((Message)o).setStringProperty("SENDER", "undefined");
        ((Message)o).setStringProperty("RECEIVER", "undefined");
        ((Message)o).setBooleanProperty("REPLICATED", false);
        ((Message)o).setIntProperty("LOCATION", 4);
    } catch (JMSException jme) {
        printJMSException(jme);
    }
    return (Message) o;
  }

  /**
   * Builds an add document that attaches one new message of category Rapport to the operation,
   * then publishes it with receiver ALL at the operation's location. The three time attributes and
   * datetime_data all hold the same epoch-millisecond string.
   */
  private void sendMsgToOperation(String operationID, String from, String to,
                                  String messageText, String mmUrl){
  	Document doc = no.welraria.hrs.sar.model.Message.createDocument();
	Element addEl = doc.createElement("add");
	int location = IDHelper.getLocationOfOperation(operationID);

  	String time = ""+System.currentTimeMillis();

  	addEl.setAttribute("datetime_data", time);

  	Element toObj = doc.createElement("add_to_op");
  	toObj.setAttribute("id", operationID);

  	Element messEl = doc.createElement("message");
  	String messageID = "";
  	try{
  		messageID = IDGenerator.createObjectID();
  		messEl.setAttribute("id", messageID);
    }catch(IDNotCreatedException e){
	  // Without an object ID nothing is sent, and the failure is only logged.
	  Log.error("sendMsgToOperation: unable to create message ID");
	  return;
  	}
    	messEl.setAttribute("origId", messageID);
  		messEl.setAttribute("from", from);
  		messEl.setAttribute("to", to);
  		messEl.setAttribute("given_time", time);
  		messEl.setAttribute("start_time", time);
  		messEl.setAttribute("registered_time", time);
  		messEl.setAttribute("multmUrl", mmUrl);
  		messEl.setAttribute("relMesId", "");
  		messEl.setAttribute("type", "0");
  		messEl.setAttribute("category", "Rapport");

	  	Element messBody = doc.createElement("message_body");
	  	messBody.appendChild(doc.createTextNode(messageText));
	  	messEl.appendChild(messBody);
  		messEl.setAttribute("relMesId", "");
  		Element actionEl = doc.createElement("action_text");
  		actionEl.appendChild(doc.createTextNode(""));
  		messEl.appendChild(actionEl);

    toObj.appendChild(messEl);
  	addEl.appendChild(toObj);
  	doc.appendChild(addEl);

  	// ALL is not one of the queue receivers, so sendMessage publishes to the location's topic, or
  	// to every base location if the location is the broadcast value.
  	sendMessage(65546, operationID,"ALL",
                doc,location);
  }


  /**
   * Starts the server and opens a one-button window; both the button and the window's close box
   * shut down JMS and exit. A construction failure exits with -1.
   */
  public static void main(String[] args) {
      ResourceFactoryServer trialRFS = null;
      try {
          trialRFS = new ResourceFactoryServer();
          Log.println("FACT/RES serverstartet");
      } catch (Exception e) {
          Log.printStackTrace("Feil under oppretting av FACT/RES server", e);
          System.exit( -1);
      }

      // The anonymous listeners below need a final reference.
      final ResourceFactoryServer rfs = trialRFS;
      trialRFS = null;

      javax.swing.JFrame fr = new javax.swing.JFrame("ResourceFactoryServer");
      fr.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
              rfs.shutDownJMSConnection();
              System.exit(0);
          }
      });

      javax.swing.JButton lButt = new javax.swing.JButton("Avslutt");
      lButt.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent e) {
              rfs.shutDownJMSConnection();
              System.exit(0);
          }
      });
      lButt.setPreferredSize(new java.awt.Dimension(20, 20));
      fr.getContentPane().add(lButt);
      fr.pack();
      fr.setVisible(true);
  }


}
