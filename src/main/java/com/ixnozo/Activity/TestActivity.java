/*
 * Shows the device's last known network-provider location and keeps updating it as fixes arrive,
 * with each message time-stamped. onCreate builds a vertical layout of two text views in code and
 * calls position. position reads the last known fix, runs openGPS, shows the fix, then registers
 * MyLocationListener for network updates. onDestroy unregisters that listener.
 */
package com.ixnozo.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestActivity extends Activity{
	LocationListener locationListener;
	private LocationManager locationManager;
	private Location location;
	private LinearLayout mainView = null;
	/**
	 * Added to the layout but never written; every message goes to locationView.
	 */
	private TextView infoView = null;
	private TextView locationView = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		infoView = new TextView(this);
		mainView.addView(infoView);
		locationView = new TextView(this);
		mainView.addView(locationView);
		setContentView(mainView);
		position();
        


	}
	@Override
	protected void onDestroy() {
		// Unregistering here stops updates from reaching views of a destroyed activity; the null
		// checks cover a destroy before position has run.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
	public void position(){
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) getSystemService(serviceName);
		String provider = LocationManager.NETWORK_PROVIDER;
		location = locationManager.getLastKnownLocation(provider);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationManager.getBestProvider(criteria,true);
		provider = LocationManager.NETWORK_PROVIDER;
		// When neither the GPS nor the network provider is enabled, this opens the location source
		// settings screen. Otherwise it returns at once.
		openGPS();
		location = locationManager.getLastKnownLocation(provider);
		updateWithNewLocation(location);
		
		locationListener = new MyLocationListener();
		// Asks for updates at most every 2000 ms, and only after a move of at least 1 m.
		locationManager.requestLocationUpdates(provider, 2000, 1, locationListener);
	}
		
	/**
	 * A null location, such as no fix yet from the provider, shows the "cannot get location"
	 * message instead of coordinates.
	 */
	private void updateWithNewLocation(Location location) {
		String latLongString = null;
		if(location != null){
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			latLongString = "纬度:"+lat+"\n经度:"+lng;
		} else {
			latLongString = "无法获取地理信息";
		}
		
		this.setTip("您当前的位置是:\n" + latLongString);
	}

	private class MyLocationListener implements LocationListener {
         public void onLocationChanged(Location myLocation) {
        	 // 当前位置发生变化时重新显示当前位置信息
        	 updateWithNewLocation(myLocation);
        }
			
        /**
         * Enabling or disabling the provider replaces the location text with the event name, until
         * the next fix overwrites it.
         */
        public void onProviderDisabled(String provider) {
        	TestActivity.this.setTip("onProviderDisabled");
        }
			
        public void onProviderEnabled(String provider) {
        	TestActivity.this.setTip("onProviderEnabled");
        }
        
        public void onStatusChanged(String provider,int status, Bundle extras){
        }
	}
		
	/**
	 * Appends "_" and the current time in yyyy-MM-dd HH:mm:ss, so repeated identical messages
	 * still show when each arrived.
	 */
	public void setTip(String tip){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		String        str = formatter.format(curDate); 
		locationView.setText(tip + "_" + str);
	}
		
	private void openGPS(){
		if (locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			return;
		}
		Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, 0);
	}
}
