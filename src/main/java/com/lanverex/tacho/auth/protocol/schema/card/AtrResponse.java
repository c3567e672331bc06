/*
 * Reports back on a card as a Wire protobuf message: a required card identifier and uint32 status,
 * plus an optional byte field atr tagged 3. The Builder gathers the values and can be seeded from
 * an existing response to change one field. build checks the two required fields before the
 * private constructor copies them and attaches the builder. Equality and the cached hash cover all
 * three fields.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class AtrResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final Integer DEFAULT_STATUS = 0;
  /**
   * An empty ByteString default for an absent atr; the constructors never substitute it, so
   * readers get null when atr is unset.
   */
  public static final ByteString DEFAULT_ATR = ByteString.EMPTY;

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = UINT32, label = REQUIRED)
  public final Integer status;

  @ProtoField(tag = 3, type = BYTES)
  public final ByteString atr;

  public AtrResponse(String cardId, Integer status, ByteString atr) {
    this.cardId = cardId;
    this.status = status;
    this.atr = atr;
  }

  private AtrResponse(Builder builder) {
    this(builder.cardId, builder.status, builder.atr);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AtrResponse)) return false;
    AtrResponse o = (AtrResponse) other;
    return equals(cardId, o.cardId)
        && equals(status, o.status)
        && equals(atr, o.atr);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // Zero marks the cache as empty; with status 1 and both other fields null the hash is
    // (0*37+1)*37+0 = 37.
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (status != null ? status.hashCode() : 0);
      result = result * 37 + (atr != null ? atr.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AtrResponse> {

    public String cardId;
    public Integer status;
    public ByteString atr;

    public Builder() {
    }

    public Builder(AtrResponse message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.status = message.status;
      this.atr = message.atr;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    public Builder atr(ByteString atr) {
      this.atr = atr;
      return this;
    }

    @Override
    public AtrResponse build() {
      // Throws when cardId or status is null; atr may be absent.
      checkRequiredFields();
      return new AtrResponse(this);
    }
  }
}
