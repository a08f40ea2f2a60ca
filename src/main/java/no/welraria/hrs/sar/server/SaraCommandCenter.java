/*
 * Runs one administrative command named by the first program argument. "shutDown" creates a marker
 * file in the server home directory and exits. "dbShutDown" and "dbStartUp" each open a message
 * exchange and send one XML message to receiver "DB" with this machine's configured location. They
 * then wait ten seconds, close the JMS connection and exit the JVM. Incoming messages and alive
 * signals are ignored, and an exception reported with a Document payload has that document written
 * to a log file.
 */
package no.welraria.hrs.sar.server;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.HRSMsgExchangeInterface;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gjør mulig å skru av serveren, og å skru av og sette opp igjen databaseserveren.
 */
public class SaraCommandCenter implements HRSMsgExchangeInterface {

  DocumentBuilder parser = null;
  HRSMsgExchange messageExchange;
  /**
   * Parsed once at class load, so a missing or non-numeric property makes class initialisation
   * fail before any command runs.
   */
  private static final Integer location = new Integer(Props.getProperty("sara.local.location"));
  private static final int SERVERALIVE_DELAY = 30 * 1000;
  private Timer serverAlive;
  private String command;

  static {
    Log.init("SaraCommandCenter");
  }
  
  public SaraCommandCenter(final String aCommand) {
    super();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      parser = factory.newDocumentBuilder();
    }
    catch (final ParserConfigurationException e) {
      // The parser then stays null, so the db commands throw when building their document, and the
      // catch below logs that.
      Log.printStackTrace(e);
    }
    try {
      command = aCommand;
      // Matching ignores case, so "SHUTDOWN" also works; any other value does nothing and main
      // simply returns.
      if (command.equalsIgnoreCase ("shutDown")) {
        shutDown();
      } else if (command.equalsIgnoreCase("dbShutDown")) {
        Log.println("dbshutdown");
        dbShutDown();
      } else if (command.equalsIgnoreCase("dbStartUp")) {
        Log.println("dbstartup");
        dbStartUp();
      }
    }
    catch (final Exception ex) {
      Log.printStackTrace(ex);
      // Only the db commands set messageExchange, so it is still null for shutDown or for a
      // failure before the exchange was created.
      if (messageExchange != null) {
        messageExchange.shutDownJMSConnection();
      }

    }
  }

  /**
   * Slår av serveren ved å lage filen servershutdown.txt.
   */
  private void shutDown() {
    File shutDownFile = new File(Const.SERVERHOME_DIR, "servershutdown.txt");
    // An existing marker file is left as it is, and the process exits either way.
    if (!shutDownFile.exists()) {
      try {
        if (!shutDownFile.createNewFile()) {
          Log.warning("Greide ikke lage fil for nedstengning av server");
        }
      } catch (Exception e) {
        Log.warning("Greide ikke lage fil for nedstengning av server");
      }
    }
    // Exits with status 0 even when the marker file could not be created.
    System.exit(0);
  }

  /**
   * Starter opp en kilent, som slår av databasen.
   */
  private void dbShutDown() {
    messageExchange = new HRSMsgExchange(true,this);

    final Document doc = parser.newDocument();

    final Element rt = doc.createElement("db_shutdown");
    // The timestamp is milliseconds since the epoch, written as a decimal string.
    rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
    doc.appendChild(rt);

    messageExchange.sendMessage(65583, "SHUTDOWN", "DB", doc, location.intValue());
    try {
      // Waits 10000 ms before closing the connection; an interruption only shortens the wait.
      Thread.currentThread().sleep(10000);
    } catch (Exception e) {}
    messageExchange.shutDownJMSConnection();
    System.exit(0);
  }

  /**
   * Starter opp databasen.
   */
  private void dbStartUp() {
    messageExchange = new HRSMsgExchange(true,this);

    final Document doc = parser.newDocument();

    final Element rt = doc.createElement("db_startup");
    rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
    doc.appendChild(rt);

    // Same steps as dbShutDown, but with message type 65584 and a db_startup root element; the
    // sender string is still "SHUTDOWN".
    messageExchange.sendMessage(65584, "SHUTDOWN", "DB", doc, location.intValue());
    try {
      Thread.currentThread().sleep(10000);
    } catch (Exception e) {}
    messageExchange.shutDownJMSConnection();
    System.exit(0);
  }

  public void setServerAlive() {
    // Ignorert.
  }

  public void handleMessageException(final Exception e, final Object o) {
    Log.printStackTrace(e);
    // Only Document payloads are kept in SaraCommandCenterUnsent.log; any other payload leaves
    // just the stack trace.
    if (o instanceof Document) {
      FileUtils.xmlDocToFile((Document)o, "SaraCommandCenterUnsent.log", true);
    }
  }

  public Object incommingMessage(final int msgType, final String sender, final String receiver, final Object msg) {
    // Ignorert.
    return null;
  }

  /**
   * Kjører kommandoen gitt som første argument.
   */
  public static void main(final String[] args) {
    try {
      String arg = null;
      // With no argument nothing runs and the JVM ends normally.
      if (args.length > 0) {
        arg = args[0];
        new SaraCommandCenter(arg);
      }

    } catch (final Exception e) {
      Log.printStackTrace(e);
    }
  }
}
