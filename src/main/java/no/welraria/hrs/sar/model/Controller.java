package no.welraria.hrs.sar.model;

/**
 * A client controller that can also own facts of its own (the marine calls) and make new
 * messages for them.
 */
public interface Controller extends ControllerInterface
{
  /**
   * A new message for the facts this controller owns itself, such as the marine calls.
   */
  public Message createNewMessage();
}
