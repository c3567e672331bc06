/*
 * Checks the assignment tab: one client and one card are stored, then assignments are attempted
 * with nothing chosen, with values parsed from typed text through the combos' converters, and with
 * a duplicate pair. The single row that results is then deleted after confirmation, and the
 * mapping data source is expected to be empty.
 */
package com.lanverex.tachoapp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.ui.map.MapTabController;

import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

/**
 * A client is assigned to a card typed as "description [#number]"; missing choices and an
 * existing pair are refused; an assignment is deleted after confirmation.
 */
public class MapTabTest {

	@Test
	public void assignmentsAreAddedRefusedAndDeleted() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		Fx.writeSettings("en", 7401);
		ResourceBundle lang = ServiceLocator.lang();
		// The client has no description, and the table is later expected to show it by username
		// alone.
		ServiceLocator.clientDataSource().save(new Client("client-1", "alpha", null));
		ServiceLocator.cardDataSource().save(new Card(null, "card-a", "Truck A", "12"));
		MapTabController tab = Fx.show("/view/map.fxml");

		// With both combos empty, one message is shown and both combos are marked as errors.
		Fx.run(() -> tab.onAssignButtonAction(null));
		assertEquals(lang.getString("errorClientOrCardNotSelected"), tab.messageText.getText());
		assertTrue(tab.clientCombo.getStyleClass().contains("error") && tab.cardCombo.getStyleClass().contains("error"));

		Fx.run(() -> {
			// The converters turn typed text back into stored entities: " alpha " is expected to
			// resolve despite its spaces, and "Truck A [#12]" to resolve to the card with
			// description "Truck A" and number 12.
			tab.clientCombo.setValue(tab.clientCombo.getConverter().fromString(" alpha "));
			tab.cardCombo.setValue(tab.cardCombo.getConverter().fromString("Truck A [#12]"));
			tab.onAssignButtonAction(null);
		});
		assertEquals(lang.getString("messageAssignmentAdded"), tab.messageText.getText());
		Fx.waitFor(() -> tab.table.getItems().size() == 1, "the new row");
		assertEquals("alpha Truck A [#12]", tab.table.getItems().get(0).getClientInfo() + " " + tab.table.getItems().get(0).getCardInfo());

		// The same pair again is expected to be refused as an existing assignment.
		Fx.run(() -> {
			tab.clientCombo.setValue(tab.clientCombo.getConverter().fromString("alpha"));
			tab.cardCombo.setValue(tab.cardCombo.getConverter().fromString("Truck A [#12]"));
			tab.onAssignButtonAction(null);
		});
		assertEquals(lang.getString("errorAssignmentExists"), tab.messageText.getText());

		// Only one row is left, so the first delete button found belongs to it.
		Fx.click(Fx.call(() -> tab.table.lookup(".delete-button")));
		Fx.answerDialog(ButtonType.OK);
		Fx.waitFor(() -> tab.table.getItems().isEmpty(), "the row's removal");
		assertTrue(ServiceLocator.mapDataSource().findAll().isEmpty());
	}
}
