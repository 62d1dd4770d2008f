/*
 * Writes debug lines under the log tag capptain, each prefixed with the text given at
 * construction.
 */
package com.evriza.capptain.android.service;

import android.util.Log;

public final class Logger {

	private final String prefix;

	public Logger(String prefix) {
		this.prefix = prefix;
	}

	public final void d(String message) {
		Log.d("capptain", prefix + message);
	}
}
