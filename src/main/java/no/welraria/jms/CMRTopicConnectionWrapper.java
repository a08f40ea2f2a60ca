package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

import no.welraria.tools.Log;

/**
 * Looks a topic connection factory up by name through JNDIContext and creates one connection
 * from it. The connection is not started; the user starts it when its subscribers are set up.
 */
public class CMRTopicConnectionWrapper
{
	TopicConnection topicConnection = null;

	public CMRTopicConnectionWrapper(String aFactoryName) throws JMSException, NamingException, IOException
	{
		// A factory of another kind under that name fails the cast with ClassCastException.
		TopicConnectionFactory lFactory = (TopicConnectionFactory) JNDIContext.getContext().lookup(aFactoryName);
		topicConnection = lFactory.createTopicConnection();
	}

	public TopicConnection getTopicConnection()
	{
		return topicConnection;
	}

	/**
	 * Closes the connection and with it every session made on it; failures are only logged.
	 */
	public void shutDownJMSConnection()
	{
		try
		{
			if (topicConnection != null)
			{
				topicConnection.close();
				// Cleared only after a successful close, so if close throws the connection is kept
				// and a later call tries again.
				topicConnection = null;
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
