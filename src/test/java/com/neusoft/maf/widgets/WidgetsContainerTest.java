/*
 * Drives the WidgetsContainer plugin with widget archives built on the fly, then follows install,
 * launch and delete for both web widgets and native widgets. Web widgets are unpacked into
 * files/widgets/<id> and launched in WidgetLauncherActivity. Native widgets go through the system
 * installer and uninstaller, with package broadcasts simulated by the test. Because the plugin
 * works asynchronously, sent() and error() poll the last JS with until() until the expected call
 * appears, then parse it. The remaining tests cover a truncated archive, a repeated native
 * install, and invalid ids and parameters.
 */
package com.neusoft.maf.widgets;

import static com.neusoft.maf.plugin.FileDownloaderTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsContainerTest {
	/**
	 * Prefix of every call the plugin makes into the page's widgetsContainer module.
	 */
	private static final String JS = "cordova.require('maf/widgetsContainer').";
	private MainActivity activity;
	private CordovaWebView view;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (CordovaWebView) activity.findViewById(R.id.mainWebview);
	}

	/** A widget package as the page hands it over: config.xml plus the named files. */
	private String zip(String id, boolean isNative, String... files) throws Exception {
		String config = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<widget xmlns=\"http://www.w3.org/ns/widgets\" id=\"" + id
				+ "\" version=\"1.2\">\n <name>Weather</name>\n <description>Sun &amp; rain</description>\n"
				+ " <author email=\"ann@example.com\" href=\"http://127.0.0.1/\">Ann</author>\n"
				+ " <icon src=\"icon_114.png\"/>\n <icon src=\"icon_144.png\"/>\n <content src=\"index.html\"/>\n"
				+ " <update href=\"http://127.0.0.1:8082/w.zip\" period=\"7\"/>\n"
				+ " <preference name=\"menu\" value=\"menu.html\"/>\n <preference name=\"splashscreen\" value=\"splash.png\"/>\n"
				+ " <preference name=\"timeout\" value=\"2000\"/>\n <preference name=\"loadingDialog\" value=\"Wait,Loading\"/>\n"
				+ " <preference name=\"isNative\" value=\"" + isNative + "\"/>\n</widget>\n";
		File zip = File.createTempFile("widget", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("config.xml"));
			out.write(config.getBytes(StandardCharsets.UTF_8));
			for (String name : files) {
				out.putNextEntry(new ZipEntry(name));
				// The image path is relative, so it resolves only when the tests run from the
				// module's root folder.
				out.write(name.endsWith(".png") ? Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png")) : name.getBytes());
			}
		}
		return zip.getPath();
	}

	/**
	 * Waits until the last JS calls the named module function, then parses its argument as JSON.
	 * For example, "…updateWidgetStatus({…});" yields the text between "updateWidgetStatus(" and
	 * the final ")".
	 */
	private JSONObject sent(String function) throws Exception {
		until(() -> Bridge.lastJs(view).startsWith(JS + function));
		String js = Bridge.lastJs(view);
		return new JSONObject(js.substring(js.indexOf(function) + function.length(), js.lastIndexOf(')')));
	}

	private String error(String callbackId) throws Exception {
		// Waits for a failure callback to this id and returns its first argument, the error
		// message.
		until(() -> Bridge.lastJs(view).startsWith("cordova.callbackFromNative('" + callbackId + "',false,"));
		return Bridge.callback(view).getJSONArray(3).getString(0);
	}

	@Test
	public void installLaunchAndDeleteAWebWidget() throws Exception {
		String zip = zip("w1", false, "index.html", "menu.html", "splash.png");
		Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"" + zip + "\",\"w1\"]");
		JSONObject config = sent("updateWidgetStatus(");
		File folder = new File(activity.getFilesDir(), "widgets/w1");
		assertTrue(new File(folder, "index.html").isFile());
		// A successful install deletes the archive it was given.
		assertFalse(new File(zip).exists());
		assertEquals("w1", config.getString("id"));
		assertEquals("Weather Sun & rain index.html", config.getString("name") + " " + config.getString("desc") + " " + config.getString("content"));
		assertEquals("Ann", config.getJSONObject("author").getString("name"));
		// "icon2" is the second icon in config.xml, turned into an absolute path inside the
		// widget's folder.
		assertEquals(folder + "/icon_144.png", config.getJSONObject("icon").getString("icon2"));
		assertEquals("menu.html", config.getJSONObject("preferences").getString("menu"));

		// The config object the page received is passed back unchanged as the launch parameter.
		Bridge.exec(view, "WidgetsContainer", "launchWidget", "[" + config + "]");
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(WidgetLauncherActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("file://" + folder + "/index.html", launch.getStringExtra(Constants.Extra.WIDGET_INDEX_URL));
		assertEquals("file://" + folder + "/menu.html", launch.getStringExtra(Constants.Extra.WIDGET_SLIDEMENU_URL));
		assertEquals(folder + "/splash.png", launch.getStringExtra(Constants.Extra.WIDGET_SPLASHSCREEN_URL));
		assertEquals(2000, launch.getIntExtra(Constants.Extra.WIDGET_SPLASHSCREEN_TIMEOUT, 0));
		assertEquals("Wait,Loading", launch.getStringExtra(Constants.Extra.WIDGET_LOADING_DIALOG));
		WidgetLauncherActivity widget = Robolectric.buildActivity(WidgetLauncherActivity.class, launch).setup().get();
		assertEquals("file://" + folder + "/index.html", shadowOf((WebView) widget.findViewById(R.id.mainWebview)).getLastLoadedUrl());
		assertEquals("file://" + folder + "/menu.html", shadowOf((WebView) widget.findViewById(R.id.slideWebview)).getLastLoadedUrl());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The last dialog shown is the loadingDialog spinner, so the splash is the one before it.
		Dialog splash = shown.get(shown.size() - 2); // then the loadingDialog spinner
		assertTrue(splash.isShowing());
		assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).getBackground() instanceof BitmapDrawable);
		// Advancing the looper by 2000 ms, the widget's "timeout" preference, must close the
		// splash.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());

		// false marks a web widget: deletion removes the folder and then tells the page to drop
		// the config.
		Bridge.exec(view, "WidgetsContainer", "deleteWidget", "[\"w1\",false]");
		until(() -> Bridge.lastJs(view).equals(JS + "deleteWidgetConfig('w1');"));
		assertFalse(folder.exists());
	}

	@Test
	public void nativeWidgetInstallsLaunchesAndUninstallsThroughTheSystem() throws Exception {
		String id = "com.example.nat";
		// The archive holds an APK named after the id. It is copied to external storage and handed
		// to the installer, and the page hears nothing until the package actually arrives.
		Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"" + zip(id, true, id + ".apk") + "\",\"" + id + "\"]");
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/com.neusoft.maf/" + id + ".apk");
		assertEquals(Uri.fromFile(copy), install.getData());
		assertNull(Bridge.lastJs(view));

		PackageInfo installed = new PackageInfo();
		installed.packageName = id;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		// Faking the install plus a PACKAGE_ADDED broadcast lets the plugin's receiver report the
		// widget's status and delete the copied APK.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + id)));
		assertEquals(id, sent("updateWidgetStatus(").getString("id"));
		assertFalse(copy.exists());
		Bridge.exec(view, "WidgetsContainer", "isInstalled", "[\"" + id + "\"]");
		assertEquals(true, Bridge.callback(view).getJSONArray(3).get(0));
		Bridge.exec(view, "WidgetsContainer", "isInstalled", "[\"com.example.none\"]");
		assertEquals(false, Bridge.callback(view).getJSONArray(3).get(0));

		String nativeParams = "[{\"id\":\"%s\",\"content\":\"\",\"preferences\":{\"isNative\":true}}]";
		// Launching a package that is not installed shows the toast and starts nothing; since the
		// call comes from the bridge thread, the looper must be idled before checking the toast.
		Bridge.execOffUi(view, "WidgetsContainer", "launchWidget", String.format(nativeParams, "com.example.none"));
		ShadowLooper.idleMainLooper();
		assertEquals("目标应用不存在", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The installed package needs an activity with a MAIN/LAUNCHER filter before its launch
		// intent can resolve.
		ComponentName main = new ComponentName(id, id + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		Bridge.exec(view, "WidgetsContainer", "launchWidget", String.format(nativeParams, id));
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

		// true marks a native widget: the plugin asks the system to uninstall it, and the page
		// config is only deleted once PACKAGE_REMOVED arrives.
		Bridge.exec(view, "WidgetsContainer", "deleteWidget", "[\"" + id + "\",true]");
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + id)));
		until(() -> Bridge.lastJs(view).equals(JS + "deleteWidgetConfig('" + id + "');"));
		assertFalse(new File(activity.getFilesDir(), "widgets/" + id).exists());
	}

	@Test
	public void aTruncatedArchiveIsNotInstalled() throws Exception {
		File zip = new File(zip("w2", false, "splash.png"));
		// Cutting off the last 200 bytes removes the end of the archive, so unpacking fails with
		// an IOException and the archive is left in place.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() - 200));
		assertEquals("installWidget: IOException", error(Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"" + zip + "\",\"w2\"]")));
		assertTrue(zip.exists());
	}

	@Test
	public void installingANativeWidgetAgainReplacesItsReceiver() throws Exception {
		String id = "com.example.nat";
		for (int i = 0; i < 2; i++) { // the user leaves the installer the first time
			Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"" + zip(id, true, id + ".apk") + "\",\"" + id + "\"]");
			// getNextStartedActivity consumes the intent, so the second round waits for the second
			// installer launch.
			until(() -> shadowOf(activity).getNextStartedActivity() != null);
		}
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + id));
		// After two installs only one PACKAGE_ADDED receiver remains registered, and it answers
		// once.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(added).size());
		activity.sendBroadcast(added); // the one left answers, and is removed
		assertEquals(id, sent("updateWidgetStatus(").getString("id"));
	}

	@Test
	public void emptyParamsAndEscapingIdsGiveErrors() throws Exception {
		// An empty archive path fails as "invalid params". Ids containing ".." are rejected as
		// "invalid id" for installing and deleting, and so is an empty id when checking
		// installation.
		assertEquals("invalid params", error(Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"\",\"w1\"]")));
		assertEquals("invalid id", error(Bridge.exec(view, "WidgetsContainer", "installWidget", "[\"" + zip("x", false) + "\",\"../x\"]")));
		assertEquals("invalid id", error(Bridge.exec(view, "WidgetsContainer", "deleteWidget", "[\"../../shared_prefs\",false]")));
		assertEquals("invalid id", error(Bridge.exec(view, "WidgetsContainer", "isInstalled", "[\"\"]")));
	}
}
