package no.welraria.tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that can write itself as an XML element of the given document.
 */
public interface GetAsXmlElementInterface
{
    /**
     * Tripple's version creates the element with aDoc and does not attach it.
     */
    public Element getAsXmlElement(Document aDoc);
}
