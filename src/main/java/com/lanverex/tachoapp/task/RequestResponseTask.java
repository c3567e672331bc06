package com.lanverex.tachoapp.task;

import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.task.common.BaseTask;
import com.lanverex.tachoapp.task.common.Queues;
import com.lanverex.tachoapp.task.common.TaskResult;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for tasks that write one packet and wait for a reply, with a timeout of
 * BaseTask.TIMEOUT_SECONDS.
 */
public abstract class RequestResponseTask extends BaseTask {
    protected final ServerConnection serverConnection;
    protected final Packet packet;
    /**
     * Card register and unregister requests run on the card register queue.
     */
    private static final Set<Byte> CARD_REGISTER_PACKETS = new HashSet<>(Arrays.asList(BasePacket.CARD_REGISTER_REQUEST, BasePacket.CARD_UNREGISTER_REQUEST));

    public RequestResponseTask(ExecutorSelector executorSelector, ResultModifier resultModifier, ServerConnection serverConnection, Packet packet) {
        super(executorSelector, resultModifier);
        this.serverConnection = serverConnection;
        this.packet = packet;
    }

    @Override
    protected void doExecute() {
        try {
            // Handlers are registered before the write, so a reply that arrives quickly is not
            // missed.
            registerResponseHandlers();
            serverConnection.write(packet);
            // The timeout starts only after the write returns; if the write throws, the task fails
            // at once and no timeout is left.
            registerDefaultTimeout();
        } catch (Exception e) {
            handleGenericException(e);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        super.onResult(taskResult);
        // Runs even when onResult has already fired, so unregistering must tolerate listeners that
        // are already removed.
        unregisterResponseHandlers();
    }

    @Override
    public int getQueueId() {
        // Maps packet ids to queues: card register and unregister requests go to CARD_REGISTER,
        // client info requests to CLIENT, and every other id to MISC.
        if (CARD_REGISTER_PACKETS.contains(packet.getId())) return Queues.CARD_REGISTER;
        else if (packet.getId() == BasePacket.CLIENT_INFO_REQUEST) return Queues.CLIENT;
        else return Queues.MISC;
    }

    /**
     * This method is called before the request is written to the connection.
     * Task implementation should register a listener on serverConnection object.
     */
    protected abstract void registerResponseHandlers();

    /**
     * This method is called after the result (success or failure) is about to being returned.
     * Task implementation should clear up all response handling objects. (e.g. unregister connection listener)
     */
    protected abstract void unregisterResponseHandlers();
}
