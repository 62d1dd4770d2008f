/*
 * A Runnable that forwards a disco retry event to its channel; RetryState cancels it through the
 * shared handler.
 */
package com.evriza.capptain;

public final class DiscoRetryTask implements Runnable {

	private final Channel channel;

	public DiscoRetryTask(Channel channel) {
		this.channel = channel;
	}

	@Override
	public final void run() {
		channel.onXmppDiscoRetry();
	}
}
