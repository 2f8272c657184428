// Stand-in for Cordova 2.x's org.apache.cordova.CordovaWebView (not served by any registry): a WebView
// with JavaScript on, the "_cordovaNative" bridge object, its own plugins, and sendJavascript; a finished
// page of the activity's main web view stops the activity's loading spinner.
package org.apache.cordova;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebView extends WebView {
	final PluginManager pluginManager;

	public CordovaWebView(Context context) {
		super(context);
		pluginManager = setup(context);
	}

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pluginManager = setup(context);
	}

	private PluginManager setup(Context context) {
		while (!(context instanceof CordovaInterface) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		CordovaInterface cordova = context instanceof CordovaInterface ? (CordovaInterface) context : null;
		final PluginManager manager = new PluginManager(this, cordova);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new ExposedJsApi(manager), "_cordovaNative");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				manager.onReset();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (cordova instanceof DroidGap && ((DroidGap) cordova).appView == view) {
					((DroidGap) cordova).spinnerStop();
				}
			}
		});
		if (context instanceof DroidGap) {
			((DroidGap) context).webViews.add(this);
		}
		return manager;
	}

	/** Runs the script in the page (as a javascript: URL, on the UI thread). */
	public void sendJavascript(final String statement) {
		// Each script is loaded as its own javascript: URL, whereas Cordova's CordovaWebView adds
		// it to its native-to-JS message queue.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadUrl("javascript:" + statement);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					loadUrl("javascript:" + statement);
				}
			});
		}
	}
}
