/*
 * Pairs a packet identifier with a numeric result as a Wire protobuf message whose two uint32
 * fields are both required. The Builder collects the values, and build refuses to finish while
 * either is null. The public constructor takes its values unchecked.
 */
package com.lanverex.tacho.auth.protocol.schema.base;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class GenericResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final Integer DEFAULT_PACKETID = 0;
  public static final Integer DEFAULT_RESULT = 0;

  /**
   * A uint32 on the wire is held in a signed Integer, so values above 2147483647 read back as
   * negative numbers.
   */
  @ProtoField(tag = 1, type = UINT32, label = REQUIRED)
  public final Integer packetId;

  @ProtoField(tag = 2, type = UINT32, label = REQUIRED)
  public final Integer result;

  public GenericResponse(Integer packetId, Integer result) {
    this.packetId = packetId;
    this.result = result;
  }

  private GenericResponse(Builder builder) {
    this(builder.packetId, builder.result);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GenericResponse)) return false;
    GenericResponse o = (GenericResponse) other;
    return equals(packetId, o.packetId)
        && equals(result, o.result);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = packetId != null ? packetId.hashCode() : 0;
      // this.result names the field because the local variable shadows it; for packetId 2 and
      // result 5 the hash is 2*37+5 = 79.
      result = result * 37 + (this.result != null ? this.result.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<GenericResponse> {

    public Integer packetId;
    public Integer result;

    public Builder() {
    }

    public Builder(GenericResponse message) {
      super(message);
      if (message == null) return;
      this.packetId = message.packetId;
      this.result = message.result;
    }

    public Builder packetId(Integer packetId) {
      this.packetId = packetId;
      return this;
    }

    public Builder result(Integer result) {
      this.result = result;
      return this;
    }

    @Override
    public GenericResponse build() {
      // Fails when packetId or result is null, so a response can only be built with both set.
      checkRequiredFields();
      return new GenericResponse(this);
    }
  }
}
