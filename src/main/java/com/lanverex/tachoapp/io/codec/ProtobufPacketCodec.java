/*
 * Converts between Packet objects, which carry an id plus a Wire protobuf message, and RawPacket
 * objects, which carry an id plus serialized bytes. encode serializes the payload message to
 * bytes. decode looks up the message class for the packet id in a static table and parses the
 * bytes with the injected Wire instance. A null payload encodes to zero bytes, and zero bytes
 * decode back to a null payload, so payload-less packets round-trip without needing a table entry.
 */
package com.lanverex.tachoapp.io.codec;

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
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.io.packet.RawPacket;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProtobufPacketCodec {
    /**
     * Filled once when the class loads, and read-only afterwards; decode can only parse payloads
     * whose id has an entry here.
     */
    private static final Map<Byte, Class> idToTypeMap = new HashMap<>();

    static {
        idToTypeMap.put(BasePacket.GENERIC_RESPONSE, GenericResponse.class);
        idToTypeMap.put(BasePacket.AUTH_ID, Id.class);
        idToTypeMap.put(BasePacket.CLIENT_INFO_REQUEST, InfoRequest.class);
        idToTypeMap.put(BasePacket.CLIENT_INFO, Info.class);
        idToTypeMap.put(BasePacket.CARD_REGISTER_REQUEST, RegisterRequest.class);
        idToTypeMap.put(BasePacket.CARD_UNREGISTER_REQUEST, UnregisterRequest.class);
        idToTypeMap.put(BasePacket.CARD_ATR_REQUEST, AtrRequest.class);
        idToTypeMap.put(BasePacket.CARD_ATR_RESPONSE, AtrResponse.class);
        idToTypeMap.put(BasePacket.CARD_APDU_REQUEST, ApduRequest.class);
        idToTypeMap.put(BasePacket.CARD_APDU_RESPONSE, ApduResponse.class);
    }

    protected final Wire wire;

    public ProtobufPacketCodec(Wire wire) {
        this.wire = wire;
    }

    public RawPacket encode(Packet packet) throws IOException {
        // A non-null payload is cast to Message, so any payload of another type fails here with
        // ClassCastException.
        byte[] payload = packet.getPayload() == null ? new byte[0] : ((Message) packet.getPayload()).toByteArray();
        return new RawPacket(packet.getId(), payload);
    }

    public Packet decode(RawPacket packet) throws IOException {
        // This check runs before the table lookup, so an empty payload decodes to a null-payload
        // Packet for any id, listed or not.
        if (packet.getPayload().length == 0)
            return new Packet(packet.getId(), null);

        Class clazz = idToTypeMap.get(packet.getId());
        // An unlisted id with a non-empty payload gives null instead of an exception, so callers
        // must check for null.
        if (clazz == null)
            return null;

        return new Packet(packet.getId(), wire.parseFrom(packet.getPayload(), clazz));
    }

}
