/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (not served): a marker
 * image, given by a drawable resource and decoded by the MapView that draws it.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
