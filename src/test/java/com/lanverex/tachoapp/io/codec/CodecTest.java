/*
 * Tests both layers of the server link's framing: RawPacketCodec wraps a packet id and its bytes
 * in a checksummed frame, and ProtobufPacketCodec turns a Packet into those bytes and back with
 * Wire.
 */
package com.lanverex.tachoapp.io.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanverex.tacho.auth.protocol.schema.card.AtrRequest;
import com.lanverex.tachoapp.io.checksum.ChecksumCalculator;
import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.io.packet.RawPacket;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The frames of the server link: CRC-16/Kermit, raw frames and their protobuf payloads.
 */
public class CodecTest {

	private final RawPacketCodec raw = new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory());
	private final ProtobufPacketCodec proto = new ProtobufPacketCodec(new Wire());

	@Test
	public void crc16KermitOfTheCheckString() {
		ChecksumCalculator crc = new Crc16KermitChecksumCalculatorFactory().create();
		crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
		// The result is the checksum as hex text; 2189 is the standard CRC-16/Kermit check value
		// for the ASCII text 123456789.
		assertEquals("2189", crc.getResult());
	}

	@Test
	public void framesRoundTripAndBadOnesAreRefused() throws Exception {
		Packet packet = new Packet(BasePacket.CARD_ATR_REQUEST, new AtrRequest("card", "PROTOCOL"));
		byte[] frame = raw.encode(proto.encode(packet));
		// readPacketData must take exactly one whole frame from the stream.
		byte[] read = raw.readPacketData(new ByteArrayInputStream(frame));
		assertArrayEquals(frame, read);
		assertEquals(packet.getPayload(), proto.decode(raw.decode(read)).getPayload());

		// Flipping the lowest bit of the last byte must make decode refuse the frame.
		frame[frame.length - 1] ^= 1;
		assertThrows(RawPacketCodec.ProcessingException.class, () -> raw.decode(frame));
		assertThrows(RawPacketCodec.ProcessingException.class,
				() -> raw.encode(new RawPacket((byte) 1, new byte[RawPacketCodec.MAX_PAYLOAD_SIZE + 1])));
	}

	@Test
	public void emptyPayloadIsNullAndUnknownIdGivesNoPacket() throws Exception {
		assertNull(proto.decode(raw.decode(raw.encode(new RawPacket(BasePacket.AUTH_ID)))).getPayload());
		// A packet id the codec does not know gives null rather than an exception, even with
		// payload bytes.
		assertNull(proto.decode(new RawPacket((byte) 0x7F, new byte[] { 8, 1 })));
	}
}
