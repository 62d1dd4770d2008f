/*
 * Drives the client side of an XMPP SASL exchange. authenticate sends an auth element that names
 * the mechanism and carries its initial response. Each server challenge is Base64-decoded,
 * answered by the subclass, and sent back as a response element through the same SaslSession.
 */
package com.evriza.capptain;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class SaslMechanism {

	private static final String NS = "urn:ietf:params:xml:ns:xmpp-sasl";

	private final SaslSession callback;

	protected SaslMechanism(SaslSession callback) {
		this.callback = callback;
	}

	protected abstract String getName();

	protected abstract String getInitialResponse(String username, String serviceHost,
			String password);

	protected abstract String evaluateChallenge(byte[] bytes);

	public final void authenticate(String username, String serviceHost, String password) {
		send("auth", " mechanism='" + getName() + "'",
				getInitialResponse(username, serviceHost, password));
	}

	public final void onChallenge(String base64) {
		// trim removes whitespace around the element text, which the basic Base64 decoder would
		// reject.
		send("response", "", evaluateChallenge(Base64.getDecoder().decode(base64.trim())));
	}

	private void send(String name, String attributes, String data) {
		String open = "<" + name + " xmlns='" + NS + "'" + attributes;
		// A null answer gives an element with no content, such as <auth .../>. Any string, even an
		// empty one, is sent as UTF-8 Base64 text between open and close tags.
		callback.send(data == null ? open + "/>" : open + ">"
				+ Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8))
				+ "</" + name + ">");
	}
}
