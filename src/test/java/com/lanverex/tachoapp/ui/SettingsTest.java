/*
 * Checks the settings dialog field by field within one FX call: each bad value must make
 * validate() fail, show its own message and mark its field. Valid values are then persisted, and
 * the file is reloaded through the serializer to prove what was written.
 */
package com.lanverex.tachoapp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.cfg.Cfg;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The settings dialog refuses bad values field by field and saves good
 * ones; auto-start is unsupported here and its checkbox hidden.
 */
public class SettingsTest {

	@Test
	public void invalidValuesAreRefusedAndValidOnesSaved() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		Fx.writeSettings("en", 7401);
		ResourceBundle lang = ServiceLocator.lang();
		// The port field is expected to show the 7401 written just above.
		SettingsController settings = Fx.show("/view/settings.fxml");

		Fx.run(() -> {
			assertNull(ServiceLocator.autoStart());
			assertFalse(settings.optionAutoStart.isVisible());
			assertEquals("7401", settings.optionServerPort.getText());

			settings.optionServerHost.setText(" ");
			assertFalse(settings.validate());
			assertEquals(lang.getString("errorServerHostIsEmpty"), settings.messageText.getText());
			assertTrue(settings.optionServerHost.getStyleClass().contains("error"));

			// Once the host is valid, only the port error is expected, and the host field loses
			// its error style.
			settings.optionServerHost.setText("example.test");
			settings.optionServerPort.setText("");
			assertFalse(settings.validate());
			assertEquals(lang.getString("errorServerPortIsEmpty"), settings.messageText.getText());
			assertFalse(settings.optionServerHost.getStyleClass().contains("error"));

			// Port "1" is expected to be rejected as invalid, while "8123" below is accepted.
			settings.optionServerPort.setText("1");
			assertFalse(settings.validate());
			assertEquals(lang.getString("errorServerPortIsInvalid"), settings.messageText.getText());
			assertTrue(settings.optionServerPort.getStyleClass().contains("error"));

			settings.optionServerPort.setText("8123");
			// Index 6 of the language list is expected to be saved as "pl".
			settings.optionMainLanguage.getSelectionModel().select(6);
			assertTrue(settings.validate());
			assertTrue(settings.persist());
		});

		// Reloading from the serializer checks what persist() wrote, not just the controller's
		// fields.
		Cfg saved = ServiceLocator.cfgSerializer().load();
		assertEquals("pl", saved.getMain().getLanguage());
		assertEquals("example.test", saved.getServer().getHost());
		assertEquals(8123, saved.getServer().getPort());
	}
}
