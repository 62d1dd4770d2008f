package com.evriza.capptain;

/** Enabled, a flush is awaiting its acks: sendSpooled() sends nothing until they are in. */
final class PausedState extends ConnectedState {

	PausedState(Channel channel) {
		super(channel);
	}
}
