/*
 * Builds SearchResults from a NamingEnumeration of LDAP hits and adds a hand-made hit. It writes
 * everything to XML text and rebuilds it from the parsed element, to check that DNs, attributes,
 * error text and the XML itself survive. The second test covers a results object made from an
 * error message and one made from a null element.
 */
package no.welraria.search;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import no.welraria.tools.XmlTool;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** SearchResults: reading LDAP hits and the XML round trip. */
public class SearchResultsTest {

    @Test
    public void resourceResultsSurviveXml() throws Exception {
        // true makes BasicAttributes ignore the case of attribute ids.
        BasicAttributes lAttrs = new BasicAttributes(true);
        lAttrs.put("cn", "Redningsskøyte 1");
        BasicAttribute lTel = new BasicAttribute("telephoneNumber", "111");
        lTel.add("222");
        lAttrs.put(lTel);
        // The hit's relative name cn=RS1 is combined with the base o=sara, as the later check on
        // cn=RS1,o=sara shows.
        SearchResults lRes = new SearchResults(enumeration(new SearchResult("cn=RS1", null, lAttrs)),
                "RESOURCE", "o=sara", new String[] {"cn", "telephoneNumber"});
        OneSearchResult lHand = new OneSearchResult();
        lHand.setDn("cn=RS2,o=sara");
        lHand.setAttribute("uniqueIdentifier", "42");
        lRes.getResults().add(lHand);
        // The angle brackets in this text must be escaped in the XML and come back intact.
        lRes.setErrorMessage("for mange treff <1000>");

        Document lDoc = XmlTool.getXmlDocFromString("<x/>");
        String lXml = XmlTool.xmlElementToString(lRes.getResultsAsXmlElement(lDoc));
        // Going through text means the rebuild reads a freshly parsed element, not the live DOM it
        // was written to.
        Element lRoot = XmlTool.getXmlDocFromString(lXml).getDocumentElement();
        assertEquals("search_result_res", lRoot.getNodeName());

        SearchResults lBack = new SearchResults(lRoot);
        assertEquals("for mange treff <1000>", lBack.getErrorMessage());
        assertEquals(2, lBack.getResults().size());
        OneSearchResult lOne = (OneSearchResult) lBack.getResults().get(0);
        assertEquals("cn=RS1,o=sara", lOne.getDn());
        // Lookups ignore the case of attribute names, and the two telephone values come back
        // joined by ';'.
        assertEquals("Redningsskøyte 1", lOne.getAttribute("CN"));
        assertEquals("111;222", lOne.getAttribute("telephonenumber"));
        // The map keys are stored in lower case.
        assertEquals("42", ((OneSearchResult) lBack.getResults().get(1)).getMap().get("uniqueidentifier"));
        // Writing the rebuilt object must reproduce the same XML text exactly.
        assertEquals(lXml, XmlTool.xmlElementToString(lBack.getResultsAsXmlElement(lDoc)));
    }

    @Test
    public void operationTypeAndMissingElement() throws Exception {
        SearchResults lRes = new SearchResults("Statusdatabase er nede");
        lRes.setSearchType("OPERATION");
        Element lEl = lRes.getResultsAsXmlElement(XmlTool.getXmlDocFromString("<x/>"));
        assertEquals("search_result_res", lEl.getNodeName());
        assertEquals("OPERATION", new SearchResults(lEl).getResultsAsXmlElement(lEl.getOwnerDocument()).getAttribute("type"));
        // A null element gives an empty result list and a non-null error message, not an
        // exception.
        SearchResults lNone = new SearchResults((Element) null);
        assertTrue(lNone.getResults().isEmpty());
        assertNotNull(lNone.getErrorMessage());
    }

    /**
     * A minimal NamingEnumeration over fixed items, so SearchResults can be fed without a
     * directory server.
     */
    private static NamingEnumeration enumeration(Object... anItems) {
        final Iterator lIt = Arrays.asList(anItems).iterator();
        return new NamingEnumeration() {
            public boolean hasMore() { return lIt.hasNext(); }
            public Object next() { return lIt.next(); }
            public boolean hasMoreElements() { return lIt.hasNext(); }
            public Object nextElement() { return lIt.next(); }
            public void close() { }
        };
    }
}
