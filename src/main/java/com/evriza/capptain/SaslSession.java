package com.evriza.capptain;

/** Where a SASL mechanism sends its XML. */
public interface SaslSession {
	void send(String xml);
}
