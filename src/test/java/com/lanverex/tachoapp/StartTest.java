/*
 * Starts the whole program on a fresh Stage from a clean working directory holding a prepared card
 * file. It then checks the copied default settings, the blank card number filled in, the three tab
 * titles, the version in the status bar and the error style of the first right-hand status item.
 */
package com.lanverex.tachoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.Test;

/**
 * The program starts as the user starts it, fills blank card numbers and opens its window.
 */
public class StartTest {

	@Test
	public void startOpensWindowWithThreeTabsAndCopiesDefaultSettings() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		new File("data").mkdirs();
		// Card b's number is a single blank; with card a holding 1, the start gives it 2, the next
		// free number.
		FileUtils.writeStringToFile(new File("data/CardDataSource.json"), "[{\"id\":\"a\",\"cardId\":\"c1\",\"description\":\"Van\",\"number\":\"1\"},"
				+ "{\"id\":\"b\",\"cardId\":\"c2\",\"description\":\"Van\",\"number\":\" \"}]", "UTF-8");

		Stage stage = Fx.call(() -> {
			Stage s = new Stage();
			// start builds JavaFX nodes, so it runs on the JavaFX thread through Fx.call.
			new TachoApp().start(s);
			return s;
		});

		assertTrue(new File(TachoApp.CFG_FILE_PATH).isFile(), "default settings copied");
		assertEquals("2", ServiceLocator.cardDataSource().findByCardId("c2").getNumber(), "blank number filled");
		BorderPane root = (BorderPane) stage.getScene().getRoot();
		TabPane tabs = (TabPane) root.getCenter();
		assertEquals("Cards Clients Assignments", Fx.call(() -> tabs.getTabs().get(0).getText() + " "
				+ tabs.getTabs().get(1).getText() + " " + tabs.getTabs().get(2).getText()));
		StatusBar statusBar = (StatusBar) root.getBottom();
		assertEquals(TachoApp.APP_VERSION, statusBar.getText());
		assertTrue(stage.isShowing());
		assertTrue(statusBar.getRightItems().get(0).getStyleClass().contains("status-indicator-error"));
	}
}
