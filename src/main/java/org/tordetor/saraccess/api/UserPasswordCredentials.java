/*
 * Stores a user name and password given at construction and returns them unchanged through its two
 * getters.
 */
package org.tordetor.saraccess.api;

/**
 * Holds a user name and password
 * 
 */
public class UserPasswordCredentials implements Credentials {
	String useName;

	String password;

	public UserPasswordCredentials(String aUserName, String aPassword) {
		this.password = aPassword;
		this.useName = aUserName;

	}

	public String getUsername() {
		return useName;
	}

	public String getPassword() {
		return password;
	}
}
