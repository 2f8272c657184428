/*
 * Stands in for the page's JavaScript in Cordova tests. exec calls the native bridge object that
 * the web view exposes, then pumps the main looper until the activity's thread pool is idle.
 * lastJs and callback read back what native code last sent to the page as a javascript: URL, and
 * execOffUi makes the same call from a separate thread.
 */
package com.neusoft.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/** Plays the page's JavaScript side of the plugin bridge. */
public final class Bridge {
	/**
	 * Shared by both exec methods and never reset, so ids stay unique across tests in one JVM; the
	 * first exec on service X gets the id X1.
	 */
	private static int callbackId;

	private Bridge() {
	}

	/**
	 * Calls {@code _cordovaNative.exec(service, action, id, jsonArgs)} as cordova.exec does, then runs
	 * the main looper until the activity's thread pool is idle (at most 5 s).
	 *
	 * @return the callback id used
	 */
	public static String exec(CordovaWebView view, String service, String action, String jsonArgs) {
		ExposedJsApi api = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
		String id = service + (++callbackId);
		api.exec(service, action, id, jsonArgs);
		ExecutorService pool = cordova(view).getThreadPool();
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// A pool that is not a ThreadPoolExecutor can't report its active tasks, so it gets a
			// single looper pass.
			if (!(pool instanceof ThreadPoolExecutor) || ((ThreadPoolExecutor) pool).getActiveCount() == 0) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		} while (System.currentTimeMillis() < end);
		// A last pass delivers what the final worker posted to the main thread after the loop saw
		// the pool idle.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** Calls the bridge from a thread of its own, as real Cordova does (not the UI thread), and waits for the call to return. */
	public static void execOffUi(CordovaWebView view, String service, String action, String jsonArgs) throws InterruptedException {
		ExposedJsApi api = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
		Thread bridge = new Thread(() -> api.exec(service, action, service + (++callbackId), jsonArgs));
		bridge.start();
		bridge.join();
	}

	/** The last {@code javascript:} URL the view loaded, without the prefix; null if the last URL was a page. */
	public static String lastJs(CordovaWebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		return url != null && url.startsWith("javascript:") ? url.substring("javascript:".length()) : null;
	}

	/** The arguments of the last callbackFromNative sent to the page: [id, success, status, [message], keep]. */
	public static JSONArray callback(CordovaWebView view) throws JSONException {
		String js = lastJs(view);
		String start = "cordova.callbackFromNative(";
		if (js == null || !js.startsWith(start)) {
			throw new AssertionError("no callback sent: " + js);
		}
		// Drops the prefix and the last parenthesis and wraps the rest in brackets, so the call's
		// argument list parses as one JSON array.
		return new JSONArray("[" + js.substring(start.length(), js.lastIndexOf(')')) + "]");
	}

	private static CordovaInterface cordova(CordovaWebView view) {
		Context context = view.getContext();
		// Walks the ContextWrapper base contexts until it reaches the one that implements
		// CordovaInterface.
		while (!(context instanceof CordovaInterface)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (CordovaInterface) context;
	}
}
