package com.lanverex.tachoapp;

import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.squareup.wire.Wire;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the server's end of the link, on a free local port. It answers the Id handshake and
 * card (un)register requests by itself and queues every packet but the handshake for the test.
 */
public class ServerPeer implements AutoCloseable {

	private final RawPacketCodec raw = new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory());
	private final ProtobufPacketCodec proto = new ProtobufPacketCodec(new Wire());
	/**
	 * Port 0 picks a free port. The socket listens on loopback only, with a backlog of 1.
	 */
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
	/** The packets that next() passed over. */
	public final List<Packet> skipped = new CopyOnWriteArrayList<>();
	/**
	 * Written by the serving thread and read by the test thread through send() and
	 * dropConnection().
	 */
	private volatile Socket socket;
	/**
	 * Only the serving thread increments this; volatile lets the test read the latest count.
	 */
	public volatile int handshakes;

	public ServerPeer() throws Exception {
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			// Serves one connection at a time. When it fails or closes, socket is cleared and
			// accept waits for the client to reconnect.
			try (Socket s = server.accept()) {
				socket = s;
				while (true) {
					Packet packet = proto.decode(raw.decode(raw.readPacketData(s.getInputStream())));
					// Handshakes are answered but never queued, so next() never returns them.
					if (packet.is(BasePacket.AUTH_ID)) {
						handshakes++;
						send(Packet.genericResponseOk(BasePacket.AUTH_ID));
					} else {
						if (packet.is(BasePacket.CARD_REGISTER_REQUEST) || packet.is(BasePacket.CARD_UNREGISTER_REQUEST)) {
							send(Packet.genericResponseOk(packet.getId()));
						}
						received.add(packet);
					}
				}
			} catch (Exception e) {
				socket = null;
			}
		}
	}

	/**
	 * synchronized so that replies from the serving thread and sends from the test do not
	 * interleave their frames. It fails while no connection is up.
	 */
	public synchronized void send(Packet packet) throws Exception {
		raw.writePacketData(raw.encode(proto.encode(packet)), socket.getOutputStream());
	}

	/** The next packet of that id, skipping others. */
	public Packet next(byte id) throws Exception {
		// Polls in one-second steps for up to 40 seconds. Packets of other ids are kept in skipped
		// for later checks.
		long end = System.currentTimeMillis() + 40_000;
		while (System.currentTimeMillis() < end) {
			Packet packet = received.poll(1, TimeUnit.SECONDS);
			if (packet != null && packet.is(id)) {
				return packet;
			} else if (packet != null) {
				skipped.add(packet);
			}
		}
		throw new AssertionError("No packet " + id + " came");
	}

	/** Drops the current connection, as a server that goes down would. */
	public void dropConnection() throws Exception {
		socket.close();
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
