package org.tordetor.saraccess.except;

/**
 * A message from the server could not be handled; wraps the cause.
 */
public class SaraMessageException extends SaraException {
	/**
	 * Takes only an Exception, so an Error cannot be wrapped here.
	 */
	public SaraMessageException(Exception aCause) {
		super(aCause);
	}
}
