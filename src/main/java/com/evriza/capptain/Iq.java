/*
 * Writes an XMPP iq element: the type in lowercase (GET unless set otherwise), then the stanza's
 * addresses, then the child XML that a subclass returns.
 */
package com.evriza.capptain;

import java.util.Locale;

public abstract class Iq extends Stanza {

	public enum Type {
		GET, SET, RESULT, ERROR
	}

	private Type type = Type.GET;

	public final void setType(Type type) {
		this.type = type;
	}

	public abstract String getChildElementXml();

	@Override
	public final String toXml() {
		return "<iq type='" + type.name().toLowerCase(Locale.ROOT) + "'" + addresses() + ">"
				+ getChildElementXml() + "</iq>";
	}
}
