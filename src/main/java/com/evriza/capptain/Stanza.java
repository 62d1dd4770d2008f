/*
 * Common base of the XMPP stanzas. It keeps the id, from and to values and writes each one that is
 * set as an attribute, in the order id, to, from; for example, id a:1 with to b gives id='a:1'
 * to='b'.
 */
package com.evriza.capptain;

/** Ids and addresses are written unescaped, and only when set. */
public abstract class Stanza {

	private String id;
	private String from;
	private String to;

	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	public final void setTo(String to) {
		this.to = to;
	}

	final String addresses() {
		return (id == null ? "" : " id='" + id + "'") + (to == null ? "" : " to='" + to + "'")
				+ (from == null ? "" : " from='" + from + "'");
	}

	public abstract String toXml();
}
