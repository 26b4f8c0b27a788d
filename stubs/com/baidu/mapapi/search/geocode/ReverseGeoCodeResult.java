// Stand-in for the Baidu search SDK class ReverseGeoCodeResult: the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	String address = "";

	/** The address, "" when none was found. */
	public String getAddress() {
		return address;
	}
}
