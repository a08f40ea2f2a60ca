package org.tordetor.saraccess.except;

/**
 * The client session could not be created.
 */
public class SaraNotCreateException extends SaraException {
	/**
	 * Carries only a message, with no cause attached.
	 */
	public SaraNotCreateException(String aMessage) {
		super(aMessage);
	}
}
