/*
 * Opens TeacherDetailsActivity against a fresh server for each test, either by a teacherCode extra
 * or by a view link. It reads the profile, comment and show tabs, the intents its buttons start,
 * the admin-only contact row, the not-found toast, and the recovery once the server comes back. It
 * also checks what opening a teacher leaves behind: the server's viewed count and a row in the
 * local review history, read through DbHelper.
 */
package com.ixnozo.teacher;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.AppointmentTeacherVoiceActivity;
import com.ixnozo.Activity.PhotoActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Activity.TutorShowActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.db.DbHelper;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.ShareDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/** A teacher's page, opened from an extra or a link, its tabs, its buttons and the review history. */
@RunWith(RobolectricTestRunner.class)
public class TeacherDetailsTest {
	@Rule
	public Up up = new Up();

	/**
	 * Opens the third tab so the show rows and their views exist before buttons on them are
	 * clicked.
	 */
	static void tabs(TeacherDetailsActivity a) {
		a.findViewById(R.id.btn_three).performClick();
		Screens.settle(800);
	}

	@Test
	public void profileCommentsShowsAndHistoryFromExtra() throws Exception {
		TeacherDetailsActivity a = open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		String t = texts(a);
		assertTrue(t, t.contains("T1001(王老师)|") && t.contains("|北京大学|") && t.contains("|初中数学、高中数学、高中物理|"));
		assertTrue(t, t.contains("|耐心细致|") && t.contains("|收藏|"));
		a.findViewById(R.id.btn_two).performClick();
		Screens.settle(800);
		assertTrue(texts(a), texts(a).contains("|讲解清楚，孩子很喜欢。|"));
		a.findViewById(R.id.btn_three).performClick();
		Screens.settle(1500);
		assertTrue(texts(a), texts(a).contains("|数学解题思路（视频）|"));
		ListView shows = ((PullToRefreshListView) a.findViewById(R.id.lListView)).getRefreshableView();
		for (int r = 0; r < 3; r++) {
			// Each of the first three show rows has loaded its photo.
			assertNotNull(((ImageView) shows.getChildAt(r).findViewById(R.id.photo)).getDrawable());
		}
		assertEquals(View.GONE, a.findViewById(R.id.layoutviewcontactinfo).getVisibility());
		// The test expects 513 after this single view, so a change to the seed count or to how
		// views are counted changes this number.
		assertEquals(513, rows(up.server, "teachers", "teacherCode", "T1001").getJSONObject(0).getInt("viewedCount"));
		Cursor c = new DbHelper(a).selectReviewedHistory();
		assertTrue(c.moveToFirst());
		assertEquals("T1001", c.getString(c.getColumnIndex(DbHelper.FIELD_TEACHERCODE)));
		// Only the teacher just opened is in the local history.
		assertEquals(1, c.getCount());
	}

	@Test
	public void linkOpensThatTeacher() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ixnozo://teacher?teachercode=T1002"));
		// setClass makes the link intent explicit so Robolectric can build this activity from it;
		// the code arrives only as the link's teachercode query parameter.
		link.setClass(app(), TeacherDetailsActivity.class);
		String t = texts(open(TeacherDetailsActivity.class, link));
		// The other teacher's name is absent, so the screen used the link's code and not some
		// other teacher.
		assertTrue(t, t.contains("T1002(李老师)") && !t.contains("王老师"));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		TeacherDetailsActivity a = open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		tabs(a);
		a.findViewById(R.id.photo).performClick();
		Intent i = next();
		assertEquals(PhotoActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("url"), i.getStringExtra("url").endsWith("/img/teacher/T1001_large.png"));
		// Opening PhotoActivity with the intent it was given checks that it starts with that url
		// extra.
		open(PhotoActivity.class, i);
		a.findViewById(R.id.mapline).performClick();
		i = next();
		assertEquals(WebWrapperActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("mUrl"), i.getStringExtra("mUrl").contains("/m/map?container=1&baidulatlon=39.986,"));
		a.findViewById(R.id.phone).performClick();
		// Phone and SMS buttons start intents whose data are tel: and smsto: URIs built from the
		// teacher's numbers.
		assertEquals("tel:010-62345678", next().getDataString());
		a.findViewById(R.id.msg).performClick();
		assertEquals("smsto:13800138000", next().getDataString());
		a.findViewById(R.id.reservation).performClick();
		i = next();
		assertEquals(AppointmentTeacherVoiceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("T1001", i.getStringExtra("teacherCode"));
		// The default here is true, so a missing extra fails as well as a true one.
		assertFalse(i.getBooleanExtra("fromHome", true));
		a.findViewById(R.id.imageShare).performClick();
		Screens.settle(300);
		assertTrue(a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialogFragment));
		ListView shows = ((PullToRefreshListView) a.findViewById(R.id.lListView)).getRefreshableView();
		// Builds row 2 straight from the adapter, so its click handler can be used without the
		// list laying it out; that row's photo opens the viewer at page 1.
		View row = shows.getAdapter().getView(2, null, shows);
		row.findViewById(R.id.photo).performClick();
		i = next();
		assertEquals(TutorShowActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("currentItem", -1));
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void adminOpensContactPage() {
		// An admin login is what makes the contact row visible; for guests it stays gone, as the
		// first test checks.
		login("13800000003", "admin123");
		TeacherDetailsActivity a = open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutviewcontactinfo).getVisibility());
		a.findViewById(R.id.viewcontactinfo).performClick();
		assertTrue(next().getStringExtra("mUrl").endsWith("/m/admin/teacher/contact?code=T1001"));
	}

	@Test
	public void unknownTeacherIsTold() {
		open(TeacherDetailsActivity.class, "teacherCode", "T9999");
		assertEquals("没有找到该教员", toast());
	}

	@Test
	public void serverDownThenRetry() throws Exception {
		// The port is kept so the new server listens where the app already points, and the seed
		// file reloads its data.
		int port = up.server.getPort();
		up.server.stop();
		TeacherDetailsActivity a = open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		assertTrue(texts(a), texts(a).contains("网络不给力，请稍后重试"));
		up.server = Server.start(port, Paths.get("stubs/server/seed.json"));
		// The retry view sits inside the view pager's error page, shown while the server was down.
		View retry = a.findViewById(R.id.viewpager).findViewById(R.id.retry);
		retry.performClick();
		Screens.settle(1500);
		assertTrue(texts(a), texts(a).contains("T1001(王老师)|"));
	}
}
