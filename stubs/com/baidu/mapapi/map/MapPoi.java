// Stand-in for the Baidu map SDK's MapPoi (not served by any registry): a clicked point of interest.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapPoi {
	public String strText;
	public GeoPoint geoPt;
}
