// Stand-in for the Baidu map SDK class BaiduMap: keeps what is drawn on a MapView (markers,
// the own position and the map status: centre and zoom level).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> overlays = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private LatLng target;
	private float zoom;

	BaiduMap() {
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = options.toMarker();
		overlays.add(marker);
		return marker;
	}

	public void clear() {
		overlays.clear();
	}

	public List<Marker> getOverlays() {
		return overlays;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	/** The own position, while the location layer is enabled. */
	public MyLocationData getLocationData() {
		return myLocationEnabled ? locationData : null;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (update.zoom > 0) {
			zoom = update.zoom;
		}
	}

	/** Moves at once: nothing is animated here. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}
}
