/*
 * Decoded form of a packet: the id plus a payload object, which is a Wire message or null. The
 * static factories pair each id constant with its message type for outgoing packets. Generic
 * responses carry the id of the packet being answered and a status code.
 */
package com.lanverex.tachoapp.io.packet;

import com.lanverex.tacho.auth.protocol.schema.auth.Id;
import com.lanverex.tacho.auth.protocol.schema.base.GenericResponse;
import com.lanverex.tacho.auth.protocol.schema.card.ApduResponse;
import com.lanverex.tacho.auth.protocol.schema.card.AtrResponse;
import com.lanverex.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lanverex.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;

public class Packet extends BasePacket {
    /**
     * Status that marks success in a GenericResponse; any other value is an error code chosen by
     * the caller.
     */
    public static final int GENERIC_RESPONSE_STATUS_OK = 0;

    /**
     * Untyped, but ProtobufPacketCodec.encode casts it to a Wire Message, so other types fail at
     * encode time.
     */
    protected Object payload;

    public Packet(byte id, Object payload) {
        super(id);
        this.payload = payload;
    }

    public Packet(byte id) {
        this(id, null);
    }

    @Override
    public byte getId() {
        return id;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    public boolean isGenericResponse() {
        return id == GENERIC_RESPONSE;
    }

    public static Packet genericResponse(GenericResponse genericResponse) {
        return new Packet(GENERIC_RESPONSE, genericResponse);
    }

    public static Packet genericResponseOk(byte packetId) {
        // The byte id is widened to int with sign extension; all defined ids are at most 0x25, so
        // they stay positive.
        return genericResponse(new GenericResponse((int) packetId, GENERIC_RESPONSE_STATUS_OK));
    }

    public static Packet genericResponseError(byte packetId, int error) {
        // Same as genericResponseOk, but the status is supplied by the caller.
        return genericResponse(new GenericResponse((int) packetId, error));
    }

    public static Packet id(Id data) {
        return new Packet(AUTH_ID, data);
    }

    public static Packet clientInfoRequest(InfoRequest data) {
        return new Packet(CLIENT_INFO_REQUEST, data);
    }

    public static Packet cardRegisterRequest(RegisterRequest data) {
        return new Packet(CARD_REGISTER_REQUEST, data);
    }

    public static Packet cardUnregisterRequest(UnregisterRequest data) {
        return new Packet(CARD_UNREGISTER_REQUEST, data);
    }

    public static Packet cardAtrResponse(AtrResponse data) {
        return new Packet(CARD_ATR_RESPONSE, data);
    }

    public static Packet cardApduResponse(ApduResponse data) {
        return new Packet(CARD_APDU_RESPONSE, data);
    }

}
