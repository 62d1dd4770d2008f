/*
 * No client is bound here. A rebind starts connectOrRegister, and a lost or failed connection
 * moves the channel to the initial state.
 */
package com.evriza.capptain;

/** Unbound and inactive, spool empty. */
final class UnboundState extends Channel.ChannelState {

	private final Channel channel;

	UnboundState(Channel channel) {
		channel.super();
		this.channel = channel;
	}

	@Override
	public State rebind() {
		return connectOrRegister();
	}

	@Override
	public State onDisconnected() {
		return channel.initialState;
	}

	@Override
	public State onConnectionFailed() {
		return channel.initialState;
	}
}
