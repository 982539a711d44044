/*
 * Checks favouriting teachers against a fresh server for each test. On TeacherDetailsActivity, the
 * toggle's label and the rows it leaves in the favorites table are checked. On
 * FavoriteListActivity, a tap opens a teacher, the long-press context menu removes one, and
 * pulling up loads the next page. Users log in through Flow.login first, so the server knows whose
 * favourites these are, and the guest test shows what happens without that.
 */
package com.ixnozo.teacher;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.FavoriteListActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.start.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The favourite toggle on a teacher's page and the favourites list. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	@Rule
	public Up up = new Up();

	static ListView list(FavoriteListActivity a) {
		// The pull-to-refresh wrapper holds the real ListView; the tests subtract 1 from its
		// adapter count and tap from position 1, treating row 0 as not a teacher.
		return ((PullToRefreshListView) a.findViewById(R.id.lListView)).getRefreshableView();
	}

	static String label(TeacherDetailsActivity a) {
		return ((TextView) a.findViewById(R.id.favorite)).getText().toString();
	}

	@Test
	public void favouriteThenListThenCancelThere() throws Exception {
		login("13800000006", "student456");
		TeacherDetailsActivity d = open(TeacherDetailsActivity.class, "teacherCode", "T1003");
		assertEquals("收藏", label(d));
		d.findViewById(R.id.favorite).performClick();
		Screens.settle(1000);
		assertEquals("已收藏", label(d));
		// 6 is the user id the test expects for the person logged in above.
		assertEquals(1, rows(up.server, "favorites", "userId", "6").length());

		FavoriteListActivity a = open(FavoriteListActivity.class);
		assertTrue(texts(a), texts(a).contains("我收藏的老师(1)|") && texts(a).contains("|张老师|T1003|"));
		list(a).performItemClick(null, 1, 1);
		Intent i = next();
		assertEquals(TeacherDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("T1003", i.getStringExtra("teacherCode"));

		// The long press registers the row for the context menu, then item Menu.FIRST + 1 is
		// picked as if from that menu.
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 1, 1);
		a.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		Screens.settle(1500);
		assertEquals(0, rows(up.server, "favorites", "userId", "6").length());
		// The dialog's texts are joined with bars; the second piece is its message.
		assertEquals("已取消收藏", dialog().split("\\|")[1]);
		assertTrue(texts(a), texts(a).startsWith("返回|我收藏的老师(0)") && !texts(a).contains("T1003"));
	}

	@Test
	public void toggleOffOnDetails() throws Exception {
		login("13800000001", "student123");
		TeacherDetailsActivity d = open(TeacherDetailsActivity.class, "teacherCode", "T1002");
		assertEquals("已收藏", label(d));
		d.findViewById(R.id.favorite).performClick();
		Screens.settle(1000);
		assertEquals("收藏", label(d));
		assertEquals(0, rows(up.server, "favorites", "teacherCode", "T1002").length());
	}

	@Test
	public void guestIsRefused() throws Exception {
		TeacherDetailsActivity d = open(TeacherDetailsActivity.class, "teacherCode", "T1003");
		d.findViewById(R.id.favorite).performClick();
		Screens.settle(1000);
		assertEquals("请先登录", toast());
		assertEquals("收藏", label(d));
		assertEquals(2, new org.json.JSONArray(up.server.data("favorites")).length());
		FavoriteListActivity a = open(FavoriteListActivity.class);
		// Without a login the list has no teacher rows, only its extra row.
		assertEquals(0, list(a).getAdapter().getCount() - 1);
	}

	@Test
	public void pagesToTheEnd() throws Exception {
		// Ten favourites are posted straight to the server's API; on top of the user's existing
		// ones they give the 12 that the list header shows.
		for (String code : new String[] { "T1001", "T1003", "T1004", "T1006", "T1007", "T1008", "T1009", "T1010", "T1011", "T1012" }) {
			post(up.server, "/http/Favorite", "command", "do", "TeacherCode", code, "username", "13800000001", "password",
					"ad6a280417a0f533d8b670c61667e1a0");
		}
		login("13800000001", "student123");
		FavoriteListActivity a = open(FavoriteListActivity.class);
		PullToRefreshListView p = (PullToRefreshListView) a.findViewById(R.id.lListView);
		// The first load brings 10 of the 12, so one page holds 10.
		assertEquals(10, list(a).getAdapter().getCount() - 1);
		assertTrue(texts(a), texts(a).contains("我收藏的老师(12)|黄老师|T1012|"));
		// Pulling up loads the remaining 2, and since nothing is left after that, a toast says so.
		pullUp(p);
		assertEquals(12, list(a).getAdapter().getCount() - 1);
		assertEquals("没有更多了", toast());
	}
}
