package no.welraria.hrs.sar.tools;

import java.io.Serializable;

/**
 * A document attached to a message: a name to show and the url of the document.
 */
public class DocumentDescriptor implements Serializable {

    private String name;
    private String url;

    /**
     * Both values are Strings, so the descriptor serializes with the message it belongs to.
     */
    public DocumentDescriptor(String aName, String aUrl) {
        name = aName;
        url = aUrl;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
