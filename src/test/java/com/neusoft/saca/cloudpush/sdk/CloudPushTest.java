/*
 * Drives the push SDK end to end under Robolectric. Each test boots the host and lets the app or
 * the SDK register with the stub server. It then pushes, stops or breaks traffic there and polls
 * with Host.runUntil until broadcasts, notifications, alarms, services or the server's records
 * show the expected outcome. The helpers read Robolectric's shadows: broadcast intents by action,
 * posted notifications, and scheduled alarms by the action of their pending intent. The stub
 * server, the host's services and the static debug flag are reset around every test. Two tests run
 * HTTPPersistentConnection alone against a hand-made server and record its listener events in
 * order.
 */
package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.neusoft.agiledroid.service.BasicCludePushReceiver;
import com.neusoft.agiledroid.service.BasicSacaCloudManager;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.Exception.ConnectionException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.config.JsonConfigUtil;
import com.neusoft.saca.cloudpush.sdk.config.XmlConfigUtil;
import com.neusoft.saca.cloudpush.sdk.http.ConnectionListener;
import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.util.PhoneStatusInfo;
import com.neusoft.testing.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The push flows, through the SDK as the app joins it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CloudPushTest {
	/**
	 * Must equal the key the SDK reads as its app key (asserted in readsOfTheSdkUnderTheHost); the
	 * stub server records it against each device token, and pushed messages carry it in their AK
	 * field.
	 */
	private static final String KEY = "agiledroid-app-key";
	/**
	 * Upper bound in milliseconds for every Host.runUntil poll; a condition not met by then fails
	 * the assertion wrapped around it.
	 */
	private static final long WAIT = 15000;
	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		// Resetting straight after start clears tokens, streams and counters left by an earlier
		// test, so counts such as registrations reflect only this test's calls.
		server = StubServer.start();
		server.reset();
		// Must run before anything steps the host: it forgets the services the previous test
		// started and grants the manifest's permissions.
		Host.boot();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Destroys the services still running, so no started service carries into the next test.
		Host.stopAll();
		// The debug flag is static in the SDK and some tests turn it on; readsOfTheSdkUnderTheHost
		// expects it off at the start.
		SacaCloudPush.setDebugMode(false);
		server.reset();
	}

	/** init as the app does it; waits until the app server has the token and the stream is open */
	private String register() {
		SacaCloudPush.init(app);
		// Registration is asynchronous. It counts only once the token is stored, known to the app
		// server and has an open stream, so callers can push to it at once.
		assertTrue("registered", Host.runUntil(() -> {
			String t = SacaCloudPush.getDeviceToken(app);
			return t != null && server.appTokens().containsKey(t) && server.isStreaming(t);
		}, WAIT));
		return SacaCloudPush.getDeviceToken(app);
	}

	private List<Intent> broadcasts(String action) {
		// Robolectric records every sendBroadcast; this keeps those with the given action, in the
		// order they were sent.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
				.collect(Collectors.toList());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The events that the connection's listener hears, in order. */
	private static List<String> events(HTTPPersistentConnection c) {
		// A thread-safe list, because the listener is called on another thread while the test
		// thread polls and reads it.
		List<String> events = new CopyOnWriteArrayList<>();
		c.setOnConnectionListener(new ConnectionListener() {
			public void onMessage(String m) { events.add("message " + m); }
			// Errors are recorded as whether the exception is a ConnectionException, then its
			// message, e.g. true {"COD":4001}.
			public void onError(BaseException e) { events.add((e instanceof ConnectionException) + " " + e.getMessage()); }
			public void onConnectionClosed() { events.add("closed"); }
			public void onSuccessful(ConnectionType t, String m) { events.add(t.name()); }
		});
		return events;
	}

	private boolean alarmSet(String action) {
		// An alarm is matched by the action of the intent saved in its PendingIntent, since the
		// pending intent has no action of its own to compare.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.anyMatch(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()));
	}

	@Test
	public void launchRegistersThroughToTheAppServer() {
		// setup() takes MainActivity through create, start and resume; the test does nothing else,
		// so the registration that follows comes from the app's own start-up code.
		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Host.runUntil(() -> !server.appTokens().isEmpty(), WAIT));
		String token = SacaCloudPush.getDeviceToken(app);
		assertEquals(KEY, server.appTokens().get(token));
		assertTrue(server.isRegistered(token));
		assertEquals(1, broadcasts(SacaCloudPush.ACTION_REGISTER_ID).size());
		assertEquals(StubServer.PUSH + "node", SacaCloudPush.getConnectionURL(app));
		assertTrue(Host.runUntil(() -> alarmSet(SacaCloudPush.ACTION_HEART_BEAT), WAIT));
		// the id register() answers is this device's, made once and kept
		String udid = SacaCloudPush.getUdid(app);
		assertTrue(udid.matches("[0-9a-f]{32}"));
		assertEquals(udid, SacaCloudPush.register(app, KEY));
		launch.pause(); // the app leaves the front
	}

	@Test
	public void userMessageBecomesANotificationThatOpensTheApp() {
		MainActivity.isForeground = false; // no screen of the app in front: the tap opens MainActivity
		String token = register();
		// TI packs title, type and id separated by semicolons: "News;job;42" gives the title News
		// and the tap extras type job and id 42.
		String json = "{\"COD\":2000,\"TP\":\"USERDEF\",\"TI\":\"News;job;42\",\"CNTT\":\"hello\",\"AK\":\"" + KEY + "\"}";
		assertTrue(server.pushMessage(token, json));
		assertTrue(Host.runUntil(() -> !notifications().isEmpty(), WAIT));
		// The app gets the pushed JSON unchanged as the message broadcast's extra.
		assertEquals(json, broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).get(0).getStringExtra(SacaCloudPush.EXTRA_MESSAGE));
		Notification n = notifications().get(0);
		assertEquals("News", shadowOf(n).getContentTitle().toString());
		assertEquals("hello", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(MainActivity.MESSAGE_RECEIVED_ACTION, tap.getAction());
		assertEquals("job", tap.getStringExtra("type"));
		assertEquals("42", tap.getStringExtra("id"));
		assertEquals("hello", tap.getStringExtra("message"));
	}

	@Test
	public void eachMessageNotificationOpensItsOwnMessage() {
		for (String title : new String[] { "A;job;1", "B;job;2" }) {
			// Feeds the app's receiver directly, with no server or service, once for each title.
			// Each notification must keep its own tap intent, so the two pending intents must not
			// collapse into one.
			new BasicCludePushReceiver().onReceive(app, new Intent(SacaCloudPush.ACTION_MESSAGE_RECEIVED)
					.putExtra(SacaCloudPush.EXTRA_MESSAGE, "{\"TI\":\"" + title + "\",\"CNTT\":\"c\"}"));
		}
		assertEquals(2, notifications().size());
		for (Notification n : notifications()) {
			assertEquals(shadowOf(n).getContentTitle(), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("title"));
		}
	}

	@Test
	public void notificationMessageIsShownByTheService() {
		String token = register();
		// TP NOTIFICATION is shown without the app: only the notification broadcast goes out, and
		// no message broadcast reaches the app.
		server.pushMessage(token, "{\"COD\":2000,\"TP\":\"NOTIFICATION\",\"TI\":\"Alert\",\"CNTT\":\"Body\",\"AK\":\"" + KEY + "\"}");
		assertTrue(Host.runUntil(() -> !notifications().isEmpty(), WAIT));
		assertEquals(1, broadcasts(SacaCloudPush.ACTION_NOTIFICATION_RECEIVED).size());
		assertTrue(broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).isEmpty());
		assertEquals("Alert", shadowOf(notifications().get(0)).getContentTitle().toString());
		assertEquals("Body", shadowOf(notifications().get(0)).getContentText().toString());
	}

	@Test
	public void messageWithoutAKnownTypeIsHandedOnAsAMessage() {
		String token = register();
		// No TP field: the JSON still reaches the app unchanged through the message broadcast.
		String json = "{\"COD\":2000,\"TI\":\"t\",\"CNTT\":\"c\",\"AK\":\"" + KEY + "\"}";
		server.pushMessage(token, json);
		assertTrue(Host.runUntil(() -> !broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).isEmpty(), WAIT));
		assertEquals(json, broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).get(0).getStringExtra(SacaCloudPush.EXTRA_MESSAGE));
	}

	@Test
	public void messagesThatWaitedWhilePushWasStoppedAllArrive() {
		String token = register();
		SacaCloudPush.stopPush(app);
		// Waiting for the service to be destroyed as well as for the stream to end makes sure the
		// pushes below queue on the server instead of arriving live.
		assertTrue(Host.runUntil(() -> !server.isStreaming(token) && Host.service(CloudPushService.class) == null, WAIT));
		// sent in one flush, in chunks of 4 KB: one read holds the first message and part of the second
		List<String> sent = Stream.of("a", "b").map(c -> "{\"COD\":2000,\"TP\":\"USERDEF\",\"TI\":\"t\",\"CNTT\":\""
				+ c.repeat(2500) + "\",\"AK\":\"" + KEY + "\"}").collect(Collectors.toList());
		sent.forEach(m -> assertTrue(server.pushMessage(token, m)));
		SacaCloudPush.resumePush(app);
		// Both must arrive in the order sent and byte for byte, so the reader has to join a
		// message split across reads.
		assertTrue(Host.runUntil(() -> broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).size() == 2, WAIT));
		assertEquals(sent, broadcasts(SacaCloudPush.ACTION_MESSAGE_RECEIVED).stream()
				.map(i -> i.getStringExtra(SacaCloudPush.EXTRA_MESSAGE)).collect(Collectors.toList()));
	}

	@Test
	public void streamEndedByTheServerIsNoLongerConnected() throws Exception {
		register();
		// Calling onBind on the running instance gives the AIDL interface directly, without a
		// ServiceConnection.
		ICloudPushService push = ICloudPushService.Stub.asInterface(Host.service(CloudPushService.class).onBind(new Intent()));
		assertTrue(push.isConnected());
		server.reset(); // ends the stream
		assertTrue(Host.runUntil(() -> {
			try {
				return !push.isConnected();
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		}, WAIT));
	}

	@Test
	public void unregisterForgetsTheDeviceAndStopsPush() {
		String token = register();
		BasicSacaCloudManager.unRegister(app);
		// Unregister must send its broadcast and destroy both the manager and the push service;
		// the end of the stream is polled separately afterwards.
		assertTrue(Host.runUntil(() -> !broadcasts(SacaCloudPush.ACTION_UNREGISTER_ID).isEmpty()
				&& Host.service(CloudPushManager.class) == null && Host.service(CloudPushService.class) == null, WAIT));
		assertNull(SacaCloudPush.getDeviceToken(app));
		assertFalse(server.isRegistered(token));
		assertTrue(Host.runUntil(() -> !server.isStreaming(token), WAIT));
	}

	@Test
	public void stopAndResume() {
		String token = register();
		BasicSacaCloudManager.stopPush(app);
		assertTrue(Host.runUntil(() -> !server.isStreaming(token) && Host.service(CloudPushService.class) == null, WAIT));
		// Counted after the stop, so the assertion below isolates the single login that resume
		// performs; the token must survive both stop and resume.
		int logins = server.registrations(token);
		BasicSacaCloudManager.resumePush(app);
		assertTrue(Host.runUntil(() -> server.isStreaming(token), WAIT));
		assertEquals(logins + 1, server.registrations(token));
		assertEquals(token, SacaCloudPush.getDeviceToken(app));
	}

	@Test
	public void unregisterWhilePushIsStopped() {
		String token = register();
		SacaCloudPush.stopPush(app);
		assertTrue(Host.runUntil(() -> !server.isStreaming(token) && Host.service(CloudPushService.class) == null, WAIT));
		// Unregister must still reach the server and clear the token when no push service is
		// running; only the manager has to be gone afterwards.
		SacaCloudPush.unRegister(app);
		assertTrue(Host.runUntil(() -> !broadcasts(SacaCloudPush.ACTION_UNREGISTER_ID).isEmpty()
				&& Host.service(CloudPushManager.class) == null, WAIT));
		assertNull(SacaCloudPush.getDeviceToken(app));
		assertFalse(server.isRegistered(token));
	}

	@Test
	public void heartbeatAlarmReachesTheServerAndConnectivityResumesAConnectionThatKeepsBoth() {
		String token = register();
		assertTrue(Host.runUntil(() -> alarmSet(SacaCloudPush.ACTION_HEART_BEAT), WAIT));
		Host.advance(Duration.ofSeconds(61)); // the alarm fires: CloudPushReceiver -> CloudPushManager -> server
		assertTrue(Host.runUntil(() -> server.heartbeats(token) > 0, WAIT));
		int logins = server.registrations(token);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // resumes while streaming
		assertTrue(Host.runUntil(() -> server.registrations(token) > logins && server.isStreaming(token), WAIT));
		Host.runUntil(() -> false, 1000); // the old connection's logout and close come a moment later
		int beats = server.heartbeats(token);
		// A second beat after the reconnect shows the new connection kept the heartbeat alarm.
		Host.advance(Duration.ofSeconds(61));
		assertTrue(Host.runUntil(() -> server.heartbeats(token) > beats, WAIT));
		SacaCloudPush.stopPush(app);
		assertTrue(Host.runUntil(() -> !server.isStreaming(token), WAIT));
	}

	@Test
	public void errorsSetTheReconnectAlarm() throws Exception {
		SacaCloudPush.setDebugMode(true);
		// Built directly with Robolectric rather than through the host, so no app start-up or
		// registration happens first.
		ICloudPushService push = ICloudPushService.Stub.asInterface(
				Robolectric.buildService(CloudPushService.class).create().get().onBind(new Intent()));
		int closed;
		// Opening and closing a socket on port 0 yields a free port that nobody listens on, so the
		// login below is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// server down: login fails
		push.register("http://127.0.0.1:" + closed + "/CloudPush/register",
				new com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo(KEY, "null", "u"));
		assertTrue(Host.runUntil(() -> alarmSet(SacaCloudPush.ACTION_RECONNECT), WAIT));
		assertEquals("Error", shadowOf(notifications().get(0)).getContentTitle().toString());
		// a stream the server refuses (unknown token): the error carries the server's answer
		push.connect(StubServer.PUSH + "node", "no-such-token", "x", false);
		assertTrue(Host.runUntil(() -> notifications().stream()
				.anyMatch(n -> String.valueOf(shadowOf(n).getContentText()).contains("4004")), WAIT));
		// the reconnect alarm resumes push: it logs in again and gets a token
		Host.advance(Duration.ofSeconds(61));
		assertTrue(Host.runUntil(() -> SacaCloudPush.getDeviceToken(app) != null, WAIT));
	}

	@Test
	public void firstStreamMessageWithout2000EndsTheStream() throws Exception {
		HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		node.createContext("/", ex -> {
			// With a length of 0, HttpServer sends a chunked body, so the stream stays open
			// between the two writes.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write("{\"COD\":4001}".getBytes());
			out.flush();
			out.write("{\"COD\":2000,\"TP\":\"USERDEF\",\"TI\":\"t\",\"CNTT\":\"c\"}".getBytes());
			ex.close();
		});
		node.start();
		HTTPPersistentConnection c = new HTTPPersistentConnection(
				"http://127.0.0.1:" + node.getAddress().getPort() + "/node", "t", "v");
		List<String> events = events(c);
		c.start();
		assertTrue(Host.runUntil(() -> events.contains("closed"), WAIT));
		node.stop(0);
		// The stream ends at the first answer whose COD is not 2000: that body comes as a
		// ConnectionException, then closed, and the 2000 message written after it is never
		// delivered.
		assertEquals(List.of("CONNECTION", "true {\"COD\":4001}", "closed"), events);
		assertTrue(c.isStoped());
	}

	@Test
	public void streamBrokenOffByTheNetworkCanBeStartedAgain() throws Exception {
		try (ServerSocket node = new ServerSocket(0)) {
			HTTPPersistentConnection c = new HTTPPersistentConnection("http://127.0.0.1:" + node.getLocalPort() + "/node", "t", "v");
			List<String> events = events(c);
			c.start();
			try (Socket s = node.accept()) { // the body breaks off after the first message
				// The header promises 100 bytes but only the 12-byte message follows before the
				// socket closes, so the body read breaks off early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"COD\":2000}".getBytes());
			}
			// The third event must be a ConnectionException, and the connection must then count as
			// stopped.
			assertTrue(Host.runUntil(() -> events.size() == 3 && events.get(2).startsWith("true "), WAIT));
			assertTrue(c.isStoped());
		}
	}

	@Test
	public void readsOfTheSdkUnderTheHost() {
		// No init runs here, so no device token exists yet, while the udid is already available
		// and stays the same across calls.
		assertEquals(KEY, SacaCloudPush.getAppkey(app));
		assertEquals(StubServer.PUSH + "register", SacaCloudPush.getLoginURL(app));
		assertEquals("1.0", SacaCloudPush.GetVersion(app));
		assertEquals(StubServer.PUSH, XmlConfigUtil.getConfig(app).getServerUrl());
		assertEquals(StubServer.PUSH, JsonConfigUtil.getConfig(app).getServerUrl());
		assertFalse(JsonConfigUtil.getConfig(app).isDebug());
		assertNull(SacaCloudPush.getDeviceToken(app));
		String udid = SacaCloudPush.getUdid(app);
		assertEquals(udid, SacaCloudPush.getUdid(app));
		assertNotEquals(PhoneStatusInfo.UNKNOWN, PhoneStatusInfo.getWifiStatus(app));
		assertNotNull(PhoneStatusInfo.getAndroidVersion());
		assertNotNull(PhoneStatusInfo.getNetworkTypeName(app));
		assertNotNull(PhoneStatusInfo.getPhoneType(app));
		assertFalse(SacaCloudPush.isDebugMode());
		SacaCloudPush.setDebugMode(true);
		assertTrue(SacaCloudPush.isDebugMode());
	}
}
