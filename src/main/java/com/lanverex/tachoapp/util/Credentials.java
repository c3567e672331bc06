package com.lanverex.tachoapp.util;

/**
 * Username and password pair, taken from the form before a client is checked with the server.
 */
public class Credentials {

	/**
	 * Both values are kept as given; null or empty values are not checked here.
	 */
	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
