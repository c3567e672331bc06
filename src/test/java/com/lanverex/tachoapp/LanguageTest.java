/*
 * Checks that the language in the settings file selects the program's resource bundle, that an
 * unknown language code loads as English, and that every listed translation carries exactly the
 * English keys.
 */
package com.lanverex.tachoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The configured language is the one the program shows; an unknown one falls back.
 */
public class LanguageTest {

	private static final String[] LANGUAGES = { "dk", "nl", "en", "fi", "de", "no", "pl", "se" };

	@Test
	public void configuredLanguageIsUsedAndUnknownFallsBackToDefault() throws Exception {
		Fx.cleanWorkDir();
		Fx.writeSettings("de", 7401);
		assertEquals("Karten", ServiceLocator.lang().getString("tabCards"));

		Fx.writeSettings("xx", 7401);
		assertEquals("en", ServiceLocator.cfgSerializer().load().getMain().getLanguage());
	}

	@Test
	public void everyLanguageHoldsEveryEnglishKey() throws Exception {
		ResourceBundle english = ServiceFactory.createLang("en");
		for (String language : LANGUAGES) {
			// Comparing whole key sets fails on a missing key and on an extra one alike, and the
			// failure message names the language.
			assertEquals(english.keySet(), ServiceFactory.createLang(language).keySet(), language);
		}
	}
}
