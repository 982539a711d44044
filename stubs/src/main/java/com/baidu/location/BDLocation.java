/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (not served): one location
 * result. locType 161 = a fix with an address, 61 = a fix without one, 62 = no fix.
 */
package com.baidu.location;

public class BDLocation {

	static final int TYPE_FIX_WITH_ADDRESS = 161;
	static final int TYPE_FIX = 61;
	static final int TYPE_NONE = 62;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String addrStr;

	BDLocation(int locType, double latitude, double longitude, String city, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
