/*
 * Builds a SASL mechanism bound to the session that will send its auth and response elements.
 */
package com.evriza.capptain;

public interface MechanismFactory {
	SaslMechanism create(SaslSession callback);
}
