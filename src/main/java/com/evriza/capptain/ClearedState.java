package com.evriza.capptain;

/** Disabled, spool cleared: what is sent is dropped. */
final class ClearedState extends Channel.ChannelState {

	ClearedState(Channel channel) {
		channel.super();
	}

	@Override
	public State send(Packet packet, long receptionTimestamp) {
		return this;
	}

	@Override
	public State send(Message message) {
		return this;
	}
}
