/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (not served): a plain View with no
 * map tiles. It draws the markers around the map centre in Web Mercator at the current zoom, and a
 * tap on a marker's icon goes to the marker click listener with that same Marker.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private static final int TILE_SIZE = 256;

	private final BaiduMap map;
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		map = new BaiduMap(this, options.mapStatus);
		setBackgroundColor(Color.rgb(0xf2, 0xef, 0xe9));
	}

	public final BaiduMap getMap() {
		return map;
	}

	/** Nothing runs in the background here, so there is nothing to pause. */
	public final void onPause() {
	}

	public final void onResume() {
	}

	public final void onDestroy() {
		map.overlays.clear();
		for (int i = 0; i < icons.size(); i++) {
			icons.valueAt(i).recycle();
		}
		icons.clear();
	}

	private Bitmap icon(Marker marker) {
		if (marker.icon == null) {
			return null;
		}
		Bitmap bitmap = icons.get(marker.icon.resourceId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), marker.icon.resourceId);
			if (bitmap != null) {
				icons.put(marker.icon.resourceId, bitmap);
			}
		}
		return bitmap;
	}

	/** Where the marker's icon is drawn, or null if it has none. */
	private Rect iconBounds(Marker marker) {
		Bitmap bitmap = icon(marker);
		if (bitmap == null || marker.position == null) {
			return null;
		}
		MapStatus status = map.getStatus();
		double scale = TILE_SIZE * Math.pow(2, status.zoom);
		double dx = (mercatorX(marker.position) - mercatorX(status.target)) * scale;
		double dy = (mercatorY(marker.position) - mercatorY(status.target)) * scale;
		int x = (int) Math.round(getWidth() / 2.0 + dx);
		int y = (int) Math.round(getHeight() / 2.0 - dy);
		return new Rect(x - bitmap.getWidth() / 2, y - bitmap.getHeight(), x - bitmap.getWidth() / 2 + bitmap.getWidth(), y);
	}

	private static double mercatorX(LatLng point) {
		return point.longitude / 360.0;
	}

	private static double mercatorY(LatLng point) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, point.latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : map.overlays) {
			if (overlay instanceof Marker) {
				Rect bounds = iconBounds((Marker) overlay);
				if (bounds != null) {
					canvas.drawBitmap(icon((Marker) overlay), null, bounds, null);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
			// The topmost marker under the finger (overlays are kept in zIndex order).
			for (int i = map.overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = map.overlays.get(i);
				if (overlay instanceof Marker) {
					Rect bounds = iconBounds((Marker) overlay);
					if (bounds != null && bounds.contains((int) event.getX(), (int) event.getY())) {
						map.markerClickListener.onMarkerClick((Marker) overlay);
						return true;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
