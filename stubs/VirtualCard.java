/*
 * STAND-IN, not part of the program: a virtual tachograph company card for Debian's pcscd with
 * vsmartcard-vpcd, which stands in for a real card reader. Running it inserts the card into one of
 * vpcd's virtual readers; stopping it removes the card.
 *
 *   java stubs/VirtualCard.java [--port 35963|35964] NAME_OR_FILE
 *
 * The card certificate (EF C100 inside the DF FF544143484F, 194 bytes) is read from NAME_OR_FILE
 * when that is a file, else it is derived from the name, so two names give two card ids.
 * vpcd framing: 2-byte big-endian length and payload; one-byte control messages are 0 power off,
 * 1 power on, 2 reset, 4 get ATR; anything longer is a command APDU answered by a response APDU.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard {

	private static final byte[] ATR = HexFormat.of().parseHex("3B80800101");
	private static final byte[] TACHO_DF = HexFormat.of().parseHex("FF544143484F");
	private static final byte[] CERT_EF = HexFormat.of().parseHex("C100");
	private static final int CERT_LENGTH = 194;

	private final byte[] certificate;
	private boolean dfSelected;
	private boolean certSelected;

	VirtualCard(byte[] certificate) {
		this.certificate = certificate;
	}

	public static void main(String[] args) throws Exception {
		int port = 35963;
		String source = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else {
				source = args[i];
			}
		}
		if (source == null) {
			System.err.println("usage: java stubs/VirtualCard.java [--port 35963|35964] NAME_OR_FILE");
			System.exit(2);
		}
		VirtualCard card = new VirtualCard(certificate(source));
		System.out.println("Card certificate MD5 (card id): " + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(card.certificate)));
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				System.out.println("Inserted into the virtual reader on port " + port + ".");
				card.serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
				System.out.println("The reader closed the link; waiting for it again.");
			} catch (java.io.IOException e) {
				// pcscd with vpcd is not there (yet): try again
			}
			Thread.sleep(1000);
		}
	}

	private static byte[] certificate(String source) throws Exception {
		File file = new File(source);
		if (file.isFile()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (bytes.length != CERT_LENGTH) {
				throw new IllegalArgumentException("The certificate file must hold " + CERT_LENGTH + " bytes.");
			}
			return bytes;
		}
		byte[] cert = new byte[CERT_LENGTH];
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] block = source.getBytes(StandardCharsets.UTF_8);
		for (int offset = 0; offset < CERT_LENGTH; offset += block.length) {
			block = sha.digest(block);
			System.arraycopy(block, 0, cert, offset, Math.min(block.length, CERT_LENGTH - offset));
		}
		return cert;
	}

	private void serve(DataInputStream in, DataOutputStream out) throws Exception {
		while (true) {
			byte[] message = new byte[in.readUnsignedShort()];
			in.readFully(message);
			byte[] answer = null;
			if (message.length == 1) {
				if (message[0] == 4) {
					answer = ATR;
				} else {
					// power off, power on and reset all start the card afresh
					dfSelected = false;
					certSelected = false;
				}
			} else {
				answer = process(message);
				System.out.println("APDU " + HexFormat.of().formatHex(message) + " -> " + HexFormat.of().formatHex(answer));
			}
			if (answer != null) {
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		}
	}

	private byte[] process(byte[] apdu) {
		if (apdu.length < 4) {
			return status(0x6700);
		}
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		if (ins == 0xA4) {
			byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
			if (p1 == 0x04 && Arrays.equals(data, TACHO_DF)) {
				dfSelected = true;
				certSelected = false;
				return status(0x9000);
			}
			if (p1 == 0x02 && dfSelected && Arrays.equals(data, CERT_EF)) {
				certSelected = true;
				return status(0x9000);
			}
			return status(0x6A82);
		}
		if (ins == 0xB0) {
			if (!certSelected) {
				return status(0x6986);
			}
			int offset = ((p1 & 0x7F) << 8) | (apdu[3] & 0xFF);
			int le = apdu.length > 4 ? apdu[apdu.length - 1] & 0xFF : 0;
			if (le == 0) {
				le = 256;
			}
			int left = certificate.length - offset;
			if (left <= 0) {
				return status(0x6B00);
			}
			if (le > left) {
				return status(0x6C00 | left);
			}
			byte[] answer = Arrays.copyOfRange(certificate, offset, offset + le + 2);
			answer[le] = (byte) 0x90;
			answer[le + 1] = 0x00;
			return answer;
		}
		// Every instruction other than SELECT and READ BINARY gets 6D00 here. A real tachograph
		// card also answers others, such as GET CHALLENGE and its authentication commands.
		return status(0x6D00);
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
