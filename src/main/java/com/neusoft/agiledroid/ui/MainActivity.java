/*
 * Hosts the app's main hybrid page in a Cordova web view and bridges cloud push messages into it.
 * onCreate loads the bundled main page, initialises push, registers a broadcast receiver, exposes
 * a BasicJavaScriptObj to page scripts and starts location updates. Push payloads arrive either as
 * a broadcast to MessageReceiver or as a new intent to this activity. Both paths go through
 * setCludPushMessage, which turns the type and id extras into a cloudPushChangePage call in the
 * page. The static isForeground flag records whether this activity is currently resumed.
 */
package com.neusoft.agiledroid.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.map.BdLocationManager;
import com.neusoft.agiledroid.service.BasicJavaScriptObj;
import com.neusoft.maf.MAFDroidGap;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import org.apache.cordova.CordovaWebView;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends MAFDroidGap {

	/**
	 * Name under which jsObj is exposed to page scripts, so the page must use this exact name.
	 */
	private final String JAVASCRIPT_INTERFACE = "aigledroid";
	private CordovaWebView webView;
	private BasicJavaScriptObj jsObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.loadUrl("file:///android_asset/www/main.html", 3000);
		initSacaCludPush();
		registerMessageReceiver();

		webView = (CordovaWebView) findViewById(R.id.mainWebview);
		WebSettings settings = webView.getSettings();
		// JavaScript is enabled so that page scripts can run and reach the bridge object added
		// below.
		settings.setJavaScriptEnabled(true);
		jsObj = new BasicJavaScriptObj(webView, this);
		webView.addJavascriptInterface(jsObj, JAVASCRIPT_INTERFACE);

		initLoc();
	}

	/**
	 * 初始化并启动定位管理器
	 */
	private void initLoc() {
		BdLocationManager locationMng = BeanFactory.getFactory().getBean(BdLocationManager.class);
		locationMng.init(getApplicationContext());
		locationMng.start();
	}

	private void initSacaCludPush() {
		SacaCloudPush.init(getApplicationContext());
	}

	public BasicJavaScriptObj getJavaScriptObj() {
		return jsObj;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Matches the registration made in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles push intents delivered to an already running activity. Intents with any other
		// action are ignored by setCludPushMessage.
		setCludPushMessage(this, intent);
	}

	// for receive customer msg from cloud push server
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.neusoft.agiledroid.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";

	/** true while the activity is resumed, false when paused. */
	public static boolean isForeground = false;

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The receiver is registered dynamically at high priority and only for the push action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setCludPushMessage(context, intent);
		}
	}

	/**
	 * Both the type and id extras must be non-empty, or only a debug log is written. For type news
	 * and id 42 the page receives cloudPushChangePage("news", "42").
	 */
	private void setCludPushMessage(Context context, Intent intent) {
		if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			String type = intent.getStringExtra(KEY_TYPE);
			String id = intent.getStringExtra(KEY_ID);

			if (StringUtil.isEmpty(id) || StringUtil.isEmpty(type)) {
				Log.d(TAG, "error: id=" + id + ";type=" + type);
			} else {
				String js = "cloudPushChangePage(\"" + escapeJs(type) + "\", \"" + escapeJs(id) + "\")";
				getJavaScriptObj().callJavaScript(js);
				Log.d(TAG, "clud push : " + js);
			}
		}
	}

	// escape a value for use inside a double-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again. For example, a"b becomes a\"b and a line break becomes \n.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
