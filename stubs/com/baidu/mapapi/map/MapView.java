// Stand-in for the Baidu map SDK class MapView: a plain view that holds the BaiduMap drawn in it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Ignored: this view shows no controls. */
	public void showZoomControls(boolean show) {
	}

	/** Ignored: this view shows no controls. */
	public void showScaleControl(boolean show) {
	}

	/** Nothing runs in the background, so there is nothing to resume or pause. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}
}
