// Stand-in for the Baidu location SDK class LocationClientOption: the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;
	String addrType = "";

	/** Ignored: positions are handed on in the platform's own (WGS84) coordinates. */
	public void setCoorType(String coorType) {
	}

	/** true: fixes come from the GPS provider, false: from the network provider. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Interval between fixes in milliseconds. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** "all" makes each fix carry its address. */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
