/*
 * Cordova activity that hosts the main page and lazily adds a second web view for the left menu.
 * The menu view is inflated on the first loadSlideMenuUrl call, and until then showMenu, hideMenu
 * and toggle do nothing while isOpen reports closed. menuEnabled only blocks opening, so hiding
 * still works while the menu is disabled.
 */
package com.neusoft.maf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.neusoft.agiledroid.R;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.DroidGap;

/**
 * The app's web activity: the main page (layout activity_agiledroid, web view mainWebview) and an
 * optional left menu page (layout menu_layout, web view slideWebview) laid over it, shown and hidden
 * by its visibility.
 */
public class MAFDroidGap extends DroidGap {

	/** Which page a script goes to. */
	public enum SlideMenu {
		LEFT, MAIN
	}

	private View menuView;
	private CordovaWebView slideView;
	private boolean menuEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public void init() {
		setContentView(R.layout.activity_agiledroid);
		init((CordovaWebView) findViewById(R.id.mainWebview));
	}

	/** Loads {@code url} into the left menu page, making the menu (closed) on first use. */
	public void loadSlideMenuUrl(String url) {
		if (menuView == null) {
			// The menu goes last into the main web view's parent, so a stacking parent draws it
			// above the page.
			ViewGroup root = (ViewGroup) appView.getParent();
			menuView = getLayoutInflater().inflate(R.layout.menu_layout, root, false);
			menuView.setVisibility(View.GONE);
			root.addView(menuView);
			slideView = (CordovaWebView) menuView.findViewById(R.id.slideWebview);
		}
		slideView.loadUrl(url);
	}

	/** Opens the menu, unless there is none or it is disabled. */
	public void showMenu() {
		if (menuView != null && menuEnabled) {
			menuView.setVisibility(View.VISIBLE);
		}
	}

	public void hideMenu() {
		if (menuView != null) {
			menuView.setVisibility(View.GONE);
		}
	}

	public void toggle() {
		// While the menu is disabled, toggling a closed menu does nothing, because showMenu
		// refuses.
		if (isOpen()) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	public boolean isOpen() {
		return menuView != null && menuView.getVisibility() == View.VISIBLE;
	}

	public void enable() {
		menuEnabled = true;
	}

	/** The menu does not open until enable() is called. */
	public void disabled() {
		menuEnabled = false;
	}

	/** Runs the script in the menu page (LEFT) or the main page (MAIN). */
	public void sendJavaScript(String js, SlideMenu menu) {
		// A LEFT script sent before the menu exists has no target and is dropped silently.
		CordovaWebView target = menu == SlideMenu.LEFT ? slideView : appView;
		if (target != null) {
			target.sendJavascript(js);
		}
	}
}
