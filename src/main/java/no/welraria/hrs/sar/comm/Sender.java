package no.welraria.hrs.sar.comm;

/**
 * Sends a message (an XML document or a serializable object) of a given type from a sender to a
 * receiver at a location. The form without logMsg logs the message.
 */
public interface Sender {
    public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation);

    /**
     * logMsg false means the message is not to be logged.
     */
    public void sendMessage(int msgType, String sender, String receiver, Object msg, int aLocation, boolean logMsg);
}
