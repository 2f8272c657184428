/*
 * Opens the shared pages.html view in a Cordova web view, routed by the topage and DATAKEY extras
 * of the launching intent. A blank page name shows an error toast and finishes the activity.
 * Otherwise the page name is appended to the query and an optional value is URI-encoded, so page
 * list with value a b loads pages.html?topage=list&value=a%20b.
 */
package com.neusoft.agiledroid.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.neusoft.agiledroid.util.StringUtils;
import com.neusoft.maf.MAFDroidGap;

public class PagesActivity extends MAFDroidGap {

	private static String TAG = PagesActivity.class.getSimpleName();

	private final String TOPAGE = "topage";
	private final String DATAKEY = "DATAKEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle thisBundle = this.getIntent().getExtras();
		String page = thisBundle.getString(TOPAGE);
		String value = thisBundle.getString(DATAKEY);
		if (StringUtils.isBlank(page)) {
			Toast.makeText(getContext(), "系统错误，未指定页面", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "页面名为空");
			super.finish();
		} else {
			Toast.makeText(getContext(), page, Toast.LENGTH_SHORT).show();
			String url = "file:///android_asset/www/views/pages.html?topage=" + page;
			if (StringUtils.isNotBlank(value)) {
				url += "&value=" + Uri.encode(value);
			}

			Log.d(PagesActivity.class.getSimpleName(), "chagne page to :" + url);
			super.loadUrl(url, 3000);
		}
	}

}
