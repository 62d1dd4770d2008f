/*
 * Declares a single callback, onInactive, with no arguments and no result.
 */
package com.evriza.capptain;

public interface ChannelListener {
	void onInactive();
}
