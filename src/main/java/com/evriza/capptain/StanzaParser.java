package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StanzaParser {

	/** Reads the element at the parser, up to its end tag, into a packet. */
	public static Packet parsePacket(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Packet packet = new Packet(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			packet.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				packet.getPackets().add(parsePacket(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		// Line breaks of the non-compact form are not text.
		if (text.toString().trim().length() > 0) {
			packet.setText(text.toString());
		}
		return packet;
	}
}
