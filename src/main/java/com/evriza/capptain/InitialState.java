package com.evriza.capptain;

/** Not connected. */
final class InitialState extends Channel.ChannelState {

	private final Channel channel;

	InitialState(Channel channel) {
		channel.super();
		this.channel = channel;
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
