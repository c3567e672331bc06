/*
 * Sends one request packet and completes when the server answers, either with a dedicated response
 * packet type (when one was given) or with a generic response whose packetId matches the request's
 * id. The base class calls registerResponseHandlers before writing the request and
 * unregisterResponseHandlers once onResult runs, so both listeners live only for the duration of
 * one request. The specific listener turns the received payload into a success value. The generic
 * listener turns status OK into a success with no value and any other status into a recoverable
 * failure. Both cancel the pending timeout before posting the result.
 */
package com.lanverex.tachoapp.task;

import com.lanverex.tacho.auth.protocol.schema.base.GenericResponse;
import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.task.common.TaskResult;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;

public class GenericRequestResponseTask extends RequestResponseTask {
    /**
     * Nullable; when null, only a matching generic response can complete the task.
     */
    private final Byte responsePacketId;

    public GenericRequestResponseTask(ExecutorSelector executorSelector, ResultModifier resultModifier, ServerConnection serverConnection, Packet packet, Byte responsePacketId) {
        super(executorSelector, resultModifier, serverConnection, packet);
        this.responsePacketId = responsePacketId;
    }

    /**
     * Without a response id the task waits only for a generic response to its packet.
     */
    public GenericRequestResponseTask(ExecutorSelector executorSelector, ResultModifier resultModifier, ServerConnection serverConnection, Packet packet) {
        this(executorSelector, resultModifier, serverConnection, packet, null);
    }

    @Override
    protected void registerResponseHandlers() {
        if (responsePacketId != null) {
            serverConnection.addPacketTypeListener(responsePacketId, specificResponseListener);
        }
        serverConnection.addPacketTypeListener(BasePacket.GENERIC_RESPONSE, genericResponseListener);
    }

    @Override
    protected void unregisterResponseHandlers() {
        serverConnection.removePacketTypeListener(BasePacket.GENERIC_RESPONSE, genericResponseListener);
        if (responsePacketId != null) {
            serverConnection.removePacketTypeListener(responsePacketId, specificResponseListener);
        }
    }

    private final ServerConnection.AbstractPacketListener specificResponseListener = new ServerConnection.AbstractPacketListener() {
        @Override
        public void onPacketReceived(Packet packet) {
            // Packets arriving after a result is set are dropped here; onResult would also ignore
            // a second result.
            if (isTerminated()) return;
            synchronized (this) {
                cancelTimeout();
                onResult(TaskResult.success(packet.getPayload()));
            }
        }
    };

    private final ServerConnection.AbstractPacketListener genericResponseListener = new ServerConnection.AbstractPacketListener() {
        @Override
        public void onPacketReceived(Packet packet) {
            if (isTerminated()) return;
            GenericResponse genericResponse = (GenericResponse) packet.getPayload();
            // Every task listens on the same generic response type, so each keeps only responses
            // naming its own request id, e.g. a task that sent packet 7 ignores a generic response
            // for packet 5.
            if (genericResponse.packetId.intValue() != GenericRequestResponseTask.this.packet.getId()) return;
            synchronized (this) {
                cancelTimeout();
                TaskResult result;
                // Any status other than OK becomes a recoverable failure whose code is that
                // status.
                if (genericResponse.result.intValue() == Packet.GENERIC_RESPONSE_STATUS_OK) {
                    result = TaskResult.success();
                } else {
                    result = TaskResult.recoverableFailure(genericResponse.result.intValue(), String.format("Server responded with error code [%s].", genericResponse.result));
                }
                onResult(result);
            }
        }
    };
}
