/*
 * Waits for a connection. A connect event or a rebind starts connectOrRegister, and a disable
 * event applies disable(reset).
 */
package com.evriza.capptain;

/** Not connected. */
final class InitialState extends Channel.ChannelState {

	InitialState(Channel channel) {
		channel.super();
	}

	@Override
	public State onConnected() {
		return connectOrRegister();
	}

	@Override
	public State rebind() {
		return connectOrRegister();
	}

	@Override
	public State onDisabled(boolean reset) {
		return disable(reset);
	}
}
