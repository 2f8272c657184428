/*
 * Opens ImagePagerActivity on a list of image URLs at a starting index. execute copies the JSON
 * array into a String[], and browsePic puts it and the index into intent extras under the
 * imagebrowser keys.
 */
package com.neusoft.maf.plugin;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.imagebrowser.ImagePagerActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Picture extends CordovaPlugin {
	private static final String BROWSER = "browsePic";

	private static final String BROWSER_INTENT = "com.neusoft.imagebrowser.browser";
	private static final String IMAGE_POSITION = "com.neusoft.imagebrowser.IMAGE_POSITION";
	private static final String IMAGES_URL = "com.neusoft.imagebrowser.IMAGES_URL";

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean actionResult = true;
		if (action.equals(BROWSER)) {
			JSONArray picArray = args.getJSONArray(0);
			int length = picArray.length();
			// An empty array returns false, so the call is reported as an invalid action and
			// position is never read; no success callback is ever sent.
			if(length >= 1){
				String[] imaegs = new String[length];
				for(int i = 0; i < length; i++){
					imaegs[i] = picArray.getString(i);
				}
				
				// The position is not range-checked here.
				int position = args.getInt(1);
				this.browsePic(imaegs, position);
			}else{
				actionResult = false;
			}
		}else{
			actionResult = false;
		}
		return actionResult;
	}

	public void browsePic(String[] imgs, int position) {
		Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
		intent.putExtra(IMAGES_URL, imgs);
		intent.putExtra(IMAGE_POSITION, position);
		// The intent already names ImagePagerActivity by class, so the activity is resolved by
		// that class.
		intent.setAction(BROWSER_INTENT).addCategory(Intent.CATEGORY_DEFAULT);

		((Activity) cordova).startActivity(intent);
	}
}
