// Stand-in for the Baidu search SDK class RouteLine: a route from a start point to an end point.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {
	private final LatLng start;
	private final LatLng end;

	public RouteLine(LatLng start, LatLng end) {
		this.start = start;
		this.end = end;
	}

	public LatLng getStart() {
		return start;
	}

	public LatLng getEnd() {
		return end;
	}
}
