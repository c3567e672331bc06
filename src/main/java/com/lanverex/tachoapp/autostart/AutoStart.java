/*
 * Contract for adding and removing the app's start-at-login entry, each reporting success.
 */
package com.lanverex.tachoapp.autostart;

public interface AutoStart {

	public boolean install();

	public boolean uninstall();
	
}
