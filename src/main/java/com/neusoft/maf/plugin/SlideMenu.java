/*
 * Exposes the host activity's slide menu to JS: execute maps action names to open, close, toggle,
 * a state query, enable or disable, and sending script to the left or main page. Every call goes
 * through getDroidGap, which casts the Cordova activity, so the plugin works only when that
 * activity is a MAFDroidGap. Open, close and toggle are posted to the UI thread and happen after
 * execute returns, while isOpen, enable and invokeMethod run directly on the calling thread.
 */
package com.neusoft.maf.plugin;

import android.app.Activity;

import com.neusoft.maf.MAFDroidGap;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;

/**
 * 左侧滑动菜单 Menu plugin, 通过Menu对象提供main和left的滑动操作
 * 
 */
public class SlideMenu extends CordovaPlugin {

	private static final String OPEN = "open";
	private static final String CLOSE = "close";
	private static final String TOGGLE = "toggle";
	private static final String IS_OPEN = "isOpen";
	private static final String INVOKE_METHOD = "invokeMethod";
	private static final String DISABLE_SLIDEMENU = "disable";  //禁用侧滑窗口
	private static final String ENABLE_SLIDEMENU = "enable";    //启用侧滑窗口

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if (OPEN.equals(action)) {
			this.open();
		} else if (CLOSE.equals(action)) {
			this.close();
		} else if (IS_OPEN.equals(action)) {
			// The state is read at call time, so an open or close posted just before may not be
			// reflected yet.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, this.isOpen()));
		} else if (TOGGLE.equals(action)) {
			this.toggle();
		} else if (INVOKE_METHOD.equals(action)) {
			String expression = args.getString(0);
			// Index 1 selects the target page: 0 is the left menu, any other number the main page.
			int menu = args.getInt(1);
			this.invokeMethod(expression, menu);
		} else if (DISABLE_SLIDEMENU.equals(action)) {
			this.enable(false);
		} else if (ENABLE_SLIDEMENU.equals(action)) {
			this.enable(true);
		} else {
			return false;
		}
		return true;
	}

	private void enable(boolean enable) {
		if(enable){
			this.getDroidGap().enable();
		}else{
			this.getDroidGap().disabled();
		}
	}

	/**
	 * 是否打开滑出左侧菜单
	 * @return 布尔值
	 */
	public boolean isOpen() {
		return this.getDroidGap().isOpen();
	}

	/**
	 * 切换左侧菜单
	 */
	public void toggle() {
		// The menu change must run on the UI thread, so it is posted and execute returns before
		// the menu moves.
		final SlideMenu lThis = this;
		final Activity lActivity = this.cordova.getActivity();
		lActivity.runOnUiThread(new Runnable() {			
			public void run() {
				lThis.getDroidGap().toggle();
			}
		});
	}
	
	/**
	 * 打开左侧菜单
	 */
	public void open() {
		final SlideMenu lThis = this;
		final Activity lActivity = this.cordova.getActivity();
		lActivity.runOnUiThread(new Runnable() {			
			public void run() {
				lThis.getDroidGap().showMenu();
			}
		});
	}

	/**
	 * 关闭左侧菜单
	 */
	public void close() {
		final SlideMenu lThis = this;
		final Activity lActivity = this.cordova.getActivity();
		lActivity.runOnUiThread(new Runnable() {			
			public void run() {
				lThis.getDroidGap().hideMenu();
			}
		});
	}
	
	/**
	 * 向Left或Main发送JS代码
	 * @param javaScript JS代码
	 * @param menu 0为Left,其他为Main
	 */
	public void invokeMethod(String javaScript, int menu) {		
		MAFDroidGap lDroidGap = this.getDroidGap();
		if(menu==0){
			lDroidGap.sendJavaScript(javaScript,MAFDroidGap.SlideMenu.LEFT);
		}else{
			lDroidGap.sendJavaScript(javaScript,MAFDroidGap.SlideMenu.MAIN);
		}
	}
	
	/**
	 * 窗体引用
	 * @return MAFDroidGap
	 */
	private MAFDroidGap getDroidGap() {
		// Throws ClassCastException if the hosting activity is not a MAFDroidGap.
		return (MAFDroidGap)this.cordova.getActivity();
	}
}
