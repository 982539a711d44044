/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (not served): an icon at a
 * coordinate (anchored at its bottom centre).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	final LatLng position;
	final BitmapDescriptor icon;
	/** Kept as given; this stand-in does not drag markers. */
	final boolean draggable;

	Marker(LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable) {
		super(zIndex);
		this.position = position;
		this.icon = icon;
		this.draggable = draggable;
	}
}
