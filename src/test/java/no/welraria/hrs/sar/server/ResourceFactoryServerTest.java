/*
 * Runs a ResourceFactoryServer on the embedded broker and uploads two reports through a client
 * subscribed to location 1: one path that climbs out of the report folder with ../.. and one
 * inside it. It expects a publication of type 65546 addressed to the formatted operation id with
 * the report URL, the inside file written with the sent text, and nothing written in the www
 * folder. Standard output and error are put back after construction, and the server's log is
 * removed only if it did not exist before.
 */
package no.welraria.hrs.sar.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.PrintStream;

import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.ServerCommand;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Props;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ResourceFactoryServer in-process on an embedded broker stores a report uploaded through
 * HRSMsgExchange and tells the operation; a path out of the report folder is refused.
 */
public class ResourceFactoryServerTest {

    @Test
    public void storesUploadedReport() throws Throwable {
        EmbeddedBroker.start();
        File lLog = new File(ResourceFactoryServer.LOG_FILENAME);
        // Remembered so a log already present before the test is kept.
        boolean lHadLog = lLog.exists();
        PrintStream lOut = System.out;
        PrintStream lErr = System.err;
        ResourceFactoryServer lServer;
        // The finally restores both streams even if construction throws, so later tests keep
        // printing to the console.
        try {
            lServer = new ResourceFactoryServer();     // sends its output to resfactvm.log
        } finally {
            System.setOut(lOut);
            System.setErr(lErr);
        }
        EmbeddedBroker.Inbox lInbox = new EmbeddedBroker.Inbox();
        HRSMsgExchange lClient = new HRSMsgExchange(true, lInbox);
        lClient.subscribe(Integer.valueOf(1));
        lClient.startReceive(null);
        String lOp = "00120269999999997";
        File lDir = new File(Props.getProperty("sara.www.dir") + "/" + Props.getProperty("sara.report.dir") + "/test" + lOp);
        try {
            // The escaping path is sent first, so the first 65546 notice read below must belong to
            // the report inside the folder.
            lClient.sendMessage(65590, lOp, "FACTORY", new ServerCommand("test" + lOp + "/../../ut.htm", "x"), 1);
            lClient.sendMessage(65590, lOp, "FACTORY", new ServerCommand("test" + lOp + "/rapport.htm", "<html>Rapport</html>"), 1);
            Object[] lNote = lInbox.next(65546);
            Element lMessage = (Element) ((Document) lNote[3]).getElementsByTagName("message").item(0);
            assertEquals(IDHelper.formatOperationID(lOp), lMessage.getAttribute("to"));
            assertEquals("http://[sara.www.server]/[sara.www.home]/[sara.report.dir]/test" + lOp + "/rapport.htm",
                lMessage.getAttribute("multmUrl"));
            assertEquals("<html>Rapport</html>", FileUtils.getStringFromFile(new File(lDir, "rapport.htm")));
            assertFalse(new File(Props.getProperty("sara.www.dir"), "ut.htm").exists());
        } finally {
            lClient.shutDownJMSConnection();
            // Called directly to release the server; the file is deleted before its folder because
            // File.delete removes only an empty directory.
            lServer.finalize();
            new File(lDir, "rapport.htm").delete();
            lDir.delete();
            if (!lHadLog) {
                lLog.delete();
            }
            EmbeddedBroker.stop();
        }
    }
}
