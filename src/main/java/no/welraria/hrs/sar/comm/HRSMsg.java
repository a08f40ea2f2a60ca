package no.welraria.hrs.sar.comm;

import java.io.Serializable;

/**
 * A message with its header fields, carried as the object of a JMS ObjectMessage when the content
 * is not an XML document. The content must itself be serializable to go over JMS.
 */
public class HRSMsg implements Serializable {
    /**
     * Changing this makes HRSMsg objects from senders with another value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int msgType;
    private String sender;
    private String receiver;
    /**
     * Must be serializable, or sending the ObjectMessage fails.
     */
    private Object doc;
    private boolean replicated;
    private int location;

    /**
     * HRSMsgExchange always passes false for isReplicated.
     */
    public HRSMsg(int aMsgType, String aSender, String aReceiver, Object aDoc, boolean isReplicated, int aLocation) {
        msgType = aMsgType;
        sender = aSender;
        receiver = aReceiver;
        doc = aDoc;
        replicated = isReplicated;
        location = aLocation;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    /** The content: a document, a list, a string or any other serializable object. */
    public Object getDoc() {
        return doc;
    }
}
