/*
 * Runs the client tab against a ServerPeer that plays the server on a local port, so each login
 * request is read and answered by the test itself. The order matters: the first adds happen before
 * the server link starts, the later ones after the handshake. The helpers add and message share
 * the tab and lang fields, and message turns the tab's shown text back into a bundle key so that
 * assertions compare keys. Filtering, editing and deleting follow on the row created by the
 * successful add.
 */
package com.lanverex.tachoapp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverex.tacho.auth.protocol.schema.client.Info;
import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;
import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServerPeer;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.ui.client.ClientTabController;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * Adding a client checked by the server, editing and deleting it, and the quick
 * filter of its table.
 */
public class ClientTabTest {

	private ClientTabController tab;
	/**
	 * Set by the test before message() is first called; message() needs it to map shown text back
	 * to keys.
	 */
	private ResourceBundle lang;

	@Test
	public void clientsAreAddedEditedFilteredAndDeleted() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		// The peer's port goes into the settings, so the program's server connection targets it;
		// try-with-resources closes the peer even when an assertion fails.
		try (ServerPeer peer = new ServerPeer()) {
			Fx.writeSettings("en", peer.port());
			lang = ServiceLocator.lang();
			tab = Fx.show("/view/client.fxml");

			assertEquals("errorUsernameOrPasswordIsEmpty", add(" ", ""));
			assertTrue(tab.usernameField.getStyleClass().contains("error"));
			// no server link: the request fails
			assertEquals("errorUnexpected", add("alpha", "pw"));

			ServiceLocator.serverConnection().start();
			Fx.waitFor(ServiceLocator.serverConnection()::isAvailable, "the handshake");
			// The fields still hold "alpha" and "pw" from the previous add, so pressing add again
			// resends them, which the request check confirms.
			Fx.run(() -> tab.onAddButtonAction(null));
			InfoRequest request = (InfoRequest) peer.next(BasePacket.CLIENT_INFO_REQUEST).getPayload();
			assertEquals("alpha pw", request.username + " " + request.password);
			// A nonzero result with no client id is expected to show authentication failure; the
			// next reply, result 0 with "client-1", is expected to add the client.
			peer.send(new Packet(BasePacket.CLIENT_INFO, new Info(1, null)));
			assertEquals("errorUserAuthenticationFailed", message());

			Fx.run(() -> tab.onAddButtonAction(null));
			peer.next(BasePacket.CLIENT_INFO_REQUEST);
			peer.send(new Packet(BasePacket.CLIENT_INFO, new Info(0, "client-1")));
			assertEquals("messageClientAdded", message());
			Fx.waitFor(() -> tab.table.getItems().size() == 1, "the new row");
			// This is the table's own Client object, which the later edits and the delete act on.
			Client alpha = tab.table.getItems().get(0);
			assertEquals("client-1", ServiceLocator.clientDataSource().findByUsername("alpha").getClientId());
			assertEquals(lang.getString("placeholderDescription"), alpha.getDescription());
			assertEquals("errorClientExists", add("alpha", "other"));

			// Saved straight into the data source, with no tab action; the table is still expected
			// to pick it up.
			ServiceLocator.clientDataSource().save(new Client("client-2", "beta", "Depot"));
			Fx.waitFor(() -> tab.table.getItems().size() == 2, "the second row");
			// The filter field is the container's first child; the upper-case "BET" is expected to
			// match the lower-case username "beta", so matching ignores case.
			Fx.run(() -> ((TextField) tab.filterFieldContainer.getChildren().get(0)).setText("BET"));
			assertEquals(List.of("beta"), Fx.call(() -> tab.table.getItems().stream().map(Client::getUsername).toList()));
			Fx.run(() -> ((TextField) tab.filterFieldContainer.getChildren().get(0)).setText(""));

			// Column 1 is the description: "  North  " is expected to be stored trimmed, and a
			// blank value to fall back to the placeholder.
			Fx.commitEdit(tab.table, 1, alpha, "  North  ");
			assertEquals("North", ServiceLocator.clientDataSource().findByUsername("alpha").getDescription());
			Fx.commitEdit(tab.table, 1, alpha, " ");
			assertEquals(lang.getString("placeholderDescription"), alpha.getDescription());

			ServiceLocator.mapDataSource().save(new Map(alpha.getId(), "some-card"));
			// Filtering on "alpha" leaves one row, so the first delete button found is alpha's;
			// layout first makes sure the cells exist.
			Fx.run(() -> ((TextField) tab.filterFieldContainer.getChildren().get(0)).setText("alpha"));
			Fx.click(Fx.call(() -> {
				tab.table.layout();
				return tab.table.lookup(".delete-button");
			}));
			assertEquals(lang.getString("confirmationDeleteEntity"), Fx.answerDialog(ButtonType.OK));
			Fx.waitFor(() -> ServiceLocator.mapDataSource().findAll().isEmpty(), "the assignment's deletion");
			assertNull(ServiceLocator.clientDataSource().findByUsername("alpha"));
		}
	}

	/**
	 * Fills both fields and presses add in one FX call, then returns the key of the resulting
	 * message.
	 */
	private String add(String username, String password) throws Exception {
		Fx.run(() -> {
			tab.usernameField.setText(username);
			tab.passwordField.setText(password);
			tab.onAddButtonAction(null);
		});
		return message();
	}

	/** The key of the message the tab ends up showing. */
	private String message() throws Exception {
		// Waits until the add button is enabled again and a message is shown, which marks the end
		// of the add.
		Fx.waitFor(() -> !tab.addButton.isDisabled() && !tab.messageText.getText().isEmpty(), "the message");
		String text = tab.messageText.getText();
		// The first key whose text equals the shown text is returned; when no key matches, the raw
		// text is returned so that a failed assertion shows it.
		return lang.keySet().stream().filter(key -> lang.getString(key).equals(text)).findFirst().orElse(text);
	}
}
