/*
 * Exercises TeacherListActivity and its TeacherListFragment against a local test server: the
 * filter bar's panels, paging, sorting by location, failure and retry, and the recent-conditions
 * popup with extended properties. Each test creates its own server with Find.server, because the
 * argument differs between tests and some tests stop the server and start a new one. The @After
 * method stops whichever server is current. The helpers act as a user would: filter taps a
 * selector and then rows in the panel it shows, and loadMore fakes a scroll to the end of the
 * list. codes collects the teacher codes from the whole window, in list order.
 */
package com.ixnozo.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherListActivity;
import com.ixnozo.Fragment.TeacherListFragment;
import com.ixnozo.db.DbHelper;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The teacher list, its filter bar, recent conditions and extended properties. */
@RunWith(RobolectricTestRunner.class)
public class TeacherListTest {
	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	private TeacherListActivity open(Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherListActivity.class);
		// The extras go on an explicit Intent, so the activity already has them during setup; an
		// empty Bundle opens the unfiltered list.
		intent.putExtras(extras);
		TeacherListActivity a = Robolectric.buildActivity(TeacherListActivity.class, intent).setup().get();
		Screens.settle(1500);
		return a;
	}

	private static ListView list(TeacherListActivity a) {
		// The PullToRefreshListView wraps a plain ListView; rows, counts and item clicks must go
		// through getRefreshableView, not the wrapper.
		return ((PullToRefreshListView) a.findViewById(R.id.lListView)).getRefreshableView();
	}

	private static List<String> codes(TeacherListActivity a) {
		return Find.codes(a.getWindow().getDecorView());
	}

	/** Opens a selector of the filter bar and taps rows of its panel. */
	private static void filter(TeacherListActivity a, int selector, String... rows) {
		Find.click(a.getWindow().getDecorView(), selector);
		for (String row : rows) {
			// Each row is looked up in the panel that is current at that moment, so the second row
			// of a pair like 高中 then 高中数学 can sit in a list that the first tap filled.
			Find.pick(((ViewFlipper) a.findViewById(R.id.filter_popup_window)).getCurrentView(), row);
		}
		Screens.settle(500);
	}

	private static void loadMore(TeacherListActivity a) {
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.lListView);
		ListView l = list(a);
		// Passing the item count as the visible count makes the last row count as visible. Scroll
		// state 0 (idle) then lets the pull-to-refresh list treat this as reaching the end and ask
		// for the next page.
		ptr.onScroll(l, 0, l.getCount(), l.getCount());
		ptr.onScrollStateChanged(l, 0);
		Screens.settle(1000);
	}

	@Test
	public void subjectAndDistrictPageToNoMore() throws Exception {
		server = Find.server(1);
		TeacherListActivity a = open(new Bundle());
		// Six teachers match in total, but with this server only T1001 shows at first, so each
		// loadMore adds exactly one row.
		assertTrue(Find.text(a).contains("老师(6)"));
		assertEquals(Arrays.asList("T1001"), codes(a));

		filter(a, R.id.test_subject_containter, "高中", "高中数学");
		assertEquals(Arrays.asList("T1001"), codes(a));
		loadMore(a);
		assertEquals(Arrays.asList("T1001", "T1007"), codes(a));
		// The second page was the last one, so the no-more toast appears together with T1007.
		assertTrue(ShadowToast.showedToast("没有更多了"));
		// The toast count is kept so the next step can prove no request was made: no new toast and
		// still two rows.
		int toasts = ShadowToast.shownToastCount();
		loadMore(a); // all shown: no more request
		assertEquals(2, codes(a).size());
		assertEquals(toasts, ShadowToast.shownToastCount());

		((PullToRefreshListView) a.findViewById(R.id.lListView)).setRefreshing(true);
		// A refresh reloads from the first page, which drops T1007 again.
		Screens.settle(1500);
		assertEquals(Arrays.asList("T1001"), codes(a));

		filter(a, R.id.test_location_containter, "海淀区", "不限");
		// The bar labels show the chosen values, while unset selectors keep their titles (性别, 身份).
		assertTrue(Find.text(a).contains("老师(1)|高中数学|性别|身份|海淀区"));
		assertEquals(Arrays.asList("T1001"), codes(a));

		// Position 1, not 0, is the first teacher row, because the pull-to-refresh list puts a
		// header before it.
		list(a).performItemClick(null, 1, 1);
		Intent details = Find.next();
		assertEquals("TeacherDetailsActivity", Find.screen(details));
		assertEquals("T1001", details.getStringExtra("teacherCode"));
	}

	@Test
	public void blockGenderIdentityUniversity() throws Exception {
		server = Find.server(10);
		TeacherListActivity a = open(new Bundle());
		filter(a, R.id.test_location_containter, "朝阳区", "望京");
		assertEquals(Arrays.asList("T1002"), codes(a));
		Find.click(a.getWindow().getDecorView(), R.id.test_location_containter);
		View panel = ((ViewFlipper) a.findViewById(R.id.filter_popup_window)).getCurrentView();
		// Two districts tapped before the first one's blocks arrive: only the last one's are listed.
		ListView districts = panel.findViewById(R.id.primary_filter_list);
		for (String district : new String[] { "海淀区", "朝阳区" }) {
			int i = Find.rows(districts).indexOf(district);
			// getView builds a row view for the click. The two taps run with no settle in between,
			// so the reply for the first district can still be pending.
			districts.performItemClick(districts.getAdapter().getView(i, null, districts), i, i);
		}
		Screens.settle(800);
		// Only 朝阳区's blocks are listed, so a late reply for 海淀区 must be ignored rather than
		// replace them.
		assertEquals(Arrays.asList("不限", "望京", "国贸"), Find.rows((ListView) panel.findViewById(R.id.secondary_filter_list)));
		Find.pick(panel.findViewById(R.id.primary_filter_list), "不限");
		// 不限 in the district list clears the region filter, and all six teachers return.
		assertEquals(6, codes(a).size());
		filter(a, R.id.test_gender_containter, "女");
		// Filters add up: 女 plus no region leaves T1002 and T1006, and each later filter narrows
		// that set further.
		assertEquals(Arrays.asList("T1002", "T1006"), codes(a));
		filter(a, R.id.test_university_containter, "北京大学");
		assertEquals(Arrays.asList("T1006"), codes(a));
		filter(a, R.id.test_identity_containter, "研究生");
		assertEquals(0, codes(a).size());
		// With no match the count reads 0, and the bar keeps each chosen value in its slot:
		// subject, gender, identity, region, university.
		assertTrue(Find.text(a).contains("老师(0)|科目|女|研究生|区域|北京大学"));
	}

	@Test
	public void sortBySuccessCountAndByDistance() throws Exception {
		server = Find.server(10);
		Find.standAt(39.914, 116.411, "北京市", "北京市东城区王府井大街");
		// The position and the permission are set before the screen opens, so the distance sort
		// can use them from the start.
		Find.allowLocation();
		TeacherListActivity a = open(new Bundle());
		assertEquals(Arrays.asList("T1001", "T1007", "T1003", "T1002", "T1005", "T1006"), codes(a));
		filter(a, R.id.test_sort_containter, "总成功数");
		// Sorting by 总成功数 moves T1003 to the top; the others keep their default relative order.
		assertEquals(Arrays.asList("T1003", "T1001", "T1007", "T1002", "T1005", "T1006"), codes(a));
		filter(a, R.id.test_sort_containter, "距离最近");
		Screens.settle(1000);
		List<String> codes = codes(a);
		// T1007 and T1005 are nearest. The row at position 1 shows its distance as 0.4km, the fix
		// is saved as lastLat, and a toast names the address.
		assertEquals(Arrays.asList("T1007", "T1005"), codes.subList(0, 2));
		assertTrue(Find.rows(list(a)).get(1).contains("|0.4km|"));
		assertEquals("39.914", Find.setting("lastLat"));
		assertTrue(ShadowToast.showedToast("您当前位于北京市东城区王府井大街"));
		filter(a, R.id.test_location_containter, "海淀区", "不限"); // a district ends the distance order
		assertEquals(Arrays.asList("T1001", "T1003", "T1006"), codes(a));
		// Once the distance order ends, the row shows the teacher's block (中关村) where the distance
		// was.
		assertTrue(Find.rows(list(a)).get(1).contains("|中关村|"));
	}

	@Test
	public void nearbyRefusedLoadsWithoutLocation() throws Exception {
		server = Find.server(10);
		Bundle nearby = new Bundle();
		nearby.putInt("orderBy", 5);
		TeacherListActivity a = open(nearby);
		ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
		// The request made on open is answered as denied by hand, reusing that request's own code
		// and permissions.
		a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		Screens.settle(1500);
		assertEquals(6, codes(a).size());
		// A denied permission still loads the list, without distance order, and shows the
		// permission tip.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.location_permission_tips)));
	}

	@Test
	public void distanceWithoutFixShowsError() throws Exception {
		server = Find.server(10);
		Find.allowLocation();
		Bundle nearby = new Bundle();
		nearby.putInt("orderBy", 5);
		TeacherListActivity a = open(nearby);
		// Permission is granted but no position is set, so the fragment shows the
		// cannot-get-location text in place of the list.
		assertTrue(Find.text(a).contains(a.getString(R.string.cannotgetlocation)));
		Find.click(Find.fragment(a, TeacherListFragment.class).getView(), R.id.retry);
		Screens.settle(1000);
		// Retry goes ahead without location and loads all six teachers.
		assertEquals(6, codes(a).size());
	}

	@Test
	public void failureShowsRetry() throws Exception {
		server = Find.server(10);
		// The server is stopped before the screen opens, so the first load fails and shows the
		// network error with a retry.
		server.stop();
		TeacherListActivity a = open(new Bundle());
		assertTrue(Find.text(a).contains(a.getString(R.string.error_network_problem)));
		server = Find.server(10);
		// A new server is started before retry, so the retried load succeeds.
		Find.click(Find.fragment(a, TeacherListFragment.class).getView(), R.id.retry);
		Screens.settle(1000);
		assertEquals(6, codes(a).size());
	}

	@Test
	public void loadMoreFailureLosesNoPage() throws Exception {
		server = Find.server(1);
		TeacherListActivity a = open(new Bundle());
		server.stop();
		loadMore(a);
		// A failed load-more shows the network toast and must not advance the page.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.error_network_problem)));
		server = Find.server(1);
		loadMore(a);
		// After the server is back, the next load-more brings the second teacher T1007; no page
		// was skipped.
		assertEquals(Arrays.asList("T1001", "T1007"), codes(a));
	}

	@Test
	public void recentConditionsAndExtendedProperties() throws Exception {
		server = Find.server(10);
		TeacherListActivity a = open(new Bundle());
		filter(a, R.id.test_gender_containter, "女");
		filter(a, R.id.test_location_containter, "海淀区", "不限");
		// Each filter change is saved as a recent condition, newest first.
		assertEquals(Arrays.asList("T1006"), codes(a));

		Find.click(a.getWindow().getDecorView(), R.id.nearby);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView history = pop.findViewById(R.id.historylist);
		// Recent rows join their values with ， and each row ends in a delete control.
		assertEquals(Arrays.asList("女，海淀区|删除", "女|删除"), Find.rows(history));
		Find.pick(history, "女");
		assertEquals(Arrays.asList("T1002", "T1006"), codes(a));
		// Picking 女 applies only that condition: the region is back to 区域, and two teachers match.
		assertTrue(Find.text(a).contains("|女|身份|区域|"));

		a.findViewById(R.id.nearby).performClick();
		Screens.settle(1000);
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		history = pop.findViewById(R.id.historylist);
		// Reapplying 女 moved it to the top of the recent list.
		assertEquals(Arrays.asList("女|删除", "女，海淀区|删除"), Find.rows(history));
		// The imageShare view in a row acts as its delete button: it removes the row from the
		// popup and from the cached RecentCondtionList.
		history.getAdapter().getView(1, null, history).findViewById(R.id.imageShare).performClick();
		assertEquals(Arrays.asList("女|删除"), Find.rows(history));
		assertFalse(DbHelper.getCache(a, "RecentCondtionList").contains("海淀区"));

		Find.pick(pop.findViewById(R.id.GridViewExtendedProperty), "有教师资格证");
		// The extended property 有教师资格证 combines with the 女 filter in force, leaving T1006.
		assertEquals(Arrays.asList("T1006"), codes(a));

		a = open(new Bundle()); // stored for the next list
		a.findViewById(R.id.nearby).performClick();
		history = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.historylist);
		// The new screen reads the stored list: the extended property was saved in one condition
		// together with gender.
		assertEquals(Arrays.asList("女，有教师资格证|删除", "女|删除"), Find.rows(history));
	}
}
