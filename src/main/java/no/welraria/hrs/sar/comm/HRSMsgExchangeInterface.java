package no.welraria.hrs.sar.comm;

/**
 * The receiving side of a message exchange: gets each incoming message, is told that the server
 * is alive, and is told about messages that could not be handled or sent.
 */
public interface HRSMsgExchangeInterface {
    /**
     * Called one message at a time. msg is a Document, a String for 65581, or the content of an
     * HRSMsg.
     */
    public Object incommingMessage(int msgType, String sender, String receiver, Object msg);

    public void setServerAlive();

    public void handleMessageException(Exception e, Object o);
}
