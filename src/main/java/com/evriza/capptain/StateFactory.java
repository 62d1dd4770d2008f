package com.evriza.capptain;

public interface StateFactory {
	SaslMechanism create(SaslSession callback);
}
