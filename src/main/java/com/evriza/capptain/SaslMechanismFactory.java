package com.evriza.capptain;

/**
 * Factory creating a SASL mechanism.
 */
public final class SaslMechanismFactory implements MechanismFactory {
	@Override
	public final SaslMechanism create(SaslSession callback) {
		return new DigestMd5Mechanism(callback);
	}
}
