/*
 * Waits for the disco result. On success it stores the app id (an empty one when the result is
 * null), clears the retry delay and pending ids, flushes, and sends again a stored C2DM
 * registration id that has not been acked. It then lets sendSpooled choose the next state. A disco
 * failure schedules a retry instead.
 */
package com.evriza.capptain;

import com.evriza.capptain.android.service.Disco;

/** Disco under way. */
final class SendingState extends Channel.ChannelState {

	private final Channel channel;

	SendingState(Channel channel) {
		channel.super();
		this.channel = channel;
	}

	@Override
	public State onEnabled(Disco.Result disco) {
		channel.appId = disco == null ? "" : disco.appId;
		channel.retryDelay = null;
		channel.notifyAppIdGot();
		channel.clearPending();
		channel.flush();
		// The id is sent again only for a channel with a package name whose ack flag, set by
		// ConnectedState, is still false.
		if (channel.packageName != null
				&& !channel.prefs.getBoolean("c2dmRegistrationIdAcked", false)) {
			String registrationId = channel.prefs.getString("c2dmRegistrationId", null);
			if (registrationId != null) {
				sendToken(channel.appId, channel.callback.getDeviceId(), registrationId);
			}
		}
		return sendSpooled();
	}

	@Override
	public State onXmppDiscoFailed(Exception exception) {
		return scheduleDiscoRetry();
	}

	@Override
	public State onSignatureChanged() {
		return connectOrRegister();
	}

	@Override
	public State onDisconnected() {
		channel.cancelDisco();
		return channel.initialState;
	}

	@Override
	public State onConnectionFailed() {
		return onDisconnected();
	}

	@Override
	public State onDisabled(boolean reset) {
		return disable(reset);
	}
}
