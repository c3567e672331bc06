/*
 * A server connection that allows ordinary writes only after a periodic identity handshake has
 * succeeded. A pinger runs on the priority executor and submits an Id request task. Its result
 * sets handshakeSuccessful and raises connection status changes, but only when that value changes.
 * If a ping is still unanswered or the source is unavailable on five runs in a row, the pinger
 * closes the source. When the connection is lost, network task queues are cleared before listeners
 * are told.
 */
package com.lanverex.tachoapp.io;

import com.lanverex.tacho.auth.protocol.schema.auth.Id;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.io.packet.RawPacket;
import com.lanverex.tachoapp.io.source.IoSourceFactory;
import com.lanverex.tachoapp.task.TaskFactory;
import com.lanverex.tachoapp.task.common.Queues;
import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskResult;
import com.lanverex.tachoapp.task.manager.TaskManager;
import com.lanverex.tachoapp.util.CountDownLatchFactory;
import com.lanverex.tachoapp.util.LocalMachine;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class HandshakeServerConnection extends ServerConnection {
    private static final Logger logger = ServiceLocator.logger();
    /**
     * In seconds; the first run is 3 seconds after construction.
     */
    private static final long PING_INTERVAL = 20;

    private final TaskManager taskManager;
    private final TaskFactory taskFactory;
    private final LocalMachine localMachine;

    /**
     * Gates isAvailable and write; set from ping results and cleared on disconnect.
     */
    private volatile boolean handshakeSuccessful = false;
    /**
     * True from ping submission until its task reports a result; while true, later pinger runs
     * send nothing.
     */
    private volatile boolean pingResponsePending = false;
    /**
     * Counts consecutive skipped pinger runs. At the 20-second interval, the fifth skip comes 80
     * seconds after the first.
     */
    private volatile long pingExits = 0;

    public HandshakeServerConnection(IoSourceFactory ioSourceFactory, ScheduledExecutorService executor, CountDownLatchFactory countDownLatchFactory, RawPacketCodec rawCodec, ProtobufPacketCodec protoCodec, TaskManager taskManager, TaskFactory taskFactory, LocalMachine localMachine) {
        super(ioSourceFactory, executor, new ScheduledThreadPoolExecutor(3), countDownLatchFactory, rawCodec, protoCodec);
        this.taskManager = taskManager;
        this.taskFactory = taskFactory;
        this.localMachine = localMachine;
        // pinger is a field initializer, so it is already assigned here even though it is declared
        // below the constructor.
        priorityExecutor.scheduleAtFixedRate(pinger, 3, PING_INTERVAL, TimeUnit.SECONDS);
    }

    private final Runnable pinger = new Runnable() {
        @Override
        public synchronized void run() {
            logger.debug("Generic executor stats. {}", executor);
            logger.debug("Priority executor stats. {}", priorityExecutor);
            if (pingResponsePending || !HandshakeServerConnection.super.isAvailable()) {
                logger.debug("Exiting pinger. pingPending={} source={}", pingResponsePending, HandshakeServerConnection.super.isAvailable());
                // On the fifth skip both the counter and the pending flag are reset, so the run
                // after the forced close can send a fresh ping.
                if (++pingExits >= 5) {
                    logger.debug("Ping exits exceeded {}. Ping task is invoking source close.", pingExits);
                    pingExits = 0;
                    pingResponsePending = false;
                    closeSource(false);
                }
                return;
            }
            pingExits = 0;
            pingResponsePending = true;
            Id id = new Id.Builder()
                    .appVersion(TachoApp.APP_VERSION)
                    .protocolVersion(TachoApp.PROTOCOL_VERSION)
                    .hostname(localMachine.getHostname())
                    .build();
            Task task = taskFactory.createGenericRequestResponseTask(Packet.id(id));
            task.addListener(new Task.AbstractListener() {
                @Override
                public void onResult(TaskResult result) {
                    // Cleared on any result, success or failure, so the next scheduled run can
                    // ping again.
                    pingResponsePending = false;
                    if (handshakeSuccessful != result.isSuccess()) {
                        logger.debug("Pinger changing handshake status from {} to {}", handshakeSuccessful, result.isSuccess());
                        // Only a change from success to failure forces a close; a failure while
                        // already unsuccessful just notifies listeners.
                        if (handshakeSuccessful && !result.isSuccess()) {
                            logger.debug("Ping task is invoking source close");
                            closeSource(false);
                        }
                        // Updated before the notify call because the override below forwards a
                        // connect only when handshakeSuccessful is already true.
                        handshakeSuccessful = result.isSuccess();
                        HandshakeServerConnection.this.onConnectionStatusChange(result.isSuccess());
                    }
                    logger.debug("Ping task completed.");
                }
            });
            logger.debug("Ping task submitted");
            taskManager.submit(task);
        }
    };

    @Override
    public boolean isAvailable() {
        // Requires both the handshake and an available underlying source.
        return handshakeSuccessful && super.isAvailable();
    }

    @Override
    public void write(RawPacket packet) throws Exception {
        // The Id packet is let through before the handshake because the handshake itself has to
        // be written.
        if (handshakeSuccessful || packet.getId() == BasePacket.AUTH_ID) {
            super.write(packet);
        } else {
            logger.error("Cannot write. Handshake problem {} packet: {} conn: {}", handshakeSuccessful, packet.getId(), super.isAvailable());
            throw new IOException("Cannot write. Handshake problem.");
        }
    }

    @Override
    protected void onConnectionStatusChange(boolean connected) {
        if (!connected) {
            handshakeSuccessful = false;
            // Queues outside NON_NETWORK_BG_QUEUES are cleared before listeners hear of the
            // disconnect.
            taskManager.clearAllQueuesExcept(Queues.NON_NETWORK_BG_QUEUES);
            super.onConnectionStatusChange(false);
        } else if (handshakeSuccessful) {
            pingResponsePending = false;
            super.onConnectionStatusChange(true);
        }
    }
}
