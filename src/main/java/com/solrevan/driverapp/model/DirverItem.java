/*
 * Holds one driver's data as strings and converts some fields on demand, falling back to 0 or null
 * when a value is missing or cannot be parsed.
 */
package com.solrevan.driverapp.model;

public class DirverItem {

	public String driverBh;

	public String agentName;
	public String driverLon;
	public String driverLat;
	public String driverName;
	public String driverStatus;// 班车司机
	public String drivingExper;
	public String agentTel;
	public String distance;
	public String driverTel;
	public String daijiaCount;
	public String driverPhotoUrl; // 图片url
	public String driverLevel; // 星级

	public float getDriverLevel() {
		float level = 0;
		if (driverLevel != null) {
			try {
				// The stored level is an integer halved for display, e.g. "7" gives 3.5; a decimal
				// string such as "3.5" fails to parse and gives 0.
				level = Integer.parseInt(driverLevel) / 2f;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return level;
	}

	public String getDriverPhotoUrl(String baseUrl) {
		// Both parts must be non-null and not the literal text "null"; otherwise no URL is
		// returned.
		if (baseUrl != null && driverPhotoUrl != null && (!baseUrl.equals("null"))
				&& (!driverPhotoUrl.equals("null"))) {

			return baseUrl + driverPhotoUrl;

		}
		return null;
	}

	// 司机的经纬度
	public double getLongitude() {

		double lon = 0;

		if (driverLon != null) {
			try {
				lon = Double.parseDouble(driverLon);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return lon;
	}

	public double getLatitude() {
		double lat = 0;
		if (driverLat != null) {
			try {
				lat = Double.parseDouble(driverLat);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return lat;
	}

	public boolean isBanche() {
		if (driverStatus != null && !driverStatus.equals("null") && driverStatus.equals("班车司机")) {
			return true;
		}
		return false;
	}

}
