package no.welraria.hrs.sar.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.jms.CMRQueueSenderWrapper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * A temp place to store messages that cannot be sent to a queue
 */
public class BrokerErrorHandler {

  public static final File errorFolder = new File(Const.SERVERHOME_DIR + File.separator
      + "notReplicated");

  private static long lastStamp = 0;

  public BrokerErrorHandler() {}

  private static synchronized File newErrorFile() {
    long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
    File f;
    while ((f = new File(errorFolder, stamp + ".xmlser")).exists()) {
      stamp++;
    }
    lastStamp = stamp;
    return f;
  }

  /**
   * This method will write the message to an xmlser file
   * 
   * @param aMsg
   *          the message sent to another region
   * @return true if the message was written to file, false otherwise
   */
  public static boolean brokerException(Message aMsg) {

    //
    // If folder doesnt exist, create it
    if (!errorFolder.exists()) {
      // The result of mkdirs is not checked; if the folder cannot be made, opening the file fails
      // and the method returns false.
      errorFolder.mkdirs();
    }
    ObjectOutputStream oos = null;
    // The name comes from the current time in milliseconds, moved forward past any name already
    // handed out or present, so each message gets its own file.
    File f = newErrorFile();

    try {
      XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
      MessageSerializer ms = new MessageSerializer(aMsg);
      encoder.writeObject(ms);
      encoder.close();

      // Returns true only after close, which writes the XML out to the file.
      return true;
    } catch (Exception e) {
      /* Serialize Message failed */
      Log.warning("Message not sent to other location" + aMsg.toString());

      String msg;
      if (aMsg instanceof TextMessage) {
        try {
          msg = ((TextMessage) aMsg).getText();
        } catch (Exception ex) {
          msg = aMsg.toString();
        }
      } else {
        msg = aMsg.toString();
      }

      /* Log to the Error File logging name */
      Log.error("unable to forward message to other location\n" + msg);
    }

    return false;
  }

  /**
   * Sends the stored messages to the replicate queue and deletes the files that were sent.
   * 
   * @param connection
   *          the connection used to send the messages
   * @return false if sending any message failed
   * @throws IOException
   * @throws NamingException
   * @throws JMSException
   */
  public static boolean flushUnsentMessages(QueueConnection connection) throws IOException,
      NamingException,
      JMSException {

    boolean retVal = true;

    CMRQueueSenderWrapper queueSender = null;
    String lReplicateQueue = Props.getProperty("sara.jms.name.replicate.queue");

    // get a sorted list of files
    String[] list = getSortedList();
    String path = errorFolder.getAbsolutePath();

    Message lMsg;

    // With no stored files, no sender is created and the method returns true.
    if (list != null && list.length > 0) {

      queueSender = new CMRQueueSenderWrapper(connection, lReplicateQueue);

      for (int i = 0; i < list.length; i++) {

        // The message is rebuilt in the sender's own session, so the sender must be created before
        // any file is read.
        lMsg = getSerializedMessage(path + File.separator + list[i], queueSender.getSession());

        try {
          // A file that cannot be decoded yields null and is left on disk, so it is tried again on
          // every flush without clearing retVal.
          if (lMsg != null) {
            queueSender.sendJMSMessage(lMsg, DeliveryMode.PERSISTENT);
            File delFile = new File(path + File.separator + list[i]);
            // The file is deleted only after the send returns, so a failed send keeps it for the
            // next flush; a failed delete still leaves it in place, and that message goes out
            // again.
            delFile.delete();
          }
        } catch (Exception e) {
          // One failed send does not stop the loop; the remaining files are still tried and only
          // the return value reports the failure.
          retVal = false;
        }
      }

      if (queueSender != null) {
        try {
          queueSender.shutDownJMSConnection();
          queueSender = null;
        } catch (Exception e) {
          Log.warning(e.getMessage());
        }
      }
    }

    return retVal;
  }

  /**
   * @param aFileName
   *          the file holding the serialized message
   * @param sess
   *          the session used to create the message
   * @return a message, or null if the file could not be read
   */
  private static Message getSerializedMessage(String aFileName, Session sess) {
    Message lMess = null;

    try {
      MessageSerializer ms = null;
      XMLDecoder encoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(aFileName)));

      ms = (MessageSerializer) encoder.readObject();
      lMess = ms.getJmsMessage(sess);
      encoder.close();

    } catch (Exception badEncoding) {
      Log.warning("Error reading serialized file (" + aFileName + "), " + badEncoding);
      lMess = null;
    }

    return lMess;
  }

  /**
   * 
   * @return the sorted names of the xml serialized files, or null if the folder cannot be listed
   */
  private static String[] getSortedList() {

    // get a sorted list of files which are xml serialized files
    String[] list = errorFolder.list(new java.io.FilenameFilter() {
      public boolean accept(File dir, String name) {
        String testName = new File(name).getName();
        return name.endsWith(".xmlser") ? true : false;
      }
    });

    // if there are any files, sort
    if (list != null && list.length > 0) {
      // File names are the epoch-millisecond timestamps from brokerException, so a string sort
      // replays messages oldest first as long as the timestamps have the same number of digits.
      Arrays.sort(list);
    }

    return list;
  }

}
