/*
 * Connects the local card readers and the stored card-to-client assignments to the server. When
 * the server connects, it queues a status-report task for every assignment. After that, it reports
 * cards being inserted or removed and assignments being created or deleted. It also answers server
 * ATR and APDU requests by passing them to the matching local card and writing back the reply. All
 * of this is gated on connectedToServer, which is set true only after the full resend on connect
 * and cleared on disconnect; attach must be called before anything is reported.
 */
package com.lanverex.tachoapp.io;

import com.lanverex.tacho.auth.protocol.schema.card.ApduRequest;
import com.lanverex.tacho.auth.protocol.schema.card.ApduResponse;
import com.lanverex.tacho.auth.protocol.schema.card.AtrRequest;
import com.lanverex.tacho.auth.protocol.schema.card.AtrResponse;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.card.CardManager;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.datasource.MapDataSource;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.task.TaskFactory;
import com.lanverex.tachoapp.task.common.Queues;
import com.lanverex.tachoapp.task.manager.TaskManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;

import okio.ByteString;

import org.slf4j.Logger;

public class CardListener {
    private static final Logger logger = ServiceLocator.logger();

    private final ServerConnection serverConnection;
    private final CardManager cardManager;
    private final TaskManager taskManager;
    private final TaskFactory taskFactory;
    private final MapDataSource mapDataSource;
    private final ClientDataSource clientDataSource;
    private final CardDataSource cardDataSource;

    /**
     * Written from the connection status callback and read from card, map and packet callbacks;
     * volatile so each write is visible to reads on other threads.
     */
    private volatile boolean connectedToServer = false;

    public CardListener(ServerConnection serverConnection, CardManager cardManager, TaskManager taskManager, TaskFactory taskFactory, MapDataSource mapDataSource, ClientDataSource clientDataSource, CardDataSource cardDataSource) {
        this.serverConnection = serverConnection;
        this.cardManager = cardManager;
        this.taskManager = taskManager;
        this.taskFactory = taskFactory;
        this.mapDataSource = mapDataSource;
        this.clientDataSource = clientDataSource;
        this.cardDataSource = cardDataSource;
    }

    /**
     * Registers three event listeners and two packet-type handlers; until this runs, no events are
     * reported and no card requests are answered.
     */
    public void attach() {
        serverConnection.addConnectionListener(new ServerConnection.AbstractConnectionListener() {
            @Override
            public void onConnectionStatusChange(boolean connected) {
                // Cleared before the card register queue is flushed so no listener can queue new
                // status tasks while the reconnect resend is being prepared.
                if (!connected) {
                    connectedToServer = false;
                }
                // The card register queue is cleared on both connect and disconnect, dropping
                // pending status reports that the full resend on connect replaces.
                taskManager.clearQueues(Queues.CARD_REGISTER);
                // On connect every stored assignment is resent with connectionExpected true, so
                // only assignments whose card cardManager currently holds produce a task.
                if (connected) {
                    try {
                        sendStatusForAssignments(CardListener.this.mapDataSource.findAll(), true, true);
                    } catch (Exception e) {
                        logger.error("Unexpected error.", e);
                    }
                    // Set even when the resend throws, because the exception is caught above;
                    // later events are still reported.
                    connectedToServer = true;
                }
            }
        });

        cardManager.addListener(new CardManager.AbstractListener() {
            @Override
            public void onConnected(CardManager.TachoCard card) {
                // Insertion reports connected, but only for assignments whose card cardManager
                // already lists as present.
                ifConnectedToServer(() -> handleCardEvent(card.getId(), true, true));
            }

            @Override
            public void onDisconnected(String id) {
                // Removal passes connectionExpected false, so a card that cardManager still holds
                // under that id is not reported as gone.
                ifConnectedToServer(() -> handleCardEvent(id, false, false));
            }
        });

        mapDataSource.addListener(new MapDataSource.AbstractListener() {
            @Override
            public void onSave(Map entity, boolean isNew) {
                // Only newly created assignments are reported; saves of existing ones send
                // nothing.
                if (isNew) {
                    ifConnectedToServer(() -> sendStatusForAssignments(Arrays.asList(entity), true, true));
                }
            }

            @Override
            public void onDelete(Map entity) {
                // A null expectation skips the presence check, so a deleted assignment is always
                // reported as disconnected as long as its client and card still resolve.
                ifConnectedToServer(() -> sendStatusForAssignments(Arrays.asList(entity), false, null));
            }
        });

        // card ATR request
        serverConnection.addPacketTypeListener(BasePacket.CARD_ATR_REQUEST, new ServerConnection.PacketListener() {
            @Override
            public void onPacketReceived(Packet packet) {
                // Before the connect resend has finished, requests are dropped without any reply
                // packet.
                if (!connectedToServer) {
                    logger.debug("CARD_ATR_REQUEST. Cardlistener not connected to server");
                    return;
                }
                AtrRequest request = (AtrRequest) packet.getPayload();
                CardManager.TachoCard card = cardManager.getCard(request.cardId);
                logger.debug("AtrRequest: {} Card: {}", request, card);
                if (Objects.isNull(card)) {
                    logger.warn("CARD_ATR_REQUEST. NO CARD for request: {}", request);
                    // The error reply carries the request packet's id so the server can match it
                    // to the request.
                    serverConnection.writeSilently(Packet.genericResponseError(packet.getId(), Errors.OBJECT_NOT_FOUND));
                } else {
                    // Status 0 marks success; on failure the response has status UNSPECIFIED and
                    // carries no ATR bytes.
                    AtrResponse response;
                    try {
                        // The request's hint is passed through unchanged to the card.
                        byte[] atr = card.getAtr(request.hint);
                        logger.debug("ATR [{}].", DatatypeConverter.printHexBinary(atr));
                        response = new AtrResponse.Builder()
                                .cardId(request.cardId)
                                .status(0)
                                .atr(ByteString.of(atr))
                                .build();
                    } catch (Exception e) {
                        logger.error("CARD_ATR_REQUEST .getAtr error.", e);
                        response = new AtrResponse.Builder()
                                .cardId(request.cardId)
                                .status(Errors.UNSPECIFIED)
                                .build();
                    }
                    serverConnection.writeSilently(Packet.cardAtrResponse(response));
                }
            }
        });

        // card APDU request
        serverConnection.addPacketTypeListener(BasePacket.CARD_APDU_REQUEST, new ServerConnection.PacketListener() {
            @Override
            public void onPacketReceived(Packet packet) {
                if (!connectedToServer) {
                    logger.debug("CARD_APDU_REQUEST. Cardlistener not connected to server");
                    return;
                }
                ApduRequest request = (ApduRequest) packet.getPayload();
                CardManager.TachoCard card = cardManager.getCard(request.cardId);
                if (Objects.isNull(card)) {
                    logger.warn("CARD_APDU_REQUEST. NO CARD for request: {}", request);
                    serverConnection.writeSilently(Packet.genericResponseError(packet.getId(), Errors.OBJECT_NOT_FOUND));
                } else {
                    byte[] apduRequest = request.apdu.toByteArray();
                    // Mirrors the ATR handler: status 0 with the card's reply bytes, or
                    // UNSPECIFIED with no payload if the card call throws.
                    ApduResponse response;
                    try {
                        byte[] apduResponse = card.sendApdu(apduRequest);
                        response = new ApduResponse.Builder()
                                .cardId(request.cardId)
                                .status(0)
                                .apdu(ByteString.of(apduResponse))
                                .build();
                    } catch (Exception e) {
                        logger.error("Error.", e);
                        response = new ApduResponse.Builder()
                                .cardId(request.cardId)
                                .status(Errors.UNSPECIFIED)
                                .build();
                    }
                    serverConnection.writeSilently(Packet.cardApduResponse(response));
                }
            }
        });
    }

    /**
     * Runs the action synchronously on the caller's thread, or only logs if the connect resend has
     * not yet completed.
     */
    private void ifConnectedToServer(Runnable runnable) {
        if (!connectedToServer) {
            logger.debug("Cardlistener not connected to server.");
            return;
        }
        runnable.run();
    }

    /**
     * cardId is the reader-side identifier; it is first mapped to the stored Card, and assignments
     * are then looked up by that Card's own id. Unknown cards are ignored, and lookup errors are
     * logged and swallowed.
     */
    private void handleCardEvent(String cardId, boolean connected, Boolean connectionExpected) {
        try {
            Card card = cardDataSource.findByCardId(cardId);
            if (card != null) {
                sendStatusForAssignments(mapDataSource.findByCardId(card.getId()), connected, connectionExpected);
            }
        } catch (Exception e) {
            logger.error("Unexpected error.", e);
        }
    }

    /**
     * Resolves each assignment's client and card, skips it if either is missing, and submits one
     * send-card-status task per assignment that passes the presence check.
     */
    private void sendStatusForAssignments(Collection<Map> assignments, boolean connected, Boolean connectionExpected) {
        try {
            logger.debug("Creating {} tasks for assignments reporting. {}, {}", assignments.size(), connected, connectionExpected);
            for (Map assignment : assignments) {
                Client client = clientDataSource.findById(assignment.getClientId());
                Card card = cardDataSource.findById(assignment.getCardId());
                if (client != null && card != null) {
                    // Example: a removal event passes connectionExpected false; if hasCard still
                    // returns true, true == false fails and no task is queued. A null expectation
                    // always passes.
                    boolean expectationPass = connectionExpected == null || cardManager.hasCard(card.getCardId()) == connectionExpected;
                    if (expectationPass) {
                        taskManager.submit(taskFactory.createSendCardStatusTask(card, client, connected));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error while sending card registration.", e);
        }
    }
}
