/*
 * Defines a protocol-buffer message, encoded and decoded through Wire's Message base class, with a
 * required unsigned 32-bit status under tag 1 and an optional string clientId under tag 2.
 * Instances are immutable: the Builder collects values, build() checks required fields, and the
 * private constructor copies the builder's fields into the final ones. Equality and the cached
 * hash both cover exactly these two fields.
 */
package com.lanverex.tacho.auth.protocol.schema.client;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class Info extends Message {

	private static final long serialVersionUID = 0L;

	public static final Integer DEFAULT_STATUS = 0;
	public static final String DEFAULT_CLIENTID = "";

	@ProtoField(tag = 1, type = UINT32, label = REQUIRED)
	public final Integer status;

	@ProtoField(tag = 2, type = STRING)
	public final String clientId;

	/**
	 * Performs no required-field check, so status may be null when an instance is made here
	 * instead of through Builder.build().
	 */
	public Info(Integer status, String clientId) {
		this.status = status;
		this.clientId = clientId;
	}

	private Info(Builder builder) {
		this(builder.status, builder.clientId);
		setBuilder(builder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Info))
			return false;
		Info other = (Info) o;
		return equals(status, other.status) && equals(clientId, other.clientId);
	}

	@Override
	public int hashCode() {
		// hashCode is a cache field inherited from Message, where 0 means not computed yet.
		// Example: status 1 with a null clientId gives 1 * 37 + 0 = 37.
		int result = hashCode;
		if (result == 0) {
			result = status != null ? status.hashCode() : 0;
			result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder<Info> {

		public Integer status;
		public String clientId;

		public Builder() {
		}

		public Builder(Info message) {
			super(message);
			if (message == null)
				return;
			this.status = message.status;
			this.clientId = message.clientId;
		}

		public Builder status(Integer status) {
			this.status = status;
			return this;
		}

		public Builder clientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		@Override
		public Info build() {
			// Throws when status, the only REQUIRED field, is still null.
			checkRequiredFields();
			return new Info(this);
		}
	}
}
