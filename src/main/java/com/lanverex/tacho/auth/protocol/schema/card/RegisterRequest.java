/*
 * Binds a card identifier to a client identifier with a description, as a Wire protobuf message
 * whose three string fields, tagged 1 to 3, are all required. Building through the Builder makes
 * build throw on any missing field before the private constructor runs. The public constructor
 * accepts nulls unchecked. Equality and the cached hash take all three fields in tag order.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class RegisterRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_CLIENTID = "";
  public static final String DEFAULT_DESCRIPTION = "";

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = STRING, label = REQUIRED)
  public final String clientId;

  /**
   * Required like the other two, so even an empty description must be set explicitly; the
   * empty-string default above is not filled in for it.
   */
  @ProtoField(tag = 3, type = STRING, label = REQUIRED)
  public final String description;

  public RegisterRequest(String cardId, String clientId, String description) {
    this.cardId = cardId;
    this.clientId = clientId;
    this.description = description;
  }

  private RegisterRequest(Builder builder) {
    this(builder.cardId, builder.clientId, builder.description);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof RegisterRequest)) return false;
    RegisterRequest o = (RegisterRequest) other;
    return equals(cardId, o.cardId)
        && equals(clientId, o.clientId)
        && equals(description, o.description);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
      // Each field is folded in with multiplier 37, so swapping the cardId and clientId values
      // generally changes the hash.
      result = result * 37 + (description != null ? description.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<RegisterRequest> {

    public String cardId;
    public String clientId;
    public String description;

    public Builder() {
    }

    /**
     * Seeds the builder from an existing request so that one field can be changed and a new
     * message built; the source message is not modified.
     */
    public Builder(RegisterRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.clientId = message.clientId;
      this.description = message.description;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    @Override
    public RegisterRequest build() {
      // Fails if any of cardId, clientId or description is null.
      checkRequiredFields();
      return new RegisterRequest(this);
    }
  }
}
