/*
 * A static holder shared across the library. It keeps the main-looper handler, created when the
 * class loads, and the context the service sets on create; getContext returns null until
 * setContext runs.
 */
package com.evriza.capptain.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The running service and the main thread's handler. */
public final class ServiceContext {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Context context;

	public static void setContext(Context context) {
		ServiceContext.context = context;
	}

	public static Context getContext() {
		return context;
	}

	public static Handler getHandler() {
		return handler;
	}
}
