// Stand-in for the Baidu map SDK's MKGeneralListener (not served by any registry): network and
// key (permission) errors reported by BMapManager.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
