/*
 * Receives the map SDK's network and permission callbacks for BaiduMapActivity. It shows a long
 * Toast for network codes 2 and 3 and for permission code 300, and ignores every other code.
 */
package com.neusoft.baidumap_library;

import android.app.Activity;
import android.widget.Toast;

import com.baidu.mapapi.MKGeneralListener;

class MapGeneralListener implements MKGeneralListener {

	/**
	 * Only the application context of this activity is used, to show the toasts.
	 */
	Activity activity = null;

	MapGeneralListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onGetNetworkState(int iError) {
		// 2：网络连接错误 3：网络数据错误
		if (iError == 2) {
			Toast.makeText(activity.getApplicationContext(), "网络连接错误！",
					Toast.LENGTH_LONG).show();
		} else if (iError == 3) {
			Toast.makeText(activity.getApplicationContext(), "网络数据错误！",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetPermissionState(int iError) {
		if (iError == 300) {
			// 授权Key错误：
			Toast.makeText(activity.getApplicationContext(), "授权验证失败！",
					Toast.LENGTH_LONG).show();
		}
	}
}
