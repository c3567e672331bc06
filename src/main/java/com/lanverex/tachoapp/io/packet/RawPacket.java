/*
 * Wire-level packet holding the id and the serialized payload bytes. The constructor replaces a
 * null payload with an empty array, so getPayload never returns null, which the codecs rely on
 * when they read its length.
 */
package com.lanverex.tachoapp.io.packet;

public class RawPacket extends BasePacket {

    protected byte[] payload;

    public RawPacket(byte id, byte[] payload) {
        super(id);
        this.payload = payload == null ? new byte[0] : payload;
    }

    public RawPacket(byte id) {
        this(id, null);
    }

    @Override
    public byte getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

}
