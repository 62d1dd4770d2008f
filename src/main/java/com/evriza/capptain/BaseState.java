/*
 * Gives every State event a default that does nothing and returns the same object. A subclass
 * overrides only the events that should act or move the channel to another state, and the events
 * it leaves alone keep the current state in place.
 */
package com.evriza.capptain;

import com.evriza.capptain.android.service.Disco;

/** Ignores every call. */
abstract class BaseState implements State {

	/**
	 * Returning this rather than null lets the caller keep its current state; the packet is
	 * neither stored nor written here.
	 */
	@Override
	public State send(Packet packet, long receptionTimestamp) {
		return this;
	}

	@Override
	public State send(Message message) {
		return this;
	}

	@Override
	public State sendToDevice(String appId, String deviceId, String token) {
		return this;
	}

	@Override
	public State sendC2dmRegistrationId(String registrationId) {
		return this;
	}

	@Override
	public State kill() {
		return this;
	}

	@Override
	public State rebind() {
		return this;
	}

	@Override
	public State unbind() {
		return this;
	}

	@Override
	public State onEnabled(Disco.Result disco) {
		return this;
	}

	@Override
	public State onDisabled(boolean reset) {
		return this;
	}

	@Override
	public State onXmppDiscoFailed(Exception exception) {
		return this;
	}

	@Override
	public State onXmppDiscoRetry() {
		return this;
	}

	@Override
	public State onSignatureChanged() {
		return this;
	}

	@Override
	public State onNetworkAvailable() {
		return this;
	}

	@Override
	public State onNetworkUnavailable() {
		return this;
	}

	@Override
	public State onConnected() {
		return this;
	}

	@Override
	public State onDisconnected() {
		return this;
	}

	@Override
	public State onConnectionFailed() {
		return this;
	}

	@Override
	public State onBurstThresholdChanged() {
		return this;
	}

	/**
	 * The ack callbacks default to no-ops as well, so an ack that reaches a state tracking no
	 * pending ids is dropped without error.
	 */
	@Override
	public State onLogAcknowledged(int id) {
		return this;
	}

	@Override
	public State onMessageSent(int id) {
		return this;
	}

	@Override
	public State onC2dmRegistrationIdAcked(int id) {
		return this;
	}
}
