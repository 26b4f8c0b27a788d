// Stand-in for the Baidu search SDK class RoutePlanSearch: plans a driving route as the straight
// line between its two ends and hands it to the listener.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class RoutePlanSearch {
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/** Returns true: the search was made and its result handed on. */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		LatLng start = option.from.location;
		LatLng end = option.to.location;
		DrivingRouteResult result = new DrivingRouteResult();
		result.routeLines.add(new RouteLine(start, end));
		// Listener runs before returning, unlike the asynchronous SDK.
		listener.onGetDrivingRouteResult(result);
		return true;
	}
}
