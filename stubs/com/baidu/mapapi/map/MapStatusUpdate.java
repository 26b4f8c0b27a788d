// Stand-in for the Baidu map SDK class MapStatusUpdate: a change of the map centre and/or zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	/** New centre, null to keep it. */
	final LatLng target;
	/** New zoom level, 0 to keep it. */
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
