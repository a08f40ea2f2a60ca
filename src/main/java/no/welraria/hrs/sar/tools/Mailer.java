/*
 * Sends a timestamped notice by SMTP to the recipients listed in the properties, and appends the
 * notice to a local file when it cannot be sent. send builds the recipient list, stamps the text
 * with the current date and time, prefixes the subject with a site label chosen from the
 * configured location, and hands the message to JavaMail. Every failure along the way sets ok to
 * false, which sends the text to the unsent-mail file under the server home directory. Failures
 * include an exception, a missing server and having no recipients.
 */
package no.welraria.hrs.sar.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import no.welraria.tools.Log;
import no.welraria.tools.Props;

public class Mailer {

	/**
	 * Read once when the class loads, so send does not see later changes to these properties.
	 */
	private static final String MAIL_SERVER = Props.getProperty("sara.mailserver");
	private static final String FROM = Props.getProperty("sara.mailsender");

	/**
	 * The file is appended to and never overwritten; each failed notice is followed by a dashed
	 * separator line.
	 */
	private static final String UNSENT_MAIL_FILE = "sara-unsent-mail.txt";
    public static void send(String aSubject, String aMessage){
    	boolean ok = true;
    	String lMessage = "";
    	try {
        String locationStr;
        // A missing or non-numeric property makes parseInt throw. The outer catch turns that into
        // a failure while lMessage is still empty, so only a blank entry and the separator reach
        // the file.
        int location = Integer.parseInt(Props.getProperty("sara.local.location"));
        // Location 3 selects one prefix; every other value selects the other.
        if (location == 3)
            locationStr = "SARA-HRSN";
        else
            locationStr = "SARA-HRSS";
        // Props gives null for an empty list, which is then no recipients.
        StringTokenizer lTokenizer = new StringTokenizer(Objects.toString(Props.getProperty("sara.mailrecipients"), ""), ", ");

        if (lTokenizer != null) {
        	// Sized from the token count; an address that fails to parse is skipped and the array
        	// cut to the addresses taken.
        	InternetAddress[] recipients = new InternetAddress[lTokenizer.countTokens()];
        	int index = 0;
        	while (lTokenizer.hasMoreTokens()) {
        		try {
        			recipients[index] = new InternetAddress(lTokenizer.nextToken());
        			index++;
        		} catch (AddressException exc) {
        		}
        	}
        	// For example, with three tokens of which one fails to parse, index ends at 2 and the
        	// array shrinks from length 3 to 2.
        	recipients = Arrays.copyOf(recipients, index);
            Date lNow = new Date();
            DateFormat lDateTime = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
            // The timestamp uses the default locale's full date and time format. This stamped text
            // is also what the unsent file receives.
            lMessage = lDateTime.format(lNow) + ":\n" + aMessage;
            // With no server or no parsed recipient nothing is sent, and the stamped text goes to
            // the file instead.
            if (MAIL_SERVER == null || MAIL_SERVER.equals("") || recipients.length == 0) {
            	ok = false;
            } else {
            	Properties props = new Properties();
            	props.put("mail.smtp.host", MAIL_SERVER);
            	props.put("mail.smtp.port", Props.getProperty("sara.mailserver.port", "25"));
            	props.put("mail.transport.protocol", "SMTP");
            	props.put("mail.host", MAIL_SERVER);
            	props.put("mail.from", FROM);
            	// getDefaultInstance returns one shared session per JVM, so the properties given
            	// on the first call are the ones later sends use.
            	Session session = Session.getDefaultInstance(props, null);
                try {
                	Message msg = new MimeMessage(session);
                	msg.setFrom(new InternetAddress(FROM));
                	msg.setRecipients(Message.RecipientType.TO, recipients);
                	msg.setSubject(locationStr + ": " + aSubject);
                	msg.setSentDate(Calendar.getInstance().getTime());
                	((MimeMessage)msg).setText(lMessage, "ISO-8859-1");
                	Transport.send(msg);
                } catch (Exception mex) {
                	ok = false;
                	Log.printStackTrace(mex);
                	Exception ex = mex;
                	// Walks the chain of nested exceptions. For each SendFailedException it logs
                	// which addresses were invalid, valid but unsent, and sent. The loop stops at
                	// an exception that is not a MessagingException or has no next exception.
                	do {
                		if (ex instanceof SendFailedException) {
                			SendFailedException sfex = (SendFailedException) ex;
                			Address[] invalid = sfex.getInvalidAddresses();
                			if (invalid != null) {
                				Log.warning("Mailer - invalid addresses:");
                				for (int i = 0; i < invalid.length; i++)
                					Log.warning("\t"+invalid[i]);
                			}

                			Address[] validUnsent = sfex.getValidUnsentAddresses();
                			if (validUnsent != null) {
                				Log.warning("Mailer - valid but unsent addresses:");
                				for (int i = 0; i < validUnsent.length; i++)
                					Log.warning("\t"+validUnsent[i]);
                			}

                			Address[] validSent = sfex.getValidSentAddresses();
                			if (validSent != null) {
                				Log.debug("Mailer - valid and sent addresses:");
                				for (int i = 0; i < validSent.length; i++)
                					Log.debug("\t"+validSent[i]);
                			}
                		}
                	} while (ex instanceof MessagingException && (ex = ((MessagingException)ex).getNextException()) != null);
                }
            }
        } else {
            Log.warning("Ingen mottakere av mail definert " );
            ok = false;
        }
    	} catch (Exception e) {
    		Log.printStackTrace("Mailer::send",e);
    		ok = false;
    	}
    	// Every failure path reaches this point, whether it was an exception or a missing server
    	// or recipients.
    	if (ok == false) {
    		try {
    			String lUnsentMailFile = Const.SERVERHOME_DIR + "/" + UNSENT_MAIL_FILE;
    			// The true flag opens the file in append mode, so earlier unsent notices are kept.
    			PrintWriter lWriter = new PrintWriter(new FileWriter(lUnsentMailFile, true));
    			lWriter.println(lMessage);
    			lWriter.println("---------------------------------------------------------------------------");
    			lWriter.close();
    		} catch (IOException e) {
    			Log.printStackTrace(e);
    		}
    	}
    }

    public static void main(String args[]) {
    	// Log is set up first because send logs through it.
    	Log.init("MAILER");
    	send("Testing", "Tester mailutsending");
    }
}
