/*
 * Tells the server that a card was attached to or detached from a client. It sends a register
 * request when connected is true and an unregister request otherwise; both carry the card id and
 * client id, and only the register request adds the card description. No response packet id is
 * passed, so the task finishes only on a generic response to this packet or on timeout.
 */
package com.lanverex.tachoapp.task;

import com.lanverex.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lanverex.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;

public class SendCardStatusTask extends GenericRequestResponseTask {


    public SendCardStatusTask(ExecutorSelector executorSelector, ResultModifier resultModifier, ServerConnection serverConnection, Card card, Client client, boolean connected) {
        super(executorSelector, resultModifier, serverConnection, createPacket(card, client, connected));
    }

    /**
     * Static because it runs as an argument to the super constructor, before the instance exists.
     */
    private static Packet createPacket(Card card, Client client, boolean connected) {
        if (connected) {
            RegisterRequest registerRequest = new RegisterRequest.Builder()
                    .cardId(card.getCardId())
                    .clientId(client.getClientId())
                    .description(card.getDescription())
                    .build();

            return Packet.cardRegisterRequest(registerRequest);
        } else {
            UnregisterRequest unregisterRequest = new UnregisterRequest.Builder()
                    .cardId(card.getCardId())
                    .clientId(client.getClientId())
                    .build();

            return Packet.cardUnregisterRequest(unregisterRequest);
        }
    }
}
