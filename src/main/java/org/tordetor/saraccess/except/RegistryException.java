package org.tordetor.saraccess.except;

/**
 * A registry could not be loaded.
 */
public class RegistryException extends SaraException {
	/**
	 * Carries only a message, with no cause to unwrap.
	 */
	public RegistryException(String aMessage) {
		super(aMessage);
	}
}
