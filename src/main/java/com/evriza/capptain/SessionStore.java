/*
 * Opens a private shared preferences file with the given name when constructed and keeps it in a
 * field.
 */
package com.evriza.capptain;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {

	private final SharedPreferences preferences;

	public SessionStore(Context context, String name) {
		preferences = context.getSharedPreferences(name, 0);
	}
}
