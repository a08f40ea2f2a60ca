/*
 * Receives messages from one topic looked up by JNDI name, through a subscriber on a
 * non-transacted, auto-acknowledging session owned by this instance. The two constructors differ
 * only in the kind of subscription. The two-argument form creates a plain subscriber that sees
 * only messages published while it is open. The three-argument form creates a durable one.
 * Messages are delivered through setMessageListener or read through getTopicSubscriber.
 * shutDownJMSConnection closes the subscriber, and shutDown closes the session.
 */
package no.welraria.jms;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.NamingException;

import no.welraria.tools.Log;

public class CMRTopicSubscriberWrapper
{
	TopicSession topicSession = null;
	TopicSubscriber topicSubscriber = null;
	
	public CMRTopicSubscriberWrapper(TopicConnection conn, String aTopicName) throws NamingException, JMSException, IOException 
	{
		if (topicSession == null)
		{
			topicSession = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		topicSession.recover();

		Context ctx = JNDIContext.getContext();
        Topic lTopic = (Topic) ctx.lookup(aTopicName);
		topicSubscriber = topicSession.createSubscriber(lTopic);
	}

	public CMRTopicSubscriberWrapper(TopicConnection conn, String aTopicName, String aId) throws NamingException, IOException, JMSException
	{
		if (topicSession == null)
		{
			topicSession = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		topicSession.recover();
		
		Context ctx = JNDIContext.getContext();
        Topic lTopic = (Topic) ctx.lookup(aTopicName);
        // Under JMS, a durable subscription is identified by the connection's client ID together
        // with aId. It keeps messages published while no subscriber is open and outlives this
        // subscriber.
        topicSubscriber = topicSession.createDurableSubscriber(lTopic, aId);
	}

    public void setMessageListener(MessageListener aListen)
	{
		try
		{
			topicSubscriber.setMessageListener(aListen);
		}
		catch (JMSException je)
		{
	        // Errors are logged together with any linked exception and are not rethrown, so a
	        // failed registration leaves no listener.
	        Log.printStackTrace("JMSException :"+je.getMessage(),je);
	        Exception le = je.getLinkedException();
	        if (le != null) 
	        {
	            Log.printStackTrace("linked exception: "+le.getMessage(),le);
	        }
		    
		}
	}

	public TopicSubscriber getTopicSubscriber()
	{
		return topicSubscriber;
	}

	public void shutDownJMSConnection()
	{
		try
		{
			if(topicSubscriber != null)
			{
				// Closing does not unsubscribe, so a durable subscription goes on collecting
				// messages after this.
				topicSubscriber.close();
				topicSubscriber = null;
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
