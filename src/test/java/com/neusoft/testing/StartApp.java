/*
 * Starts the stub server and the Host, launches MainActivity through Robolectric, then lets the
 * host run until the server holds at least one app token or 30 s pass. After the splash time it
 * prints the main web view's last loaded URL, the object registered as the "aigledroid" JavaScript
 * interface, what its getCloudPushInfo returns, and every token the server received.
 */
package com.neusoft.testing;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start (run only by the README's start command): the stub server on 127.0.0.1:8082, then the
 * app launched from its launcher activity as Android would, with the host doing its part until
 * the push registration has reached the app server. Prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		Host.boot();
		// setup() takes the activity through create, start, postCreate, resume and visible, so
		// MainActivity is in the state it reaches after a real launch.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The flag records whether a token arrived within the 30 s; it is only used for the
		// message printed below, and the assertion reads the tokens again.
		boolean registered = Host.runUntil(() -> !server.appTokens().isEmpty(), 30000);
		Host.advance(Duration.ofSeconds(3)); // the splash screen's time
		WebView web = activity.findViewById(R.id.mainWebview);
		// A null result means no object was registered under this name in the web view.
		Object js = shadowOf(web).getJavascriptInterface("aigledroid");
		System.out.println("== app started: " + activity.getClass().getName());
		System.out.println("page in the main web view: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("JavaScript interface 'aigledroid': " + (js == null ? "missing" : js.getClass().getName()));
		if (js != null) { // what the page's script gets from aigledroid.getCloudPushInfo()
			// Called by reflection because only Object is known here; a missing method throws and
			// fails the test.
			System.out.println("aigledroid.getCloudPushInfo() = " + js.getClass().getMethod("getCloudPushInfo").invoke(js));
		}
		// Keys are the device tokens and values the app ids, as the message prints them.
		for (Map.Entry<String, String> e : server.appTokens().entrySet()) {
			System.out.println("app server received device token " + e.getKey() + " (appid " + e.getValue() + ")");
		}
		if (!registered) {
			System.out.println("push registration did not reach the app server within 30 s");
		}
		Host.stopAll();
		// Placed after stopAll, so the host is stopped before a missing token fails the test.
		assertFalse("no device token reached the app server", server.appTokens().isEmpty());
	}
}
