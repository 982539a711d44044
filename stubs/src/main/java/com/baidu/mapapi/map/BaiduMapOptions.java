/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMapOptions (not served): the status a
 * MapView starts with.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapOptions {

	MapStatus mapStatus = new MapStatus(new LatLng(0, 0), MapStatus.DEFAULT_ZOOM);

	public BaiduMapOptions() {
	}

	public BaiduMapOptions mapStatus(MapStatus status) {
		this.mapStatus = status;
		return this;
	}
}
