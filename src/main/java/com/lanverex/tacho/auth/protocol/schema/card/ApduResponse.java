/*
 * Returns the outcome of a card command as a Wire protobuf message. The card identifier and a
 * numeric status are required, while the response bytes are optional. A Builder accumulates the
 * three values, and build enforces only the two required ones; the public constructor stores its
 * arguments as given. Equality and hashing both take all three fields in tag order.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class ApduResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final Integer DEFAULT_STATUS = 0;
  public static final ByteString DEFAULT_APDU = ByteString.EMPTY;

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  /**
   * Declared uint32 but held as a signed Integer, so a status above 2147483647 appears negative in
   * Java.
   */
  @ProtoField(tag = 2, type = UINT32, label = REQUIRED)
  public final Integer status;

  /**
   * Optional, so a response carrying only a status, with apdu null, still builds and compares
   * equal to another with the same cardId and status.
   */
  @ProtoField(tag = 3, type = BYTES)
  public final ByteString apdu;

  public ApduResponse(String cardId, Integer status, ByteString apdu) {
    this.cardId = cardId;
    this.status = status;
    this.apdu = apdu;
  }

  private ApduResponse(Builder builder) {
    this(builder.cardId, builder.status, builder.apdu);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ApduResponse)) return false;
    ApduResponse o = (ApduResponse) other;
    return equals(cardId, o.cardId)
        && equals(status, o.status)
        && equals(apdu, o.apdu);
  }

  @Override
  public int hashCode() {
    // Example: cardId null, status 3 and apdu null give (0*37+3)*37+0 = 111.
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (status != null ? status.hashCode() : 0);
      result = result * 37 + (apdu != null ? apdu.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ApduResponse> {

    public String cardId;
    public Integer status;
    public ByteString apdu;

    public Builder() {
    }

    public Builder(ApduResponse message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.status = message.status;
      this.apdu = message.apdu;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    public Builder apdu(ByteString apdu) {
      this.apdu = apdu;
      return this;
    }

    @Override
    public ApduResponse build() {
      // Throws when cardId or status is missing; a null apdu is accepted.
      checkRequiredFields();
      return new ApduResponse(this);
    }
  }
}
