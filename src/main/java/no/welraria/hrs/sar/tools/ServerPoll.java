/*
 * Checks every two minutes that the admin directory, the WWW server, two resource LDAP servers,
 * optionally a name LDAP server and the JMS connection factory can be reached, and mails any
 * problems through Mailer. A daemon Timer started in the constructor runs poll. main opens a small
 * window so the JVM stays alive, and closing that window stops the timer and exits. Each check
 * keeps its own last-sent timestamp, so a lasting fault is reported at most once per MAIL_DELAY
 * while new faults in other checks are still reported.
 */
package no.welraria.hrs.sar.tools;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

import no.welraria.jms.CMRQueueConnectionWrapper;
import no.welraria.ldap.LDAP;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;

public class ServerPoll {

	private static final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm.ss");
	private String logFileName;

	/**
	 * Zero means never reported, so the first failure of each check passes the MAIL_DELAY test
	 * against the current epoch milliseconds.
	 */
	private long last_ldap_resourceslave_error_sent = 0;
	private long last_ldap_resourcemaster_error_sent = 0;
	private long last_ldap_name_error_sent = 0;
	private long last_www_error_sent = 0;
	private long last_file_error_sent = 0;
	private long last_mq_error_sent = 0;

	private LDAP connection;
	private Timer serverAlive;
	/**
	 * Set true at the start of each poll, and set false only when the admin directory is missing
	 * and that message is due.
	 */
	private boolean status;

	private static final String WWW_SERVER = UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, null, null, null);
	/**
	 * One hour. A fault first reported at time T is next reported at the first poll after T plus
	 * one hour; with two-minute polls starting at T, that is at T plus 62 minutes.
	 */
	private static final long MAIL_DELAY = 60 * 60 * 1000L;
	private static final String RESOURCE_LDAP_SERVER = Props.getProperty("sara.resource.server");
	private static final int RESOURCE_LDAP_PORT = Integer.parseInt(Props.getProperty("sara.resource.port","-1"));
	private static final String RESOURCE_EDIT_LDAP_SERVER = Props.getProperty("sara.resource.edit.server");
	private static final int RESOURCE_EDIT_LDAP_PORT = Integer.parseInt(Props.getProperty("sara.resource.edit.port","-1"));
	private static final String NAME_LDAP_SERVER = Props.getProperty("sara.name.server");
	private static final int NAME_LDAP_PORT = Integer.parseInt(Props.getProperty("sara.name.port","-1"));


	public ServerPoll() {
		SimpleDateFormat lformatter = new SimpleDateFormat("ddMM_HHmmss");
		Date lDate = new Date(System.currentTimeMillis());
		logFileName = "debug\\" + lformatter.format(lDate) + "ServerPoll.log";
		int delay = 2*60*1000;
		serverAlive = new Timer(true);
		// The timer is a daemon timer. The first poll runs at once, then one runs every two
		// minutes at a fixed rate.
		serverAlive.scheduleAtFixedRate(new TimerTask() { public void run() { poll();; } }, 0, delay);
	}

	public boolean isOk() {
		return status;
	}

	public void stop() {
		serverAlive.cancel();
		// Exits the whole JVM, not just the polling.
		System.exit(0);
	}

	private void poll()
	{
		status = true;
		long lTime = Calendar.getInstance().getTime().getTime();
		String message = new String();

		File serverHome = new File(Const.ADM_DIR);
		if (serverHome.exists() == false) {
			if (last_file_error_sent + MAIL_DELAY < lTime) {
				last_file_error_sent = lTime;
				status = false;
				message += ("Finner ikke katalogen " + Const.ADM_DIR + "\n");
			}
		}



		try {
			URL toWWWServer = new URL(WWW_SERVER);
			// Only opening a connection is tested; no content is read. A malformed URL is logged
			// but not mailed.
			toWWWServer.openConnection().connect();
		} catch (MalformedURLException mex) {
			Log.printStackTrace(mex);
		} catch (IOException ex) {
			if (last_www_error_sent + MAIL_DELAY < lTime) {
				last_www_error_sent = lTime;
				// getMessage can be null for some IOExceptions; it is then shown as "null".
				message += ("Får ikke kontakt med WWW-server.\n\tFeilmelding: " + String.valueOf(ex.getMessage()).trim() + "\n");
			}
		}


		// Each LDAP check connects, disconnects at once and drops the reference, so no connection
		// is held between polls.
		connection = new LDAP(3, RESOURCE_LDAP_SERVER, RESOURCE_LDAP_PORT, null, null);
		boolean ok = connection.connect();
		connection.disconnect();
		connection = null;

		if (!ok && last_ldap_resourceslave_error_sent + MAIL_DELAY < lTime) {
			last_ldap_resourceslave_error_sent = lTime;
			message += ("Får ikke kontakt med LDAP-ressursserver (slave).\n");
		}


		connection = new LDAP(3, RESOURCE_EDIT_LDAP_SERVER, RESOURCE_EDIT_LDAP_PORT, null, null);
		ok = connection.connect();
		connection.disconnect();
		connection = null;

		if (!ok && last_ldap_resourcemaster_error_sent + MAIL_DELAY < lTime) {
			last_ldap_resourcemaster_error_sent = lTime;
			message += ("Får ikke kontakt med LDAP-ressursserver (master).\n");
		}

		// The name server is tested only when its port is configured above zero and the debug
		// property is exactly "true".
		if (NAME_LDAP_PORT > 0) {
			boolean testNames = "true".equals(Props.getProperty("sara.debug.integratemap"));
			if (testNames) {
				connection = new LDAP(3, NAME_LDAP_SERVER, NAME_LDAP_PORT, null, null);
				ok = connection.connect();
				connection.disconnect();
				connection = null;

				if (!ok && last_ldap_name_error_sent + MAIL_DELAY < lTime) {
					last_ldap_name_error_sent = lTime;
					message += ("Får ikke kontakt med LDAP-navneserver.\n");
				}
			}
		}

		CMRQueueConnectionWrapper qcw = null;
		try {
			qcw = new CMRQueueConnectionWrapper(Props.getProperty("sara.jms.qcf"));
		} catch (Exception ex) {
			if (last_mq_error_sent + MAIL_DELAY < lTime) {
				last_mq_error_sent = lTime;
				message += ("Får ikke kontakt med JNDI/JMS "+ Props.getProperty("sara.jms.qcf") +".\n\tException: " + String.valueOf(ex.getMessage()).trim() + "\n");
			}
		}
		// The wrapper is shut down right after it is built, because creating it is the whole test.
		if(qcw != null){
			qcw.shutDownJMSConnection();
		}

		// All messages due in this poll go out together in one mail and one log warning.
		if (!message.equals("")) {
			Mailer.send("Feilmelding fra server", message);
			Log.warning(message);
		}
	}

	public static void main(String[] args)
	{
		final ServerPoll sp = new ServerPoll();
		JFrame fr = new JFrame("ServerPoll");
		fr.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { sp.stop(); }
		});
		fr.setSize(50, 50);
		fr.setVisible(true);
	}

	/**
	 * Appends one timestamped line to the file named in the constructor, opening and closing the
	 * stream on each call.
	 */
	private void log(String aLogMessage) {
		try {
			PrintStream lLogStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFileName, true)));
			lLogStream.println("" +  ServerPoll.formatter.format(new Date( System.currentTimeMillis())) + " " + aLogMessage);
			lLogStream.close();
		} catch (IOException ioe) {
			Log.printStackTrace(ioe);
		}
	}
}
