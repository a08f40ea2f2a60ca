/*
 * Starts and runs the server process: the static block sets up logging and the log path, main
 * redirects all console output to that log and builds the server, and run then watches for a
 * shutdown file. The constructor wires Factory, Logger and ResourceServer into a ServRecvMsg
 * handler and hands it to HRSMsgRelay, whose shutDown stops the server.
 */
package no.welraria.hrs.sar.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.database.Logger;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.Log;

/**
 * The main class. Runs the SAR server instance.
 * 
 *
 */
public class HRSserver {
     ServRecvMsg cb;
     HRSMsgRelay rx;

     public static final String SERVERLOG_FILENAME;

     static {
          // Runs once when the class loads, so logging is set up before main or the constructor
          // log anything.
          Log.init("SERVER");
         // Lager serverlog
          SERVERLOG_FILENAME = System.getProperty("user.dir") + "/servervm.log";
     }

     /**
      * Tells the SAR server to shut down.
      */
     public void stop() {
        rx.shutDown();
     }

     /**
      * Checks for the shut down file every 10 seconds and stops the server when it appears.
      */
    public void run() {
        try {

            boolean forever = true;

            while (forever) {
                // Sjekker servershutdown.txt
                File lShutDownFile = new File(Const.SERVERHOME_DIR,"servershutdown.txt");
                // The file is checked again every ten seconds, so shutdown can take up to ten
                // seconds after it appears.
                if (lShutDownFile.exists()) {
                    this.stop();
                    forever = false;                    
                }

                try {
                    Thread.currentThread().sleep(10000);
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    // A failed or interrupted sleep also ends polling, so run and then main
                    // return.
                    forever = false;
                }

            }

         } catch (Throwable e) {
            // Any unexpected error in the loop still shuts the relay down.
            if(rx!=null) {
               rx.shutDown();
            }
         }
    }

     /**
      * Main method. Redirects output to the server log and runs the server.
      */
     public static void main (String [] args) {

          PrintStream lLogStream = null;
          HRSserver srv=null;

          try {

               // Opens in append mode with autoflush on, so restarts keep earlier output and each
               // println reaches the file.
               lLogStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(SERVERLOG_FILENAME,true)), true);
               System.setErr(lLogStream);
               System.setOut(lLogStream);
                
               DateFormat lFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);

               srv = new HRSserver();

               System.out.println("Server startet kl. " + lFormat.format(new Date(System.currentTimeMillis())));

               srv.run();

          } catch (Throwable e) {
               Log.printStackTrace("Caught in HRSserver.main", e);
               // Any failure in startup or run ends the process with status -1.
               System.exit(-1);
          }

          if (lLogStream != null) {
               lLogStream.close();
          }
    }

     HRSserver() throws JMSException, IOException, NamingException,ParserConfigurationException{

          File shutDownFile = new File(Const.SERVERHOME_DIR,"servershutdown.txt");

          // Removes a leftover shutdown file first, otherwise run would stop the new server on its
          // first check.
          if (shutDownFile.exists()) {
            shutDownFile.delete();
            shutDownFile = null;
          }

          Log.println("SARA server starter ...");

          Factory fac = new Factory();
          Logger dbc = new Logger();
          ResourceServer rs = new ResourceServer();
          cb = new ServRecvMsg(fac, dbc, rs);

          rx = new HRSMsgRelay(cb);
     }
}
