/*
 * Shows one marker on a map at the coordinates passed in the "bLatLon" extra, and tapping it shows
 * the "fastBlockName" extra as a centred toast. The map view is created in code, and only when the
 * intent carries extras. For that reason, every lifecycle forward to it checks that the view
 * exists.
 */
package com.ixnozo.Activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class ShowMapActivity  extends ActivityBase {
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	
	/**
	 * Marker icon, loaded from a drawable when the activity object is constructed.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	
	private Marker mMarkerA;

	/**
	 * Starts as "" and is overwritten from the extras; the marker click shows it.
	 */
	String fastBlockName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showmap);	
		setCustomTitle(R.string.viewmap);

		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null){
			String latlon = bundle.getString("bLatLon");
			
			fastBlockName = bundle.getString("fastBlockName");
			
			// The extra is read as "lon lat" separated by one space; for example, "116.40 39.91"
			// gives lat 39.91 and lon 116.40.
			double lat = getLat(latlon);
			double lon = getLon(latlon);
			
			//定义Maker坐标点
			BaiduMapOptions option = new BaiduMapOptions();
			LatLng p =  new LatLng(lat, lon);
			// The target is put into the options before the view is built, so the map opens
			// centred on the point.
			MapStatus mapStatus = new MapStatus.Builder().target(p).build();	
			option.mapStatus(mapStatus);
						
			mMapView = new MapView(this, option);

			LinearLayout layout = (LinearLayout)findViewById(R.id.map);
		    layout.addView(mMapView, new ActionBar.LayoutParams(
		            ActionBar.LayoutParams.MATCH_PARENT,
		            ActionBar.LayoutParams.WRAP_CONTENT));
			
			//设置地图的Status的属性
		    mBaiduMap = mMapView.getMap();
			// Sets zoom level 15 on top of the centred starting position.
			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
			mBaiduMap.setMapStatus(msu);
			
			//设置A点项目属性
			LatLng llA = new LatLng(lat, lon);
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA).zIndex(9).draggable(true);
			// The marker reference is kept so the click listener can recognise this marker by
			// identity.
			mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
			
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				public boolean onMarkerClick(final Marker marker) {

					if(marker == mMarkerA ){
						showAddress();
					}
					// Returning true marks every marker click as handled, including clicks on
					// markers other than this one.
					return true;
				}
			});
			
		}
	}
	
	private void showAddress(){
		Toast toast = Toast.makeText(
				getApplicationContext(), 
				fastBlockName, 
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show(); 		
	}
	
	/**
	 * Takes the second space-separated token; with fewer than two tokens it returns 0, and a
	 * non-numeric token makes parseDouble throw NumberFormatException.
	 */
	private double getLat(String latlon){
		String[] values = latlon.split(" ");
		
		double lat = 0;
		if(values.length > 1){
			lat = Double.parseDouble(values[1]);
		}		
		return lat;
	}
	
	/**
	 * Takes the first token, but only when a second token also exists; a lone value such as
	 * "116.40" gives 0.
	 */
	private double getLon(String latlon){
		String[] values = latlon.split(" ");
		
		double lon = 0;
		if(values.length > 1){
			lon = Double.parseDouble(values[0]);
		}
		return lon;
	}

	@Override
	public void onPause() {
		super.onPause();
		// the map view only exists when extras were passed
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}
}
