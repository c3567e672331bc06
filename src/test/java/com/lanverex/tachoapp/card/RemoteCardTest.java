/*
 * Runs the complete program against a ServerPeer and a card process started from
 * stubs/VirtualCard.java, and follows one card through its life. It is listed on insertion,
 * dropped from the table when removed unsaved, saved with a description, registered when assigned
 * to a client, answers ATR and APDU requests, and is unregistered and shown disconnected once
 * removed. Unknown card ids are refused, and the card field lets the finally block stop the card
 * process even after a failure.
 */
package com.lanverex.tachoapp.card;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanverex.tacho.auth.protocol.schema.base.GenericResponse;
import com.lanverex.tacho.auth.protocol.schema.card.ApduRequest;
import com.lanverex.tacho.auth.protocol.schema.card.ApduResponse;
import com.lanverex.tacho.auth.protocol.schema.card.AtrRequest;
import com.lanverex.tacho.auth.protocol.schema.card.AtrResponse;
import com.lanverex.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lanverex.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServerPeer;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;
import com.lanverex.tachoapp.io.Errors;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.model.Map;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HexFormat;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import okio.ByteString;

import org.junit.jupiter.api.Test;

/**
 * With the whole program started, a card in pcscd's virtual reader (the
 * card stand-in of stubs/) appears, is reported to the server for its assignment, answers the
 * server's ATR and APDU requests, and is shown disconnected and unregistered once removed.
 */
public class RemoteCardTest {

	/**
	 * The current card process, replaced by each insertCard and stopped by removeCard.
	 */
	private Process card;

	@Test
	public void insertedCardIsListedReportedAndAnswersTheServer() throws Exception {
		Fx.cleanWorkDir();
		Fx.start();
		try (ServerPeer peer = new ServerPeer()) {
			// The settings must name the peer's port before the program starts, so that its link
			// reaches the peer.
			Fx.writeSettings("en", peer.port());
			ServiceLocator.clientDataSource().save(new Client("client-1", "alpha", null));
			TableView<Card> cards = Fx.call(() -> {
				Stage stage = new Stage();
				new TachoApp().start(stage);
				TabPane tabs = (TabPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
				// The first table view inside the first tab is taken as the cards table.
				return (TableView<Card>) tabs.getTabs().get(0).getContent().lookup(".table-view");
			});

			String cardId = insertCard();
			Fx.waitFor(() -> listed(cards, cardId), "the new card's row");
			removeCard();
			// A card that was never saved leaves the table together with its reader.
			Fx.waitFor(() -> !listed(cards, cardId), "the unsaved row to go");

			insertCard();
			Fx.waitFor(() -> listed(cards, cardId), "the card's row again");
			Card row = Fx.call(() -> cards.getItems().stream().filter(card -> cardId.equals(card.getCardId())).findFirst().get());
			// Committing text in column 0 stores the description Truck, as pressing Enter in the
			// cell would.
			Fx.commitEdit(cards, 0, row, "Truck");
			// Only after this assignment is a register request awaited, carrying the card id, the
			// client's clientId and the description.
			ServiceLocator.mapDataSource().save(new Map(ServiceLocator.clientDataSource().findByUsername("alpha").getId(), row.getId()));
			RegisterRequest register = (RegisterRequest) peer.next(BasePacket.CARD_REGISTER_REQUEST).getPayload();
			assertEquals(cardId + " client-1 Truck", register.cardId + " " + register.clientId + " " + register.description);

			peer.send(new Packet(BasePacket.CARD_ATR_REQUEST, new AtrRequest(cardId, null)));
			AtrResponse atr = (AtrResponse) peer.next(BasePacket.CARD_ATR_RESPONSE).getPayload();
			// The ATR comes back as hex together with status 0.
			assertEquals("3b80800101 0", atr.atr.hex() + " " + atr.status);

			// The APDU travels in ApduCodec form both ways, so the request is encoded and the
			// answer decoded before it is compared with 9000.
			byte[] select = new ApduCodec().encode(HexFormat.of().parseHex("00A4040C06FF544143484F"));
			peer.send(new Packet(BasePacket.CARD_APDU_REQUEST, new ApduRequest(cardId, ByteString.of(select))));
			ApduResponse apdu = (ApduResponse) peer.next(BasePacket.CARD_APDU_RESPONSE).getPayload();
			assertEquals("9000 0", HexFormat.of().formatHex(new ApduCodec().decode(apdu.apdu.toByteArray())) + " " + apdu.status);

			peer.send(new Packet(BasePacket.CARD_APDU_REQUEST, new ApduRequest("unknown", ByteString.of(select))));
			GenericResponse notFound = (GenericResponse) peer.next(BasePacket.GENERIC_RESPONSE).getPayload();
			// An unknown card id is answered with a generic response naming the request's packet
			// id and OBJECT_NOT_FOUND.
			assertEquals((int) BasePacket.CARD_APDU_REQUEST, notFound.packetId);
			assertEquals(Errors.OBJECT_NOT_FOUND, notFound.result);

			// an assignment of an absent card is not registered, but its deletion is reported
			Card absent = new Card(null, "absent-card", "Van", "1");
			ServiceLocator.cardDataSource().save(absent);
			Map absentMap = new Map(ServiceLocator.clientDataSource().findByUsername("alpha").getId(), absent.getId());
			ServiceLocator.mapDataSource().save(absentMap);
			ServiceLocator.mapDataSource().delete(absentMap);
			assertEquals("absent-card", ((UnregisterRequest) peer.next(BasePacket.CARD_UNREGISTER_REQUEST).getPayload()).cardId);
			// None of the packets in peer.skipped may be a register request for the absent card.
			assertEquals(0, peer.skipped.stream().filter(packet -> packet.is(BasePacket.CARD_REGISTER_REQUEST)
					&& ((RegisterRequest) packet.getPayload()).cardId.equals("absent-card")).count());

			removeCard();
			UnregisterRequest unregister = (UnregisterRequest) peer.next(BasePacket.CARD_UNREGISTER_REQUEST).getPayload();
			assertEquals(cardId, unregister.cardId);
			// Forcing layout on the JavaFX thread lets the lookup find the row's disconnected
			// style once the card is gone.
			Fx.waitFor(() -> Fx.call(() -> {
				cards.layout();
				return cards.lookup(".card-status-disconnected") != null;
			}), "the saved card shown disconnected");
		} finally {
			removeCard();
		}
	}

	private static boolean listed(TableView<Card> cards, String cardId) throws Exception {
		return Fx.call(() -> cards.getItems().stream().anyMatch(card -> cardId.equals(card.getCardId())));
	}

	/** Starts the card stand-in in the second virtual reader and returns its card id. */
	private String insertCard() throws Exception {
		card = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"../../stubs/VirtualCard.java", "--port", "35964", "remote-test-card").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(card.getInputStream())).readLine();
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private void removeCard() throws Exception {
		if (card != null) {
			// waitFor makes sure the card process has ended before the caller waits for the
			// removal; with no card started nothing happens.
			card.destroy();
			card.waitFor();
		}
	}
}
