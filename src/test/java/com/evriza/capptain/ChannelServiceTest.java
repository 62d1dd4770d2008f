/*
 * These tests start the back-end server once, as a child JVM on two free ports, and a reader
 * thread copies its output lines into a shared list that the assertions search. Each test calls
 * start, which clears that list, stores the port, password and disco URL in the settings
 * preferences, creates ChannelService with Robolectric and binds a fake installed package to get
 * its Channel. The @After method destroys whichever service start created last. Replies arrive
 * from a real process, so await polls a condition while idling the main looper before asserting
 * it. Tests check Channel fields (state, storage, pendingIqs, retryDelay), the server's printed
 * stanzas, preferences and broadcasts.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.evriza.capptain.android.service.ChannelService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Runs the service under Robolectric against stubs/BackEndServer.java. */
@RunWith(RobolectricTestRunner.class)
public final class ChannelServiceTest {

	/**
	 * The reader thread appends while tests read and clear, so the copy-on-write list lets both
	 * sides run without locks.
	 */
	private static final List<String> lines = new CopyOnWriteArrayList<>();
	private static int xmppPort;
	private static int discoPort;
	/**
	 * Set by start and destroyed in stop, so every test must call start before it ends.
	 */
	private ServiceController<ChannelService> service;

	@BeforeClass
	public static void startBackEnd() throws Exception {
		// Binding port 0 makes the OS pick a free port; freePort closes that socket so the server
		// process can bind the number.
		xmppPort = freePort();
		discoPort = freePort();
		// Runs the server source file with the test JVM's own java binary, in the argument order
		// the server reads: XMPP port, disco port, password, apps file. Stderr is merged so errors
		// also land in lines.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/BackEndServer.java", "" + xmppPort, "" + discoPort, "secret",
				"stubs/apps.properties").redirectErrorStream(true).start();
		// No @AfterClass stops the server, so this hook kills it when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines()
				.forEach(lines::add)).start();
		// Waits at most 300 × 100 ms = 30 s for the first output line, which the server prints
		// once both listeners are bound. It goes on silently if none comes.
		for (int i = 0; i < 300 && lines.isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@After
	public void stop() {
		service.destroy();
	}

	private Channel start(String password, String packageName) {
		// Clearing here means awaitLine and count only see stanzas sent during the current test.
		lines.clear();
		// commit writes synchronously, so the settings exist before create() runs onCreate.
		preferences("capptain.settings").edit().putInt("port", xmppPort)
				.putString("password", password)
				.putString("discoUrl", "http://localhost:" + discoPort + "/disco").commit();
		service = Robolectric.buildService(ChannelService.class).create();
		return bind(packageName);
	}

	/**
	 * Can be called again on the same service to bind more packages, as the disco test does.
	 */
	private Channel bind(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] { new Signature("0a1b") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return ((ChannelService.ChannelBinder) service.get().onBind(intent(packageName))).getChannel();
	}

	private static Intent intent(String packageName) {
		return new Intent().setData(Uri.parse("package:" + packageName));
	}

	/**
	 * At most 500 rounds of 20 ms, about 10 s. Each round runs whatever the main looper has
	 * queued, and the final assert fails the test if the condition is still false.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String awaitLine(String part) throws InterruptedException {
		await(() -> lines.stream().anyMatch(line -> line.contains(part)));
		// Since lines was cleared at start, this is the first matching line of the current test.
		return lines.stream().filter(line -> line.contains(part)).findFirst().get();
	}

	/**
	 * Takes a snapshot without waiting, so callers first await something that proves the stanzas
	 * have arrived.
	 */
	private static long count(String part) {
		return lines.stream().filter(line -> line.contains(part)).count();
	}

	private static Packet packet(String name, String text) {
		Packet packet = new Packet(name);
		packet.setText(text);
		return packet;
	}

	private static SharedPreferences preferences(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	@Test
	public void logsInWithDigestMd5AndFailsOnWrongPassword() throws Exception {
		Channel channel = start("secret", "com.example.app");
		await(() -> channel.callback.isConnected());
		// The first service must go before start replaces the field; otherwise stop would destroy
		// only the second one.
		service.destroy();

		Channel refused = start("wrong", "com.example.app");
		// The packet is sent before the refused login, so it must still be in storage afterwards.
		refused.sendPacket(packet("event", "kept"));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refused.callback.isConnected());
		assertTrue(refused.state instanceof InitialState);
		assertFalse(refused.storage.isEmpty());
	}

	@Test
	public void boundAppGetsItsAppId() throws Exception {
		Channel channel = start("secret", "com.example.app");
		await(() -> "exampleapp".equals(channel.getAppId()));
		// Index 0 is the first broadcast this test's application has sent.
		Intent got = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.evriza.capptain.intent.action.APPID_GOT", got.getAction());
		assertEquals("com.example.app", got.getPackage());
		assertEquals("exampleapp", got.getStringExtra("appId"));
		assertEquals("exampleapp", preferences("capptain.apps").getString("com.example.app", null));
	}

	@Test
	public void spooledPacketsGoInIqsUnder64KbAndAreDeletedOnAck() throws Exception {
		Channel channel = start("secret", "com.example.app");
		channel.sendPacket(packet("event", "early"));
		// 70000 characters is over the 64 KB limit the test name refers to. The channel logs
		// xml/toobig, and no iq line with it is expected.
		channel.sendPacket(packet("event", "y".repeat(70000)));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("xml/toobig")));
		assertFalse(channel.storage.isEmpty());
		// The negative toffset attribute expects the packet to carry an offset back to when it was
		// queued.
		assertTrue(awaitLine(">early<").contains("<event toffset='-"));
		await(() -> channel.storage.isEmpty());
		String big = "x".repeat(25000);
		// Each packet is 25001 characters. Two of them (50002) fit in one iq under 64 KB (65536),
		// but a third would make 75003, so the test expects two pending iqs.
		channel.setBurstThreshold(60000);
		for (int i = 0; i < 3; i++) {
			channel.sendPacket(packet("event", i + big));
		}
		channel.setBurstThreshold(0);
		assertEquals(2, channel.pendingIqs.size());
		channel.sendPacket(packet("event", "next"));
		assertEquals(2, channel.pendingIqs.size());
		assertTrue(awaitLine("0" + big).contains("1" + big));
		// The third big packet went alone into the second iq, and "next" is not in it.
		assertFalse(awaitLine("2" + big).contains("next"));
		awaitLine(">next<");
		await(() -> channel.storage.isEmpty());
		// Four iqs are expected: one for "early", two for the big packets and one for "next". The
		// oversized packet adds none.
		assertEquals(4, count("<iq type='set'"));
	}

	@Test
	public void messagesAreSpooledThenSentWithAppIdOrSentAtOnce() throws Exception {
		Channel channel = start("secret", "com.example.app");
		Message spooled = new Message();
		spooled.addPacket(packet("note", "spooled"));
		channel.sendMessage(spooled);
		assertFalse(channel.storage.isEmpty());
		String line = awaitLine(">spooled<");
		// Message ids count per app: this one is 0, the direct message takes 1, and resending
		// spooled after "busy" gives 2.
		assertTrue(line.startsWith("<message id='exampleapp:0'>"));
		assertTrue(line.contains("<appID>exampleapp</appID>"));
		await(() -> channel.storage.isEmpty());
		Message direct = new Message();
		direct.addPacket(packet("note", "direct"));
		channel.sendMessage(direct);
		// A message sent while connected is not stored.
		assertTrue(channel.storage.isEmpty());
		awaitLine(">direct<");
		channel.sendPacket(packet("event", "busy"));
		channel.sendMessage(spooled);
		assertTrue(awaitLine("<message id='exampleapp:2'>").contains(">spooled<"));
	}

	@Test
	public void c2dmRegistrationIdIsSentAsTokenAndAcked() throws Exception {
		Channel channel = start("secret", "com.example.app");
		channel.sendC2dmRegistrationId("reg-1");
		// The ack flag lives in a per-package preferences file, capptain.channel.<package>.
		SharedPreferences preferences = preferences("capptain.channel.com.example.app");
		String line = awaitLine(">reg-1</token>");
		assertTrue(line.contains("appid='exampleapp' deviceid='" + channel.callback.getDeviceId() + "'"));
		await(() -> preferences.getBoolean("c2dmRegistrationIdAcked", false));
		// sendToDevice names the app and device explicitly instead of using the channel's own ids.
		channel.sendToDevice("exampleapp", "other-device", "push-token");
		assertTrue(awaitLine(">push-token</token>").contains("deviceid='other-device'"));
	}

	@Test
	public void failedDiscoIsRetriedAndDisabledAppsKeepOrLoseTheirSpool() throws Exception {
		// The test needs disco to know nothing of this package, so the channel goes into
		// RetryState.
		Channel unknown = start("secret", "com.example.unknown");
		await(() -> unknown.state instanceof RetryState);
		assertEquals(Long.valueOf(60000L), unknown.retryDelay);
		// 29999 ms is still short of the 60000 ms delay. Another 31 s passes it, so the retry
		// fails again and the delay is expected to double to 120000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
		assertTrue(unknown.state instanceof RetryState);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		await(() -> Long.valueOf(120000L).equals(unknown.retryDelay));

		for (String name : new String[] { "paused", "banned" }) {
			// Both packages are bound on the same service. Only "paused" is expected to keep its
			// spooled packet, and both must be marked :disabled in capptain.apps.
			Channel channel = bind("com.example." + name);
			channel.sendPacket(packet("event", name));
			await(() -> !channel.isActive());
			assertEquals(name.equals("paused"), !channel.storage.isEmpty());
			assertTrue(preferences("capptain.apps").getBoolean("com.example." + name + ":disabled", false));
		}
	}

	@Test
	public void burstThresholdHoldsPacketsForOneIq() throws Exception {
		Channel channel = start("secret", "com.example.app");
		await(() -> channel.state instanceof ConnectedState);
		channel.setBurstThreshold(5000);
		channel.sendPacket(packet("a", "first"));
		channel.sendPacket(packet("b", "second"));
		// Real time passes but the looper clock does not, so no iq may go out yet.
		Thread.sleep(300);
		assertEquals(0, count("<iq"));
		// Moving the looper clock 5 s forward releases both held packets together, in a single iq
		// line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(awaitLine(">first<").contains(">second<"));
	}

	@Test
	public void unbindingMakesChannelInactiveAndRebindingRegistersAgain() throws Exception {
		Channel channel = start("secret", "com.example.app");
		boolean[] inactive = { false };
		channel.setListener(() -> inactive[0] = true);
		await(() -> channel.state instanceof ConnectedState);
		service.get().onUnbind(intent("com.example.app"));
		// The listener must have run synchronously inside onUnbind.
		assertTrue(inactive[0]);
		assertFalse(channel.isActive());
		await(() -> !channel.callback.isConnected());
		service.get().onRebind(intent("com.example.app"));
		await(() -> channel.state instanceof ConnectedState);
		// Two APPID_GOT broadcasts are expected: one after the first bind and one after the
		// rebind.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
