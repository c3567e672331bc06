/*
 * Stores cards in a JSON file through the generic data source and adds lookups by card id, by
 * description, and by description plus number. Each lookup first makes sure the cache is loaded,
 * then scans every cached card. Blank descriptions are replaced in memory with a localized
 * placeholder, so lookups return the placeholder instead of an empty description.
 */
package com.lanverex.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverex.tachoapp.model.Card;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class CardDataSource extends JsonDataSource<Card> {

	private final ResourceBundle lang;
	
	public CardDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file, ResourceBundle lang) {
		super(Card.class, executor, mapper, idGenerator, file);
		
		this.lang = lang;
	}
	
	/**
	 * Returns the first match in hash-map order, or null; a null id throws NullPointerException.
	 */
	public synchronized Card findByCardId(String id) throws Exception {
		load();
		
		Card result = null;
		for (Card card: entities.values()) {
			if (id.equals(card.getCardId())) {
				result = card;
				break;
			}
		}
		
		return result;
	}
	
	public synchronized Collection<Card> findByDescription(String description) throws Exception {
		load();
		
		List<Card> result = new ArrayList<>();
		for (Card card: entities.values()) {
			if (description.equals(card.getDescription())) {
				result.add(card);
			}
		}
		
		return result;
	}
	
	/**
	 * Both values must match exactly; null arguments throw NullPointerException.
	 */
	public synchronized Card findByDescriptionAndNumber(String description, String number) throws Exception {
		load();
		
		Card result = null;
		for (Card card: entities.values()) {
			if (description.equals(card.getDescription()) && number.equals(card.getNumber())) {
				result = card;
				break;
			}
		}
		
		return result;
	}
	
	public static interface Listener extends JsonDataSource.Listener<Card> {
		// intentionally left blank
	}
	
	public abstract static class AbstractListener implements Listener {
		// intentionally left blank
	}
	
	/**
	 * Runs on every lookup, not only the first read, so a card saved with a blank description
	 * later also gets the placeholder in memory; the file holds it only after the next save or
	 * delete rewrites it.
	 */
	@Override
	protected void load() throws Exception {
		super.load();
		
		for (Card card: entities.values()) {
			if (StringUtils.isBlank(card.getDescription())) {
				card.setDescription(lang.getString("placeholderDescription"));
			}
		}
	}
}
