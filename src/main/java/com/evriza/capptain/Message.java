/*
 * Builds an XMPP message element that wraps its packets in the order they were added, each written
 * in its own compact or line-broken form.
 */
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.List;

public final class Message extends Stanza {

	private final List<Packet> packets = new ArrayList<>();

	public final void addPacket(Packet packet) {
		packets.add(packet);
	}

	@Override
	public final String toXml() {
		StringBuilder buffer = new StringBuilder("<message").append(addresses()).append('>');
		for (Packet packet : packets) {
			buffer.append(packet.getXml());
		}
		return buffer.append("</message>").toString();
	}
}
