// Stand-in for the Baidu location SDK class LocationClient: takes fixes from the platform
// LocationManager and hands them as BDLocation to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private LocationManager manager;

	private final LocationListener platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// scanSpan becomes the platform's minimum update time, so 0 keeps fixes coming; the Baidu
		// client locates once below 1000 ms.
		manager.requestLocationUpdates(provider(), option.scanSpan, 0, platformListener,
				Looper.getMainLooper());
		requestLocation();
	}

	/** Hands on the last known fix, if any, once the current message is done. */
	public void requestLocation() {
		if (manager == null) {
			return;
		}
		final Location last = manager.getLastKnownLocation(provider());
		if (last != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(last);
				}
			});
		}
	}

	public void stop() {
		if (manager != null) {
			manager.removeUpdates(platformListener);
			manager = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	private String provider() {
		// One provider only: with GPS on, no network fixes come, unlike the Baidu client, which
		// also positions by network.
		return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	private void deliver(Location location) {
		BDLocation bd = new BDLocation(location);
		if ("all".equals(option.addrType) && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					bd.setAddress(found.get(0));
				}
			} catch (IOException e) {
				// no address: the fix goes on without one
			}
		}
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(bd);
		}
	}
}
