/*
 * Checks several small UI-facing plugins against a freshly set-up MainActivity, each invoked
 * through the bridge. It covers loading and progress dialogs, including calls made from another
 * thread, which must take effect in call order. It also covers device settings and queries,
 * status-bar notifications keyed by tag, and opening documents. For documents, the test registers
 * fake viewer and market activities in the package manager to choose between opening a viewer
 * directly and offering a hint dialog.
 */
package com.neusoft.maf.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;

import java.io.File;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiPluginsTest {
	private MainActivity activity;
	private CordovaWebView view;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (CordovaWebView) activity.findViewById(R.id.mainWebview);
	}

	@Test
	public void notificationShowsLoadingAndProgress() throws Exception {
		Bridge.exec(view, "Notification", "showLoading", "[\"T\",\"loading\"]");
		// Index 1 of the callback array is Cordova's success flag.
		assertTrue(Bridge.callback(view).getBoolean(1));
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertFalse(shadowOf(loading).isCancelable());
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(loading.isShowing());

		// A null title is accepted, and the dialog still shows.
		Bridge.exec(view, "Notification", "showLoading", "[null,\"no title\"]");
		Dialog untitled = ShadowDialog.getLatestDialog();
		assertTrue(untitled.isShowing());
		Bridge.exec(view, "Notification", "hideLoading", "[]");
		assertFalse(untitled.isShowing());

		Bridge.exec(view, "Notification", "showProgress", "[\"P\",\"copying\"]");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The value is applied to the progress dialog opened by the previous call.
		Bridge.exec(view, "Notification", "setProgressValue", "[42]");
		assertEquals(42, progress.getProgress());
		Bridge.exec(view, "Notification", "hideProgress", "[]");
		assertFalse(progress.isShowing());

		// An unknown action is still answered, to its own callback id, with failure.
		String id = Bridge.exec(view, "Notification", "nothing", "[]");
		assertEquals(id, Bridge.callback(view).getString(0));
		assertFalse(Bridge.callback(view).getBoolean(1));
	}

	@Test
	public void notificationCallsFromTheBridgeThreadKeepTheirOrder() throws Exception {
		// Five calls are queued from the bridge thread before the looper runs. If they were
		// reordered, setProgressValue could reach the progress dialog before showProgress created
		// it, and its value would not be 42.
		for (String[] call : new String[][] {{"showLoading", "[\"T\",\"a\"]"}, {"showLoading", "[\"T\",\"b\"]"}, {"hideLoading", "[]"},
				{"showProgress", "[\"P\",\"c\"]"}, {"setProgressValue", "[42]"}}) {
			Bridge.execOffUi(view, "Notification", call[0], call[1]);
		}
		ShadowLooper.idleMainLooper();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 1);
		assertEquals(42, progress.getProgress());
		// The two entries before the progress dialog are the loading dialogs "a" and "b"; after
		// hideLoading, neither may still be showing.
		assertFalse(shown.get(shown.size() - 2).isShowing() || shown.get(shown.size() - 3).isShowing());
		Bridge.execOffUi(view, "Notification", "hideProgress", "[]");
		// A hide, show, hide sequence must end with no dialog showing, including the one opened in
		// the middle.
		Bridge.execOffUi(view, "Notification", "showProgress", "[\"P\",\"d\"]");
		Bridge.execOffUi(view, "Notification", "hideProgress", "[]");
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing() || ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deviceOrientationVersionGpsSettingsAndDownloadPath() throws Exception {
		// Each pair is a plugin code and the requested orientation expected for it. Codes 0, 8 and
		// 9 equal their ActivityInfo constants, but 3 maps to SCREEN_ORIENTATION_PORTRAIT, which
		// is 1, so the plugin translates its codes rather than passing them through.
		int[][] cases = {{0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {8, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
				{9, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}, {3, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
		for (int[] c : cases) {
			Bridge.exec(view, "Device", "setOrientation", "[" + c[0] + "]");
			assertEquals(c[1], activity.getRequestedOrientation());
		}

		Bridge.exec(view, "Device", "getVersion", "[]");
		// The version object comes from the test build's versionCode 1 and versionName "1.0".
		assertEquals("{\"versionCode\":1,\"versionName\":\"1.0\"}", Bridge.callback(view).getJSONArray(3).get(0).toString());

		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Bridge.exec(view, "Device", "isGPSOpen", "[]");
		assertEquals(true, Bridge.callback(view).getJSONArray(3).get(0));

		Bridge.exec(view, "Device", "configGPS", "[]");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		Bridge.exec(view, "Device", "configNetwork", "[]");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Bridge.exec(view, "Device", "getDownloadPath", "[]");
		// The returned download path must already exist as a directory.
		assertTrue(new File(Bridge.callback(view).getJSONArray(3).getString(0)).isDirectory());
	}

	@Test
	public void statusBarNotificationPostsAndClears() throws Exception {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Bridge.exec(view, "StatusBarNotification", "notify", "[\"n1\",\"Title\",\"Text\",\"\"]");
		assertTrue(Bridge.callback(view).getBoolean(1));
		// Notifications are posted with the tag's hashCode as their id, which is how they are
		// looked up here.
		android.app.Notification n = shadowOf(nm).getNotification("n1".hashCode());
		assertEquals(R.drawable.notification, n.icon);
		assertTrue((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("Title", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("n1", tap.getStringExtra("notificationTag"));

		// With a non-empty fourth argument ("2"), the notification is posted without
		// FLAG_AUTO_CANCEL, as the later check shows.
		Bridge.exec(view, "StatusBarNotification", "notify", "[\"n2\",\"Two\",\"Text\",\"2\"]");
		assertEquals("n2", shadowOf(shadowOf(nm).getNotification("n2".hashCode()).contentIntent).getSavedIntent().getStringExtra("notificationTag"));
		// clearNotify removes only the notification for the given tag, leaving "n2" in place until
		// clearAllNotify.
		Bridge.exec(view, "StatusBarNotification", "clearNotify", "[\"n1\"]");
		assertNull(shadowOf(nm).getNotification("n1".hashCode()));
		assertEquals(0, shadowOf(nm).getNotification("n2".hashCode()).flags & android.app.Notification.FLAG_AUTO_CANCEL);
		Bridge.exec(view, "StatusBarNotification", "clearAllNotify", "[]");
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Registers a fake activity under a made-up package with the given filter. CATEGORY_DEFAULT is
	 * added because startActivity only resolves implicit intents to activities that declare it.
	 */
	private void handle(String component, IntentFilter filter) {
		ComponentName name = new ComponentName("com.example.viewer", component);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	@Test
	public void documentsReaderOpensViewerOrOffersOne() throws Exception {
		// no viewer: the hint dialog, whose OK opens the fallback address while no market app is there
		Bridge.exec(view, "DocumentsReader", "showDOC", "[\"file:///sdcard/a.doc\"]");
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.reader_title), shadowOf(hint).getTitle());
		assertEquals(activity.getString(R.string.reader_content), shadowOf(hint).getMessage());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With neither a viewer nor a market app installed, the dialog's OK button opens a fixed
		// fallback web address.
		assertEquals("http://www.dwz.cn/a0ZEA", shadowOf(activity).getNextStartedActivity().getDataString());

		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		handle("Market", market);
		// Once an activity handles "market" URIs, the same OK button opens a market link instead;
		// a bare path is accepted here just like a file URI.
		Bridge.exec(view, "DocumentsReader", "showExcel", "[\"/sdcard/a.xls\"]");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

		handle("Pdf", IntentFilter.create(Intent.ACTION_VIEW, "application/pdf"));
		// With a PDF viewer present, no dialog is shown: the file URI is opened directly as
		// application/pdf, and its path keeps only "/sdcard/a.pdf".
		Bridge.exec(view, "DocumentsReader", "showPDF", "[\"file:///sdcard/a.pdf\"]");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("/sdcard/a.pdf", open.getData().getPath());
		assertEquals("application/pdf", open.getType());
	}
}
