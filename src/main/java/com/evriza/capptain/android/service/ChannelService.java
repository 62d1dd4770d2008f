/*
 * Starts the library as an Android Service. On create it registers itself in ServiceContext, reads
 * or creates a stored device id, builds the XmppConnection from stored settings, listens for
 * connectivity changes and asks for a connection. Each bind, unbind and rebind names a package in
 * the intent's data, and that package resolves to its channel. Unbind and rebind are forwarded to
 * the channel, and destruction kills every channel handed out and then closes the connection.
 */
package com.evriza.capptain.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.evriza.capptain.Channel;
import com.evriza.capptain.XmppConnection;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The start: keeps the connection and gives each bound app its channel. */
public final class ChannelService extends Service {

	/**
	 * What onBind returns to a client: a binder that carries that package's channel.
	 */
	public static final class ChannelBinder extends Binder {

		private final Channel channel;

		ChannelBinder(Channel channel) {
			this.channel = channel;
		}

		public final Channel getChannel() {
			return channel;
		}
	}

	/**
	 * Every channel resolved from any intent, so that onDestroy can kill each one; as a set, it
	 * holds a package's channel once however often it binds.
	 */
	private final Set<Channel> channels = new HashSet<>();
	private XmppConnection connection;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_NO_CONNECTIVITY true means there is no network, so its negation is passed as
			// available; a missing extra counts as available.
			connection.onNetworkChanged(
					!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		}
	};

	@Override
	public final void onCreate() {
		// Set before anything else, since AppRegistry and Disco reach their preferences through
		// ServiceContext.
		ServiceContext.setContext(this);
		SharedPreferences settings = getSharedPreferences("capptain.settings", 0);
		String deviceId = settings.getString("deviceId", null);
		// Generated once and stored, so later starts reuse the same id; it forms the JID and the
		// SASL user name.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			settings.edit().putString("deviceId", deviceId).commit();
		}
		// With no stored values the defaults are the local host, port 5222 and an empty password.
		connection = new XmppConnection(settings.getString("host", "localhost"),
				settings.getInt("port", 5222), deviceId, settings.getString("password", ""));
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		connection.connect();
	}

	/** The channel of the app named by the intent's data URI {@code package:<name>}. */
	private Channel channel(Intent intent) {
		// For the data URI package:a.b, getSchemeSpecificPart gives a.b.
		String packageName = intent.getData().getSchemeSpecificPart();
		try {
			// The first signing certificate, as a string, identifies the package; a value that
			// differs from the stored one reaches the channel as onSignatureChanged.
			String signature = getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			Channel channel = connection.getChannel(packageName, signature);
			channels.add(channel);
			return channel;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found gives null, so onBind returns no binder and unbind or
			// rebind skips the channel.
			return null;
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		Channel channel = channel(intent);
		return channel == null ? null : new ChannelBinder(channel);
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		Channel channel = channel(intent);
		if (channel != null) {
			channel.unbind();
		}
		// Returning true asks Android to call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public final void onRebind(Intent intent) {
		Channel channel = channel(intent);
		if (channel != null) {
			channel.rebind();
		}
		// connect returns early when a connection is up or being opened, so asking again after a
		// rebind does no harm.
		connection.connect();
	}

	@Override
	public final void onDestroy() {
		unregisterReceiver(networkReceiver);
		for (Channel channel : channels) {
			channel.kill();
		}
		connection.close();
	}
}
