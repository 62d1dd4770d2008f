/*
 * Overrides nothing, so each event gets the behavior inherited from Channel.ChannelState.
 */
package com.evriza.capptain;

/** Disabled, spool kept. */
final class DisabledState extends Channel.ChannelState {

	DisabledState(Channel channel) {
		channel.super();
	}
}
