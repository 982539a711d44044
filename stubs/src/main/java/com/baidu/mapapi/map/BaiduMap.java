/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (not served): the status and
 * overlays a MapView draws, and the marker click listener.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private MapStatus status;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView, MapStatus status) {
		this.mapView = mapView;
		this.status = status;
	}

	MapStatus getStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		mapView.invalidate();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		int index = overlays.size();
		while (index > 0 && overlays.get(index - 1).zIndex > overlay.zIndex) {
			index--;
		}
		overlays.add(index, overlay);
		mapView.invalidate();
		return overlay;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}
}
