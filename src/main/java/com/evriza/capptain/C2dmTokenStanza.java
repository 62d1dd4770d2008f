/*
 * Builds the child element of a SET IQ that carries a push token: a token element in a fixed
 * namespace, with the app id and device id as attributes and the token as its text. The three
 * values are set once by the constructor and read only when getChildElementXml renders them.
 */
package com.evriza.capptain;

/** Implements {@code <token>}.
 *
 */
public final class C2dmTokenStanza extends Iq {

	//////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////

	/** Namespace for c2dm token stanza. */
	public static final String NS = "urn:evriza:ermin:push:c2dm:0";

	//////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////

	private final String appId;

	private final String deviceId;

	private final String token;

	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////

	public C2dmTokenStanza(String appId, String deviceId, String token) {
		this.appId = appId;
		this.deviceId = deviceId;
		this.token = token;
	}

	//////////////////////////////////////////////////////////////////////
	// Iq
	//////////////////////////////////////////////////////////////////////

	@Override
	public final String getChildElementXml() {
		StringBuffer buffer = new StringBuffer();
		// The values are appended exactly as given, so appId "a", deviceId "d" and token "t"
		// render as <token xmlns='urn:evriza:ermin:push:c2dm:0' appid='a' deviceid='d'>t</token>.
		buffer.append("<token xmlns='").append(NS).append("' ");
		buffer.append("appid='").append(appId).append("' ");
		buffer.append("deviceid='").append(deviceId).append("'>");
		buffer.append(token).append("</token>");
		return buffer.toString();
	}


}
