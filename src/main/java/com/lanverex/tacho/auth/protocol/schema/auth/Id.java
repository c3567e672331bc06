/*
 * Carries a client's identification as a Wire protobuf message with two required strings and one
 * optional string, tagged 1 to 3. Callers either use the public constructor, which stores the
 * values as given without checks, or fill a Builder and call build. build rejects the message
 * while a required field is still null, then hands the builder to the private constructor.
 * Equality and the cached hash both cover exactly the three fields.
 */
package com.lanverex.tacho.auth.protocol.schema.auth;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class Id extends Message {

  private static final long serialVersionUID = 0L;

  /**
   * These empty-string defaults are not applied by anything here, so a field left unset stays
   * null.
   */
  public static final String DEFAULT_APPVERSION = "";
  public static final String DEFAULT_PROTOCOLVERSION = "";
  public static final String DEFAULT_HOSTNAME = "";

  @ProtoField(tag = 1, type = STRING, label = REQUIRED)
  public final String appVersion;

  @ProtoField(tag = 2, type = STRING, label = REQUIRED)
  public final String protocolVersion;

  @ProtoField(tag = 3, type = STRING)
  public final String hostname;

  public Id(String appVersion, String protocolVersion, String hostname) {
    this.appVersion = appVersion;
    this.protocolVersion = protocolVersion;
    this.hostname = hostname;
  }

  private Id(Builder builder) {
    this(builder.appVersion, builder.protocolVersion, builder.hostname);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Id)) return false;
    Id o = (Id) other;
    return equals(appVersion, o.appVersion)
        && equals(protocolVersion, o.protocolVersion)
        && equals(hostname, o.hostname);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited field, with zero meaning not yet computed; a message
    // whose fields are all null hashes to zero and is recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = appVersion != null ? appVersion.hashCode() : 0;
      result = result * 37 + (protocolVersion != null ? protocolVersion.hashCode() : 0);
      result = result * 37 + (hostname != null ? hostname.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<Id> {

    public String appVersion;
    public String protocolVersion;
    public String hostname;

    public Builder() {
    }

    public Builder(Id message) {
      super(message);
      if (message == null) return;
      this.appVersion = message.appVersion;
      this.protocolVersion = message.protocolVersion;
      this.hostname = message.hostname;
    }

    public Builder appVersion(String appVersion) {
      this.appVersion = appVersion;
      return this;
    }

    public Builder protocolVersion(String protocolVersion) {
      this.protocolVersion = protocolVersion;
      return this;
    }

    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    @Override
    public Id build() {
      // Throws if appVersion or protocolVersion is null; hostname may stay unset.
      checkRequiredFields();
      return new Id(this);
    }
  }
}
