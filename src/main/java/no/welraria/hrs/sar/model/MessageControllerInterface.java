package no.welraria.hrs.sar.model;

/**
 * The message side of a controller: it keeps the message containers, gives internal message ids
 * and sends message removals.
 */
public interface MessageControllerInterface
{
  /**
   * Puts the message into the container whose id is addMessageToId.
   */
  public void addMessage(Message aMessage, String addMessageToId);

  public Messages getPending();

  public void sendDeleteMessage(Message aMess, String aContainerId);

  /**
   * A fresh id for a message not yet known to the server.
   */
  public String getInternalMessageId();
}
