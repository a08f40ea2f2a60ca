package org.tordetor.saraccess.api;

/**
 * What a user logs on with.
 */
public interface Credentials {
	/**
	 * The user name sent when logging on, paired with getPassword.
	 */
	public String getUsername();

	public String getPassword();
}
