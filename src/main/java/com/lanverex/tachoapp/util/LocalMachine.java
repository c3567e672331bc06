package com.lanverex.tachoapp.util;

import com.lanverex.tachoapp.ServiceLocator;

import java.net.InetAddress;

import org.slf4j.Logger;

/**
 * Provides access to information about local machine.
 */
public class LocalMachine {

	private static final Logger logger = ServiceLocator.logger();

	/**
	 * Looks up machine hostname in local network.
	 * @return local machine hostname or {@code null} if an error occurs
	 */
	public String getHostname() {
		try {
			// Resolving the local host can fail or block when name resolution is broken. Any
			// throwable is logged and null is returned.
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			logger.error("Unexpected error.", t);
		}
		return null;
	}

}
