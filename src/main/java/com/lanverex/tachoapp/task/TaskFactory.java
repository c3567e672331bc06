/*
 * Builds request tasks wired to the executor selector and server connection obtained from
 * ServiceLocator. Each call returns a new task that has not been started, so the caller must add
 * listeners and call begin. Card status and plain generic tasks get a NoopModifier, while the
 * client info task gets a FatalModifier.
 */
package com.lanverex.tachoapp.task;

import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.modifier.FatalModifier;
import com.lanverex.tachoapp.task.modifier.NoopModifier;

public class TaskFactory {
    public SendCardStatusTask createSendCardStatusTask(Card card, Client client, boolean connected) {
        return new SendCardStatusTask(ServiceLocator.executorSelector(), new NoopModifier(), ServiceLocator.serverConnection(), card, client, connected);
    }

    public GenericRequestResponseTask createGenericRequestResponseTask(Packet packet, Byte responsePacketId) {
        return createGenericRequestResponseTask(new NoopModifier(), packet, responsePacketId);
    }

    public GenericRequestResponseTask createGenericRequestResponseTask(Packet packet) {
        return createGenericRequestResponseTask(packet, null);
    }

    /**
     * Completes on a CLIENT_INFO packet, whose payload becomes the success value, or on a matching
     * generic response.
     */
    public GenericRequestResponseTask createUserInfoRequestTask(InfoRequest userInfoRequest) {
        return createGenericRequestResponseTask(
                new FatalModifier(),
                Packet.clientInfoRequest(userInfoRequest),
                BasePacket.CLIENT_INFO
        );
    }

    /**
     * The single place where generic tasks are constructed; the public overloads only choose the
     * modifier, packet and response id.
     */
    private GenericRequestResponseTask createGenericRequestResponseTask(Task.ResultModifier modifier, Packet packet, Byte responsePacketId) {
        return new GenericRequestResponseTask(
                ServiceLocator.executorSelector(),
                modifier,
                ServiceLocator.serverConnection(),
                packet,
                responsePacketId);
    }
}
