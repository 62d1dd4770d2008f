/*
 * Lists each event a channel state must handle: outgoing sends, binding calls, disco and network
 * results, connection changes and acks by id. Each method returns the state that handles the next
 * event, so the caller replaces its current state with the result after every call.
 */
package com.evriza.capptain;

import com.evriza.capptain.android.service.Disco;

/** A channel's state; each call returns the next state. */
interface State {
	State send(Packet packet, long receptionTimestamp);

	State send(Message message);

	State sendToDevice(String appId, String deviceId, String token);

	State sendC2dmRegistrationId(String registrationId);

	State kill();

	State rebind();

	State unbind();

	State onEnabled(Disco.Result disco);

	State onDisabled(boolean reset);

	State onXmppDiscoFailed(Exception exception);

	State onXmppDiscoRetry();

	State onSignatureChanged();

	State onNetworkAvailable();

	State onNetworkUnavailable();

	State onConnected();

	State onDisconnected();

	State onConnectionFailed();

	State onBurstThresholdChanged();

	State onLogAcknowledged(int id);

	State onMessageSent(int id);

	State onC2dmRegistrationIdAcked(int id);
}
