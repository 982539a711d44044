/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (not served): the map's centre
 * and zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	/** Zoom level the real SDK starts with. */
	static final float DEFAULT_ZOOM = 12.0f;

	final LatLng target;
	final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng target = new LatLng(0, 0);

		public Builder() {
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, DEFAULT_ZOOM);
		}
	}
}
