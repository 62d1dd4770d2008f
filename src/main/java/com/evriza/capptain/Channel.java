/*
 * Queues outgoing stanzas for one Android package, or for the global connection, through a state
 * machine. Every public entry point replaces state with whatever the current State returns, so the
 * states decide each transition and read or write the channel's shared fields (spool storage,
 * pending maps, appId, retryDelay, lastSendTime) through their channel reference. Packets and
 * messages are first written to a SQLite spool. flush later reads the spool back, sends each
 * message with an id tracked in pendingMessages, and packs the other packets into IQs tracked in
 * pendingIqs. A package channel first runs a background disco whose outcome (enabled, disabled or
 * failed) feeds the states, and failed discos are retried with a growing delay.
 */
package com.evriza.capptain;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.evriza.capptain.android.service.Disco;
import com.evriza.capptain.android.service.PackageIntents;
import com.evriza.capptain.android.service.ServiceContext;
import com.evriza.capptain.storage.CapptainStorage;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** Channel of stanzas, either for an Android package or for the global
 * connection.
 */
public final class Channel implements CapptainStorage.ErrorListener {

	//////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////

	Long retryDelay;
	/**
	 * The disco now running, or null when none is; cancelDisco and onPostExecute both set it back
	 * to null.
	 */
	private DiscoTask discoTask;

	/**
	 * Shared by all channels and used only to jitter disco retry delays.
	 */
	private static final Random random = new Random();
	/**
	 * Runs the delayed disco retries and burst flushes that the states post.
	 */
	static Handler handler = ServiceContext.getHandler();
	private static StanzaParser stanzaParser = new StanzaParser();
	/**
	 * IQs sent and still awaiting a result, keyed by the counter part of their id; sendSpooled
	 * flushes only while this map and pendingMessages are both empty.
	 */
	final Map<Integer, PacketIq> pendingIqs = new HashMap<>();
	/**
	 * Numeric suffix of IQ ids; clearPending empties the map but does not rewind this counter.
	 */
	private int iqCounter;
	/**
	 * Maps a message counter to the spool row of the message, and holds only messages sent from
	 * the spool.
	 */
	final Map<Integer, Long> pendingMessages = new HashMap<>();
	private int messageCounter;



	//////////////////////////////////////////////////////////////////////
	// Constructor /////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	private Channel(XmppConnection callback, String name, String storageIdentifier) {
		this.callback = callback;
		this.name = name;

		// Initialize spooler.
		ContentValues columnsAndDefaultValues = new ContentValues();
		columnsAndDefaultValues.put("xml", "");
		columnsAndDefaultValues.put("timestamp", 0L);

		// Each channel gets its own database file: package "com.ex" gives
		// "capptain.channel.com.ex.db" and the global channel gives "capptain.connection.db". SQL
		// errors come back through onError because this is passed as the listener.
		storage = new CapptainStorage(ServiceContext.getContext(),
				"capptain." + storageIdentifier + ".db", 1, "spool",
				columnsAndDefaultValues, this);

		// Session data is keyed by channel name, for example "channel:global".
		sessionStore = new SessionStore(ServiceContext.getContext(), "channel:" + this.name);

		active = true;
		// Instance field initializers, including every State object, run before this body, so
		// initialState is already built here.
		state = initialState;
	}

	/**
	 * Initialize channel to send stanza to an Android package.
	 * 
	 * @param callback
	 *            Callback used to send stanzas.
	 * @param packageName
	 *            Name of the Android package receiving packets.
	 * @param applicationSignature
	 * @param listener
	 */
	public Channel(XmppConnection callback, String packageName,
			String applicationSignature, ChannelListener listener) {
		this(callback, packageName, "channel." + packageName);

		this.packageName = packageName;
		this.applicationSignature = applicationSignature;

		sessionListener = listener;

		// Initialize logger.
		logger = new com.evriza.capptain.android.service.Logger(packageName + ": ");
		// Initialize preferences.
		prefs = ServiceContext.getContext()
				.getSharedPreferences("capptain.channel." + packageName, 0);
	}

	/**
	 * Initialize channel to send stanza to the global XMPP connection, not to
	 * a local Android package.
	 * 
	 * @param callback
	 */
	public Channel(XmppConnection callback) {
		// packageName, logger, prefs and applicationSignature stay null here, and
		// connectOrRegister relies on the null packageName to skip the disco.
		this(callback, "global", "connection");
	}

	//////////////////////////////////////////////////////////////////////
	// Accessors ///////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public final void setListener(ChannelListener listener) {
		sessionListener = listener;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSignature() {
		return applicationSignature;
	}

	public final String getAppId() {
		return appId;
	}

	public final long getConnectionDelay() {
		return connectionDelay;
	}

	public final boolean isActive() {
		return active;
	}

	//////////////////////////////////////////////////////////////////////
	// (XmppConnection callback ) ///////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	private boolean isSizeAllowed(String xml) {
		// The limit is on UTF-8 bytes, not characters: 63488 ASCII characters are already
		// rejected. A rejected item is reported as "xml/toobig" and is not spooled.
		try {
			// Limit is 62 KBytes (63488 bytes).
			if (xml.getBytes("UTF-8").length >= 63488) {
				reportError("xml/toobig", null, null);
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch is not expected to
			// run.
			throw new RuntimeException(e);
		}
		return true;
	}

	private Long spool(String xml, long receptionTimestamp) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("xml", xml);
		contentValues.put("timestamp", receptionTimestamp);
		// The returned row id becomes the packet's spool id, which flush later uses to track and
		// delete the row.
		return storage.put(contentValues);
	}

	void reportError(String name, String details, Throwable throwable) {
		// Only the known details go into the extra JSON, and appId is added only when it is
		// non-empty.
		JSONObject extra = new JSONObject();
		try {
			if (details != null) {
				extra.put("operation", details);
			}
			if (throwable != null) {
				extra.put("stackTrace", Log.getStackTraceString(throwable));
			}
			if (packageName != null) {
				extra.put("applicationPackage", packageName);
			}
			if ((appId != null) && (appId.length() > 0)) {
				extra.put("appID", appId);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		callback.reportError(name, extra);
	}

	//////////////////////////////////////////////////////////////////////
	// States engine ///////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	/** Channel state. */
	abstract class ChannelState extends BaseState {
		private Channel channel = Channel.this;

		@Override
		public State send(Packet packet, long receptionTimestamp) {
			// Spool the XML packet (buffering option).
			if (channel.isSizeAllowed(packet.getXml())) {
				packet.setCompact(true);
				packet.setSpoolId(channel.spool(packet.getXml(),
						receptionTimestamp));
				packet.setCompact(false);
			}
			return this;
		}

		@Override
		public State send(Message message) {
			// Put in spooler.
			String xml = message.toXml();
			if (channel.isSizeAllowed(xml)) {
				// Messages are spooled with timestamp 0, and flush gives no time offset to message
				// rows.
				channel.spool(xml, 0L);
			}
			return this;
		}

		@Override
		public State kill() {
			// Close session.
			channel.storage.close();
			channel.active = false;

			return channel.connectedState;
		}

		@Override
		public State unbind() {
			// Resetting only once the spool is empty means spooled items are not left behind when
			// the listener is told the channel is inactive.
			if (channel.unbound && channel.storage.isEmpty()) {
				channel.reset();
			}
			return this;
		}

		@Override
		public State sendC2dmRegistrationId(String registrationId) {
			// Store registration id for this package.
			SharedPreferences.Editor editor = channel.prefs.edit();
			editor.putString("c2dmRegistrationId", registrationId);
			// Removing the acknowledged flag makes the newly stored id count as not yet
			// acknowledged.
			editor.remove("c2dmRegistrationIdAcked");
			editor.commit();
			return this;
		}

		final State disable(boolean reset) {
			// Log reason.
			if (channel.logger != null) {
				channel.logger.d("Application is disabled");
			}

			String packageName = channel.packageName;
			if (packageName != null) {
				AppRegistry.getInstance().disable(packageName);
			}

			channel.active = false;
			// With reset the spool is wiped and the channel ends up cleared; without it, the spool
			// is kept and the channel is only disabled.
			if (reset) {
				// Reset session.
				channel.storage.clear();

				return channel.clearedState;
			} else {
				return channel.disabledState;
			}
		}

		final State connectOrRegister() {
			if (!channel.callback.isConnected()) {
				// With no connection nothing changes, so this call can be repeated safely once a
				// connection exists.
				return this;
			}

			// Global channel needs no disco.
			if (channel.packageName == null) {
				return channel.sendingState.onEnabled(null);
			}

			// A cancelled AsyncTask does not run onPostExecute, so an earlier disco cannot
			// overwrite the state after the new one starts.
			channel.cancelDisco();
			channel.discoTask = channel.new DiscoTask();
			channel.discoTask.execute();

			// Reset app id, the disco result provides it again.
			channel.appId = null;

			return channel.sendingState;
		}

		final State scheduleDiscoRetry() {
			// The delay doubles from 60000 ms up to 3600000 ms: 60000, 120000, 240000, 480000,
			// 960000, 1920000, then capped at 3600000 instead of 3840000. Nothing shown here
			// resets retryDelay, so the cap holds after it is reached.
			boolean increase;
			if (channel.retryDelay == null) {
				// First retry: 1 minute.
				channel.retryDelay = 60000L;
				// Randomize
				increase = true;
			} else if (channel.retryDelay != 3600000L) {
				// Next ones: scale.
				channel.retryDelay = Math.min(channel.retryDelay * 2, 3600000L);
				// Randomize
				increase = true;
			} else {
				// Capped at 1 hour: don't randomize.
				increase = false;
			}

			// Randomize between half and full delay.
			long delay;
			if (increase) {
				long halfDelay = channel.retryDelay / 2;
				// nextInt returns a value in [0, halfDelay), so the first retry waits between
				// 30000 and 59999 ms. Half the capped delay is 1800000, which fits in an int.
				delay = halfDelay + random.nextInt((int) halfDelay);
			} else {
				delay = channel.retryDelay;
			}

			handler.postDelayed(channel.discoRetryTask, delay);
			return channel.retryState;
		}

		/** Flushes the spool when nothing is in flight and the burst threshold has passed. */
		final State sendSpooled() {
			if (channel.pendingIqs.isEmpty() && channel.pendingMessages.isEmpty()) {
				// Example: lastSendTime 1000, threshold 500 and now 1200 give a wait of 300.
				// burstTask is then replaced so that only one flush is pending, and it runs 300 ms
				// later.
				long wait = channel.lastSendTime + channel.burstThreshold - SystemClock.elapsedRealtime();
				if (wait > 0) {
					handler.removeCallbacks(channel.burstTask);
					handler.postDelayed(channel.burstTask, wait);
					return channel.connectedState;
				}
				channel.flush();
			}
			// If the flush sent anything that awaits an acknowledgement, the channel pauses until
			// the pending maps drain.
			return channel.pendingIqs.isEmpty() && channel.pendingMessages.isEmpty()
					? channel.connectedState : channel.pausedState;
		}

		/** The id of the token is reserved in pendingIqs until its result. */
		final void sendToken(String appId, String deviceId, String token) {
			// The IQ from createIq is never sent itself. Only its id is reused, so the token
			// stanza's result matches an entry already reserved in pendingIqs.
			C2dmTokenStanza stanza = new C2dmTokenStanza(appId, deviceId, token);
			stanza.setType(Iq.Type.SET);
			stanza.setFrom(channel.callback.getJid());
			stanza.setId(channel.createIq().getId());
			channel.dispatch(stanza);
		}

		final State afterAck() {
			// unbind may reset the channel, which clears active, and in that case the channel
			// becomes unbound instead of sending more.
			unbind();
			return channel.active ? sendSpooled() : channel.unboundState;
		}
	}

	/**
	 * Each channel owns its own State and task objects, all bound to this channel.
	 */
	private final State clearedState = new ClearedState(this);
	final State initialState = new InitialState(this);
	private final State retryState = new RetryState(this);
	private final State sendingState = new SendingState(this);
	final State pausedState = new PausedState(this);
	private final State disabledState = new DisabledState(this);
	final State unboundState = new UnboundState(this);
	final Runnable discoRetryTask = new DiscoRetryTask(this);
	/**
	 * Lets the current state decide again whether the burst wait has passed.
	 */
	final Runnable burstTask = () -> this.state = this.state.onBurstThresholdChanged();

	/** Runs the XMPP disco in the background. */
	private final class DiscoTask extends AsyncTask {

		private Channel channel = Channel.this;

		@Override
		protected final Object doInBackground(Object... params) {
			// Runs off the main thread, and its result reaches onPostExecute.
			return Disco.discover(channel.callback.getDeviceId(),
					channel.packageName, channel.applicationSignature);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Disco.Result disco = (Disco.Result) result;

			// "Disco" was performed.
			channel.discoTask = null;

			Exception exception = disco.error;
			// The checks run in a fixed order: a soft disable keeps the spool, a hard disable
			// resets it, and only then are an error or success considered.
			if (disco.disabled) {
				channel.onDisabled( false);
			} else if (disco.hardDisabled) {
				channel.onDisabled( true);
			} else if (exception != null) {
				channel.state = channel.state.onXmppDiscoFailed(exception);
			} else {
				channel.state = channel.state.onEnabled(disco);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Push
	//////////////////////////////////////////////////////////////////////

	String appId;
	private String applicationSignature;
	/**
	 * Incremented before each log is sent, so the first log carries sequence 1.
	 */
	int logSequence;
	private ChannelListener sessionListener;
	private long connectionDelay;
	String packageName;
	private com.evriza.capptain.android.service.Logger logger;
	SharedPreferences prefs;

	//////////////////////////////////////////////////////////////////////
	// Errors
	//////////////////////////////////////////////////////////////////////

	@Override
	public final void onError(String operation, SQLException e) {
		reportError("sqlite", operation, e);
	}

    //////////////////////////////////////////////////////////////////////
    // (AppController) ///////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

	/** Kills the channel. */
	public final void kill() {
		state = state.kill();
	}

	/** Sends a packet through the channel, with the current time as reception
	 * timestamp.
	 */
	public final void sendPacket(Packet packet) {
		// The wall-clock time taken here is later compared with the connection time in
		// addTimeOffset.
		state = state.send(packet, System.currentTimeMillis());
	}

	/** Sends a stanza through the channel. */
	public final void sendMessage(Message message) {
		state = state.send(message);
	}

	/** Sends
	 * <code>&lt;token&gt;</code> to a device.
	 */
	public final void sendToDevice(String appId, String deviceId, String token) {
		state = state.sendToDevice(appId, deviceId, token);
	}

	/** Sends a C2DM registration id. */
	public final void sendC2dmRegistrationId(String registrationId) {
		state = state.sendC2dmRegistrationId(registrationId);
	}

	public final void rebind() {
		// The flags are set before the state handler runs, so the state already sees a bound,
		// active channel.
		unbound = false;
		active = true;
		state = state.rebind();
	}

	public final void unbind() {
		// Set before the handler runs because ChannelState.unbind resets only when this flag is
		// set.
		unbound = true;
		state = state.unbind();
	}

	public final void onSignatureChanged(String signature) {
		// Update signature.
		applicationSignature = signature;

		state = state.onSignatureChanged();
	}

	public final void onNetworkAvailable() {
		state = state.onNetworkAvailable();
	}

	public final void onNetworkUnavailable() {
		state = state.onNetworkUnavailable();
	}

	public final void onConnected() {
		state = state.onConnected();
	}

	public final void onDisconnected() {
		state = state.onDisconnected();
	}

	public final void onConnectionFailed() {
		state = state.onConnectionFailed();
	}

    //////////////////////////////////////////////////////////////////////
    // (AppContext) //////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

	public final void onDisabled( boolean reset) {
		state = state.onDisabled( reset);
	}

	/**
	 * Sets the burst threshold.
	 * 
	 * @param threshold
	 *            New threshold in ms.
	 */
	public final void setBurstThreshold(long threshold) {
		// Only positive thresholds are allowed.
		burstThreshold = Math.max(0, threshold);

		// Notify
		state = state.onBurstThresholdChanged();
	}

	public final void setConnectionDelay( long connectionDelay) {
		// Only positive delays are allowed.
		this.connectionDelay = Math.max(0, connectionDelay);

		// The connection is told so that it can take the new delay into account.
		callback.onConnectionDelayUpdated();
	}

	public final void onLogAcknowledged( int id) {
		state = state.onLogAcknowledged( id);
	}

	public final void onMessageSent(int id) {
		state = state.onMessageSent( id);
	}

	public final void onC2dmRegistrationIdAcked( int id) {
		state = state.onC2dmRegistrationIdAcked( id);
	}

	//////////////////////////////////////////////////////////////////////
	// Tools
	//////////////////////////////////////////////////////////////////////

	final PacketIq createIq() {
		// Empty app id means no recipient.
		PacketIq iq = new PacketIq(appId.length() > 0 ? appId : null);
		iq.setFrom(callback.getJid());
		iq.setType(Iq.Type.SET);
		iq.setId(appId + ":" + iqCounter);

		pendingIqs.put(iqCounter++, iq);
		return iq;
	}

	void sendMessageWithId(Message message, Long spoolId) {
		// Messages use their own counter, so "abc:3" can name both an IQ and a message. The
		// counter advances even for messages that are not tracked.
		message.setId(appId + ":" + messageCounter);
		if (spoolId != null) {
			pendingMessages.put(messageCounter, spoolId);
		}
		messageCounter++;

		// Include app id.
		Packet appIdDefinition = new Packet("appID");
		appIdDefinition.setText(appId);
		appIdDefinition.setCompact(true);
		message.addPacket(appIdDefinition);

		// Send.
		dispatch( message);
	}

	void deleteSpooled(long id) {
		storage.delete(id);
	}

	void addTimeOffset(Packet packet, long receptionTimestamp) {
		// The offset is the reception timestamp minus the connection time: received at 10000 and
		// connected at 12000 gives "-2000".
		packet.setAttribute("toffset", String.valueOf(receptionTimestamp
				- callback.getConnectedTime()));
	}

	void dispatch( Stanza stanza) {
		// Just send.
		callback.sendMessage( stanza);
		// elapsedRealtime is monotonic and is the same clock that sendSpooled compares against.
		lastSendTime = SystemClock.elapsedRealtime();
	}

	final void reset() {
		// Both flags are cleared before the listener and the connection are told, so they see the
		// channel as inactive.
		unbound = false;
		active = false;

		if (sessionListener != null) {
			sessionListener.onInactive();
		}

		callback.closeIfInactive();
	}

	final void cancelDisco() {
		if (discoTask != null) {
			discoTask.cancel(true);
			discoTask = null;
		}
	}

	void clearPending() {
		pendingIqs.clear();
		pendingMessages.clear();
	}

	void onXmppDiscoRetry() {
		state = state.onXmppDiscoRetry();
	}

	void sendLog(String xml) {
		// Each call uses the next sequence number after the one before.
		logSequence++;
		callback.sendLog(appId, xml, logSequence);
	}

	void notifyAppIdGot() {
		if (packageName != null) {
			// Only package channels announce their app id, both by an intent to the package and in
			// the registry.
			Intent intent = new Intent("com.evriza.capptain.intent.action.APPID_GOT");
			intent.putExtra("appId", appId);
			PackageIntents.send(intent, packageName, false);
			AppRegistry.getInstance().setAppId(packageName, appId);
		}
	}

	/** Sends the spooled messages, and the spooled packets grouped in IQs
	 * below 64 KBytes. */
	void flush() {
		// Scans the spool in two phases. First, each message row is sent at once and other rows
		// are parsed into packets, and any row that fails to parse is deleted. Then the collected
		// packets are packed into IQs.
		LinkedList<Packet> packets = new LinkedList<>();
		CapptainStorage.Scanner scanner = storage.getScanner();
		for (ContentValues values : scanner) {
			Long id = values.getAsLong("id");
			String xml = values.getAsString("xml");
			Long timestamp = values.getAsLong("timestamp");
			try {
				XmlPullParser parser = XmlParsers.getFactory().newPullParser();
				parser.setInput(new StringReader(xml));
				parser.nextTag();
				if ("message".equals(parser.getName())) {
					sendMessageWithId(MessageParser.parse(parser), id);
					continue;
				}
				Packet packet = StanzaParser.parsePacket(parser);
				packet.setSpoolId(id);
				addTimeOffset(packet, timestamp);
				packets.add(packet);
			} catch (Exception e) {
				deleteSpooled(id);
			}
		}
		scanner.close();
		while (!packets.isEmpty()) {
			try {
				// A new IQ, with its own reserved id, is created for each group.
				PacketIq iq = createIq();
				long size = iq.toXml().getBytes("UTF-8").length;
				while (!packets.isEmpty()) {
					Packet packet = packets.peek();
					int length = packet.getXml().getBytes("UTF-8").length;
					// Packets are added while the total stays below 65536 bytes. Example: an empty
					// IQ of 200 bytes and packets of 40000 and 30000 bytes give 40200 after the
					// first, and the second would reach 70200, so it starts the next IQ.
					if (length + size >= 65536L) {
						break;
					}
					iq.getPackets().add(packets.poll());
					size += length;
				}
				dispatch(iq);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// State
	//////////////////////////////////////////////////////////////////////

	State state;
	final String name;
	long lastSendTime;
	/**
	 * 0 means no waiting between bursts.
	 */
	long burstThreshold = 0L;
	final CapptainStorage storage;
	final SessionStore sessionStore;
	final XmppConnection callback;
	/**
	 * Set by unbind and cleared by rebind and reset.
	 */
	boolean unbound;
	/**
	 * Cleared by kill, disable and reset, and set again by rebind.
	 */
	boolean active;
	final State connectedState = new ConnectedState(this);
}
