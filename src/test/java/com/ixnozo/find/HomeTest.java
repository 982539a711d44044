/*
 * Exercises MainActivity's home tab against the seeded replacement server. Each test starts its
 * own server, and the @After method stops whichever instance is current. On first run, the
 * location question is answered through its dialog and a direct onRequestPermissionsResult call: a
 * grant with a Shanghai fix switches to city 289, a refusal keeps 255. Another test taps every
 * home item and checks the started screen and its extras. The last one stops the server to check
 * the error-and-retry page and a failed pull-to-refresh.
 */
package com.ixnozo.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Fragment.HomeFragment;
import com.ixnozo.Fragment.MainFragment;
import com.ixnozo.Fragment.TeacherListFragment;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.ShareDialogFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab: its tab strip, the first-run city and the home page with what each item opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.settle(1500);
		return main;
	}

	/** First run: OK to the location question, then the permission answer. */
	private static void answerLocate(MainActivity main, int answer) {
		// The latest dialog at this point is the location question, and its positive button leads
		// to the permission request.
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.custom_dialog_positive).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		if (answer == PackageManager.PERMISSION_GRANTED) {
			Find.allowLocation();
		}
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { answer });
		// The 2500 ms settle covers locating, storing the city and loading that city's home.
		Screens.settle(2500);
	}

	/**
	 * Gives the started screen's short name plus one extra, for example "TeacherListActivity 21"
	 * for subjectId 21.
	 */
	private static String started(String extraKey) {
		Intent i = Find.next();
		return Find.screen(i) + (extraKey == null ? "" : " " + i.getExtras().get(extraKey));
	}

	@Test
	public void firstRunLocatedCityBuildsHomeOfThatCity() throws Exception {
		server = Find.server(10);
		// Puts the device in Shanghai, so a granted locate stores city 289 and a share title for
		// that city.
		Find.standAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道");
		MainActivity main = main();
		answerLocate(main, PackageManager.PERMISSION_GRANTED);
		assertEquals("289", Find.setting("cityId"));
		assertTrue(Find.setting("shareTitle").startsWith("上海家教网"));
		String shown = Find.text(main);
		assertTrue(shown, shown.contains("上海|搜索老师、科目、学校|分享|首页|在线辅导|全部老师|初中数学|日语|复旦大学|上海交通大学|附近老师|"));
		assertTrue(shown.contains("|3+|") && shown.contains("|客服热线 021-52345678|") && shown.contains("|复旦数学硕士，专|"));
		assertFalse(shown.contains("北京大学"));

		Find.tap(main.findViewById(R.id.singleTab_scrollIndicatorView), "全部老师");
		// Each tab of the strip loads its own teacher list: three teachers for all, two of them
		// for online tutoring.
		assertEquals(Arrays.asList("T1008", "T1009", "T1010"), Find.codes(Find.fragment(main, TeacherListFragment.class).getView()));
		Find.tap(main.findViewById(R.id.singleTab_scrollIndicatorView), "在线辅导");
		assertEquals(Arrays.asList("T1008", "T1010"), Find.codes(Find.fragment(main, TeacherListFragment.class).getView()));
		Find.tap(main.findViewById(R.id.singleTab_scrollIndicatorView), "附近老师");
		View nearby = Find.fragment(main, TeacherListFragment.class).getView();
		// In the nearby tab the row at index 1 shows a distance of 2.7km, computed from the fixed
		// position set by standAt.
		assertTrue(Find.rows(((PullToRefreshListView) nearby.findViewById(R.id.lListView)).getRefreshableView()).get(1).contains("|2.7km|"));
	}

	@Test
	public void firstRunRefusedLoadsWithoutLocation() throws Exception {
		server = Find.server(10);
		MainActivity main = main();
		// On refusal a toast appears and the default city 255 stays. Its home has a
		// foreign-teacher tab that the Shanghai home lacks.
		answerLocate(main, PackageManager.PERMISSION_DENIED);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.location_permission_tips)));
		assertEquals("255", Find.setting("cityId"));
		assertTrue(Find.text(main).contains("北京|搜索老师、科目、学校|分享|首页|外教|在线辅导|全部老师|"));
	}

	@Test
	public void eachHomeItemOpensItsScreen() throws Exception {
		server = Find.server(10);
		Find.city("255", "北京");
		MainActivity main = main();
		View home = Find.fragment(main, HomeFragment.class).getView();
		// The category grid opens SubjectListActivity with the same extras CityAndSubjectTest
		// builds by hand.
		Find.pick(home.findViewById(R.id.GridViewSubjectCategory), "高中");
		Intent i = Find.next();
		assertEquals("SubjectListActivity 3 高中 1", Find.screen(i) + " " + i.getStringExtra("typeId") + " "
				+ i.getStringExtra("typeText") + " " + i.getIntExtra("fromActivity", 0));
		Find.pick(home.findViewById(R.id.GridViewHotSubject), "初中数学");
		assertEquals("TeacherListActivity 21", started("subjectId"));
		Find.pick(home.findViewById(R.id.GridViewHotUniversity), "北京大学");
		assertEquals("TeacherListActivity 1", started("universityId"));
		Find.pick(home.findViewById(R.id.GridViewExtendedProperty), "可上门辅导");
		assertEquals("TeacherListActivity 1", started("extendedTechnologyProperty"));
		ViewGroup popular = home.findViewById(R.id.ll_popular_teacher);
		// The second popular-teacher entry opens the details of T1002.
		popular.getChildAt(1).findViewById(R.id.mll_popular_teacher_item).performClick();
		assertEquals("TeacherDetailsActivity T1002", started("teacherCode"));
		Find.click(home, R.id.nearby);
		assertEquals("TeacherListActivity 5", started("orderBy"));
		Find.click(home, R.id.foreignteacher);
		i = Find.next();
		// The foreign-teacher button passes serviceModeId as the string "8" and orderBy as the int
		// 9.
		assertEquals("8 9", i.getStringExtra("serviceModeId") + " " + i.getIntExtra("orderBy", 0));
		Find.click(home, R.id.linearLayoutTeacherCount);
		assertEquals("TeacherListActivity", started(null));
		Find.click(home, R.id.appointmentteacherbutton);
		assertEquals("AppointmentTeacherVoiceActivity", started(null));
		Find.click(home, R.id.favorite);
		assertEquals("FavoriteListActivity", started(null));
		Find.click(home, R.id.buttonRegister);
		assertEquals("WebRegisterActivity", started(null));
		Find.pick(home.findViewById(R.id.list_show), "英语角活动照片");
		assertEquals("TutorShowActivity 1", started("currentItem"));

		Find.click(home, R.id.customerphone);
		// The hotline button opens a popup window. Picking its row starts a tel: intent with that
		// number.
		Find.pick(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "客服热线 400-600-0255");
		assertEquals("tel:400-600-0255", Find.next().getDataString());
		ViewGroup banner = (ViewGroup) ((ViewGroup) home.findViewById(R.id.page_banner_view)).getChildAt(0);
		// Tapping the first banner page opens a web URL ending in the discovery path. The 300 ms
		// settle lets the click be handled.
		banner.getChildAt(0).performClick();
		Screens.settle(300);
		assertTrue(Find.next().getDataString().endsWith("/m/discovery?container=1"));

		View top = Find.fragment(main, MainFragment.class).getView();
		Find.click(top, R.id.currentCityName);
		assertEquals("CityListActivity", started(null));
		Find.click(top, R.id.llSearchView);
		assertEquals("SearchActivity", started(null));
		// Sharing reads the share title of the current city and adds a ShareDialogFragment.
		Find.click(top, R.id.imageShare);
		assertTrue(main.mShareTitle.startsWith("北京家教网"));
		assertTrue(Find.fragment(main, ShareDialogFragment.class).isAdded());
	}

	@Test
	public void failuresShowRetryOrKeepThePage() throws Exception {
		server = Find.server(10);
		// The server is started and then stopped, so the configured address is set but nothing
		// answers. The home shows the network-problem text.
		server.stop();
		Find.city("255", "北京");
		MainActivity main = main();
		View top = Find.fragment(main, MainFragment.class).getView();
		assertTrue(Find.text(main).contains(main.getString(R.string.error_network_problem)));
		server = Find.server(10);
		// After a new server is started, retry loads the home, which now shows a "6+" teacher
		// count.
		Find.click(top, R.id.retry);
		Screens.settle(1000);
		assertTrue(Find.text(main).contains("|6+|"));

		server.stop();
		View home = Find.fragment(main, HomeFragment.class).getView();
		((PullToRefreshScrollView) home.findViewById(R.id.pull_refresh_scrollview)).setRefreshing(true);
		Screens.settle(1500);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.error_network_problem)));
		assertTrue(Find.text(main).contains("|6+|"));
	}
}
