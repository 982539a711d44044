package com.ixnozo.find;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests of finding a teacher share: the server, picking a row, looking at lists and at started screens. */
final class Find {
	private Find() {
	}

	/** The replacement server with the seed data, its page size changed (so a few teachers make several pages). */
	static Server server(int pageSize) throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		Path file = Files.createTempFile("seed", ".json");
		Files.write(file, seed.replaceFirst("\"pageSize\": 10", "\"pageSize\": " + pageSize).getBytes(StandardCharsets.UTF_8));
		Server server = Server.start(0, file);
		Files.delete(file);
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	static MyApplication app() {
		return MyApplication.getInstance();
	}

	/** The city as the city chooser stores it. */
	static void city(String id, String name) {
		app().getSharedPreferences("SETTINGInfos", 0).edit().putString("cityId", id).putString("cityName", name).commit();
	}

	static String setting(String key) {
		return app().getSharedPreferences("SETTINGInfos", 0).getString(key, "");
	}

	static void allowLocation() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The device stands at lat/lon in the given city: LocationManager's last fix and Geocoder's address. */
	static void standAt(double lat, double lon, String city, String address) {
		app().initSdk(); // as after the agreement
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address a = new Address(Locale.CHINA);
		a.setLocality(city);
		a.setAddressLine(0, address);
		Geocoder geocoder = ReflectionHelpers.getField(app().mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
	}

	/** The texts of each row of a list or grid, as its adapter draws them. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(String.join("|", Screens.texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	/** Taps a row that shows the text, in the last shown list or grid under root that has one. */
	static void pick(View root, String text) {
		List<AdapterView<?>> lists = lists(root, new ArrayList<>());
		Collections.reverse(lists);
		for (AdapterView<?> list : lists) {
			List<String> rows = rows(list);
			for (int i = 0; i < rows.size(); i++) {
				if (("|" + rows.get(i) + "|").contains("|" + text + "|")) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
					Screens.settle(800);
					return;
				}
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static List<AdapterView<?>> lists(View v, List<AdapterView<?>> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof AdapterView) {
			out.add((AdapterView<?>) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		Screens.settle(800);
	}

	/** The next screen the app started (null if none). */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String screen(Intent intent) {
		return intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceFirst(".*\\.", "") : intent.getAction();
	}

	/** The fragment of the given class in the activity (the one the user sees, when there are several). */
	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		T found = null;
		for (Fragment f : fragments(a.getSupportFragmentManager(), new ArrayList<>())) {
			if (type.isInstance(f) && (found == null || f.getUserVisibleHint())) {
				found = type.cast(f);
			}
		}
		return found;
	}

	private static List<Fragment> fragments(FragmentManager fm, List<Fragment> out) {
		for (Fragment f : fm.getFragments()) {
			out.add(f);
			fragments(f.getChildFragmentManager(), out);
		}
		return out;
	}

	/** Teacher codes of the rows of the teacher list under root, in order. */
	static List<String> codes(View root) {
		List<String> out = new ArrayList<>();
		for (String row : rows(((PullToRefreshListView) root.findViewById(R.id.lListView)).getRefreshableView())) {
			Matcher m = Pattern.compile("T1\\d{3}").matcher(row);
			if (m.find()) {
				out.add(m.group());
			}
		}
		return out;
	}

	/** Taps the view showing exactly this text (or its nearest clickable parent). */
	static void tap(View root, String text) {
		View v = view(root, text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		Screens.settle(1500);
	}

	private static View view(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = view(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(Activity a) {
		return String.join("|", Screens.texts(a.getWindow().getDecorView()));
	}
}
