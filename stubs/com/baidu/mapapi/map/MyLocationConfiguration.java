// Stand-in for the Baidu map SDK class MyLocationConfiguration: only its LocationMode is used.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}
}
