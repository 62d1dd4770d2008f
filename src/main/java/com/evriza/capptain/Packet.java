/*
 * Holds one XML element as a tree: a name, attributes kept in insertion order, optional text,
 * child packets, and a spool row id that is never written out. getXml serialises the tree
 * recursively and escapes attribute values and text.
 */
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Packet {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Packet> packets = new ArrayList<>();
	private String text;
	/**
	 * The id of the spool row this packet was stored under; ConnectedState deletes that row when
	 * the packet's ack arrives.
	 */
	private Long spoolId;
	private boolean compact;

	public Packet(String name) {
		this.name = name;
	}

	public final void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final List<Packet> getPackets() {
		return packets;
	}

	public final void setSpoolId(Long spoolId) {
		this.spoolId = spoolId;
	}

	public final Long getSpoolId() {
		return spoolId;
	}

	/** Compact XML has no line break after its elements. */
	public final void setCompact(boolean compact) {
		this.compact = compact;
	}

	public final String getXml() {
		StringBuilder buffer = new StringBuilder();
		// Only the top packet's flag is passed down, so a child's own setCompact has no effect
		// when it is written inside a parent.
		write(buffer, compact);
		return buffer.toString();
	}

	private void write(StringBuilder buffer, boolean compact) {
		buffer.append('<').append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			buffer.append(' ').append(attribute.getKey()).append("='")
					.append(escape(attribute.getValue())).append('\'');
		}
		buffer.append('>');
		if (text != null) {
			buffer.append(escape(text));
		}
		for (Packet packet : packets) {
			packet.write(buffer, compact);
		}
		buffer.append("</").append(name).append('>');
		// In the non-compact form every element, children included, ends with a newline; for
		// example, a with child b gives <a><b></b>\n</a>\n. An element is never written as
		// self-closing.
		if (!compact) {
			buffer.append('\n');
		}
	}

	private static String escape(String value) {
		// The ampersand is replaced first, so the ampersands of the entities added afterwards are
		// not escaped again; for example, a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
