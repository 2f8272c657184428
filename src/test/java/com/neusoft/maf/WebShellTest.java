/*
 * Exercises the Cordova web shell under Robolectric from launch to plugin calls. It covers
 * MainActivity and PagesActivity page loading, the splash dialog, the object exposed to pages as
 * "aigledroid", and push taps routed into page script. It also covers the plugin list in
 * config.xml, the plugin error statuses, and the widget launcher with its own splash, spinner and
 * slide menu. As used here, Bridge.exec issues a plugin call as page script would and returns its
 * callback id, and Bridge.lastJs gives the latest script sent to a view. callback rebuilds the
 * exact script returned to the page, so results are compared as whole strings.
 */
package com.neusoft.maf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.service.BasicJavaScriptObj;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.agiledroid.ui.PagesActivity;
import com.neusoft.maf.widgets.Constants;
import com.neusoft.maf.widgets.WidgetLauncherActivity;
import com.neusoft.saca.cloudpush.sdk.CloudPushManager;
import com.neusoft.testing.Bridge;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
	private static final String MAIN = "file:///android_asset/www/main.html";

	private static CordovaWebView main(MAFDroidGap activity) {
		return (CordovaWebView) activity.findViewById(R.id.mainWebview);
	}

	private static String callback(String id, boolean ok, int status, String message, boolean keep) {
		// The result has the callbackFromNative form. For example, ("5", true, 1, "false", false)
		// gives cordova.callbackFromNative('5',true,1,[false],false);
		return "cordova.callbackFromNative('" + id + "'," + ok + "," + status + ",[" + message + "]," + keep + ");";
	}

	private static Intent push(String type, String id) {
		return new Intent(MainActivity.MESSAGE_RECEIVED_ACTION).putExtra(MainActivity.KEY_TYPE, type).putExtra(MainActivity.KEY_ID, id);
	}

	/**
	 * The probe intent carries the "com.neusoft.maf" category. A receiver therefore counts as
	 * listening only if its filter lists that category as well as the action.
	 */
	private static boolean listening(String action) {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).hasReceiverForIntent(new Intent(action).addCategory("com.neusoft.maf"));
	}

	@Test
	public void launchShowsTheSplashThenTheMainPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		CordovaWebView view = main(activity);
		// The splash is a dialog whose content view's first child has the splash drawable as its
		// background.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		View root = splash.findViewById(android.R.id.content);
		BitmapDrawable background = (BitmapDrawable) ((ViewGroup) root).getChildAt(0).getBackground();
		assertEquals(R.drawable.splash, shadowOf(background).getCreatedFromResId());
		// The main page loads at once behind the splash, with JavaScript enabled and the page
		// object bound under "aigledroid".
		assertEquals(MAIN, shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertSame(activity.getJavaScriptObj(), shadowOf(view).getJavascriptInterface("aigledroid"));
		// Launch also starts the cloud push service and registers the push receiver.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CloudPushManager.class.getName(), service.getComponent().getClassName());
		assertTrue(listening(MainActivity.MESSAGE_RECEIVED_ACTION));

		// After three seconds of main-looper time the splash is gone. Destroying the activity then
		// unregisters the push receiver.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(splash.isShowing());
		controller.pause().stop().destroy();
		assertFalse(listening(MainActivity.MESSAGE_RECEIVED_ACTION));
	}

	@Test
	public void pushTapByBroadcastOrNewIntentChangesThePage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		CordovaWebView view = main(controller.get());
		// A push tap arrives either as a broadcast while the activity runs or as a new intent. In
		// both cases the type and id reach cloudPushChangePage as quoted JavaScript strings.
		RuntimeEnvironment.getApplication().sendBroadcast(push("news", "12"));
		ShadowLooper.idleMainLooper();
		assertEquals("cloudPushChangePage(\"news\", \"12\")", Bridge.lastJs(view));

		controller.newIntent(push("notice", "a\"b"));
		// A quote inside the id is escaped, so a"b is passed as "a\"b".
		assertEquals("cloudPushChangePage(\"notice\", \"a\\\"b\")", Bridge.lastJs(view));
	}

	@Test
	public void pushWithAnEmptyExtraOnlyLogs() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Neither the broadcast with an empty id nor the intent without a type changes the page.
		// The last loaded URL is still main.html.
		RuntimeEnvironment.getApplication().sendBroadcast(push("news", ""));
		ShadowLooper.idleMainLooper();
		controller.newIntent(push(null, "12"));
		assertEquals(MAIN, shadowOf(main(controller.get())).getLastLoadedUrl());
	}

	@Test
	public void pageObjectGivesCloudPushInfoAndRunsScripts() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebView view = main(activity);
		BasicJavaScriptObj page = (BasicJavaScriptObj) shadowOf(view).getJavascriptInterface("aigledroid");
		// getCloudPushInfo returns JSON. Its appid comes from the APPKEY meta-data, which flag 128
		// (PackageManager.GET_META_DATA) loads. It also holds a token key whose value is not
		// checked and a non-empty udid.
		JSONObject info = new JSONObject(page.getCloudPushInfo());
		String appKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128).metaData.getString("APPKEY");
		assertEquals(appKey, info.getString("appid"));
		assertTrue(info.has("token"));
		assertTrue(info.getString("udid").length() > 0);

		// callJavaScript passes its argument unchanged to the main web view.
		page.callJavaScript("show(1);");
		assertEquals("show(1);", Bridge.lastJs(view));
	}

	@Test
	public void pagesActivityOpensTheNamedPage() {
		Intent intent = new Intent().putExtra("topage", "detail").putExtra("DATAKEY", "7 &#");
		PagesActivity activity = Robolectric.buildActivity(PagesActivity.class, intent).setup().get();
		// The page name and the DATAKEY value go into the pages.html query as topage and value.
		// The value is percent-encoded, so "7 &#" becomes 7%20%26%23.
		assertEquals("file:///android_asset/www/views/pages.html?topage=detail&value=7%20%26%23", shadowOf(main(activity)).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pagesActivityWithoutAPageNameFinishes() {
		// A whitespace-only page name finishes the activity with a toast and loads no URL.
		PagesActivity activity = Robolectric.buildActivity(PagesActivity.class, new Intent().putExtra("topage", " ")).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("系统错误，未指定页面", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main(activity)).getLastLoadedUrl());
	}

	@Test
	public void everyRegisteredPluginIsReachable() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Walks config.xml. Each plugin's name must equal the segment after the last dot of its
		// class value, so a value ending ".SlideMenu" needs the name SlideMenu.
		XmlResourceParser xml = activity.getResources().getXml(R.xml.config);
		int plugins = 0;
		for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
				String service = xml.getAttributeValue(null, "name");
				assertEquals(service, xml.getAttributeValue(null, "value").replaceAll(".*\\.", ""));
				// An unknown action must not return status 2, which the next test shows means the
				// class was not found. Other error statuses are allowed, so this only proves the
				// class can be reached.
				String id = Bridge.exec(main(activity), service, "noSuchAction", "[]");
				String js = Bridge.lastJs(main(activity));
				assertFalse(service, js != null && js.startsWith("cordova.callbackFromNative('" + id + "',false,2,"));
				plugins++;
			}
		}
		// Thirteen plugins are registered, so adding or removing one means changing this count.
		assertEquals(13, plugins);
	}

	@Test
	public void unknownServiceActionOrBadArgumentsAreErrors() {
		CordovaWebView view = main(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Status 2 means an unknown service and 7 an unknown action of a known service. Status 8
		// means missing arguments or an argument string that is not valid JSON.
		String id = Bridge.exec(view, "Nothing", "open", "[]");
		assertEquals(callback(id, false, 2, "\"Class not found\"", false), Bridge.lastJs(view));
		id = Bridge.exec(view, "SlideMenu", "fly", "[]");
		assertEquals(callback(id, false, 7, "\"Invalid action\"", false), Bridge.lastJs(view));
		id = Bridge.exec(view, "SlideMenu", "invokeMethod", "[]");
		assertTrue(Bridge.lastJs(view).startsWith("cordova.callbackFromNative('" + id + "',false,8,"));
		id = Bridge.exec(view, "SlideMenu", "open", "{");
		assertTrue(Bridge.lastJs(view).startsWith("cordova.callbackFromNative('" + id + "',false,8,"));
	}

	@Test
	public void pluginsHearPageLoadsAndActivityDestroy() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// registerMsgCallback registers a message receiver. It is unregistered either by a page
		// load after the first or by destroying the activity.
		Bridge.exec(main(first), "PushNotification", "registerMsgCallback", "[]");
		assertTrue(listening(JPushInterface.ACTION_MESSAGE_RECEIVED));
		shadowOf(main(first)).performSuccessfulPageLoadClientCallbacks();
		main(first).loadUrl("file:///android_asset/www/views/pages.html?topage=a");
		ShadowLooper.idleMainLooper();
		assertFalse(listening(JPushInterface.ACTION_MESSAGE_RECEIVED));

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		Bridge.exec(main(second.get()), "PushNotification", "registerMsgCallback", "[]");
		assertTrue(listening(JPushInterface.ACTION_MESSAGE_RECEIVED));
		second.pause().stop().destroy();
		assertFalse(listening(JPushInterface.ACTION_MESSAGE_RECEIVED));
	}

	private static ActivityController<WidgetLauncherActivity> widget() {
		// The splash extra is a path into the source tree resolved against the working directory,
		// so the test must run from the module directory.
		Intent intent = new Intent().putExtra(Constants.Extra.WIDGET_INDEX_URL, "file:///w/index.html")
				.putExtra(Constants.Extra.WIDGET_SLIDEMENU_URL, "file:///w/menu.html")
				.putExtra(Constants.Extra.WIDGET_SPLASHSCREEN_URL, new File("src/main/res/drawable/splash.png").getAbsolutePath())
				.putExtra(Constants.Extra.WIDGET_SPLASHSCREEN_TIMEOUT, 2000)
				.putExtra(Constants.Extra.WIDGET_LOADING_DIALOG, "Wait,Loading");
		return Robolectric.buildActivity(WidgetLauncherActivity.class, intent).setup();
	}

	@Test
	public void widgetLauncherSetsPropertiesAndShowsItsOwnSplashAndTheLoadingSpinner() {
		WidgetLauncherActivity activity = widget().get();
		ShadowLooper.idleMainLooper();
		// The launcher sets the splashscreen property to 0 and shows its own splash dialog
		// instead. A property that was never set returns the given default.
		assertEquals(0, activity.getIntegerProperty("splashscreen", -1));
		assertEquals(-1, activity.getIntegerProperty("nothing", -1));
		assertEquals("Wait,Loading", activity.getIntent().getStringExtra("loadingDialog"));
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		assertTrue(splash.isShowing());
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The loading-dialog extra is split at its comma, so "Wait,Loading" gives the title "Wait"
		// and the message "Loading".
		assertEquals("Wait", shadowOf(spinner).getTitle().toString());
		assertEquals("Loading", shadowOf(spinner).getMessage().toString());
		CordovaWebView view = main(activity);
		assertEquals("file:///w/index.html", shadowOf(view).getLastLoadedUrl());
		// The widget's 2000 ms timeout dismisses its splash. The spinner stays until
		// onPageFinished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(splash.isShowing());
		assertTrue(spinner.isShowing()); // until the page has finished
		shadowOf(view).getWebViewClient().onPageFinished(view, "file:///w/index.html");
		assertFalse(spinner.isShowing());
		// no loadingDialog: no spinner
		Robolectric.buildActivity(WidgetLauncherActivity.class, new Intent().putExtra(Constants.Extra.WIDGET_INDEX_URL, "file:///w/index.html")).setup();
		// Without the loading-dialog extra no new dialog is shown, so the latest dialog is still
		// the earlier spinner.
		assertSame(spinner, ShadowDialog.getLatestDialog());
	}

	@Test
	public void slideMenuOpensClosesTogglesLocksAndRunsScripts() {
		WidgetLauncherActivity activity = widget().get();
		CordovaWebView view = main(activity);
		CordovaWebView menu = (CordovaWebView) activity.findViewById(R.id.slideWebview);
		assertEquals("file:///w/menu.html", shadowOf(menu).getLastLoadedUrl());
		// Each row is an action followed by the isOpen result it should give. While the menu is
		// disabled, open and toggle leave it closed, and enable brings them back.
		String[][] steps = { { "open", "true" }, { "close", "false" }, { "toggle", "true" }, { "toggle", "false" },
				{ "disable", "false" }, { "open", "false" }, { "toggle", "false" }, { "enable", "false" }, { "open", "true" } };
		for (String[] step : steps) {
			Bridge.exec(view, "SlideMenu", step[0], "[]");
			String id = Bridge.exec(view, "SlideMenu", "isOpen", "[]");
			assertEquals(step[0], callback(id, true, 1, step[1], false), Bridge.lastJs(view));
		}
		// The menu layout is visible after the final open.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());

		// The second argument picks the target view: 0 runs the script in the menu web view and 1
		// in the main one.
		Bridge.exec(view, "SlideMenu", "invokeMethod", "[\"left()\",0]");
		assertEquals("left()", Bridge.lastJs(menu));
		Bridge.exec(view, "SlideMenu", "invokeMethod", "[\"main()\",1]");
		assertEquals("main()", Bridge.lastJs(view));
	}

	@Test
	public void withoutAMenuPageTheMenuStaysClosed() {
		// MainActivity loads no menu page, so open has no effect and isOpen stays false.
		CordovaWebView view = main(Robolectric.buildActivity(MainActivity.class).setup().get());
		Bridge.exec(view, "SlideMenu", "open", "[]");
		String id = Bridge.exec(view, "SlideMenu", "isOpen", "[]");
		assertEquals(callback(id, true, 1, "false", false), Bridge.lastJs(view));
	}
}
