/*
 * An iq addressed to the given recipient whose children are the packets in its live list; on a log
 * ack, ConnectedState walks that same list to delete each packet's spool row.
 */
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.List;

public final class PacketIq extends Iq {

	private final List<Packet> packets = new ArrayList<>();

	public PacketIq(String to) {
		setTo(to);
	}

	public final List<Packet> getPackets() {
		return packets;
	}

	@Override
	public final String getChildElementXml() {
		StringBuilder buffer = new StringBuilder();
		for (Packet packet : packets) {
			buffer.append(packet.getXml());
		}
		return buffer.toString();
	}
}
