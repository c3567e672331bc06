/*
 * Drives CardManager.TachoCard.sendApdu, ApduCodec and IdExtractor against FakeCard, whose
 * scripted answers and recorded commands let each test check the exact bytes exchanged. The send
 * helper encodes a hex command, sends it, decodes the answer and returns the card so a test can
 * read what was actually transmitted.
 */
package com.lanverex.tachoapp.card;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculator;
import com.lanverex.tachoapp.io.checksum.DigestChecksumCalculator;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import org.junit.jupiter.api.Test;

/**
 * The card rules the remote jobs rest on: the APDU encoding, the Le byte that sendApdu adds, its
 * handling of 61xx and 6Cxx, and the card id read from the certificate.
 */
public class CardRulesTest {

	private static final HexFormat HEX = HexFormat.of();
	private final ApduCodec codec = new ApduCodec();

	private FakeCard send(String request, String... responses) throws Exception {
		FakeCard card = new FakeCard(responses);
		// The TachoCard is an inner instance of a CardManager given only the codec, with the other
		// arguments null.
		CardManager.TachoCard tachoCard = new CardManager(null, null, codec, null).new TachoCard("id", null, card);
		byte[] answer = codec.decode(tachoCard.sendApdu(codec.encode(HEX.parseHex(request))));
		// Whatever extra exchanges sendApdu makes, the decoded answer must be the last scripted
		// response.
		assertEquals(responses[responses.length - 1], HEX.formatHex(answer));
		return card;
	}

	@Test
	public void apduCodecDecodesWhatItEncodes() {
		byte[] apdu = HEX.parseHex("00a4040c06ff544143484f");
		assertArrayEquals(apdu, codec.decode(codec.encode(apdu.clone())));
	}

	@Test
	public void leByteIsAddedOnlyWhereTheRulesSaySo() throws Exception {
		String bytes16 = "00112233445566778899aabbccddeeff";
		// Each case pairs a command with the byte sendApdu must append: 00, or 80 for the 0088
		// command with 16 data bytes, or nothing; the 00a4 twin of the 0ca4 command gets nothing.
		List<String[]> cases = List.of(
				new String[] { "0cb0000009" + bytes16.substring(0, 18), "00" },
				new String[] { "0cd600000a" + bytes16.substring(0, 20), "00" },
				new String[] { "0088000010" + bytes16, "80" },
				new String[] { "0086000002aabb", "00" },
				new String[] { "0ca4020c02c100", "00" },
				new String[] { "00a4020c02c100", "" },
				new String[] { "0cb0000002", "" },
				new String[] { "00b00000", "" });
		for (String[] c : cases) {
			// One 9000 answer per send means exactly one command, the original plus its suffix,
			// may be recorded.
			assertEquals(List.of(c[0] + c[1]), send(c[0], "9000").sent, c[0]);
		}
	}

	@Test
	public void pendingDataIsFetchedAndWrongLengthIsRead() throws Exception {
		// A 6104 status makes sendApdu issue 00c0000004, taking the length 04 from the status, and
		// return the follow-up answer a1b2c3d4 with 9000.
		assertEquals("00c0000004", send("0084000004", "6104", "a1b2c3d49000").sent.get(1));
		// A 6c0e status resends the same command with its last byte ff replaced by 0e, the length
		// the card named.
		assertEquals("00b000b40e", send("00b000b4ff", "6c0e", "0102030405060708090a0b0c0d0e9000").sent.get(1));
		// With no scripted answers the fake card throws, and the CardException reaches the caller.
		assertThrows(CardException.class, () -> send("00b0000002"));
	}

	@Test
	public void cardIdIsTheMd5OfTheCertificate() throws Exception {
		IdExtractor extractor = new IdExtractor(new DigestChecksumCalculator(MessageDigest.getInstance("MD5")));
		byte[] cert = new byte[194];
		cert[0] = 0x7f;
		String id = HEX.formatHex(MessageDigest.getInstance("MD5").digest(cert));
		// The extractor makes three exchanges; the third carries the 194-byte certificate, and the
		// hex MD5 digest of it is the card id.
		assertEquals(id, extractor.extract(new FakeCard("9000", "9000", HEX.formatHex(cert) + "9000")));
		// A failing status on the second exchange, or a third answer too short to be the
		// certificate, gives null instead of an id.
		assertNull(extractor.extract(new FakeCard("9000", "6a82")));
		assertNull(extractor.extract(new FakeCard("9000", "9000", "00112233" + "9000")));
	}

	@Test
	public void twoCardsReadAtOnceOnOneCalculatorKeepTheirOwnIds() throws Exception {
		// a calculator whose result does not reset it, shared by both reads
		IdExtractor extractor = new IdExtractor(new Crc16KermitChecksumCalculator());
		String certA = "7f".repeat(194);
		String certB = "01".repeat(194);
		Crc16KermitChecksumCalculator alone = new Crc16KermitChecksumCalculator();
		alone.update(HEX.parseHex(certB));
		CountDownLatch bStarted = new CountDownLatch(1);
		CountDownLatch aDone = new CountDownLatch(1);
		CompletableFuture<String> idB = new CompletableFuture<>();
		// B starts its read while A is reading, and finishes after A
		FakeCard cardB = new FakeCard("9000", "9000", certB + "9000") {
			@Override
			public CardChannel getBasicChannel() {
				bStarted.countDown();
				await(aDone);
				return super.getBasicChannel();
			}
		};
		// A's channel request starts B's read on another thread and waits until B has begun, while
		// B's waits until A's read ends, so B's read spans all of A's.
		FakeCard cardA = new FakeCard("9000", "9000", certA + "9000") {
			@Override
			public CardChannel getBasicChannel() {
				new Thread(() -> {
					try {
						idB.complete(extractor.extract(cardB));
					} catch (Exception e) {
						idB.completeExceptionally(e);
					}
				}).start();
				await(bStarted);
				return super.getBasicChannel();
			}
		};

		extractor.extract(cardA);
		aDone.countDown();
		// B's id must equal the checksum of certB on a calculator of its own, which fails if A's
		// bytes leak into the shared one.
		assertEquals(alone.getResult(), idB.get(10, TimeUnit.SECONDS));
	}

	/**
	 * Waits at most ten seconds and then carries on whether or not the latch opened; an interrupt
	 * becomes an IllegalStateException.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
