// Stand-in for the Baidu map SDK class MarkerOptions: the description of a Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private int zIndex;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** Ignored: this map draws nothing. */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	/** Ignored: markers here cannot be dragged. */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	@Override
	Marker toMarker() {
		return new Marker(position, zIndex);
	}
}
