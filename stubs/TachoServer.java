/*
 * STAND-IN, not part of the program: a plain stand-in for the remote server, which cannot be had
 * here. It speaks the program's own protocol through the program's own classes (RawPacketCodec
 * with CRC-16/Kermit, ProtobufPacketCodec, the packets and the schema messages, ApduCodec), so it
 * runs on the compiled classes and dependencies: see stubs/server.sh.
 *
 * It listens on localhost at the port of the default config/settings.ini, one connection at a
 * time. It answers the Id handshake, checks client logins against stubs/accounts.txt (username,
 * password, client id), and keeps the set of registered cards. Commands on standard input:
 *   atr CARDID [HINT]   sends an ATR request
 *   apdu CARDID HEX     sends an APDU request (encoded with ApduCodec)
 *   cards               lists the registered cards
 */

import com.lanverex.tacho.auth.protocol.schema.auth.Id;
import com.lanverex.tacho.auth.protocol.schema.base.GenericResponse;
import com.lanverex.tacho.auth.protocol.schema.card.ApduRequest;
import com.lanverex.tacho.auth.protocol.schema.card.ApduResponse;
import com.lanverex.tacho.auth.protocol.schema.card.AtrRequest;
import com.lanverex.tacho.auth.protocol.schema.card.AtrResponse;
import com.lanverex.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lanverex.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lanverex.tacho.auth.protocol.schema.client.Info;
import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;
import com.lanverex.tachoapp.card.ApduCodec;
import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.squareup.wire.Wire;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import okio.ByteString;

import org.ini4j.Ini;

public class TachoServer {

	private static final RawPacketCodec raw = new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory());
	private static final ProtobufPacketCodec proto = new ProtobufPacketCodec(new Wire());
	private static final ApduCodec apduCodec = new ApduCodec();
	private static final HexFormat hex = HexFormat.of().withUpperCase();

	/** "cardId clientId" -> description */
	private static final Map<String, String> cards = new TreeMap<>();
	private static OutputStream out;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(new Ini(new File("src/main/resources/config/settings.ini")).get("server", "port"));
		Thread console = new Thread(TachoServer::console);
		console.setDaemon(true);
		console.start();
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on localhost:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("Connected: " + socket.getRemoteSocketAddress());
					synchronized (TachoServer.class) {
						out = socket.getOutputStream();
					}
					while (true) {
						handle(proto.decode(raw.decode(raw.readPacketData(socket.getInputStream()))));
					}
				} catch (Exception e) {
					System.out.println("Connection closed: " + e);
				}
				synchronized (TachoServer.class) {
					out = null;
				}
			}
		}
	}

	private static synchronized void send(Packet packet) throws Exception {
		if (out == null) {
			System.out.println("No program connected.");
			return;
		}
		raw.writePacketData(raw.encode(proto.encode(packet)), out);
	}

	private static void handle(Packet packet) throws Exception {
		Object payload = packet.getPayload();
		switch (packet.getId()) {
			case BasePacket.AUTH_ID:
				Id id = (Id) payload;
				System.out.println("Id: version " + id.appVersion + ", protocol " + id.protocolVersion + ", host " + id.hostname);
				send(Packet.genericResponseOk(packet.getId()));
				break;
			case BasePacket.CLIENT_INFO_REQUEST:
				InfoRequest login = (InfoRequest) payload;
				String clientId = account(login.username, login.password);
				System.out.println("Client info request for " + login.username + ": " + (clientId == null ? "refused" : "client " + clientId));
				send(new Packet(BasePacket.CLIENT_INFO, clientId == null ? new Info(1, null) : new Info(0, clientId)));
				break;
			case BasePacket.CARD_REGISTER_REQUEST:
				RegisterRequest register = (RegisterRequest) payload;
				synchronized (cards) {
					cards.put(register.cardId + " " + register.clientId, register.description);
				}
				System.out.println("Registered card " + register.cardId + " for client " + register.clientId + " (" + register.description + ")");
				send(Packet.genericResponseOk(packet.getId()));
				break;
			case BasePacket.CARD_UNREGISTER_REQUEST:
				UnregisterRequest unregister = (UnregisterRequest) payload;
				synchronized (cards) {
					cards.remove(unregister.cardId + " " + unregister.clientId);
				}
				System.out.println("Unregistered card " + unregister.cardId + " for client " + unregister.clientId);
				send(Packet.genericResponseOk(packet.getId()));
				break;
			case BasePacket.CARD_ATR_RESPONSE:
				AtrResponse atr = (AtrResponse) payload;
				System.out.println("ATR of " + atr.cardId + ": " + (atr.atr == null ? "-" : hex.formatHex(atr.atr.toByteArray())) + " status " + atr.status);
				break;
			case BasePacket.CARD_APDU_RESPONSE:
				ApduResponse apdu = (ApduResponse) payload;
				System.out.println("APDU answer of " + apdu.cardId + ": " + (apdu.apdu == null ? "-" : hex.formatHex(apduCodec.decode(apdu.apdu.toByteArray()))) + " status " + apdu.status);
				break;
			case BasePacket.GENERIC_RESPONSE:
				GenericResponse response = (GenericResponse) payload;
				System.out.println("Generic response to packet " + response.packetId + ": code " + response.result);
				break;
			default:
				System.out.println("Unexpected packet " + packet.getId());
		}
	}

	private static String account(String username, String password) throws Exception {
		for (String line : Files.readAllLines(new File("stubs/accounts.txt").toPath())) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && fields[0].equals(username) && fields[1].equals(password)) {
				return fields[2];
			}
		}
		return null;
	}

	private static void console() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				try {
					if (words[0].equals("atr") && words.length >= 2) {
						send(new Packet(BasePacket.CARD_ATR_REQUEST, new AtrRequest(words[1], words.length > 2 ? words[2] : null)));
					} else if (words[0].equals("apdu") && words.length == 3) {
						byte[] encoded = apduCodec.encode(hex.parseHex(words[2]));
						send(new Packet(BasePacket.CARD_APDU_REQUEST, new ApduRequest(words[1], ByteString.of(encoded))));
					} else if (words[0].equals("cards")) {
						synchronized (cards) {
							cards.forEach((key, description) -> System.out.println(key + " " + description));
							System.out.println(cards.size() + " registered");
						}
					} else if (!words[0].isEmpty()) {
						System.out.println("Commands: atr CARDID [HINT] | apdu CARDID HEX | cards");
					}
				} catch (Exception e) {
					System.out.println("Error: " + e);
				}
			}
		} catch (Exception e) {
			System.out.println("Console closed: " + e);
		}
	}
}
