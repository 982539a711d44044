/*
 * Exercises the old student order list, the More screen with the contact and update pages, and the
 * order-record screen, each against the fresh server that Served starts. The list test stops the
 * server partway through to reach the cached copy. The retry test puts a new server back into the
 * shared field, so Served's @After stops the running one. The order-record test opens the screen
 * logged out, then after a teacher login, then after a student login.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnozo.Activity.*;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The old order list, the old More screen and what it opens, the order-record pages by user type. */
@RunWith(RobolectricTestRunner.class)
public class ListsOldTest extends Served {

	@Test
	public void studentListLoadsOpensAndFallsBackToCache() {
		// Old.open takes extras as name-value pairs; here the boolean extra fromHome is false.
		StudentListActivity s = Old.open(StudentListActivity.class, "fromHome", false);
		Old.shows(s, "学员订单(7)", "S2007", "180元/小时", "中关村附近");
		Old.tapRow(s, "S2006");
		Intent details = shadowOf(s).getNextStartedActivity();
		assertEquals(StudentDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("S2006", details.getStringExtra("studentCode"));

		// The server gone: the last list is shown from the cache.
		server.stop();
		// The reopen happens after the stop, so the rows checked next come from what the first
		// open cached.
		s = Old.open(StudentListActivity.class, "fromHome", false);
		Old.shows(s, "S2007", "180元/小时");
	}

	@Test
	public void studentListWithoutServerOrCacheOffersRetry() throws Exception {
		server.stop();
		StudentListActivity s = Old.open(StudentListActivity.class, "fromHome", false);
		// 0 is View.VISIBLE: with neither a server nor a cache, the retry view is shown.
		assertEquals(0, s.findViewById(R.id.retry).getVisibility());
		// Assigning the new server to the inherited field makes the @After in Served stop this one
		// rather than the one stopped above.
		server = Screens.startServer();
		s.findViewById(R.id.retry).performClick();
		Screens.settle(1500);
		Old.shows(s, "学员订单(7)", "S2007");
	}

	@Test
	public void moreOpensEachItem() {
		OtherActivity o = Old.open(OtherActivity.class);
		// next and rows are parallel arrays: tapping rows[i] must start next[i]. Each assertion
		// pops one started Intent, so the next loop pass reads the next one.
		Class<?>[] next = { ReviewedListActivity.class, CityListActivity.class, SettingActivity.class,
				ContactUsActivity.class, UpdateActivity.class, AboutActivity.class, FeedbackActivity.class };
		String[] rows = { "浏览记录", "选择城市", "设置", "联系我们", "检查更新", "关于我们", "意见反馈" };
		for (int i = 0; i < rows.length; i++) {
			Old.tapRow(o, rows[i]);
			assertEquals(next[i].getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
		}

		ContactUsActivity c = Old.open(ContactUsActivity.class);
		Old.shows(c, "家教服务中心", "13800138000", "service@tutoring.example", "800012345", "中国工商银行", "6227 0000 8765 4321");
		Old.tapRow(c, "010-62345679");
		// The phone row starts an Intent whose data is a tel: URI of the tapped number.
		assertEquals("tel:010-62345679", shadowOf(c).getNextStartedActivity().getDataString());

		UpdateActivity u = Old.open(UpdateActivity.class);
		assertTrue(Old.dialog().contains("当前已是最新版本(1.0)"));
		Old.ok();
		assertTrue(u.isFinishing());
	}

	@Test
	public void orderRecordPagesByUserType() {
		// Logged out: asked to log in first.
		OrderRecordActivity r = Old.open(OrderRecordActivity.class);
		// Logged out, the screen shows a tip dialog; OK on it starts the login screen.
		Old.ok();
		assertEquals(LoginActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

		// Teacher: unpaid and waiting pages, the second chosen by the extra.
		Screens.login("13800000002", "teacher123");
		r = Old.open(OrderRecordActivity.class, "ORDERRECORDTYPE", 2);
		Old.shows(r, "待付款", "待授课", "试课列表", "张女士(S2002)", "试课成功");
		// 8 is View.GONE: for a teacher, this radio button is hidden.
		assertEquals(8, r.findViewById(R.id.rb_please_teach).getVisibility());
		r.findViewById(R.id.rb_wait_pay).performClick();
		Screens.settle(1000);
		Old.shows(r, "S2004", "300.00元", "去支付");

		// Student: only the lesson-record web page.
		Screens.login("13800000001", "student123");
		r = Old.open(OrderRecordActivity.class);
		Old.shows(r, "老师点播");
		// For a student the wait-pay tab is GONE (8), leaving only the web page.
		assertEquals(8, r.findViewById(R.id.rb_wait_pay).getVisibility());
	}
}
