/*
 * Carries a required card identifier and a required client identifier as a Wire protobuf message:
 * the same first two fields as RegisterRequest, without a description. Building through the
 * Builder enforces both fields; the public constructor does not.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class UnregisterRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_CLIENTID = "";

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = STRING, label = REQUIRED)
  public final String clientId;

  public UnregisterRequest(String cardId, String clientId) {
    this.cardId = cardId;
    this.clientId = clientId;
  }

  private UnregisterRequest(Builder builder) {
    this(builder.cardId, builder.clientId);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof UnregisterRequest)) return false;
    UnregisterRequest o = (UnregisterRequest) other;
    // Two requests are equal only when both identifiers match, with null counting as equal to null
    // through the inherited helper.
    return equals(cardId, o.cardId)
        && equals(clientId, o.clientId);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      // Example: with both identifiers as empty strings, each hashes to 0, so the result is 0 and
      // the cache is recomputed on every call.
      result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<UnregisterRequest> {

    public String cardId;
    public String clientId;

    public Builder() {
    }

    public Builder(UnregisterRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.clientId = message.clientId;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    @Override
    public UnregisterRequest build() {
      // Throws unless both cardId and clientId are set.
      checkRequiredFields();
      return new UnregisterRequest(this);
    }
  }
}
