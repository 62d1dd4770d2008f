/*
 * The sink through which a SASL mechanism writes raw XML to the server; XmppConnection implements
 * it.
 */
package com.evriza.capptain;

public interface SaslSession {
	void send(String xml);
}
