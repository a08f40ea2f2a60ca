package org.tordetor.saraccess.except;

/**
 * Base of the exceptions the client API throws or hands to its change listeners.
 */
public class SaraException extends Exception {
	public SaraException(String aMessage) {
		super(aMessage);
	}

	/**
	 * The message becomes the cause's toString, as Exception(Throwable) does.
	 */
	public SaraException(Throwable aCause) {
		super(aCause);
	}
}
