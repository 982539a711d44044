/*
 * Exercises the old My screen as a guest and as a teacher, plus the unpaid, tutor-history and
 * try-teaching lists it opens. Each test logs in through Screens.login before opening a screen.
 * After taps and dialog answers, it checks the per-test server's stored data.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnozo.Activity.*;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The old My screen and the lists it opens. */
@RunWith(RobolectricTestRunner.class)
public class MyOldTest extends Served {

	@Test
	public void myScreenLogsInByItselfAndOpensItsMenu() {
		MyActivity my = Old.open(MyActivity.class, "fromHome", false);
		Old.shows(my, "注册", "登录", "待付款", "待试教", "家教记录");
		Old.tapRow(my, "待付款");
		// Logged out, the row starts the login screen for a result, so the for-result Intent is
		// read, not a plain started one.
		assertEquals(LoginActivity.class.getName(), shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());

		Screens.login("13800000002", "teacher123");
		my = Old.open(MyActivity.class, "fromHome", false);
		Old.shows(my, "13800000002", "退出", "待付款(3)", "待试教(1)", "修改简历");
		// contains on the list needs an exact text, so the record row must be absent, not merely
		// renamed.
		assertFalse(Old.texts(my).contains("家教记录"));
		// The push row shows the server's setting; this old screen keeps its switch disabled.
		SwitchView push = (SwitchView) my.findViewById(R.id.switchviewPush);
		assertTrue(push.getSwitchStatus());
		assertFalse(push.isEnabled());
		Old.tapRow(my, "待付款(3)");
		assertEquals(MyPayActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unpaidListPayAnswersUnpaid() {
		Screens.login("13800000002", "teacher123");
		MyPayActivity pay = Old.open(MyPayActivity.class);
		Old.shows(pay, "待付款订单(3)", "S2004", "300.00元", "S2003", "150.00元");
		Old.tap(pay, "去支付");
		Screens.settle(3000);
		// No Alipay app: the payment stays pending, the bill unpaid.
		assertTrue(Old.dialog().contains("支付失败"));
		// (?s) lets . cross line breaks. [^}]* keeps "targetId":"2" and "status":"pending" within
		// one JSON object.
		assertTrue(server.data("payments"), server.data("payments").matches("(?s).*\"targetId\":\"2\"[^}]*\"status\":\"pending\".*"));
		assertFalse(server.data("bills").contains("\"paid\":true"));
	}

	@Test
	public void tutorHistoryCommentIsStored() {
		Screens.login("13800000001", "student123");
		StudentTutorHistory h = Old.open(StudentTutorHistory.class);
		Old.shows(h, "家教记录(2)", "S2002", "王老师", "T1001", "S2001", "李老师");
		Old.tap(h, "评价");
		// edit types into the latest edit dialog and taps OK, so the comment must reach the
		// server's traces.
		Old.edit("讲得清楚，孩子很喜欢");
		assertTrue(server.data("traces"), server.data("traces").contains("讲得清楚，孩子很喜欢"));
	}

	@Test
	public void tryTeachingConfirmedAndCalled() {
		Screens.login("13800000002", "teacher123");
		MyTeachingActivity t = Old.open(MyTeachingActivity.class);
		Old.shows(t, "试教列表(1)", "张女士(S2002)", "望京");
		Old.tap(t, "打电话");
		Old.ok();
		// The dial Intent is read from the application's started activities, after OK on the call
		// dialog.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		Old.tap(t, "试课成功");
		Old.ok();
		// After the success tap and OK, the list count falls from 1 to 0.
		Old.shows(t, "试教列表(0)");
		// The exact JSON prefix fixes the stored trace's thread id, student and teacher codes and
		// status field together.
		assertTrue(server.data("traces"), server.data("traces").contains("{\"threadId\":1,\"studentCode\":\"S2002\",\"teacherCode\":\"T1001\",\"statusId\":\"11\""));
	}
}
