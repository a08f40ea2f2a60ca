/*
 * Runs a client exchange that is handled in-process, with the server's Factory and Logger behind
 * it, after setting sara.runserver.nodb and reloading Props. A create_op message should come back
 * as a published 65565 add and leave a log file under the location's folder. A get_id request
 * should come back as a 65558 reply that carries a generated id. The finally block shuts the
 * exchange down, deletes the log file and clears the property again, so later tests run with the
 * database on.
 */
package no.welraria.hrs.sar.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.Props;
import no.welraria.tools.XmlTool;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * A client on LoopbackExchange gets the server's Factory and Logger in-process (database
 * off): a new operation comes back published and logged, an id request comes back as a reply.
 */
public class LoopbackExchangeTest {

    @Test
    public void handlesClientMessagesInProcess() throws Exception {
        // The property is set and Props reloaded before the exchange is constructed, so the
        // no-database setting is already in force when the exchange is built.
        System.setProperty("sara.runserver.nodb", "true");
        Props.reload();
        EmbeddedBroker.Inbox lInbox = new EmbeddedBroker.Inbox();
        LoopbackExchange lExchange = new LoopbackExchange(true, lInbox);
        // Declared outside the try so the finally block can delete it; it stays null if the first
        // send fails before the file name is known.
        File lLog = null;
        try {
            lExchange.sendMessage(65564, "klient1", "FACTORY", XmlTool.getXmlDocFromString(
                "<create_op datetime_data=\"1\" location=\"1\" op_type=\"Ambulanse\" creator=\"klient1\" state=\"0\"/>"), 1);
            // The second element, the sender of the published add, is used as the operation id
            // that names the log file in the location 1 folder.
            Object[] lNew = lInbox.next(65565);
            lLog = new File(Const.LOG_DIR + "1/" + lNew[1] + ".xml");
            assertEquals("add", ((Document) lNew[3]).getDocumentElement().getNodeName());
            assertTrue(lLog.exists());

            lExchange.sendMessage(65558, "klient1", "FACTORY", XmlTool.getXmlDocFromString(
                "<get_id id_type=\"id_type_object\" location=\"1\"/>"), 1);
            // The reply's id must be the fixed seven-character prefix followed by exactly ten
            // digits, 17 characters in all.
            assertTrue(((Document) lInbox.next(65558)[3]).getDocumentElement().getAttribute("id").matches("0010000\\d{10}"));
        } finally {
            lExchange.shutDownJMSConnection();
            if (lLog != null) {
                lLog.delete();
            }
            // Clearing the property alone is not enough: Props must be reloaded as well, or it
            // keeps the no-database setting.
            System.clearProperty("sara.runserver.nodb");
            Props.reload();
        }
    }
}
