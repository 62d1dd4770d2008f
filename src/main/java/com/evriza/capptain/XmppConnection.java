/*
 * Owns the socket to the XMPP server and holds a channel per bound package plus one global
 * channel. connect posts open after the shortest delay that any active channel asks for. The
 * reader thread opens the stream, runs SASL, and turns success, iq results and the end of the
 * stream into channel events posted to the main handler. A written message or an iq result is
 * routed back by its id to the channel whose app id matches.
 */
package com.evriza.capptain;

import android.os.Handler;
import android.util.Log;

import com.evriza.capptain.android.service.ServiceContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The one XMPP connection to the back end. Channels are called on the main thread only; a
 * background thread connects and reads, and one single-thread executor writes.
 */
public final class XmppConnection implements SaslSession {

	private final String host;
	private final int port;
	private final String deviceId;
	private final String password;
	private final Handler handler = ServiceContext.getHandler();
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final Channel globalChannel;
	private final Map<String, Channel> channels = new HashMap<>();
	/**
	 * Ids of sent token stanzas. An iq result whose id is found here counts as a registration ack
	 * rather than a log ack, and the id is removed at that point.
	 */
	private final Set<String> tokenIds = new HashSet<>();
	/**
	 * A single Runnable instance, so that removeCallbacks and hasCallbacks can find an earlier
	 * posting of it.
	 */
	private final Runnable connectTask = this::open;
	/**
	 * Set by the reader thread and read by close on the main thread and by the writer thread,
	 * hence volatile.
	 */
	private volatile Socket socket;
	private volatile Writer out;
	/**
	 * connecting and connected change only on the main thread: open sets connecting, the posted
	 * success sets connected, and the posted end of the stream clears both.
	 */
	private boolean connecting;
	private boolean connected;
	/**
	 * Wall-clock time of the last successful authentication.
	 */
	private long connectedTime;

	public XmppConnection(String host, int port, String deviceId, String password) {
		this.host = host;
		this.port = port;
		this.deviceId = deviceId;
		this.password = password;
		globalChannel = new Channel(this);
	}

	public final boolean isConnected() {
		return connected;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final String getJid() {
		return deviceId + "@" + host;
	}

	public final long getConnectedTime() {
		return connectedTime;
	}

	public final void connect() {
		if (connected || connecting) {
			return;
		}
		// When no channel is active the delay stays at Long.MAX_VALUE and becomes 0; with active
		// channels asking for 5000 and 2000 ms, the connection opens after 2000 ms.
		long delay = Long.MAX_VALUE;
		for (Channel channel : channels.values()) {
			if (channel.isActive()) {
				delay = Math.min(delay, channel.getConnectionDelay());
			}
		}
		// Any earlier posting is removed first, so at most one open is ever waiting.
		handler.removeCallbacks(connectTask);
		handler.postDelayed(connectTask, delay == Long.MAX_VALUE ? 0 : delay);
	}

	/**
	 * Re-plans only while an open is still waiting; a connection that is running or finished is
	 * not touched.
	 */
	public final void onConnectionDelayUpdated() {
		if (handler.hasCallbacks(connectTask)) {
			connect();
		}
	}

	/**
	 * Cancels a waiting open and closes the socket; the reader thread's blocked read then fails
	 * and posts the end-of-connection events. A failure to close is ignored.
	 */
	public final void close() {
		handler.removeCallbacks(connectTask);
		Socket socket = this.socket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only package channels are checked, so the global channel never keeps the connection open.
	 */
	public final void closeIfInactive() {
		for (Channel channel : channels.values()) {
			if (channel.isActive()) {
				return;
			}
		}
		close();
	}

	/**
	 * Every channel, the global one first, hears of the change before connect runs and reads the
	 * channels' delays.
	 */
	public final void onNetworkChanged(boolean available) {
		for (Channel channel : channels()) {
			if (available) {
				channel.onNetworkAvailable();
			} else {
				channel.onNetworkUnavailable();
			}
		}
		if (available) {
			connect();
		}
	}

	/**
	 * A new channel created while connected is told onConnected at once, because it missed the
	 * success event. A known package with a different signature gets onSignatureChanged instead,
	 * and an equal signature returns the channel unchanged.
	 */
	public final Channel getChannel(String packageName, String signature) {
		Channel channel = channels.get(packageName);
		if (channel == null) {
			channel = new Channel(this, packageName, signature, null);
			channels.put(packageName, channel);
			if (connected) {
				channel.onConnected();
			}
		} else if (!signature.equals(channel.getSignature())) {
			channel.onSignatureChanged(signature);
		}
		return channel;
	}

	/**
	 * The id and the XML are taken on the calling thread, and a token's id is recorded before the
	 * write. Only a Message whose write succeeded is reported back as sent, through the main
	 * handler.
	 */
	public final void sendMessage(Stanza stanza) {
		final String id = stanza.getId();
		if (stanza instanceof C2dmTokenStanza) {
			tokenIds.add(id);
		}
		final boolean message = stanza instanceof Message;
		final String xml = stanza.toXml();
		writer.execute(() -> {
			if (write(xml) && message) {
				handler.post(() -> route(id, true));
			}
		});
	}

	/**
	 * The app id and the body are inserted as given, so the body must already be XML; for example,
	 * app a, seq 3 and <e/> give <message to='a'><log seq='3'><e/></log></message>.
	 */
	public final void sendLog(String appId, String xml, int seq) {
		send("<message to='" + appId + "'><log seq='" + seq + "'>" + xml + "</log></message>");
	}

	/**
	 * The error is always logged locally. It goes to the server only while connected, as a message
	 * on the global channel holding one error packet with the JSON as its text.
	 */
	public final void reportError(String name, JSONObject extra) {
		Log.e("capptain", name + " " + extra);
		if (connected) {
			Packet error = new Packet("error");
			error.setAttribute("name", name);
			error.setText(extra.toString());
			Message message = new Message();
			message.addPacket(error);
			globalChannel.sendMessage(message);
		}
	}

	/**
	 * Queues raw XML on the single writer thread, so writes never overlap and reach the socket in
	 * call order.
	 */
	@Override
	public final void send(final String xml) {
		writer.execute(() -> write(xml));
	}

	/**
	 * Runs on the writer thread. Flushing after each write puts every stanza on the wire at once.
	 * An IOException returns false, which stops a message from being reported as sent.
	 */
	private boolean write(String xml) {
		try {
			out.write(xml);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A copy built on the main thread, with the global channel first, so the loops below walk a
	 * fixed list.
	 */
	private List<Channel> channels() {
		List<Channel> all = new ArrayList<>(channels.values());
		all.add(0, globalChannel);
		return all;
	}

	/** Gives an id "appId:N" back to the channel of that app. */
	private void route(String id, boolean written) {
		// Splits at the last colon, so an app id may itself contain colons; a:b:12 goes to app a:b
		// with number 12. The id must end with a colon and a decimal number. Every channel whose
		// app id matches is told.
		int colon = id.lastIndexOf(':');
		String appId = id.substring(0, colon);
		int n = Integer.parseInt(id.substring(colon + 1));
		for (Channel channel : channels()) {
			if (appId.equals(channel.getAppId())) {
				if (written) {
					channel.onMessageSent(n);
				} else if (tokenIds.remove(id)) {
					channel.onC2dmRegistrationIdAcked(n);
				} else {
					channel.onLogAcknowledged(n);
				}
			}
		}
	}

	/**
	 * Runs on the main thread through the handler. connecting is set before the thread starts, so
	 * any later connect returns early.
	 */
	private void open() {
		connecting = true;
		new Thread(this::run, "capptain-xmpp").start();
	}

	private void run() {
		boolean success = false;
		// try-with-resources closes the socket on every way out, whether by failure, SASL failure
		// or end of stream.
		try (Socket socket = new Socket(host, port)) {
			// Published so that close, on the main thread, can close the socket and end the
			// blocked reads below.
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The stream header goes through the writer queue, ahead of any SASL element sent
			// later.
			send("<?xml version='1.0'?><stream:stream to='" + host
					+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
			XmlPullParser parser = XmlParsers.getFactory().newPullParser();
			parser.setInput(socket.getInputStream(), "UTF-8");
			MechanismFactory factory = new SaslMechanismFactory();
			SaslMechanism mechanism = factory.create(this);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// The server's mechanisms list starts authentication, with the device id as user
				// name and the host as service host.
				if (name.equals("mechanisms")) {
					mechanism.authenticate(deviceId, host, password);
				} else if (name.equals("challenge")) {
					// nextText reads the Base64 text of the challenge and leaves the parser on its
					// end tag.
					mechanism.onChallenge(parser.nextText());
				} else if (name.equals("success")) {
					// success is kept on this thread to choose the final event, while connected
					// and the channel callbacks change on the main thread.
					success = true;
					handler.post(() -> {
						connected = true;
						connectedTime = System.currentTimeMillis();
						for (Channel channel : channels()) {
							channel.onConnected();
						}
					});
				} else if (name.equals("failure")) {
					// A SASL failure ends the loop and with it the connection, without ever
					// reporting success.
					break;
				} else if (name.equals("iq") && "result".equals(parser.getAttributeValue(null, "type"))) {
					String id = parser.getAttributeValue(null, "id");
					handler.post(() -> route(id, false));
				}
			}
		} catch (Exception e) {
			Log.d("capptain", "XMPP connection ended: " + e);
		}
		// Copied into a final local for the lambda. This post comes after any success post from
		// the same thread, so the main thread sets connected before clearing it. An authenticated
		// connection reports onDisconnected, and one that never authenticated reports
		// onConnectionFailed.
		final boolean wasConnected = success;
		handler.post(() -> {
			connected = false;
			connecting = false;
			for (Channel channel : channels()) {
				if (wasConnected) {
					channel.onDisconnected();
				} else {
					channel.onConnectionFailed();
				}
			}
		});
	}
}
