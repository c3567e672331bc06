/*
 * Holds the one-byte packet type id shared by Packet and RawPacket, along with the id constants
 * for each protocol message, grouped by high nibble: 0x0_ for base and auth, 0x1_ for client, 0x2_
 * for card.
 */
package com.lanverex.tachoapp.io.packet;

public class BasePacket {

    public static final byte GENERIC_RESPONSE            = 0x00;
    public static final byte AUTH_ID                     = 0x01;
    public static final byte CLIENT_INFO_REQUEST         = 0x10;
    public static final byte CLIENT_INFO                 = 0x11;
    public static final byte CARD_REGISTER_REQUEST       = 0x20;
    public static final byte CARD_UNREGISTER_REQUEST     = 0x21;
    public static final byte CARD_ATR_REQUEST            = 0x22;
    public static final byte CARD_ATR_RESPONSE           = 0x23;
    public static final byte CARD_APDU_REQUEST           = 0x24;
    public static final byte CARD_APDU_RESPONSE          = 0x25;


    protected byte id;

    public BasePacket(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Goes through getId(), so a subclass override of getId applies here too.
     */
    public boolean is(byte id) {
        return getId() == id;
    }
}
