/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (not served): something drawn on
 * the map.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {

	final int zIndex;

	Overlay(int zIndex) {
		this.zIndex = zIndex;
	}
}
