/*
 * Produces random UUID strings that are used as new entity ids.
 */
package com.lanverex.tachoapp.datasource;

import java.util.UUID;

public class IdGenerator {

	public String generate() {
		return UUID.randomUUID().toString();
	}
}
