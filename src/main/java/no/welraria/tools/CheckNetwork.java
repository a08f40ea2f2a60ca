/*
 * Periodically pings each host named on the command line and appends a timestamped line to a log
 * file whenever a host does not answer. main builds one instance, logs the start, and creates one
 * repeating Swing timer per host. Each tick calls checkHost, which resolves the name, runs the
 * system ping command and scans its output for a reply line. All output goes through writeToLog,
 * which is synchronized and falls back to standard error when no writable log file was set.
 */
package no.welraria.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Timer;

/**
 * Checks specified hosts and reports if they are unreachable or not.
 */
public class CheckNetwork{
	File logFile;
	DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );

	public CheckNetwork(String aFilename){
		logFile = new File(aFilename);
		File lParentFile = logFile.getAbsoluteFile().getParentFile();
		// The file is unusable when its parent is not a writable directory, or when it exists but
		// cannot be written. logFile is set to null before writeToLog is called, so the warning
		// goes to standard error.
		if (lParentFile == null || !lParentFile.isDirectory() || !lParentFile.canWrite() || logFile.exists() && !logFile.canWrite()) {
			String lPath = logFile.getAbsolutePath( );
			logFile = null;
			writeToLog("Cannot write to logfile " + lPath);
		}
	}

	protected void finalize() {
		writeToLog(dateFormat.format( new Date(System.currentTimeMillis( )) ) + " : CheckNetwork aborted.");
	}

	private void checkHost(String aHost){
		boolean lHostAlive = false;
		String lHostAddress = "unknown";
		try{
			// Convert host name to IP address
			lHostAddress = InetAddress.getByName(aHost).getHostAddress();

			// Try to ping the host
			Process lSubProcess = Runtime.getRuntime().exec("ping " + lHostAddress);
			BufferedReader lReader = new BufferedReader(new InputStreamReader(lSubProcess.getInputStream()));

			String lLine;
			while ((lLine = lReader.readLine()) != null){
				// A host counts as alive at the first line starting with "Reply from <address>:
				// bytes=", where the address is the resolved IP and not the given name. Reading
				// stops at that line.
				if (lLine.startsWith("Reply from " + lHostAddress + ": bytes=")){
					lHostAlive = true;
					break;
				}
			}
			lReader.close( );
		}
		catch (UnknownHostException ex){
			writeToLog("UnknownHostException caught when pinging " + aHost + ": " + ex.getLocalizedMessage( ));
			lHostAlive = false;
		}
		catch (IOException ex){
			writeToLog("IOException caught when pinging " + aHost + ": " + ex.getLocalizedMessage());
			lHostAlive = false;
		}
		if (!lHostAlive){
			writeToLog("Host " + aHost + " (" + lHostAddress + ") is not alive.");
		}
	}

	private void createCheckTimer(String aHost, int aDelayInSeconds){
		// Seconds are converted to milliseconds, so 30 becomes 30000. With an initial delay of 0,
		// the first check runs at once and then repeats each period on the Swing event-dispatch
		// thread.
		Timer lTimer = new Timer(aDelayInSeconds * 1000, new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				checkHost(aHost);
			}
		});
		lTimer.setInitialDelay(0);
		lTimer.setRepeats(true);
		lTimer.start();
	}

	private synchronized void writeToLog(String aMessage){
		// Each message is prefixed with the current date and time. The file is opened in append
		// mode and closed after each line, so earlier entries are kept.
		aMessage = dateFormat.format( new Date(System.currentTimeMillis( )) ) + " : " + aMessage;
		if (logFile != null){
			PrintWriter lWriter = null;
			try{
				lWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile.getAbsolutePath(), true)));
				lWriter.println(aMessage);
			} catch (IOException ex){
				System.err.println("Cannot write message '" + aMessage + "' to file '"+logFile.getAbsolutePath()+"'.");
			} finally{
				if (lWriter != null) lWriter.close();
			}
		}
		else System.err.println("Cannot write message '" + aMessage + "', no logfile.");
	}

	public static void main(String[] args){
		if (args.length < 3){
			System.err.println("Syntax: java no.welraria.tools.CheckNetwork <logfile> <delay in seconds> <hosts>");
			System.exit(1);
		}

		CheckNetwork lCheckNetwork = new CheckNetwork(args[0]);

		int lPeriod;
		try{
			// A non-numeric delay falls back to 60 seconds.
			lPeriod = Integer.parseInt(args[1]);
		}
		catch (NumberFormatException ex){
			lPeriod = 60;
		}

		String lLogMessage = "CheckNetwork started. Checking hosts ";
		// Hosts are joined with ", ", so the arguments "log.txt 30 a b" give "Checking hosts a,
		// b".
		for (int i = 2; i < args.length; i++){
			lLogMessage += args[i];
			if (i < args.length -1) lLogMessage += ", ";
		}
		lLogMessage += ". Logging to file " + args[0] + ". Period: " + lPeriod + " seconds.";
		lCheckNetwork.writeToLog(lLogMessage);

		for (int i = 2; i < args.length; i ++){
			lCheckNetwork.createCheckTimer(args[i], lPeriod);
		}

		// main never returns; an interrupt is only reported, and sleeping resumes.
		while (true){
			try{
				Thread.sleep(60000);
			}
			catch (InterruptedException ex){
				System.err.println("CheckNetwork interrupted");
			}
		}
	}
}
