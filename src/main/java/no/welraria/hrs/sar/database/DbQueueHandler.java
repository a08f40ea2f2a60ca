/*
 * Buffers database updates on a JMS queue and later replays them into a Logger. putMessage turns
 * each update into a JMS message: a DOM Document is sent as text, and any other payload is wrapped
 * in an HRSMsg object message. Both kinds carry the type, sender, receiver, replication flag and
 * location as message properties. flush drains the queue without waiting and passes each message
 * to Logger.dispatchMessage, rebuilding the payload from the message body. The constructor opens
 * one shared non-transacted, auto-acknowledging session, and both methods rely on it until
 * shutDownJMSConnection closes it.
 */
package no.welraria.hrs.sar.database;

import java.io.IOException;
import java.io.StringReader;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSMsg;
import no.welraria.jms.CMRQueueConnectionWrapper;
import no.welraria.tools.DomWriter;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Klassen har i oppgave å ta imot meldinger og stikke dem i en JMS queue.
 * Deretter fyres oppdatering av database av med flush() .
 */
public class DbQueueHandler
{

	////======================= Konstruktør =====================////

  public DbQueueHandler( Logger aLogger ) throws ParserConfigurationException, NamingException, IOException, JMSException
	{
		// The field initializer for queueName runs before this body, so the property-derived queue
		// name is already set when createQueue is called below.
		logger = aLogger;

		DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
		//Eksterne entiteter skal ikke lastes inn
		lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser = lFactory.newDocumentBuilder();

		factory = new CMRQueueConnectionWrapper(Props.getProperty("sara.jms.qcf"));

		connection = factory.getQueueConnection();
		// The connection is started here because a stopped connection does not deliver messages to
		// the receiver that flush creates.
		connection.start();
		boolean transacted = false;
		session = connection.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);

		dbQueue = session.createQueue(queueName);

	}

	QueueSession session = null;
  QueueConnection connection = null;
  CMRQueueConnectionWrapper factory = null;

	Queue dbQueue = null;

	////======================= Metoder =====================////

	/** Lukker JMS-sesjonen og -forbindelsen. */
	public void shutDownJMSConnection()
	{
		try
		{
			// Closes the session before its connection; after this call putMessage and flush can
			// no longer use the session.
			if (session != null) session.close();
			if (connection != null) connection.close();
		}
		catch (JMSException je)
		{
			Log.printStackTrace(je.getLocalizedMessage(), je);
		}
	}


	/**
	 * Henter alle meldinger som ligger i køen og sender dem videre til logger.
	 */
	public void flush()
	{
		boolean lOpenExclusive = false;

		QueueReceiver lRecv = null;
		try
		{
			// A fresh receiver is made for each flush and closed in the finally block, so no
			// consumer stays open on the queue between flushes.
			lRecv = session.createReceiver(dbQueue);
			// receiveNoWait returns null as soon as the queue is empty, so flush handles only the
			// messages already waiting and never blocks.
			Message lMsg = lRecv.receiveNoWait();
			HRSMsg lHrsMsg = null;

			while (lMsg != null)
			{
        Object msg = null;
        String sender = null;
        String receiver = null;

				if (lMsg instanceof ObjectMessage)
				{
					// Object messages carry an HRSMsg, and only its document is passed on as the
					// payload.
					msg = ((HRSMsg)((ObjectMessage)lMsg).getObject()).getDoc();

				}
				else if (lMsg instanceof TextMessage)
				{
					String lDocString = ((TextMessage)lMsg).getText();
					StringReader lStrRead = new StringReader(lDocString);

					try {
						// Text messages carry the serialized Document written by putMessage, and
						// this parser rebuilds it; it is the same external-entity-restricted
						// builder made in the constructor.
						msg = parser.parse(new InputSource(lStrRead));
					}
					catch (Exception exe)
					{
						Log.printStackTrace("Feil ved mottak av TextMessage fra" + sender + " med data lik " + lDocString,
								exe);
					}
					lStrRead.close();
				}
				else
				{
					// Any other message type ends the drain at this point.
					Log.warning("Ikke ObjectMessage mottatt:\n" + lMsg);
					return;
				}

				// The routing data comes from message properties, not from the body, so it reads
				// the same way for both message kinds.
				int msgType = lMsg.getIntProperty("MSGTYPE");
				sender = lMsg.getStringProperty("SENDER");
				receiver = lMsg.getStringProperty("RECEIVER");
				boolean isReplicated = lMsg.getBooleanProperty("REPLICATED");
				int location = lMsg.getIntProperty("LOCATION");
				logger.dispatchMessage(msgType, sender, receiver, msg, isReplicated, location, false);
				lMsg = lRecv.receiveNoWait();
			}
		}
		catch (JMSException ex)
		{
			Log.printStackTrace(ex);
		}
		finally
		{
			if (lRecv != null)
			{
				try
				{
					lRecv.close();
				}
				catch (Exception e)
				{
					Log.warning(e.getMessage());
				}
				lRecv = null;
			}
		}
	}
	/**
	 * The DOM builder is shared by every flush call and is used to rebuild text message bodies.
	 */
	private DocumentBuilder parser;
	Logger logger;

	String queueName = Props.getProperty("sara.jms.name.dbbackup.queue");

	///=================== Hjelpemetode for sending av melding: ===================////
	protected void putMessage( int aMsgType, String aSender, String aReceiver, Object aMsg, boolean isReplicated, int aLocation )
	{

		// Messages are queued only when sara.runserver.nodb is "false", which is also its default;
		// any other value turns putMessage into a no-op.
		if (Props.getProperty("sara.runserver.nodb", "false").equals("false"))
		{
			QueueSender queueSender = null;
			try
			{
				Message o;
				if (aMsg instanceof Document)
				{
					// Documents are written out as text by DomWriter so that flush can parse them
					// back into a Document.
					o = session.createTextMessage();
					DomWriter lDW = new DomWriter();
					lDW.print((Document) aMsg, 0);
					((TextMessage)o).setText(lDW.getString());
					lDW.closeWriter();
				}
				else
				{
					o = session.createObjectMessage();
					HRSMsg hrsMsg = new HRSMsg(aMsgType, aSender, aReceiver, aMsg, false, aLocation);
					((ObjectMessage)o).setObject(hrsMsg);
				}
				// The same five properties are set on both message kinds, matching what flush
				// reads back.
				o.setIntProperty("MSGTYPE", aMsgType);
				o.setStringProperty("SENDER", aSender);
				o.setStringProperty("RECEIVER", aReceiver);
				o.setBooleanProperty("REPLICATED", isReplicated);
				o.setIntProperty("LOCATION", aLocation);

				// A sender is created for each message and closed in finally, so none is kept
				// between calls.
				Queue lSendQueue = session.createQueue(queueName);
				queueSender = session.createSender(lSendQueue);
				queueSender.send(o);
			}
			catch (JMSException ex)
			{
				Log.printStackTrace(ex.getMessage(), ex);
			}
			finally
			{
				if (queueSender != null)
				{
					try
					{
						queueSender.close();
						queueSender = null;
					}
					catch (Exception e)
					{
						Log.warning(e.getMessage());
					}
				}
			}
		}
	}
}
