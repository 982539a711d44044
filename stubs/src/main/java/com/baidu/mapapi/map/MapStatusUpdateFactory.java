/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory (not served).
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(zoom);
	}
}
