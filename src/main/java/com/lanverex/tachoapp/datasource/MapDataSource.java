/*
 * Stores maps, each linking a client id to a card id, in a JSON file and keeps them in step with
 * the client and card sources. The constructor registers delete listeners on both sources. When a
 * client or card is deleted, every map pointing to it is deleted too, which in turn notifies this
 * source's own listeners. It also offers lookups by a client and card pair and by card id.
 */
package com.lanverex.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.model.Entity;
import com.lanverex.tachoapp.model.Map;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class MapDataSource extends JsonDataSource<Map> {

	private static final Logger logger = ServiceLocator.logger();
	
	public MapDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file,
			ClientDataSource clientDataSource, CardDataSource cardDataSource) {
		super(Map.class, executor, mapper, idGenerator, file);
		
		clientDataSource.addListener(new DeleteListener<Client>() {
			@Override
			protected String getRelatedId(Map item) {
				return item.getClientId();
			}
		});
		cardDataSource.addListener(new DeleteListener<Card>() {
			@Override
			protected String getRelatedId(Map item) {
				return item.getCardId();
			}
		});
	}
	
	/**
	 * An inner class, so onDelete can lock the enclosing source and reach its cache and delete
	 * method.
	 */
	private abstract class DeleteListener<E extends Entity> extends JsonDataSource.AbstractListener<E> {
		
		protected abstract String getRelatedId(Map item);
		
		@Override
		public void onDelete(E entity) {
			// Called from the other source's executor task, so it takes this source's lock
			// explicitly; the nested delete calls re-enter the same lock.
			synchronized (MapDataSource.this) {
				try {
					load();
					
					// Matches are collected first because delete removes from entities, and
					// removing while iterating its values would throw
					// ConcurrentModificationException.
					List<Map> itemsToDelete = new ArrayList<>();
					for (Map item: entities.values()) {
						// A map with a null related id throws NullPointerException here; the catch
						// logs it and the remaining deletions are skipped.
						if (getRelatedId(item).equals(entity.getId())) {
							itemsToDelete.add(item);
						}
					}
					
					for (Map item: itemsToDelete) {
						delete(item);
					}
				} catch (Exception e) {
					logger.error("Error.", e);
				}
			}
		}
	}
	
	/**
	 * Returns the first map matching both ids in hash-map order, or null.
	 */
	public synchronized Map findByClientAndCard(String clientId, String cardId) throws Exception {
		load();
		
		Map result = null;
		for (Map map: entities.values()) {
			if (clientId.equals(map.getClientId()) && cardId.equals(map.getCardId())) {
				result = map;
				break;
			}
		}
		
		return result;
	}
	
	public synchronized Collection<Map> findByCardId(String cardId) throws Exception {
		load();
		
		List<Map> result = new ArrayList<>();
		for (Map map: entities.values()) {
			if (cardId.equals(map.getCardId())) {
				result.add(map);
			}
		}
		
		return result;
	}
	
	public static interface Listener extends JsonDataSource.Listener<Map> {
		// intentionally left blank
	}
	
	public abstract static class AbstractListener implements Listener {
		// intentionally left blank
	}
}
