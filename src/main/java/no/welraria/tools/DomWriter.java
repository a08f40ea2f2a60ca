package no.welraria.tools;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text into a string buffer.
 * Usage: <code>print(node, 0)</code>, then <code>getString()</code>, then
 * <code>closeWriter()</code>.
 */
public class DomWriter
{
    private StringWriter writer = new StringWriter();

    /**
     * Writes the node and its children, its first line indented by
     * aIndent spaces. A Document gets the XML declaration (UTF-8).
     */
    public void print(Node aNode, int aIndent) {
        // The spaces go before the transformer's output, so only the first line of the node is
        // indented.
        for (int i = 0; i < aIndent; i++) writer.write(' ');
        try {
            // Each call makes its own transformer. No indent property is set, so the tree is
            // written as it stands.
            Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
            lTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            lTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                (aNode instanceof Document) ? "no" : "yes");
            lTransformer.transform(new DOMSource(aNode), new StreamResult(writer));
        }
        catch (TransformerException e) {
            // A failed transform is logged, not thrown. The indent spaces already written stay in
            // the buffer.
            Log.printStackTrace("DomWriter.print", e);
        }
    }

    /** Returns what has been written so far. */
    public String getString() {
        return writer.toString();
    }

    /** Empties the buffer. */
    public void closeWriter() {
        // This replaces the buffer rather than clearing it, so a string already returned by
        // getString does not change.
        writer = new StringWriter();
    }
}
