/*
 * Names a card by a required string identifier and adds an optional hint string, as a Wire
 * protobuf message. Build through the Builder to have the required cardId checked; the public
 * constructor skips that check. Equality and the cached hash use both fields.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class AtrRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_HINT = "";

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  /**
   * Optional; when absent it stays null and contributes zero to the hash.
   */
  @ProtoField(tag = 2, type = STRING)
  public final String hint;

  public AtrRequest(String cardId, String hint) {
    this.cardId = cardId;
    this.hint = hint;
  }

  private AtrRequest(Builder builder) {
    this(builder.cardId, builder.hint);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AtrRequest)) return false;
    AtrRequest o = (AtrRequest) other;
    return equals(cardId, o.cardId)
        && equals(hint, o.hint);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      // For an unset hint the result is simply cardId.hashCode() times 37.
      result = result * 37 + (hint != null ? hint.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AtrRequest> {

    public String cardId;
    public String hint;

    public Builder() {
    }

    public Builder(AtrRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.hint = message.hint;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder hint(String hint) {
      this.hint = hint;
      return this;
    }

    @Override
    public AtrRequest build() {
      // Only cardId is checked, so a builder with hint unset still builds.
      checkRequiredFields();
      return new AtrRequest(this);
    }
  }
}
