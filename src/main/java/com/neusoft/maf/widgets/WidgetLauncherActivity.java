/*
 * Hosts one installed web widget in a Cordova web view. onCreate reads the Intent extras set by
 * WidgetsContainer.launchWidget and turns the loading-dialog values into Cordova string
 * properties. It then loads the widget's index page, with or without a splash screen, and finally
 * the optional slide menu. The splash path is stored in splashscreenUrl, which the overridden
 * showSplashScreen reads to paint the dialog, so the field is set before loadUrl is called.
 */
package com.neusoft.maf.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.neusoft.maf.MAFDroidGap;

import org.apache.cordova.DroidGap;

public class WidgetLauncherActivity extends MAFDroidGap{
	
	String splashscreenUrl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent == null){
			this.finish();
		}
		else{
			String loadingDialog = intent.getStringExtra(Constants.Extra.WIDGET_LOADING_DIALOG);
			Log.i("WidgetLauncherActivity", "loadingDialog is " + loadingDialog);
			// The property is set only for a non-empty extra, so the superclass keeps its own
			// default when the widget config gives none.
			if(loadingDialog != null && !loadingDialog.isEmpty())
				super.setStringProperty("loadingDialog", loadingDialog);
			
			String loadingPageDialog = intent.getStringExtra(Constants.Extra.WIDGET_LOADING_PAGE_DIALOG);
			Log.i("WidgetLauncherActivity", "loadingPageDialog is " + loadingPageDialog);
			if(loadingPageDialog != null && !loadingPageDialog.isEmpty())
				super.setStringProperty("loadingPageDialog", loadingPageDialog);
			
			splashscreenUrl = intent.getStringExtra(Constants.Extra.WIDGET_SPLASHSCREEN_URL);
			String indexUrl = intent.getStringExtra(Constants.Extra.WIDGET_INDEX_URL);
			Log.i("WidgetLauncherActivity", "splashscreenUrl is " + splashscreenUrl);
			// With no splash extra the index page loads at once. Otherwise the two-argument
			// loadUrl is used with the timeout extra, which defaults to 5000 ms when absent; a
			// config timeout of 3000 gives a 3000 ms splash.
			if(splashscreenUrl == null || splashscreenUrl.isEmpty()){
				super.loadUrl(indexUrl);
			}
			else{
				// The overridden showSplashScreen below never reads this integer property; it
				// draws its image from splashscreenUrl instead.
				super.setIntegerProperty("splashscreen", 0);
				super.loadUrl(indexUrl, intent.getIntExtra(
						Constants.Extra.WIDGET_SPLASHSCREEN_TIMEOUT, 5000));
			}
			
			// The slide menu is loaded after the index page call, and only when launchWidget found
			// a non-empty menu preference.
			String slidemenuUrl = intent.getStringExtra(Constants.Extra.WIDGET_SLIDEMENU_URL);
			if(slidemenuUrl != null && !slidemenuUrl.isEmpty()){
				super.loadSlideMenuUrl(slidemenuUrl);
			}
		}
		
	}
	
	/**
	 * Replaces the superclass splash screen so the image can come from a file in the widget
	 * folder. time is the number of milliseconds until removeSplashScreen runs.
	 */
	@Override
	protected void showSplashScreen(final int time) {
        final DroidGap that = this;
        // Creating and showing a Dialog needs the UI thread, so all the work is wrapped in a
        // Runnable and posted with runOnUiThread.
        Runnable runnable = new Runnable() {
            public void run() {
            	Display display = getWindowManager().getDefaultDisplay();
            	// Create the layout for the dialog 
                LinearLayout root = new LinearLayout(that.getActivity());
                // The root is sized to the whole display so the image covers the screen.
                root.setMinimumHeight(display.getHeight());
                root.setMinimumWidth(display.getWidth());
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(that.getIntegerProperty("backgroundColor", Color.BLACK));
                root.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
                // createFromPath decodes the image file at splashscreenUrl and returns null when
                // the file cannot be decoded.
                Drawable dr = Drawable.createFromPath(splashscreenUrl);
                root.setBackgroundDrawable(dr);
                
                // Create and show the dialog
                splashDialog = new Dialog(that, android.R.style.Theme_Translucent_NoTitleBar); 
                // check to see if the splash screen should be full screen
                if ((that.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                splashDialog.setContentView(root);
                // Because the dialog is not cancelable, the back key cannot dismiss it; it closes
                // only through removeSplashScreen.
                splashDialog.setCancelable(false);
                splashDialog.show();
                
                // Set Runnable to remove splash screen just in case
                final Handler handler = new Handler();
                // The Handler is created on the UI thread inside the Runnable, so
                // removeSplashScreen also runs there after time milliseconds.
                handler.postDelayed(new Runnable() {
                    public void run() {
                    	removeSplashScreen();
                    }
                }, time); 
            }
        };
        this.runOnUiThread(runnable);
	}
}
