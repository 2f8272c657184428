/*
 * Exercises the PushNotification plugin end to end: JS calls go in through the bridge, push
 * messages arrive as simulated broadcasts, and the results are read from the page's callbacks, the
 * "jpush" shared preferences and toasts. The main test registers one kept message callback, stops
 * and resumes push, and sets tags and aliases. Each valid and invalid case is checked against the
 * stored preferences or the latest toast. The second test shows that a page starting to load
 * replaces the old callback, so the new page's registration is answered and receives later
 * messages.
 */
package com.neusoft.maf.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/**
	 * Imitates a received push message with the title given, the fixed body "body" and a JSON
	 * extras string. It then idles the main looper so the receiver runs and its JS reaches the web
	 * view before the caller inspects it.
	 */
	private static void push(Context context, String title) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.neusoft.maf")
				.putExtra(JPushInterface.EXTRA_TITLE, title).putExtra(JPushInterface.EXTRA_MESSAGE, "body")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"k\":1}");
		context.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushSwitchTagsAliasAndMessagesReachThePage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebView view = (CordovaWebView) activity.findViewById(R.id.mainWebview);
		SharedPreferences jpush = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);

		// Cordova's callback array carries the id at index 0, the success flag at 1, the arguments
		// at 3 and keepCallback at 4; a kept callback lets later messages reuse the same id.
		String callbackId = Bridge.exec(view, "PushNotification", "registerMsgCallback", "[]");
		JSONArray kept = Bridge.callback(view);
		assertEquals(callbackId, kept.getString(0));
		assertTrue(kept.getBoolean(4));
		// A second registration on the same page produces no new JS, so the last callback is still
		// the first registration's answer.
		Bridge.exec(view, "PushNotification", "registerMsgCallback", "[]"); // only once: no answer
		assertEquals(callbackId, Bridge.callback(view).getString(0));

		push(activity, "hello");
		JSONArray msg = Bridge.callback(view);
		assertEquals(callbackId, msg.getString(0));
		assertTrue(msg.getBoolean(4));
		// The message arrives as the first argument, an object with title, msg and extras, where
		// extras stays the raw JSON string that was pushed.
		JSONObject body = msg.getJSONArray(3).getJSONObject(0);
		assertEquals("hello", body.getString("title"));
		assertEquals("body", body.getString("msg"));
		assertEquals("{\"k\":1}", body.getString("extras"));

		// Stopping is persisted as "stopped" in the preferences. A push after the stop sends
		// nothing, so the stop call's own answer remains the last callback.
		String stopId = Bridge.exec(view, "PushNotification", "stopPush", "[]");
		assertTrue(jpush.getBoolean("stopped", false));
		assertEquals(stopId, Bridge.callback(view).getString(0));
		push(activity, "after stop");
		assertEquals(stopId, Bridge.callback(view).getString(0));
		Bridge.exec(view, "PushNotification", "resumePush", "[]");
		assertFalse(jpush.getBoolean("stopped", true));

		// Tags are split on commas; "bad tag" with its space is dropped, while Chinese characters
		// and an underscore are accepted, leaving two tags.
		Bridge.exec(view, "PushNotification", "registerTags", "[\"vip,bad tag,北京_1\"]");
		assertEquals(new HashSet<String>(Arrays.asList("vip", "北京_1")), jpush.getStringSet("tags", null));
		// When every tag is invalid, a hint toast is shown; when the string is empty, a different
		// hint is shown.
		Bridge.exec(view, "PushNotification", "registerTags", "[\"a b,c!\"]");
		assertEquals(activity.getString(R.string.push_tag_hint), ShadowToast.getTextOfLatestToast());
		Bridge.exec(view, "PushNotification", "registerTags", "[\"\"]");
		assertEquals(activity.getString(R.string.push_tag_null_hint), ShadowToast.getTextOfLatestToast());

		// Issued from another thread, the toast only appears after the main looper is idled,
		// showing the plugin posts its UI work to the main thread.
		Bridge.execOffUi(view, "PushNotification", "registerAlias", "[\"no way\"]"); // from the bridge's thread, as Cordova calls
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.push_alias_hint), ShadowToast.getTextOfLatestToast());
		// The rejected alias with a space is not stored, while "user-7" is.
		assertNull(jpush.getString("alias", null));
		Bridge.exec(view, "PushNotification", "registerAlias", "[\"user-7\"]");
		assertEquals("user-7", jpush.getString("alias", null));
	}

	@Test
	public void aNewPageRegistersItsOwnCallback() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebView view = (CordovaWebView) activity.findViewById(R.id.mainWebview);
		Bridge.exec(view, "PushNotification", "registerMsgCallback", "[]");
		String page = "file:///android_asset/www/views/pages.html";
		view.loadUrl(page);
		// Calling onPageStarted by hand imitates navigation to a new page, which makes the plugin
		// forget the earlier registration.
		shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
		// Unlike the repeat call in the other test, this registration is answered because the page
		// has changed.
		String callbackId = Bridge.exec(view, "PushNotification", "registerMsgCallback", "[]");
		assertEquals(callbackId, Bridge.callback(view).getString(0));
		push(activity, "next");
		assertEquals(callbackId, Bridge.callback(view).getString(0));
		// callback(view) reads the last callback again, so the title comes from the same message
		// answer checked just above.
		assertEquals("next", Bridge.callback(view).getJSONArray(3).getJSONObject(0).getString("title"));
	}
}
