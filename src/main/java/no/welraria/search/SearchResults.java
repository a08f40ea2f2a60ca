package no.welraria.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The hits of one search (OPERATION or MARINECALL in the database, RESOURCE or NAME in LDAP)
 * with the search type and an error message. As XML:
 * <pre>
 * &lt;search_result_res type="RESOURCE" error="..."&gt;
 *   &lt;result dn="..."&gt;&lt;attribute name="cn" value="..."/&gt;...&lt;/result&gt;...
 * &lt;/search_result_res&gt;
 * </pre>
 * The element is search_result_res for every type; the type attribute tells them apart.
 */
public class SearchResults {
    public static final String RESOURCE = "RESOURCE";

    private static final String RESULT_STR = "result";
    private static final String ATTRIBUTE_STR = "attribute";

    /** RESOURCE unless set */
    private String searchType = RESOURCE;
    private String errorMessage;
    private List results = new ArrayList();

    /**
     * An empty result; the message is "" when there is no error.
     */
    public SearchResults(String anErrorMessage) {
        // The search type stays RESOURCE.
        errorMessage = anErrorMessage;
    }

    /**
     * Reads the hits of an LDAP search (the attributes asked for are those the server returned).
     * @param aBase the search base, used to make the full dn of a hit when the provider gives
     * only the name relative to it
     */
    public SearchResults(NamingEnumeration aRes, String aType, String aBase, String[] anAttrs)
            throws NamingException {
        searchType = aType;
        errorMessage = "";
        while (aRes.hasMore()) {
            SearchResult lRes = (SearchResult) aRes.next();
            String lDn;
            try {
                // Gives the full dn where the provider supports it.
                lDn = lRes.getNameInNamespace();
            }
            catch (UnsupportedOperationException e) {
                // Otherwise the dn is built from the relative name: "cn=x" under base "o=b" gives
                // "cn=x,o=b". An empty name is the base itself.
                lDn = lRes.getName().length() == 0 ? aBase : lRes.getName() + "," + aBase;
            }
            results.add(new OneSearchResult(lDn, lRes.getAttributes()));
        }
    }

    /**
     * Reads the element written by {@link #getResultsAsXmlElement(Document)}. A null element
     * gives no hits and an error message.
     */
    public SearchResults(Element anElem) {
        if (anElem == null) {
            errorMessage = "Søkeresultat mangler";
            return;
        }
        // Missing attributes keep the defaults, type RESOURCE and error message null.
        if (anElem.hasAttribute("type")) searchType = anElem.getAttribute("type");
        if (anElem.hasAttribute("error")) errorMessage = anElem.getAttribute("error");
        for (Node lNode = anElem.getFirstChild(); lNode != null; lNode = lNode.getNextSibling()) {
            // Only direct children named result are read; text nodes and other elements are
            // skipped.
            if (!RESULT_STR.equals(lNode.getNodeName())) continue;
            OneSearchResult lRes = new OneSearchResult();
            lRes.setDn(((Element) lNode).getAttribute("dn"));
            for (Node lAtt = lNode.getFirstChild(); lAtt != null; lAtt = lAtt.getNextSibling()) {
                if (ATTRIBUTE_STR.equals(lAtt.getNodeName())) {
                    // A name given twice keeps the last value; names are compared ignoring case.
                    lRes.setAttribute(((Element) lAtt).getAttribute("name"), ((Element) lAtt).getAttribute("value"));
                }
            }
            results.add(lRes);
        }
    }

    /**
     * The hits (OneSearchResult); the list itself, so hits can be added to it.
     */
    public List getResults() {
        return results;
    }

    public void setResults(List aResults) {
        // Kept as given, not copied. It must hold only OneSearchResult, since
        // getResultsAsXmlElement casts each element.
        results = aResults;
    }

    public void setSearchType(String aType) {
        searchType = aType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String aMessage) {
        errorMessage = aMessage;
    }

    /**
     * The results as an element of the given document (not appended to it). Absent values are
     * written as "".
     */
    public Element getResultsAsXmlElement(Document aDoc) {
        Element lRoot = aDoc.createElement("search_result_res");
        // A null type or error is left out; reading it back then gives RESOURCE and a null error
        // message.
        if (searchType != null) lRoot.setAttribute("type", searchType);
        if (errorMessage != null) lRoot.setAttribute("error", errorMessage);
        for (Iterator lIt = results.iterator(); lIt.hasNext();) {
            OneSearchResult lRes = (OneSearchResult) lIt.next();
            Element lResEl = aDoc.createElement(RESULT_STR);
            // A null dn is written as "" and reads back as "", not null.
            lResEl.setAttribute("dn", lRes.getDn() == null ? "" : lRes.getDn());
            // Written in the map's case-insensitive sorted order, not the order the server
            // returned.
            for (Iterator lAttIt = lRes.getMap().entrySet().iterator(); lAttIt.hasNext();) {
                Map.Entry lEntry = (Map.Entry) lAttIt.next();
                Element lAttEl = aDoc.createElement(ATTRIBUTE_STR);
                lAttEl.setAttribute("name", (String) lEntry.getKey());
                lAttEl.setAttribute("value", lEntry.getValue() == null ? "" : lEntry.getValue().toString());
                lResEl.appendChild(lAttEl);
            }
            lRoot.appendChild(lResEl);
        }
        return lRoot;
    }
}
