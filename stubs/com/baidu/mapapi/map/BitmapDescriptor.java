// Stand-in for the Baidu map SDK class BitmapDescriptor: the picture of a marker (nothing is drawn here).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
