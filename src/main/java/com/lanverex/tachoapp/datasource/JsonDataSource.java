/*
 * Keeps the entities of one type in a JSON array file, cached in a map keyed by id. The cache is
 * read lazily by the first finder, save or delete, and every change rewrites the whole file from
 * the cache. Data methods synchronize on the instance. Listeners sit under their own lock and are
 * handed to the executor after the file is written.
 */
package com.lanverex.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverex.tachoapp.model.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class JsonDataSource<T extends Entity> {

	private final Class<T> clazz;
	private final ObjectMapper mapper;
	private final IdGenerator idGenerator;
	private final File file;
	
	/**
	 * Null until load runs; subclasses read it only after calling load.
	 */
	protected Map<String, T> entities;
	private final Executor executor;
	private final List<Listener<T>> listeners = new ArrayList<>();
	
	public JsonDataSource(Class<T> clazz, Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file) {
		this.clazz = clazz;
		this.executor = executor;
		this.mapper = mapper;
		this.idGenerator = idGenerator;
		this.file = file;
	}
	
	public synchronized Collection<T> findAll() throws Exception {
		load();
		// Returns a copy, so a caller iterating it is not broken by saves or deletes on other
		// threads.
		return new ArrayList<>(entities.values());
	}
	
	public synchronized T findById(String id) throws Exception {
		load();
		return entities.get(id);
	}
	
	public void addListener(Listener<T> l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	
	public void removeListener(Listener<T> l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	public synchronized void save(T entity) throws Exception {
		load();
		
		// A null or uncached id marks the entity as new, so an id set by the caller that is not
		// yet cached is replaced by a generated one.
		boolean isNew = !entities.containsKey(entity.getId());
		if (isNew) { 
			String id;
			// Retries until the generated id is not already a key in the cache.
			do {
				id = idGenerator.generate();
			} while (entities.containsKey(id));
			entity.setId(id);
		}
		
		entities.put(entity.getId(), entity);
		
		// Creates missing parent directories so the first save into a fresh folder succeeds.
		file.getParentFile().mkdirs();
		mapper.writeValue(file, entities.values());
		
		onSave(entity, isNew);
	}
	
	public synchronized void delete(T entity) throws Exception {
		load();
		
		// Deleting an entity whose id is not cached does nothing and notifies no listener.
		if (entities.containsKey(entity.getId())) {
			entities.remove(entity.getId());
			mapper.writeValue(file, entities.values());
			
			onDelete(entity);
		}
	}
	
	protected void load() throws Exception {
		if (entities == null) {
			// A missing or unreadable file gives an empty cache, so the file first appears on
			// save; if two entries share an id, the later one wins.
			List<T> list = file.exists() && file.canRead()? mapper.readValue(file,
					mapper.getTypeFactory().constructCollectionType(List.class, clazz)) : new ArrayList<>();
			entities = new HashMap<>();
			
			for (T entity: list) {
				entities.put(entity.getId(), entity);
			}
		}
	}
	
	private void onSave(T entity, boolean isNew) {
		executor.execute(() -> {
			// Holding the listeners lock while calling them stops addListener and removeListener
			// from changing the list mid-iteration.
			synchronized (listeners) {
				for (Listener<T> l: listeners) {
					l.onSave(entity, isNew);
				}
			}
		});
	}
	
	private void onDelete(T entity) {
		executor.execute(() -> {
			synchronized (listeners) {
				for (Listener<T> l: listeners) {
					l.onDelete(entity);
				}
			}
		});
	}
	
	public static interface Listener<E> {
		
		public void onSave(E entity, boolean isNew);
		
		public void onDelete(E entity);
	}
	
	public abstract static class AbstractListener<E> implements Listener<E> {
		@Override
		public void onSave(E entity, boolean isNew) { }
		
		@Override
		public void onDelete(E entity) { };
	}
}
