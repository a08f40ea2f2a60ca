/*
 * Sends messages to one queue, either named in JNDI or passed in as a Queue object, and creates
 * the messages to send. The session is static, so every instance in the class loader shares one
 * non-transacted, auto-acknowledging session. The first constructor creates it, and later
 * constructors only add a sender to it. shutDown on any instance closes and clears that shared
 * session, which under JMS also closes the senders of every other instance, and the next
 * constructor then opens a fresh session.
 */
package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import no.welraria.tools.Log;

public class CMRQueueSenderWrapper
{
	QueueSender queueSender = null;
	Queue queue = null;
	protected static QueueSession queueSession = null;

	public CMRQueueSenderWrapper(QueueConnection conn, String aQueueName) throws JMSException, NamingException, IOException
	{
		if (queueSession == null)
		{
			queueSession = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		queueSession.recover();
		queue = (Queue) JNDIContext.getContext().lookup(aQueueName);
		queueSender = queueSession.createSender(queue);
	}

	/**
	 * Used with a queue obtained elsewhere, such as the temporary queue from
	 * CMRQueueReceiverWrapper.getQueue.
	 */
	public CMRQueueSenderWrapper(QueueConnection conn, Queue aQueue) throws JMSException 
	{
		if (queueSession == null)
		{
			queueSession = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		queue = aQueue;
		 
		queueSession.recover();
		queueSender = queueSession.createSender(queue);
	}

	public Session getSession()
	{
		return queueSession;
	}

    public ObjectMessage createObjectMessage()
    {
    	try
		{
    		return queueSession.createObjectMessage(); 
		}
    	catch (JMSException je)
		{
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        Exception le = je.getLinkedException();
	        if (le != null) 
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		}
		// Reached only when creation failed, so callers get null rather than an exception.
		return null;
    }

    public TextMessage createTextMessage()
    {
    	try
		{
    		return queueSession.createTextMessage(); 
		}
    	catch (JMSException je)
		{
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        Exception le = je.getLinkedException();
	        if (le != null) 
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		}
		return null;
    }

    public void shutDownJMSConnection()
	{
		try
		{
			if(queueSender != null)
			{
				queueSender.close();
				queueSender = null;
			}
		}
		catch (JMSException je)
		{
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        Exception le = je.getLinkedException();
	        if (le != null) 
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		}
    }

	public void sendJMSMessage(Message aMsg) throws JMSException
	{
		queueSender.send(aMsg);
	}

	public void sendJMSMessage(Message aMsg, int persistence) throws JMSException
	{
		// The delivery mode stays set on the sender, so later calls to the one-argument overload
		// also use it. persistence takes the javax.jms.DeliveryMode constants.
		queueSender.setDeliveryMode(persistence);
		queueSender.send(aMsg);
	}

	public void shutDown() 
	{
		if(queueSession != null)
		{
			try {
				queueSession.close();
				// Clearing the static field lets the next constructor of any instance create a new
				// shared session.
				queueSession = null;
				if (queueSender != null)
					queueSender.close();
				queueSender = null;				
			} catch (JMSException e) {
				Log.printStackTrace(e);
			}
		}
	}
}
