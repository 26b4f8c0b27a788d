// Stand-in for the Baidu map SDK helper DrivingRouteOverlay: draws a driving route as markers at
// its start and end.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private RouteLine route;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(RouteLine route) {
		this.route = route;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		list.add(new MarkerOptions().position(route.getStart()));
		list.add(new MarkerOptions().position(route.getEnd()));
		return list;
	}

	/** Taps on the route's markers are not handled. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
