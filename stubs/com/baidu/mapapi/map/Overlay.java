// Stand-in for the Baidu map SDK's Overlay (not served by any registry): base of everything kept
// in MapView.getOverlays().
package com.baidu.mapapi.map;

public abstract class Overlay {
}
