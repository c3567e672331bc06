/*
 * Runs the shared ServerConnection against a ServerPeer on the port written to the settings and
 * records each availability change its listener reports.
 */
package com.lanverex.tachoapp.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServerPeer;
import com.lanverex.tachoapp.ServiceLocator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The link connects, is ok only once the Id handshake is answered, and comes back after the
 * server drops it.
 */
public class ServerLinkTest {

	@Test
	public void handshakeMakesTheLinkAvailableAndItReconnectsAfterADrop() throws Exception {
		Fx.cleanWorkDir();
		try (ServerPeer peer = new ServerPeer()) {
			Fx.writeSettings("en", peer.port());
			ServerConnection connection = ServiceLocator.serverConnection();
			List<Boolean> states = new CopyOnWriteArrayList<>();
			// The listener is added before start, so the first false is recorded too.
			connection.addConnectionListener(states::add);
			connection.start();

			Fx.waitFor(connection::isAvailable, "the handshake");
			assertEquals(1, peer.handshakes);
			Fx.waitFor(() -> states.contains(true), "the ok state");
			// Exactly one false, then one true: unavailable until the handshake is answered, then
			// available.
			assertEquals(List.of(false, true), states);

			peer.dropConnection();
			Fx.waitFor(() -> !connection.isAvailable(), "the drop");
			Fx.waitFor(connection::isAvailable, "the reconnection");
			// A reconnection performs another handshake, and more states are reported after the
			// first two.
			assertTrue(peer.handshakes >= 2);
			assertFalse(states.subList(2, states.size()).isEmpty());
		}
	}
}
