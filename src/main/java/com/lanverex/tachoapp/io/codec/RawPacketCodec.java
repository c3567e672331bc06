/*
 * Frames a RawPacket for a byte stream as a 1-byte id, a 2-byte big-endian payload length, the
 * payload, then a 2-byte checksum over everything before it. On receive, readPacketData pulls
 * exactly one frame off the stream using the header's length, and decode splits it and verifies
 * the checksum. On send, encode builds the frame and writePacketData writes it out. Each checksum
 * uses a fresh calculator from the factory, whose result is a hex string parsed into 16 bits.
 */
package com.lanverex.tachoapp.io.codec;

import com.lanverex.tachoapp.io.checksum.ChecksumCalculator;
import com.lanverex.tachoapp.io.checksum.ChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.packet.RawPacket;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RawPacketCodec {
    /**
     * 65535, the largest value the unsigned 16-bit length field can hold.
     */
    public static final int MAX_PAYLOAD_SIZE = 0xFFFF;

    protected ChecksumCalculatorFactory checksumCalculatorFactory;

    public RawPacketCodec(ChecksumCalculatorFactory checksumCalculatorFactory) {
        this.checksumCalculatorFactory = checksumCalculatorFactory;
    }

    public byte[] encode(RawPacket packet) throws IOException, ProcessingException {
        byte[] payload = packet.getPayload();
        // Keeps the (short) cast of the length lossless once the reader masks it back to an
        // unsigned value.
        if (payload.length > MAX_PAYLOAD_SIZE)
            throw new ProcessingException(String.format("Payload size [%s] is too large, max is [%s].", payload.length, MAX_PAYLOAD_SIZE));

        // Packet ID, payload length, payload, checksum.
        byte[] packetData = new byte[Byte.BYTES + Short.BYTES + payload.length + Short.BYTES];
        // ByteBuffer is big-endian by default, so the length and the checksum are written high
        // byte first.
        ByteBuffer packetDataBuffer = ByteBuffer.wrap(packetData);

        packetDataBuffer.put(packet.getId());
        packetDataBuffer.putShort((short) payload.length);
        packetDataBuffer.put(payload);

        ChecksumCalculator checksum = checksumCalculatorFactory.create();
        // At this point position() is 3 plus the payload length, so the checksum covers the id,
        // length and payload but not its own two bytes.
        checksum.update(packetData, 0, packetDataBuffer.position());
        // The hex result is parsed and truncated to 16 bits, e.g. "1a2b" becomes 0x1A2B; any bits
        // above 0xFFFF are dropped by the cast.
        packetDataBuffer.putShort((short) Integer.parseInt(checksum.getResult(), 16));

        return packetData;
    }

    public RawPacket decode(byte[] packetData) throws IOException, ProcessingException {
        ByteBuffer packetDataBuffer = ByteBuffer.wrap(packetData);

        // Packet ID, payload length, payload, checksum.
        byte id = packetDataBuffer.get();

        // Masking turns the signed short back into 0..65535, e.g. bytes FF FF give 65535 instead
        // of -1.
        int payloadSize = packetDataBuffer.getShort() & 0xFFFF;
        byte[] payload = new byte[payloadSize];
        // If the array is shorter than the declared length, ByteBuffer.get throws
        // BufferUnderflowException.
        packetDataBuffer.get(payload);

        ChecksumCalculator checksum = checksumCalculatorFactory.create();
        // Covers every byte except the last two, which matches encode only when the array ends
        // exactly at the checksum.
        checksum.update(packetData, 0, packetData.length - Short.BYTES);
        short expectedChecksum = (short) Integer.parseInt(checksum.getResult(), 16);
        short actualChecksum = packetDataBuffer.getShort();
        if (expectedChecksum != actualChecksum)
            throw new ProcessingException(String.format("Invalid checksum: expected [%x], was [%x].", expectedChecksum, actualChecksum));

        return new RawPacket(id, payload);
    }

    public void writePacketData(byte[] packetData, OutputStream out) throws IOException {
        out.write(packetData);
    }

    public byte[] readPacketData(InputStream in) throws IOException {
        DataInput input = new DataInputStream(in);
        byte[] header = new byte[Byte.BYTES + Short.BYTES];
        // Blocks until the 3-byte header is available, and throws EOFException if the stream ends
        // first.
        input.readFully(header);

        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        // Skips the id byte; only the length is needed to size the frame.
        headerBuffer.get();
        int payloadSize = headerBuffer.getShort() & 0xFFFF;

        // Full frame size is the header, the payload and 2 checksum bytes, e.g. 3 + 10 + 2 = 15
        // bytes for a 10-byte payload.
        byte[] packetData = new byte[header.length + payloadSize +  Short.BYTES];
        System.arraycopy(header, 0, packetData, 0, header.length);

        // Copies the header into the buffer first, then reads the payload and checksum in after
        // it.
        input.readFully(packetData, header.length, packetData.length - header.length);
        return packetData;
    }

    /**
     * Checked exception for frame-level failures, such as an oversized payload or a checksum
     * mismatch.
     */
    public static class ProcessingException extends Exception {
        public ProcessingException(String detailMessage) {
            super(detailMessage);
        }

        public ProcessingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ProcessingException(Throwable throwable) {
            super(throwable);
        }
    }

}
