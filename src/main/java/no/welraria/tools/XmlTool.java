package no.welraria.tools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers: escaping text for XML and HTML, documents to and from strings.
 */
public class XmlTool
{
    private XmlTool() {}

    /**
     * Escapes the characters that are special in XML and HTML text and
     * attributes. <code>null</code> gives "".
     */
    public static String filter(String aText) {
        if (aText == null) return "";
        StringBuffer lBuf = new StringBuffer(aText.length());
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            switch (c) {
                // Each character is replaced once, so an "&" added here is never escaped again.
                // Text that is already escaped is escaped twice: "&amp;" gives "&amp;amp;".
                case '&': lBuf.append("&amp;"); break;
                case '<': lBuf.append("&lt;"); break;
                case '>': lBuf.append("&gt;"); break;
                case '"': lBuf.append("&quot;"); break;
                // A numeric reference is used because &apos; is not defined in HTML 4.
                case '\'': lBuf.append("&#39;"); break;
                default: lBuf.append(c);
            }
        }
        return lBuf.toString();
    }

    /** The node as XML text, without an XML declaration. */
    public static String xmlElementToString(Node aNode) {
        DomWriter lDW = new DomWriter();
        // Passing the root element instead of the Document makes DomWriter leave out the XML
        // declaration.
        lDW.print(aNode instanceof Document ? ((Document) aNode).getDocumentElement() : aNode, 0);
        return lDW.getString();
    }

    /** The document as XML text, with its XML declaration. */
    public static String xmlDocToString(Document aDoc) {
        DomWriter lDW = new DomWriter();
        lDW.print(aDoc, 0);
        return lDW.getString();
    }

    /** Parses XML text into a new document (namespace unaware, no DTD loading). */
    public static Document getXmlDocFromString(String aXml)
        throws ParserConfigurationException, SAXException, IOException {
        // The factory's default is namespace unaware, so prefixes stay part of the node names.
        return newFactory().newDocumentBuilder().parse(new InputSource(new StringReader(aXml)));
    }

    /**
     * The document builder factory used by the XML helpers: external DTDs and
     * entities are not loaded.
     */
    public static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
        DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        // This feature is specific to Xerces. A parser without it throws
        // ParserConfigurationException, which goes to the caller.
        lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return lFactory;
    }
}
