// Stand-in for the Baidu search SDK class GeoCoder: finds the address of a point through the
// platform Geocoder and hands it to the listener.
package com.baidu.mapapi.search.geocode;

import android.app.ActivityThread;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		if (Geocoder.isPresent()) {
			try {
				// this API takes no context, so the running application's one is used
				List<Address> found = new Geocoder(ActivityThread.currentApplication())
						.getFromLocation(option.location.latitude, option.location.longitude, 1);
				if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
					result.address = found.get(0).getAddressLine(0);
					result.error = SearchResult.ERRORNO.NO_ERROR;
				}
			} catch (IOException e) {
				// not found
			}
		}
		// The listener is called here, before returning, unlike the asynchronous SDK.
		listener.onGetReverseGeoCodeResult(result);
	}
}
