/*
 * Checks the card tab's rename, redraw and delete against both the table and the card and
 * assignment data sources, driving the controls on the JavaFX thread through the Fx helpers. It
 * starts from a clean work directory with three stored cards, one of them assigned to a client.
 * The steps share the truck object and run in order: the blank-name step expects the description
 * the rename left, and the delete step looks for that same object in the table.
 */
package com.lanverex.tachoapp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.ui.card.CardTabController;

import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.Test;

/**
 * Naming a card gives it the next free number of its description, a blank name is refused,
 * and a card is deleted with its assignments; a redraw keeps the rows and shows a card's new state.
 */
public class CardTabTest {

	private CardTabController tab;

	@Test
	public void cardsAreNamedRefusedRedrawnAndDeleted() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		Fx.writeSettings("en", 9);
		ResourceBundle lang = ServiceLocator.lang();
		// The two vans hold numbers 1 and 3, so the first free number for "Van" is 2 rather than
		// 4; the rename below expects exactly that gap to be filled.
		ServiceLocator.cardDataSource().save(new Card(null, "c1", "Van", "1"));
		ServiceLocator.cardDataSource().save(new Card(null, "c2", "Van", "3"));
		Card truck = new Card(null, "c3", "Truck", "1");
		ServiceLocator.cardDataSource().save(truck);
		// The id is read after the save, so the assignment uses whatever id the stored truck
		// carries; deleting the truck is expected to remove this assignment too.
		ServiceLocator.mapDataSource().save(new Map("client", truck.getId()));
		tab = Fx.show("/view/card.fxml");
		// the link is down and waits to retry when the rename restarts it
		ServiceLocator.serverConnection().start();
		Thread.sleep(500);

		// The name " Van " is expected to be trimmed to "Van" and given number 2, both on the
		// shown object and on the record stored under card id c3.
		Fx.commitEdit(tab.table, 0, truck, " Van ");
		assertEquals("Van 2", truck.getDescription() + " " + truck.getNumber());
		assertEquals("2", ServiceLocator.cardDataSource().findByCardId("c3").getNumber());

		Fx.commitEdit(tab.table, 0, truck, " ");
		assertEquals(lang.getString("errorCardDescriptionIsEmpty"), Fx.answerDialog(ButtonType.OK));
		assertEquals("Van", truck.getDescription());
		assertEquals(3, tab.table.getItems().size());

		// Redraw and layout run in one FX call so that the lookup below sees cells rebuilt for the
		// connected state.
		Fx.run(() -> {
			truck.setConnected(true);
			Util.redrawTableView(tab.table);
			tab.table.layout();
		});
		assertNotNull(tab.table.lookup(".card-status-connected"));
		Fx.run(() -> {
			truck.setConnected(false);
			Util.redrawTableView(tab.table);
			tab.table.layout();
		});
		assertEquals(3, tab.table.getItems().size());
		assertNull(tab.table.lookup(".card-status-connected"));

		// A delete button's grandparent is its TableCell, and the filter keeps the button whose
		// row item is the truck, so neither van is deleted by mistake.
		Fx.click(Fx.call(() -> tab.table.lookupAll(".delete-button").stream()
				.filter(node -> ((TableCell<?, ?>) node.getParent().getParent()).getItem() == truck)
				.findFirst().orElseThrow()));
		Fx.answerDialog(ButtonType.OK);
		Fx.waitFor(() -> tab.table.getItems().size() == 2, "the row's removal");
		Fx.waitFor(() -> ServiceLocator.mapDataSource().findAll().isEmpty(), "the assignment's deletion");
		assertNull(ServiceLocator.cardDataSource().findByCardId("c3"));
	}
}
