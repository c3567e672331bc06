/*
 * Stores clients in a JSON file through the generic data source, adds a lookup by username, and
 * fills blank descriptions with a localized placeholder each time the cache is consulted.
 */
package com.lanverex.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverex.tachoapp.model.Client;

import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class ClientDataSource extends JsonDataSource<Client> {

	private final ResourceBundle lang;
	
	public ClientDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file, ResourceBundle lang) {
		super(Client.class, executor, mapper, idGenerator, file);
		
		this.lang = lang;
	}
	
	/**
	 * Scans every client and returns the first exact username match, or null; a null username
	 * throws NullPointerException.
	 */
	public synchronized Client findByUsername(String username) throws Exception {
		load();
		
		Client result = null;
		for (Client client: entities.values()) {
			if (username.equals(client.getUsername())) {
				result = client;
				break;
			}
		}
		
		return result;
	}
	
	public static interface Listener extends JsonDataSource.Listener<Client> {
		// intentionally left blank
	}
	
	public abstract static class AbstractListener implements Listener {
		// intentionally left blank
	}
	
	/**
	 * The placeholder is set on the cached objects, so it reaches the file at the next save or
	 * delete.
	 */
	@Override
	protected void load() throws Exception {
		super.load();
		
		for (Client client: entities.values()) {
			if (StringUtils.isBlank(client.getDescription())) {
				client.setDescription(lang.getString("placeholderDescription"));
			}
		}
	}
}
