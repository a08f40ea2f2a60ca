package org.tordetor.saraccess.except;

/**
 * The server has ended the session of this client.
 */
public class SaraServerException extends SaraException {
	/**
	 * Carries only a message, with no cause attached.
	 */
	public SaraServerException(String aMessage) {
		super(aMessage);
	}
}
