/*
 * Handles a channel that is enabled and connected. Outgoing packets and tokens go through the
 * spool and are flushed by sendSpooled. Each ack by id removes the matching pending entry and
 * deletes its spool rows, then lets afterAck choose the next state. Losing the connection drops
 * the pending ids and the burst timer and returns to the initial state.
 */
package com.evriza.capptain;

/** Enabled, nothing in flight. */
class ConnectedState extends Channel.ChannelState {

	private final Channel channel;

	ConnectedState(Channel channel) {
		channel.super();
		this.channel = channel;
	}

	@Override
	public State send(Packet packet, long receptionTimestamp) {
		super.send(packet, receptionTimestamp);
		return sendSpooled();
	}

	@Override
	public State send(Message message) {
		channel.sendMessageWithId(message, null);
		return this;
	}

	@Override
	public State sendToDevice(String appId, String deviceId, String token) {
		sendToken(appId, deviceId, token);
		return sendSpooled();
	}

	@Override
	public State sendC2dmRegistrationId(String registrationId) {
		super.sendC2dmRegistrationId(registrationId);
		sendToken(channel.appId, channel.callback.getDeviceId(), registrationId);
		return sendSpooled();
	}

	@Override
	public State onLogAcknowledged(int id) {
		// An unknown or already handled id yields null, so a duplicate ack deletes nothing but
		// still goes through afterAck.
		PacketIq iq = channel.pendingIqs.remove(id);
		if (iq != null) {
			for (Packet packet : iq.getPackets()) {
				channel.deleteSpooled(packet.getSpoolId());
			}
		}
		return afterAck();
	}

	@Override
	public State onMessageSent(int id) {
		Long spoolId = channel.pendingMessages.remove(id);
		if (spoolId != null) {
			channel.deleteSpooled(spoolId);
		}
		return afterAck();
	}

	@Override
	public State onC2dmRegistrationIdAcked(int id) {
		channel.pendingIqs.remove(id);
		// The flag is stored only for a channel with a package name; SendingState reads it to
		// decide whether to send the registration id again.
		if (channel.packageName != null) {
			channel.prefs.edit().putBoolean("c2dmRegistrationIdAcked", true).commit();
		}
		return afterAck();
	}

	@Override
	public State onBurstThresholdChanged() {
		return sendSpooled();
	}

	@Override
	public State unbind() {
		super.unbind();
		return channel.isActive() ? this : channel.unboundState;
	}

	@Override
	public State onSignatureChanged() {
		return connectOrRegister();
	}

	@Override
	public State onDisconnected() {
		// The pending ids belong to the closed connection; once they are cleared, a later ack
		// carrying the same number finds nothing to delete.
		channel.clearPending();
		Channel.handler.removeCallbacks(channel.burstTask);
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
