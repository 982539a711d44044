/*
 * Tests the city chooser and the subject list against the seeded replacement server. A new server
 * with page size 10 is started before each test and stopped after it. Location is faked through
 * Find, and permission answers are delivered by calling onRequestPermissionsResult directly. Each
 * pick is checked through the SETTINGInfos preferences, the RecentCityList cache and the next
 * started screen. One test follows a pick back to MainActivity, whose home and teacher list must
 * then show the new city.
 */
package com.ixnozo.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnozo.Activity.CityListActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SubjectListActivity;
import com.ixnozo.Fragment.MainFragment;
import com.ixnozo.Fragment.TeacherListFragment;
import com.ixnozo.db.DbHelper;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The city chooser with its pick reaching the home, and the subject list. */
@RunWith(RobolectricTestRunner.class)
public class CityAndSubjectTest {
	/**
	 * Each test gets its own server instance, which is stopped in stop().
	 */
	private Server server;

	@Before
	public void start() throws Exception {
		server = Find.server(10);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Opens the chooser, waits for it to ask for location, and answers with the given result. On a
	 * grant, the permission is registered before the result is delivered, so a check made while
	 * handling the result already sees it. The 1500 ms settle lets locating and list loading
	 * finish.
	 */
	private static CityListActivity cities(Intent intent, int answer) {
		CityListActivity a = Robolectric.buildActivity(CityListActivity.class, intent).setup().get();
		Screens.settle(800);
		ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
		if (answer == PackageManager.PERMISSION_GRANTED) {
			Find.allowLocation();
		}
		a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { answer });
		Screens.settle(1500);
		return a;
	}

	@Test
	public void locatedCityPickReachesHomeAndTeachers() throws Exception {
		// The device is placed in Guangzhou, but the locate dialog is declined, so the home keeps
		// the stored default city until the chooser is used.
		Find.standAt(23.13, 113.26, "广州市", "广州市越秀区北京路");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Screens.settle(1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick(); // no locating now
		Screens.settle(1500);
		assertEquals("北京", Find.setting("cityName"));
		// Tapping the city name starts CityListActivity. MainActivity is paused while the chooser
		// is in front.
		Find.click(Find.fragment(main, MainFragment.class).getView(), R.id.currentCityName);
		controller.pause();

		CityListActivity a = cities(Find.next(), PackageManager.PERMISSION_GRANTED);
		ListView list = a.findViewById(R.id.citylist);
		// Row 1 is the located-city row. The Geocoder locality "广州市" is shown there as "广州".
		assertEquals("定位城市|广州", Find.rows(list).get(1));
		list.performItemClick(null, 1, 1); // the located city
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The pick stores id 257, the city name and that city's site name.
		assertEquals("257 广州 广州家教网", Find.setting("cityId") + " " + Find.setting("cityName") + " " + Find.setting("siteName"));
		// RecentCityList holds "id,name" entries separated by spaces, newest first. Here the new
		// 257 entry goes before the earlier 255.
		assertEquals("257,广州 255,北京", DbHelper.getCache(a, "RecentCityList"));

		// On resume the home reloads for the new city: a "2+" teacher count and that city's
		// hotline, with no Beijing universities left.
		controller.resume();
		Screens.settle(2500);
		String shown = Find.text(main);
		assertTrue(shown, shown.contains("广州|搜索老师、科目、学校|分享|首页|全部老师|小学数学|中山大学|附近老师|"));
		assertTrue(shown.contains("|2+|") && shown.contains("|客服热线 020-82345678|") && !shown.contains("北京大学"));
		Find.tap(main.findViewById(R.id.singleTab_scrollIndicatorView), "全部老师");
		// The all-teachers tab lists the two teachers of the new city in the order the server
		// returns them.
		assertEquals(Arrays.asList("T1012", "T1011"), Find.codes(Find.fragment(main, TeacherListFragment.class).getView()));
	}

	@Test
	public void rowsLettersHotAndSearch() throws Exception {
		Find.city("255", "北京");
		DbHelper.addCache(Find.app(), "RecentCityList", "289,上海 255,北京");
		// Location is denied here, so a toast appears and the located-city row falls back to the
		// current city.
		CityListActivity a = cities(new Intent(Find.app(), CityListActivity.class), PackageManager.PERMISSION_DENIED);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.location_permission_tips)));
		ListView list = a.findViewById(R.id.citylist);
		// Row order: an empty header row, then the located, recent and hot city rows, then one row
		// per letter group.
		assertEquals(Arrays.asList("", "定位城市|北京", "最近访问的城市|上海|北京", "热门城市|北京|上海", "B|北京", "G|广州", "S|上海"),
				Find.rows(list));
		assertTrue(Find.text(a).contains("当前城市-北京"));
		ViewGroup hot = list.getAdapter().getView(3, null, list).findViewById(R.id.city_container);
		// The hot-city row is measured and laid out 480 px wide so its buttons get real positions
		// before they are compared.
		hot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		hot.layout(0, 0, 480, hot.getMeasuredHeight());
		assertTrue(hot.getChildAt(1).getLeft() > hot.getChildAt(0).getRight()); // the city buttons stand apart

		View letters = a.findViewById(R.id.MyLetterListView01);
		// The letter bar is treated as 29 equal slots. A y of 21.5/29 of its height touches the
		// centre of slot 21, which moves the list to row 6, the S group.
		float y = letters.getHeight() * 21.5f / 29; // "S"
		letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		Screens.settle(300);
		assertEquals(6, list.getSelectedItemPosition());

		// Tapping a recent-city button picks it directly and marks the city as changed on the
		// application.
		Find.tap(list.getAdapter().getView(2, null, list), "上海"); // a recent city
		assertEquals("289 上海", Find.setting("cityId") + " " + Find.setting("cityName"));
		assertTrue(a.isFinishing() && Find.app().isCityChanged());

		a = cities(new Intent(Find.app(), CityListActivity.class), PackageManager.PERMISSION_DENIED);
		((EditText) a.findViewById(R.id.et_search)).setText("广");
		Find.click(a.getWindow().getDecorView(), R.id.tv_search);
		((EditText) a.findViewById(R.id.et_search)).setText("火星");
		Find.click(a.getWindow().getDecorView(), R.id.tv_search);
		Screens.settle(300);
		assertTrue(ShadowToast.showedToast("无搜索结果"));
		assertEquals(0, ((ListView) a.findViewById(R.id.lvn_city)).getChildCount()); // the earlier results are gone
		((EditText) a.findViewById(R.id.et_search)).setText("广");
		Find.click(a.getWindow().getDecorView(), R.id.tv_search);
		Find.pick(a.findViewById(R.id.lvn_city), "广州");
		assertEquals("257 广州", Find.setting("cityId") + " " + Find.setting("cityName"));
		// The newly picked city goes to the front of the recent list, ahead of both seeded
		// entries.
		assertEquals("257,广州 289,上海 255,北京", DbHelper.getCache(a, "RecentCityList"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void cityPickedBeforeTheAutomaticChoiceStays() throws Exception {
		Find.city("289", "上海");
		// With ifInit the chooser shows an automatic choice. The loop polls up to 40 times 50 ms,
		// at most 2 s, until at least 5 rows have loaded.
		CityListActivity a = Robolectric.buildActivity(CityListActivity.class,
				new Intent(Find.app(), CityListActivity.class).putExtra("ifInit", true)).setup().get();
		for (int i = 0; i < 40 && Find.rows(a.findViewById(R.id.citylist)).size() < 5; i++) {
			Screens.settle(50);
		}
		assertTrue(Find.text(a).contains("自动选择城市"));
		Find.pick(a.findViewById(R.id.citylist), "广州");
		assertTrue(a.isFinishing());
		// The extra 3000 ms runs past the moment the automatic choice would apply. The user's
		// earlier pick must still be stored.
		Screens.settle(3000); // past the automatic choice
		assertEquals("257 广州", Find.setting("cityId") + " " + Find.setting("cityName"));
	}

	@Test
	public void subjectPickOpensItsTeachers() throws Exception {
		Find.city("255", "北京");
		Intent intent = new Intent(Find.app(), SubjectListActivity.class);
		intent.putExtra("typeId", "3");
		intent.putExtra("typeText", "高中");
		intent.putExtra("fromActivity", 1);
		// Extras as the home grid sends them: typeId 3, typeText, and fromActivity 1.
		SubjectListActivity a = Robolectric.buildActivity(SubjectListActivity.class, intent).setup().get();
		Screens.settle(1000);
		// The list starts with its type header and "不限" ahead of the subjects of that type.
		assertTrue(Find.text(a).endsWith("|高中|不限|高中数学|高中物理|高中化学"));
		Find.pick(a.findViewById(R.id.subjectlist), "高中化学");
		// Picking a subject stores it in SETTINGInfos, starts TeacherListActivity with the same id
		// and name, and closes the list.
		assertEquals("33 高中化学", Find.setting("subjectId") + " " + Find.setting("subjectName"));
		Intent next = Find.next();
		assertEquals("TeacherListActivity 33 高中化学", Find.screen(next) + " " + next.getStringExtra("subjectId") + " " + next.getStringExtra("subjectName"));
		assertTrue(a.isFinishing());
	}
}
