// Stand-in for the Baidu map SDK helper OverlayManager: adds a group of overlays to a BaiduMap
// and zooms the map to show them all.
package com.baidu.mapapi.overlayutil;

import android.location.Location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap mBaiduMap;
	private final List<Marker> markers = new ArrayList<Marker>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	/**
	 * Markers added earlier are kept; the SDK's helper removes its previous overlays first.
	 */
	public void addToMap() {
		for (OverlayOptions o : getOverlayOptions()) {
			markers.add(mBaiduMap.addOverlay(o));
		}
	}

	/** Centres the map on the added overlays, zoomed so that they all fit. */
	public void zoomToSpan() {
		if (markers.isEmpty()) {
			return;
		}
		double south = 90, north = -90, west = 180, east = -180;
		for (Marker m : markers) {
			LatLng p = m.getPosition();
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			west = Math.min(west, p.longitude);
			east = Math.max(east, p.longitude);
		}
		float[] span = new float[1];
		Location.distanceBetween(south, west, north, east, span);
		// A view about 1000 pixels wide shows about 1.5e8 / 2^zoom metres.
		double zoom = Math.log(1.5e8 / Math.max(span[0], 1)) / Math.log(2);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(
				new LatLng((south + north) / 2, (west + east) / 2)));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo((float) Math.max(3, Math.min(21, zoom))));
	}
}
