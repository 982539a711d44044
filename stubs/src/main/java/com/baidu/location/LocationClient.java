/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (not served). start()
 * reports one result: the newest last known location of Android's LocationManager, with city and
 * address from Android's Geocoder. Lookup runs off the main thread; listeners get the result on the
 * main thread unless stop() came first.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context context;
	/** One Geocoder for the client's lifetime. */
	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
	/** Counts start/stop calls; a lookup delivers only if none came after it began. */
	private int session;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
		this.geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		final int mySession = ++session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = locate();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!started || mySession != session) {
							return;
						}
						for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
							listener.onReceiveLocation(location);
						}
					}
				});
			}
		}, "LocationClient").start();
	}

	public void stop() {
		started = false;
		session++;
	}

	private BDLocation locate() {
		Location fix = lastKnownLocation();
		if (fix == null) {
			return new BDLocation(BDLocation.TYPE_NONE, 0, 0, null, null);
		}
		Address address = null;
		if (Geocoder.isPresent()) {
			try {
				List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					address = addresses.get(0);
				}
			} catch (IOException | IllegalArgumentException e) {
				address = null;
			}
		}
		if (address == null) {
			return new BDLocation(BDLocation.TYPE_FIX, fix.getLatitude(), fix.getLongitude(), null, null);
		}
		String city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
		StringBuilder addrStr = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (addrStr.length() > 0) {
				addrStr.append(' ');
			}
			addrStr.append(address.getAddressLine(i));
		}
		return new BDLocation(BDLocation.TYPE_FIX_WITH_ADDRESS, fix.getLatitude(), fix.getLongitude(), city,
				addrStr.toString());
	}

	/** The newest last known location over all providers, or null (also without permission). */
	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location location;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				location = null;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
