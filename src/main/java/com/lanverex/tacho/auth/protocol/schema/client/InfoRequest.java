/*
 * Defines a Wire protocol-buffer message that carries a username under tag 1 and a password under
 * tag 2, both required strings. As in Info, the Builder gathers values, build() rejects a missing
 * field before the private constructor freezes them, and equals and hashCode compare both fields.
 */
package com.lanverex.tacho.auth.protocol.schema.client;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class InfoRequest extends Message {

	private static final long serialVersionUID = 0L;

	public static final String DEFAULT_USERNAME = "";
	public static final String DEFAULT_PASSWORD = "";

	@ProtoField(tag = 1, type = STRING, label = REQUIRED)
	public final String username;

	@ProtoField(tag = 2, type = STRING, label = REQUIRED)
	public final String password;

	/**
	 * Skips the required-field check, so either field may be null when built this way.
	 */
	public InfoRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	private InfoRequest(Builder builder) {
		this(builder.username, builder.password);
		setBuilder(builder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof InfoRequest))
			return false;
		InfoRequest other = (InfoRequest) o;
		return equals(username, other.username) && equals(password, other.password);
	}

	@Override
	public int hashCode() {
		// Computed once and kept in the inherited hashCode field. Example: username "a" (hash 97)
		// and password "b" (hash 98) give 97 * 37 + 98 = 3687.
		int result = hashCode;
		if (result == 0) {
			result = username != null ? username.hashCode() : 0;
			result = result * 37 + (password != null ? password.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder<InfoRequest> {

		public String username;
		public String password;

		public Builder() {
		}

		/**
		 * A null message leaves both fields unset, the same as the no-argument constructor.
		 */
		public Builder(InfoRequest message) {
			super(message);
			if (message == null)
				return;
			this.username = message.username;
			this.password = message.password;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		@Override
		public InfoRequest build() {
			// Throws if username or password is null, since both are REQUIRED.
			checkRequiredFields();
			return new InfoRequest(this);
		}
	}
}
