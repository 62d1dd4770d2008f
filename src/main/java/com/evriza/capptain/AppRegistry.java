/*
 * Keeps, in the shared preferences file capptain.apps, each package's app id under the package
 * name itself and a disabled flag under the package name plus ":disabled"; for package a.b the
 * keys are a.b and a.b:disabled.
 */
package com.evriza.capptain;

import android.content.SharedPreferences;

import com.evriza.capptain.android.service.ServiceContext;

/** The app id of each package, and whether it is disabled. */
public final class AppRegistry {

	private static final AppRegistry instance = new AppRegistry();

	public static AppRegistry getInstance() {
		return instance;
	}

	/**
	 * The file is looked up again on each call through ServiceContext, so setContext must have run
	 * first.
	 */
	private SharedPreferences preferences() {
		return ServiceContext.getContext().getSharedPreferences("capptain.apps", 0);
	}

	public final void disable(String packageName) {
		preferences().edit().putBoolean(packageName + ":disabled", true).commit();
	}

	public final void setAppId(String packageName, String appId) {
		// The put and the remove go out in one commit, so a package gets its id and loses its
		// disabled mark together.
		preferences().edit().putString(packageName, appId).remove(packageName + ":disabled").commit();
	}
}
