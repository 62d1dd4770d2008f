package com.evriza.capptain;

/** Handed in by the bound app. */
public interface ChannelListener {
	void onInactive();
}
