/*
 * Publishes messages to one topic looked up by JNDI name, on a non-transacted, auto-acknowledging
 * session owned by this instance. The caller builds a message with one of the create methods and
 * then publishes it. A time-to-live set through setTimeToLive applies to every later publish.
 * shutDownJMSConnection closes only the publisher, and shutDown closes the session.
 */
package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

import no.welraria.tools.Log;

public class CMRTopicPublisherWrapper
{
	TopicSession topicSession = null;
	TopicPublisher producer = null;

	public CMRTopicPublisherWrapper(TopicConnection conn, String aTopicName) throws JMSException, NamingException, IOException
	{
		if (topicSession == null)
		{
			topicSession = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		topicSession.recover();
		Topic lTopic = (Topic) JNDIContext.getContext().lookup(aTopicName);
		producer = topicSession.createPublisher(lTopic);
	}

	/**
	 * aTime is in milliseconds and is widened to long; under JMS, zero means messages never
	 * expire. A failure is logged and leaves the previous value in force.
	 */
	public void setTimeToLive(int aTime)
	{
		try 
		{
			producer.setTimeToLive(aTime);
		} 
		catch (JMSException e) 
		{
			Log.printStackTrace(e);
		}
	}

	public ObjectMessage createObjectMessage() throws JMSException
	{
		return topicSession.createObjectMessage();
	}

	public TextMessage createTextMessage() throws JMSException
    {
    	return topicSession.createTextMessage(); 
    }

	public void shutDownJMSConnection()
	{
		try
    	{
    		if(producer != null)
    		{
    			producer.close();
    			// Clearing the field makes a second call do nothing.
    			producer = null;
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

	public void publishJMSMessage(Message aMsg) throws JMSException
	{
		// Uses the publisher's current delivery mode, priority and time-to-live.
		producer.publish(aMsg);
	}

	public TopicSession getTopicSession()
	{
		return topicSession;
	}

	public void shutDown() 
	{
		if(topicSession != null)
		{
			try {
				topicSession.close();
				topicSession = null;
			} catch (JMSException e) {
				Log.printStackTrace(e);
			}
		}
	}
}
