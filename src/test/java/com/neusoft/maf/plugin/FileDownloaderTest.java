/*
 * Tests the FileDownloader plugin, which downloads an APK into download/ on external storage and
 * then starts the package installer. It shows a progress dialog that can hand the transfer over to
 * a notification. Downloads run off the UI thread, so until() alternates idling the main looper
 * with polling a condition and fails after fifteen seconds. Sources are StubServer on port 8082,
 * whose agiledroid.apk matches stubs/files/agiledroid.apk, or local JDK servers that slow or pause
 * the body so the test can act mid-transfer. launch stores each new MainActivity in activity for
 * the later checks on started activities and notifications.
 */
package com.neusoft.maf.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String APK = "application/vnd.android.package-archive";
	private MainActivity activity;

	private CordovaWebView launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (CordovaWebView) activity.findViewById(R.id.mainWebview);
	}

	/**
	 * The condition is checked after each idle, so UI work already posted, such as dismissing the
	 * dialog, has run by then. The assert fires only once fifteen seconds have passed.
	 */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void updateDownloadsFromTheServerAndAsksToInstall() throws Exception {
		StubServer.start();
		CordovaWebView view = launch();
		Bridge.exec(view, "FileDownloader", "getUpdateUrl", "[]");
		// Index 3 of the parsed callback is the message array, and the URL is its first element.
		String url = Bridge.callback(view).getJSONArray(3).getString(0);
		assertEquals("http://127.0.0.1:8082/agiledroid/files/agiledroid.apk", url);

		Bridge.exec(view, "FileDownloader", "update", "[\"" + url + "\"]");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.downloader_message), shadowOf(dialog).getMessage());
		// The download is done when the installer has been started and the progress dialog has
		// closed.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null && !dialog.isShowing());
		Intent install = shadowOf(activity).getNextStartedActivity();
		File saved = new File(Environment.getExternalStorageDirectory(), "download/agiledroid.apk");
		// The file is saved under download/ with the URL's last path segment as its name. The
		// installer intent carries its file URI and the APK MIME type.
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals(APK, install.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/agiledroid.apk")), Files.readAllBytes(saved.toPath()));
	}

	/** Starts the update of the file, and once it has begun moves it to the notification ("background"). */
	private CordovaWebView updateInBackground(HttpServer server, File part) throws InterruptedException {
		CordovaWebView view = launch();
		Bridge.exec(view, "FileDownloader", "update", "[\"http://127.0.0.1:" + server.getAddress().getPort() + "/" + part.getName() + "\"]");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waiting for the partial file to grow makes sure the transfer has begun before the
		// negative button moves it to the background.
		until(() -> part.length() > 0);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		return view;
	}

	@Test
	public void backgroundDownloadMovesToTheNotificationAndCancelRemovesThePartialFile() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Daemon threads keep a handler that is still writing from holding the JVM open after the
		// test.
		slow.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		slow.createContext("/big.apk", exchange -> {
			// 16 MiB is announced but sent as 8 KiB every 20 ms, which would take about 41 s. The
			// transfer is therefore still running at cancel, and the write failure that follows
			// just ends the handler.
			exchange.sendResponseHeaders(200, 1 << 24);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 2048; i++) {
					out.write(new byte[8192]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception stopped) {
			}
		});
		slow.start();
		try {
			File part = new File(Environment.getExternalStorageDirectory(), "download/big.apk");
			CordovaWebView view = updateInBackground(slow, part);
			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the layout resource id, and its content view uses that same
			// layout.
			android.app.Notification shown = shadowOf(nm).getNotification(R.layout.custom_notification_layout);
			assertEquals(R.layout.custom_notification_layout, shown.contentView.getLayoutId());

			Bridge.exec(view, "FileDownloader", "cancelDownload", "[]");
			// Cancelling deletes the partial file and removes the notification, and no installer
			// is started.
			until(() -> !part.exists() && shadowOf(nm).size() == 0);
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void backgroundDownloadThatFinishesLeavesNoNotification() throws Exception {
		CountDownLatch background = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			// 1 MiB is announced. The handler sends the first 64 KiB, then waits on the latch so
			// the test can move the download to the background before the remaining 960 KiB
			// follow.
			exchange.sendResponseHeaders(200, 1 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 16]);
				out.flush();
				background.await();
				out.write(new byte[(1 << 20) - (1 << 16)]);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		try {
			File part = new File(Environment.getExternalStorageDirectory(), "download/app.apk");
			updateInBackground(server, part);
			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).size());
			background.countDown();
			// the download ends and asks the installer while the UI thread is behind with its progress updates
			for (long end = System.currentTimeMillis() + 15000; shadowOf(activity).peekNextStartedActivity() == null; Thread.sleep(20)) {
				assertTrue("timed out", System.currentTimeMillis() < end);
			}
			Thread.sleep(100); // and its thread ends
			// Only now do the queued progress updates run. After them no notification is left, and
			// the file has its full 1 MiB.
			until(() -> shadowOf(nm).size() == 0);
			assertEquals(1 << 20, part.length());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void badAddressOrMissingFileShowsTheMessageAndClosesTheDialog() throws Exception {
		StubServer.start();
		// A space in the path gives the malformed-URL message and a file missing on the server
		// gives the general error. Both close the dialog and start no installer.
		String[][] cases = {{"http://127.0.0.1:8082/agiledroid/files/no such.apk", "downloader_malformedURL"},
				{"http://127.0.0.1:8082/agiledroid/files/missing.apk", "downloader_exception"}};
		for (String[] c : cases) {
			CordovaWebView view = launch();
			Bridge.exec(view, "FileDownloader", "update", "[\"" + c[0] + "\"]");
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Messages are looked up by resource name, so the check follows the strings' current
			// text.
			String message = ResourceUtil.getText(activity, c[1]);
			until(() -> message.equals(ShadowToast.getTextOfLatestToast()) && !dialog.isShowing());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void updateFromTheBridgeThreadAndCancelWithNoDownloadOnScreen() throws Exception {
		StubServer.start();
		CordovaWebView view = launch();
		Bridge.exec(view, "FileDownloader", "cancelDownload", "[]"); // no update yet
		// An update started off the UI thread still shows its dialog and completes. cancelDownload
		// before any update and after it has finished does not change the outcome.
		Bridge.execOffUi(view, "FileDownloader", "update", "[\"http://127.0.0.1:8082/agiledroid/files/agiledroid.apk\"]");
		until(() -> shadowOf(activity).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
		Bridge.exec(view, "FileDownloader", "cancelDownload", "[]"); // dialog closed, no notification shown
		assertEquals(APK, shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void installApkStartsTheInstallerForApkFilesOnly() throws Exception {
		CordovaWebView view = launch();
		// An empty directory places the file at the external storage root. A name that does not
		// end in .apk starts nothing.
		Bridge.exec(view, "FileDownloader", "installApk", "[\"\",\"app.apk\"]");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "app.apk")), install.getData());
		Bridge.exec(view, "FileDownloader", "installApk", "[\"/data/x\",\"notes.txt\"]");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
