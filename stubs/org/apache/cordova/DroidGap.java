// Stand-in for Cordova 2.x's org.apache.cordova.DroidGap (not served by any registry): the activity that
// shows a CordovaWebView, a splash screen, a loading spinner (properties loadingDialog for the first page,
// loadingPageDialog for a later one: "Title,Message" or a message) until the main web view has finished the
// page, keeps properties in the intent's extras, routes activity results to plugins, tells plugins of its
// destruction and lends them a thread pool.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DroidGap extends Activity implements CordovaInterface {
	public static final String TAG = "DroidGap";

	protected CordovaWebView appView;
	protected Dialog splashDialog;
	protected ProgressDialog spinnerDialog;

	/** every CordovaWebView made with this activity as its context */
	final List<CordovaWebView> webViews = new ArrayList<CordovaWebView>();
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final SparseArray<CordovaPlugin> resultPlugins = new SparseArray<CordovaPlugin>();

	/** Makes the main web view; subclasses may build their own layout and call init(webView). */
	public void init() {
		CordovaWebView webView = new CordovaWebView(this);
		setContentView(webView);
		init(webView);
	}

	protected void init(CordovaWebView webView) {
		this.appView = webView;
	}

	public void loadUrl(String url) {
		loadUrl(url, 0);
	}

	/** Loads the page with the splash screen shown for {@code time} milliseconds. */
	public void loadUrl(String url, int time) {
		if (appView == null) {
			init();
		}
		if (time > 0) {
			showSplashScreen(time);
		}
		loadSpinner();
		appView.loadUrl(url);
	}

	/** Shows the spinner of the loadingDialog property (no page yet) or the loadingPageDialog property. */
	private void loadSpinner() {
		String loading = getIntent().getStringExtra(appView.getUrl() == null ? "loadingDialog" : "loadingPageDialog");
		if (loading != null) {
			int comma = loading.indexOf(',');
			spinnerStop();
			spinnerDialog = ProgressDialog.show(this, comma > 0 ? loading.substring(0, comma) : "",
					loading.substring(comma + 1), true, true);
		}
	}

	public void spinnerStop() {
		if (spinnerDialog != null && spinnerDialog.isShowing()) {
			spinnerDialog.dismiss();
		}
		spinnerDialog = null;
	}

	/** Shows the drawable of the "splashscreen" property (if any) as a dialog for {@code time} ms. */
	protected void showSplashScreen(final int time) {
		final int drawable = getIntegerProperty("splashscreen", 0);
		if (drawable == 0) {
			return;
		}
		final DroidGap that = this;
		runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout root = new LinearLayout(that);
				root.setBackgroundColor(getIntegerProperty("backgroundColor", Color.BLACK));
				root.setBackgroundResource(drawable);
				splashDialog = new Dialog(that, android.R.style.Theme_Translucent_NoTitleBar);
				splashDialog.setContentView(root);
				splashDialog.setCancelable(false);
				splashDialog.show();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						removeSplashScreen();
					}
				}, time);
			}
		});
	}

	public void removeSplashScreen() {
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
		}
		splashDialog = null;
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void setStringProperty(String name, String value) {
		getIntent().putExtra(name, value);
	}

	public int getIntegerProperty(String name, int defaultValue) {
		Bundle extras = getIntent().getExtras();
		return extras == null ? defaultValue : extras.getInt(name, defaultValue);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * Plugins are kept per request code here, so several can wait at once, whereas Cordova's
	 * DroidGap keeps only the last plugin that asked and hands it any result, whatever its code.
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		if (command != null) {
			resultPlugins.put(requestCode, command);
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		CordovaPlugin plugin = resultPlugins.get(requestCode);
		if (plugin != null) {
			resultPlugins.remove(requestCode);
			plugin.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onDestroy() {
		removeSplashScreen();
		for (CordovaWebView webView : webViews) {
			webView.pluginManager.onDestroy();
		}
		super.onDestroy();
	}
}
