/*
 * Round-trip tests: XML is parsed, written back through XmlTool, DomWriter or FileUtils, parsed
 * again and compared with isEqualNode, so any lost text, attribute or escaping fails the
 * comparison.
 */
package no.welraria.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** Round trips through XmlTool, DomWriter and FileUtils. */
public class XmlFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Non-ASCII letters and escaped ampersand and angle brackets, in both an attribute and text.
     */
    private static final String XML = "<add datetime_data=\"1\"><fact id=\"f1\" value=\"æøå &amp; &lt;x&gt;\">tekst &amp; mer</fact></add>";

    @Test
    public void stringRoundTrip() throws Exception {
        Document lDoc = XmlTool.getXmlDocFromString(XML);
        assertTrue(lDoc.isEqualNode(XmlTool.getXmlDocFromString(XmlTool.xmlDocToString(lDoc))));
        String lElem = XmlTool.xmlElementToString(lDoc.getDocumentElement());
        // A single element is written without an XML declaration, yet still parses to an equal
        // document.
        assertFalse(lElem.startsWith("<?xml"));
        assertTrue(lDoc.isEqualNode(XmlTool.getXmlDocFromString(lElem)));
        // The apostrophe becomes the numeric reference &#39;.
        assertEquals("&lt;a&gt;&amp;&#39;&quot;", XmlTool.filter("<a>&'\""));
    }

    @Test
    public void domWriterRoundTrip() throws Exception {
        Document lDoc = XmlTool.getXmlDocFromString(XML);
        DomWriter lDW = new DomWriter();
        lDW.print(lDoc.getDocumentElement(), 0);
        assertTrue(lDoc.getDocumentElement().isEqualNode(
                XmlTool.getXmlDocFromString(lDW.getString()).getDocumentElement()));
        lDW.closeWriter();
        assertEquals("", lDW.getString());
    }

    @Test
    public void logFileRoundTrip() throws Exception {
        Document lDoc1 = XmlTool.getXmlDocFromString(XML);
        Document lDoc2 = XmlTool.getXmlDocFromString("<update id=\"2\"/>");
        // The log folder is not made here, so the first xmlDocToFile call must create it before
        // FileWriter opens the file.
        File lFile = new File(tmp.getRoot(), "log/op.xml");
        for (Document lDoc : new Document[] {lDoc1, lDoc2}) {
            FileUtils.xmlDocToFile(lDoc, lFile.getPath(), true);
            try (FileWriter lOut = new FileWriter(lFile, true)) {
                // The DOCDELIM line after each document lets getXmlDocsForFile return one string
                // per document, in file order.
                lOut.write("\n" + FileUtils.DOCDELIM + "\n");
            }
        }
        List lDocs = FileUtils.getXmlDocsForFile(lFile);
        assertEquals(2, lDocs.size());
        assertTrue(lDoc1.isEqualNode(XmlTool.getXmlDocFromString((String) lDocs.get(0))));
        assertTrue(lDoc2.isEqualNode(XmlTool.getXmlDocFromString((String) lDocs.get(1))));

        // With false the file is replaced, so it holds lDoc1 alone.
        FileUtils.xmlDocToFile(lDoc1, lFile.getPath(), false);
        assertTrue(lDoc1.isEqualNode(FileUtils.getXmlDocFromFile(lFile.getPath())));
    }
}
