/*
 * Restricts the intent itself to one package, then broadcasts it either ordered, so receivers run
 * one at a time, or to all receivers at once, with no permission required.
 */
package com.evriza.capptain.android.service;

import android.content.Context;
import android.content.Intent;

public final class PackageIntents {

	public static void send(Intent intent, String packageName, boolean ordered) {
		intent.setPackage(packageName);
		Context context = ServiceContext.getContext();
		if (ordered) {
			context.sendOrderedBroadcast(intent, null);
		} else {
			context.sendBroadcast(intent);
		}
	}
}
