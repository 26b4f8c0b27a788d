// Stand-in for the Baidu location SDK class BDLocation: one position fix handed to a BDLocationListener.
package com.baidu.location;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
	/** locType of a fix from the satellite receiver. */
	public static final int TypeGpsLocation = 61;
	/** locType of a fix from any other provider. */
	private static final int TypeNetworkLocation = 161;

	private double latitude;
	private double longitude;
	private float speed;
	private float direction;
	private float radius;
	private int locType;
	private String addrStr = "";
	private String district = "";
	private String street = "";
	private String streetNumber = "";

	public BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		speed = location.getSpeed() * 3.6f; // m/s to km/h
		direction = location.getBearing();
		radius = location.getAccuracy();
		// Only 61 or 161 come out here; the Baidu SDK also gives error codes such as 167.
		locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? TypeGpsLocation : TypeNetworkLocation;
	}

	void setAddress(Address a) {
		addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
		district = text(a.getSubLocality());
		street = text(a.getThoroughfare());
		streetNumber = text(a.getSubThoroughfare());
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return speed;
	}

	/** Heading in degrees clockwise from north. */
	public float getDirection() {
		return direction;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
