/*
 * Builds one JNDI InitialContext, caches it for the whole process, and hands it to the wrapper
 * constructors for looking up queues and topics. getContext is synchronized and initializes lazily
 * on the first call. destroy drops the context so that the next call builds it again.
 * Initialization reads environment properties from a URL built from configuration, or else from
 * jndi.properties on the classpath. It then retries creating the context while the naming service
 * cannot be reached.
 */
package no.welraria.jms;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import no.welraria.tools.Log;
import no.welraria.tools.Props;

public class JNDIContext
{
	private static InitialContext theContext;
	/**
	 * With a RETRY_INTERVAL of 10000 ms, 18 attempts mean up to 17 waits, about 170 seconds,
	 * before giving up.
	 */
	private static final int MAX_INIT_TRIES = 18;
	private static long RETRY_INTERVAL = 10000;

	private JNDIContext()
	{

	}

	public static synchronized InitialContext getContext() throws IOException, NamingException
	{
		if(theContext == null)
		{
			initContext();
		}
		return theContext;
	}

	private static void initContext() throws IOException, NamingException
	{
		InputStream is = null;
		String jndiUrlString = Props.expandMacros("http://[sara.webserver]/[sara.www.home]/config/jndi.properties");
		URL jndiUrl = new URL(jndiUrlString);
		try
		{
			is = jndiUrl.openStream();
		}
		catch (IOException e)
		{}
		// Fall back to the jndi.properties on the classpath
		if(is == null || Props.getProperty("sara.jms.use.local.jndi","false").equalsIgnoreCase("true"))
		{
			ClassLoader cl = JNDIContext.class.getClassLoader();
			is = cl.getResourceAsStream("jndi.properties");
		}

		int numTries = 0;
		NamingException theException = null;
		Properties env = null;
		if(is != null)
		{
			env = new Properties();
			env.load(is);
		}
		while(numTries < MAX_INIT_TRIES && theContext == null)
		{
			numTries++;
			try
			{
				if(env != null)
				{
					// A -D setting of the broker URL (java.naming.provider.url) wins over the file
					if (System.getProperty(InitialContext.PROVIDER_URL) != null)
						env.setProperty(InitialContext.PROVIDER_URL, System.getProperty(InitialContext.PROVIDER_URL));
					theContext = new InitialContext(env);
				}
				else
				{
					// When no properties file was found, the no-argument constructor takes its
					// environment from system properties and the standard JNDI resource files.
					theContext = new InitialContext();
				}
			}
			catch (NamingException e)
			{
				theContext = null;
				theException = e;
				// There is no wait after the last attempt. An interrupted sleep simply starts the
				// next attempt early.
				if(numTries < MAX_INIT_TRIES)
				{
					try
					{
						Log.println(e.getMessage());
						Log.println("JNDI not ready, waiting ...");
						Thread.sleep(RETRY_INTERVAL);
					}
					catch (InterruptedException e1)
					{}
				}
			}
		}
		if(theContext == null)
		{
			if(theException != null)
				throw theException;
			else
				throw new NamingException("InitialContext null, ingen exception fra JNDI.");
		}
		else
		{
			Log.println("JNDI init OK");
		}
	}

	public static void destroy()
	{
		try
		{
			// Any failure is ignored, including the null context when this runs before
			// initialization, and the field is reset either way.
			theContext.close();
		}
		catch (Exception e)
		{}
		theContext = null;
	}

}
