/*
 * Runs startup housekeeping. performMaintenance first puts a default settings file in place if
 * none exists, then gives a number to each stored card whose number is blank. Each step catches
 * and logs its own exceptions, so a failure in one does not stop the other or reach the caller.
 */
package com.lanverex.tachoapp.util;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;
import com.lanverex.tachoapp.card.Cards;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.model.Card;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * This class contains some maintenance methods that are invoked at startup by the app.
 */
public class MaintenanceManager {

	private static final Logger logger = ServiceLocator.logger();

	private final CardDataSource cardDataSource;

	public MaintenanceManager(CardDataSource cardDataSource) {
		this.cardDataSource = cardDataSource;
	}

	public void performMaintenance() {
		copyConfigs();
		updateBlankCardNumbers();
	}

	/**
	 * Assign numbers to cards that don't have assigned one.
	 */
	private void updateBlankCardNumbers() {
		try {
			List<Card> cardsWithoutNumbers = new ArrayList<>();
			// Groups every card, whether blank or numbered, by description, so numbering within a
			// description can take account of the numbers already used.
			Map<String, List<Card>> cardsByDescription = new HashMap<>();
			for (Card card : cardDataSource.findAll()) {
				List<Card> cards = cardsByDescription.get(card.getDescription());
				if (cards == null) {
					cards = new ArrayList<>();
					cardsByDescription.put(card.getDescription(), cards);
				}
				cards.add(card);

				if (StringUtils.isBlank(card.getNumber())) {
					cardsWithoutNumbers.add(card);
				}
			}
			// The group lists hold the same Card objects, so a number set here is visible to later
			// getNextNumber calls for the same description. An exception stops the remaining
			// cards, but those already saved keep their numbers.
			for (Card card : cardsWithoutNumbers) {
				String description = card.getDescription();
				String number = Cards.getNextNumber(cardsByDescription.get(description));
				logger.info("Assigning number [{}] to card [{}] width ID [{}].", number, description, card.getCardId());
				card.setNumber(number);
				cardDataSource.save(card);
			}
		} catch (Exception e) {
			logger.error("Error while updating blank card numbers.", e);
		}
	}

	/**
	 * Copy the default app settings file if it doesn't exist yet.
	 */
	private void copyConfigs() {
		try {
			FileSystem fs = FileSystems.getDefault();

			Path settingsFilePath = fs.getPath(TachoApp.CFG_FILE_PATH);
			// An existing file is left untouched, so edits to it survive restarts.
			if (settingsFilePath.toFile().exists()) {
				logger.info("App settings file found.");
			} else {
				logger.info("App settings file not found - copying default.");
				// Only the CFG_DIR directory is created, so the copy assumes CFG_FILE_PATH lies
				// directly under it.
				Files.createDirectories(fs.getPath(TachoApp.CFG_DIR));
				// The default is read from the classpath at the same relative path, and
				// try-with-resources closes the stream. Files.copy without options fails if the
				// target already exists, and any failure is only logged.
				try (InputStream defaults = getClass().getResourceAsStream("/" + TachoApp.CFG_FILE_PATH)) {
					Files.copy(defaults, settingsFilePath);
				}
			}
		} catch (Exception e) {
			logger.error("Error while copying configs.", e);
		}
	}

}
