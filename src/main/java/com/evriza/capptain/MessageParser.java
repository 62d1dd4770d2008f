/*
 * Reads a message element into a Message: first its id, to and from attributes, then one packet
 * for each child element.
 */
package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MessageParser {

	public static Message parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		Message message = new Message();
		message.setId(parser.getAttributeValue(null, "id"));
		message.setTo(parser.getAttributeValue(null, "to"));
		message.setFrom(parser.getAttributeValue(null, "from"));
		// nextTag returns END_TAG once the children are used up, which ends the loop; parsePacket
		// leaves the parser on each child's own end tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			message.addPacket(StanzaParser.parsePacket(parser));
		}
		return message;
	}
}
