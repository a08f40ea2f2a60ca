package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;

import no.welraria.tools.Log;

/**
 * Looks a queue connection factory up by name through JNDIContext and creates one connection
 * from it. The connection is not started; the user starts it when its receivers are set up.
 */
public class CMRQueueConnectionWrapper
{
	QueueConnection queueConnection = null;

	public CMRQueueConnectionWrapper(String aFactoryName) throws JMSException, NamingException, IOException
	{
		// A factory of another kind under that name fails the cast with ClassCastException.
		QueueConnectionFactory lFactory = (QueueConnectionFactory) JNDIContext.getContext().lookup(aFactoryName);
		queueConnection = lFactory.createQueueConnection();
	}

	public QueueConnection getQueueConnection()
	{
		return queueConnection;
	}

	/**
	 * Closes the connection and with it every session made on it; failures are only logged.
	 */
	public void shutDownJMSConnection()
	{
		try
		{
			if (queueConnection != null)
			{
				queueConnection.close();
				// Cleared only after a successful close, so if close throws the connection is kept
				// and a later call tries again.
				queueConnection = null;
			}
		}
		catch (JMSException je)
		{
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        // The linked exception carries the provider's underlying cause, if any, so it is
	        // logged as well.
	        Exception le = je.getLinkedException();
	        if (le != null)
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		}
	}
}
