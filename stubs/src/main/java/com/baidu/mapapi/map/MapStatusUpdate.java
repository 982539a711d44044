/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served): a change of
 * the map status (here: the zoom level).
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

	final float zoom;

	MapStatusUpdate(float zoom) {
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(status.target, zoom);
	}
}
