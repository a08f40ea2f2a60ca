/*
 * Checks ResourceServer against an LDAP directory that the TestDirectory rule starts for each test
 * on the port named by sara.resource.port. Lookups by dn go to incommingServerMsg as XML
 * documents, and the reply document is read back through SearchResults: a found entry carries its
 * user attributes, a missing one gives no results and an error text. The create-resource case
 * replaces the relay with a recording Sender and checks that the directory data goes to the
 * factory with the request's id while the direct answer is null.
 */
package no.welraria.hrs.sar.server;

import static org.junit.Assert.*;

import no.welraria.hrs.sar.comm.Sender;
import no.welraria.ldap.TestDirectory;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.XmlTool;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Lookup by dn (65561) and the directory half of create resource (65569) in ResourceServer. */
public class ResourceServerTest {

    /**
     * A dn expected in the test directory with the attributes asserted below.
     */
    private static final String SOLA = "ou=Rescue 330 Sola,ou=Sola,ou=330 skvadron,o=Luftforsvaret,cn=hrsResources";

    @Rule
    public TestDirectory dir = new TestDirectory("sara.resource.port");

    private static Document request(String aXml) throws Exception {
        return XmlTool.getXmlDocFromString(aXml);
    }

    @Test
    public void lookupByDn() throws Exception {
        ResourceServer lServer = new ResourceServer();
        Document lReply = (Document) lServer.incommingServerMsg(65561, "op1", "RESOURCE",
                request("<resource dn=\"" + SOLA + "\"/>"), false, 1, false).getObj();
        SearchResults lRes = new SearchResults(lReply.getDocumentElement());
        // An empty error message is how a successful lookup shows.
        assertEquals("", lRes.getErrorMessage());
        OneSearchResult lHit = (OneSearchResult) lRes.getResults().get(0);
        assertEquals(SOLA, lHit.getDn());
        assertEquals("ressurs-2001", lHit.getAttribute("uniqueIdentifier"));
        assertEquals("588766666", lHit.getAttribute("latitude"));
        // user attributes only (the directory's schema keeps its own ones apart)
        assertNull(lHit.getAttribute("entryUUID"));
        assertNull(lHit.getAttribute("creatorsName"));

        lReply = (Document) lServer.incommingServerMsg(65561, "op1", "RESOURCE",
                request("<resource dn=\"ou=Finnes ikke,cn=hrsResources\"/>"), false, 1, false).getObj();
        lRes = new SearchResults(lReply.getDocumentElement());
        assertEquals(0, lRes.getResults().size());
        // The message doubles as the assertion text, so a failure prints it.
        assertTrue(lRes.getErrorMessage(), lRes.getErrorMessage().length() > 0);
    }

    @Test
    public void resourceForImportGoesToTheFactory() throws Exception {
        // Slots for the type, receiver and payload of the last send; an array lets the anonymous
        // class write to them.
        final Object[] lSent = new Object[3];
        ResourceServer lServer = new ResourceServer();
        lServer.setRelay(new Sender() {
            public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation) {
                lSent[0] = Integer.valueOf(msgType);
                lSent[1] = receiver;
                lSent[2] = msg;
            }

            // The log flag is dropped, so both overloads record the same way.
            public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation, boolean logMsg) {
                sendMessage(msgType, sender, receiver, msg, aLocation);
            }
        });
        // The direct answer is null; the directory data travels only through the relay.
        assertNull(lServer.incommingServerMsg(65569, "op1", "RESOURCE",
                request("<resource id=\"00120260000000001\" dn=\"" + SOLA + "\"/>"), false, 1, false).getObj());
        assertEquals(Integer.valueOf(65569), lSent[0]);
        assertEquals("FACTORY", lSent[1]);
        Element lRoot = ((Document) lSent[2]).getDocumentElement();
        assertEquals("00120260000000001", lRoot.getAttribute("id"));
        SearchResults lRes = new SearchResults((Element) lRoot.getElementsByTagName("search_result_res").item(0));
        // The forwarded result holds the entry's attributes, checked here by its call sign.
        assertEquals("Rescue 330", ((OneSearchResult) lRes.getResults().get(0)).getAttribute("sarCallsign"));
    }
}
