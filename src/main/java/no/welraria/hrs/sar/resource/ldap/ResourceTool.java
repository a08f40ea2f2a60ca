/*
 * Runs attribute searches and position updates against the resource LDAP directory, whose host,
 * port and base DN come from Props. A request XML document lists filter terms and wanted result
 * attributes. getSearchResults turns them into a filter and an attribute list, and searchResources
 * wraps the results in a new document tagged with the sender. The short overloads build their own
 * connection from the properties and disconnect it afterwards. The overloads that take an LDAP
 * object connect only when it is not yet connected, and close only what they opened. toLog writes
 * a document and a separator line to a per-operation file.
 */
package no.welraria.hrs.sar.resource.ldap;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.ldap.LDAP;
import no.welraria.ldap.LDAPutil;
import no.welraria.search.SearchResults;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceTool
{
    /**
     * Built once by the static block. If the factory cannot be configured, the error is only
     * logged and the builder stays null.
     */
    static DocumentBuilder parser = null;
    Sender myExchange = null;

    static
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            parser = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            Log.printStackTrace(e);
        }
    }

    /**
     * getSearchResults always appends this attribute name as the last requested result attribute.
     */
    public final static String SARPOSATTR = "SARPosition";

    /**
     * Returns a new document whose root is a copy of the search result element, with an id
     * attribute set to sender. The request document is only read.
     */
    public static Document searchResources(Document aDoc, String sender)
    {

        Document lDoc = parser.newDocument();

        // Import the request root element into the new document
        Element lElem = (Element) lDoc.importNode(aDoc.getDocumentElement(),
                true);

        // run the search described by the request
        String lAttributeArray[] = null;
        SearchResults lSearchResult = getSearchResults(aDoc, lAttributeArray);

        // create result to be sent
        if (lSearchResult != null)
        {
            Element rt = lSearchResult.getResultsAsXmlElement(lDoc);
            rt.setAttribute("id", sender);
            lDoc.appendChild(lDoc.importNode(rt, true));

        }
        return lDoc;
    }

    public static SearchResults getSearchResults(Document aDoc,
            String outAttrArray[])
    {
        // Connects without credentials (both null). Integer.parseInt throws NumberFormatException
        // if sara.resource.port is missing or not a number.
        LDAP lReg = new LDAP(3, Props.getProperty("sara.resource.server"),
                Integer.parseInt(Props.getProperty("sara.resource.port")),
                null, null);

        String base = Props.getProperty("sara.resource.base.dn");

        SearchResults res = getSearchResults(aDoc, outAttrArray, lReg, base);

        // need to clear query after this.
        if (lReg.isConnected())
        {
            lReg.disconnect();
        }

        return res;
    }

    public static SearchResults getSearchResults(Document aDoc,
            String outAttrArray[], LDAP lReg, String base)
    {
        ArrayList lSearch = new ArrayList();

        boolean lAndRelation = false;
        // local variables
        // get element operation in doc
        Element lElem = aDoc.getDocumentElement();

        // String.matches must match the whole value and is case sensitive, so only exactly y, yes
        // or true give true. "Yes", or a missing attribute (read as an empty string), gives false.
        lAndRelation = lElem.getAttribute("andoperator").matches(
                "y|yes|true");

        // getElementsByTagName finds attribute elements at any depth below the root, in document
        // order. Each becomes an (attName, operator, value) Tripple, with missing XML attributes
        // read as empty strings.
        NodeList lAttrList = lElem.getElementsByTagName("attribute");
        for (int i = 0; i < lAttrList.getLength(); i++)
        {

            Element lAttrEl = (Element) lAttrList.item(i);
            Tripple lTripp = new Tripple(lAttrEl.getAttribute("attName"),
                    lAttrEl.getAttribute("operator"), lAttrEl
                            .getAttribute("value"));
            lSearch.add(lTripp);
        }

        NodeList lResultAttr = lElem.getElementsByTagName("result_attribute");
        // Has one slot more than the result_attribute count, so SARPosition always fits last.
        // Values cn and mail give {cn, mail, SARPosition}; with none the array is just
        // {SARPosition}.
        outAttrArray = new String[lResultAttr.getLength() + 1];
        for (int j = 0; j < lResultAttr.getLength(); j++)
        {
            Element lAttrEl = (Element) lResultAttr.item(j);
            outAttrArray[j] = lAttrEl.getAttribute("value");
        }

        // add SARPosition to search results...
        outAttrArray[lResultAttr.getLength()] = SARPOSATTR;

        //
        // "connect" to resource ldap server
        //

        boolean disconnect = false;
        // Only a connection opened here is closed in finally, so a caller that passes an already
        // connected LDAP keeps it open for further calls.
        if (!lReg.isConnected())
        {
            lReg.connect();
            disconnect = true;
        }

        SearchResults lSearchResult;
        try
        {
            NamingEnumeration res = lReg.search(base,
                    LDAPutil.createSearchFilter(lSearch, lAndRelation),
                    outAttrArray, 2);

            lSearchResult = new SearchResults(res, "RESOURCE", base,
                    outAttrArray);
        }
        catch (NamingException ne)
        {
            // A failed search does not throw. It returns a SearchResults holding a fixed Norwegian
            // message plus the exception text, and the finally block still runs before that
            // return.
            Log.printStackTrace(ne);
            lSearchResult = new SearchResults("Greide ikke gjennomføre søk:"
                    + ne.getMessage());
            return lSearchResult;

        }
        finally
        {
            if (disconnect)
            {
                lReg.disconnect();
            }
        }
        return lSearchResult;
    }

    /**
     * Hands aDoc to FileUtils for LOG_DIR + operId + ".xml" with its flag set to true. It then
     * reopens the same file in append mode to add a dashed line between entries. Any exception is
     * logged and not passed on.
     */
    public void toLog(Document aDoc, String operId)
    {

        try
        {
            FileUtils.xmlDocToFile(aDoc, Const.LOG_DIR + operId
                    + ".xml", true);
            FileOutputStream os = new FileOutputStream(Const.LOG_DIR
                    + operId + ".xml", true);
            // write separator between entries
            PrintWriter lOut = new PrintWriter(os);
            lOut.println("-------------------");
            lOut.close(); // flushes and closes FileOutputStream
            os.close();
            os = null;

        }
        catch (Exception badEncoding)
        {
            Log.printStackTrace(badEncoding);
        }

    }

    /**
     * update resource location using a connection built from the properties
     * 
     * @param aDn
     *            resource dn
     * @param aLatV
     *            latutide
     * @param aLongV
     *            longitude
     */
    public static void updatePosition(String aDn, double aLatV,
            double aLongV)
    {
        // Unlike the search path, this connection is given the edit account and password from the
        // properties.
        LDAP lReg = new LDAP(3, Props.getProperty("sara.resource.server"),
                Integer.parseInt(Props.getProperty("sara.resource.port")),
                Props.getProperty("sara.resource.edit.auth"),
                Props.getProperty("sara.resource.edit.password"));

        updatePosition(aDn, aLatV, aLongV, lReg);
        // need to clear query after this.
        if (lReg.isConnected())
        {
            lReg.disconnect();
        }
    }

    /**
     * update resource location
     * 
     * @param aDn
     *            resource dn
     * @param aLatV
     *            latutide
     * @param aLongV
     *            longitude
     * @param lReg
     *            ldap connection
     */
    public static void updatePosition(String aDn, double aLatV,
            double aLongV, LDAP lReg)
    {

        // Stores each coordinate as a whole number of 1e-7 degrees, with the cast cutting toward
        // zero. For example, 10.5 gives 105000000 and -0.25 gives -2500000. Values within ±180
        // degrees stay inside the int range.
        int latInt = (int) (aLatV * 10000000);
        int longInt = (int) (aLongV * 10000000);
        // Readable forms of both coordinates are built by Location and joined with a space into
        // the SARposition value.
        String lLatStr = Location.latitudeToString(aLatV, 2);
        String lLongStr = Location.longitudeToString(aLongV, 2);

        Map lMap = new HashMap();
        lMap.put("latitude", new String[]
        { "" + latInt });
        lMap.put("longitude", new String[]
        { "" + longInt });
        lMap.put("SARposition", new String[]
        { lLatStr + " " + lLongStr });

        boolean disconnect = false;
        // connect() is inside the try, so a failed connect is also logged and swallowed, and the
        // caller gets no sign that the update failed.
        try
        {
            if (!lReg.isConnected())
            {
                lReg.connect();
                disconnect = true;
            }
            lReg.update(aDn, lMap);
        }
        catch (Exception ne)
        {
            Log.printStackTrace(ne);
            return;

        }
        finally
        {
            // Closes only a connection opened in this call. This also runs after the return in the
            // catch block.
            if (disconnect)
            {
                lReg.disconnect();
            }
        }
    }
}
