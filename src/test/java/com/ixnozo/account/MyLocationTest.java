/*
 * Tests the location screen for a teacher account. A last known GPS fix is set on the shadow
 * LocationManager, and the location permission is granted by hand. The BeijingGeocoder shadow
 * installed by @Config answers every lookup, so the suggested city is fixed in advance. The submit
 * button is then checked with an empty city, the current city and a real change. The change must
 * reach the label, the preferences and the server.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.ixnozo.Activity.MyLocationActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.start.Screens;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** My location, as a teacher opens it from the My tab. */
@Config(shadows = MyLocationTest.BeijingGeocoder.class)
public class MyLocationTest extends Acct {
	/** Android's Geocoder here knows one place: any position is in Beijing. */
	@Implements(Geocoder.class)
	public static class BeijingGeocoder {
		/**
		 * Tells the app that a geocoder is available.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Coordinates and max are ignored. The single address has only a locality, which the
			// screen shows without its trailing 市.
			Address address = new Address(Locale.CHINA);
			address.setLocality("北京市");
			return Collections.singletonList(address);
		}
	}

	@Test
	public void currentCitySuggestionFromLocationAndChangeStored() {
		login("13800000005", "teacher789");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Only the time is set; the coordinates stay zero, which this geocoder never reads.
		here.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MyLocationActivity a = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		Screens.settle(800);
		// Before the permission answer, the label shows the account's stored city.
		assertEquals("上海", text(a, R.id.tv_location));
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// The grant is made in the shadow and is also reported through the callback, with request
		// code 11.
		a.onRequestPermissionsResult(11, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		Screens.settle(1500);
		assertEquals("北京", text(a, R.id.et_re_location));

		EditText city = a.findViewById(R.id.et_re_location);
		city.setText("");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入更改所住地名", ShadowToast.getTextOfLatestToast());
		city.setText("上海");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("更改的城市不能与当前所住城市相同", ShadowToast.getTextOfLatestToast());
		city.setText("北京");
		a.findViewById(R.id.btn_submit).performClick();
		Screens.settle(1000);
		assertEquals("所在城市已设置为北京", ShadowToast.getTextOfLatestToast());
		assertEquals("北京", text(a, R.id.tv_location));
		assertEquals("北京", pref("usercity"));
		// The pattern requires usercity 北京 inside the same user record as the number.
		assertTrue(server.data("users").replaceAll("\\s", "").matches(".*\"username\":\"13800000005\"[^}]*\"usercity\":\"北京\".*"));
	}
}
