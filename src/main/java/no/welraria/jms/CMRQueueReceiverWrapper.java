/*
 * Opens a non-transacted, auto-acknowledging queue session on the caller's connection and a
 * receiver on one queue. The queue is either looked up by JNDI name through JNDIContext or created
 * as a temporary queue on that session. Messages reach the caller through setMessageListener or
 * through the receiver that getQueueReceiver returns. Closing takes two steps:
 * shutDownJMSConnection closes only the receiver, and shutDown closes the session, which under JMS
 * also closes every consumer it created.
 */
package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

import no.welraria.tools.Log;

public class CMRQueueReceiverWrapper
{
	protected QueueSession queueSession = null;
	QueueReceiver queueReceiver = null;
	Queue queue = null;
	
	public CMRQueueReceiverWrapper(QueueConnection conn, String aQueueName) throws JMSException, NamingException, IOException
	{
		// The instance field is still null whenever a constructor runs, so each instance opens its
		// own session.
		if (queueSession == null)
		{
			queueSession = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		queueSession.recover();
		queue = (Queue) JNDIContext.getContext().lookup(aQueueName);
		queueReceiver = queueSession.createReceiver(queue);
	}

	public CMRQueueReceiverWrapper(QueueConnection conn) throws JMSException
	{
		if (queueSession == null)
		{
			queueSession = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		queueSession.recover();
		// A temporary queue lasts only as long as its connection. getQueue exposes it so it can be
		// handed to a sender, for example through CMRQueueSenderWrapper's Queue constructor.
		queue = queueSession.createTemporaryQueue();
		queueReceiver = queueSession.createReceiver(queue);
	}

	public Queue getQueue()
	{
		return queue;
	}

	public void setMessageListener(MessageListener aListen)
	{
		try
		{
			queueReceiver.setMessageListener(aListen);
		}
		catch (JMSException je)
		{
	        // Failures are logged together with any linked provider exception and are not
	        // rethrown, so the caller is not told that the listener was not set.
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        Exception le = je.getLinkedException();
	        if (le != null) 
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		    
		}
	}

	public QueueReceiver getQueueReceiver()
	{
		return queueReceiver;
	}

	public QueueSession getQueueSession()
	{
		return queueSession;
	}

	public void shutDownJMSConnection()
	{
		try 
		{
			if (queueReceiver != null) 
			{
				   queueReceiver.close();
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

	public void shutDown()
	{
		if(queueSession != null)
		{
			try {
				queueSession.close();
				queueSession = null;
			} catch (JMSException e) {
				Log.printStackTrace(e);
			}
		}
	}
}
