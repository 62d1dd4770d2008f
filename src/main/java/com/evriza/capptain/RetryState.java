/*
 * Waits for the scheduled disco retry, and runs connectOrRegister again when the task fires. A
 * network or signature change cancels the pending task and retries at once. Losing the connection
 * or disabling also cancels the task, so the task cannot fire once another state is current.
 */
package com.evriza.capptain;

/** Waiting to retry the disco. */
final class RetryState extends Channel.ChannelState {

	private final Channel channel;

	RetryState(Channel channel) {
		channel.super();
		this.channel = channel;
	}

	@Override
	public State onXmppDiscoRetry() {
		return connectOrRegister();
	}

	@Override
	public State onNetworkAvailable() {
		Channel.handler.removeCallbacks(channel.discoRetryTask);
		return connectOrRegister();
	}

	@Override
	public State onSignatureChanged() {
		return onNetworkAvailable();
	}

	@Override
	public State onDisconnected() {
		Channel.handler.removeCallbacks(channel.discoRetryTask);
		return channel.initialState;
	}

	@Override
	public State onConnectionFailed() {
		return onDisconnected();
	}

	@Override
	public State onDisabled(boolean reset) {
		Channel.handler.removeCallbacks(channel.discoRetryTask);
		return disable(reset);
	}
}
