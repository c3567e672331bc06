/*
 * Wraps raw command bytes addressed to a card, identified by a string, as a Wire protobuf message
 * with both fields required. Values reach the immutable fields either directly through the public
 * constructor or through a Builder. The Builder's build call first checks that cardId and apdu are
 * set.
 */
package com.lanverex.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class ApduRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  /**
   * ByteString.EMPTY is the zero-length default, but it is not applied when apdu is left unset.
   */
  public static final ByteString DEFAULT_APDU = ByteString.EMPTY;

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = BYTES, label = REQUIRED)
  public final ByteString apdu;

  public ApduRequest(String cardId, ByteString apdu) {
    this.cardId = cardId;
    this.apdu = apdu;
  }

  private ApduRequest(Builder builder) {
    this(builder.cardId, builder.apdu);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ApduRequest)) return false;
    ApduRequest o = (ApduRequest) other;
    // ByteString equality compares content, so two requests holding equal byte sequences in
    // different instances still match.
    return equals(cardId, o.cardId)
        && equals(apdu, o.apdu);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (apdu != null ? apdu.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ApduRequest> {

    public String cardId;
    public ByteString apdu;

    public Builder() {
    }

    public Builder(ApduRequest message) {
      // A null source is tolerated: the fields stay null, giving the same state as the no-argument
      // constructor.
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.apdu = message.apdu;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder apdu(ByteString apdu) {
      this.apdu = apdu;
      return this;
    }

    @Override
    public ApduRequest build() {
      checkRequiredFields();
      return new ApduRequest(this);
    }
  }
}
