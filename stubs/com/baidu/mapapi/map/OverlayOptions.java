// Stand-in for the Baidu map SDK class OverlayOptions: the description of something to draw on a BaiduMap.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Marker toMarker();
}
