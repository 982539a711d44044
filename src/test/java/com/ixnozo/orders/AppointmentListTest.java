/*
 * Exercises the logged-in teacher's appointment list. A guest is sent to login. Then ten
 * appointments are posted, and the teacher sees the waiting page and pages further by pulling up.
 * From a row the teacher dials, makes an order and views the teacher, then switches to the done
 * and all pages.
 */
package com.ixnozo.orders;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.AppointmentListToTeacherActivity;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.start.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The appointments made to the logged-in teacher: waiting (paged), done and all pages; dial, make-order, view teacher. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListTest {
	@Rule
	public Up up = new Up();

	/**
	 * Takes the page-th child of the view pager and returns the inner ListView of its
	 * pull-to-refresh wrapper.
	 */
	static ListView list(AppointmentListToTeacherActivity a, int page) {
		return ((PullToRefreshListView) ((ViewGroup) a.findViewById(R.id.vp_apppintment_list_to_teacher)).getChildAt(page)
				.findViewById(R.id.lListView)).getRefreshableView();
	}

	@Test
	public void teacherSeesTheAppointmentsMadeToHim() throws Exception {
		AppointmentListToTeacherActivity a = open(AppointmentListToTeacherActivity.class);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		for (int k = 0; k < 10; k++) {
			// Phone numbers end in the loop digit k, so the last appointment posted ends in 9, the
			// number dialled below.
			post(up.server, "/http/MakeAnAppointmentWithTeacher", "code", "T1001", "phone", "1391111222" + k, "contact", "陈先生");
		}
		login("13800000002", "teacher123");
		a = open(AppointmentListToTeacherActivity.class);
		assertTrue(texts(a), texts(a).contains("待确认(11)|"));
		ListView l = list(a, 0);
		assertEquals(11, l.getAdapter().getCount());
		// Pulling up loads the next page, raising the adapter count from 11 to 12.
		pullUp((PullToRefreshListView) l.getParent());
		assertEquals(12, l.getAdapter().getCount());
		// Position 1 dials the last posted number, so the newest appointment comes first.
		l.performItemClick(null, 1, 1);
		assertEquals("tel:13911112229", next().getDataString());
		// A fresh row view from the adapter gives access to the buttons of the same row.
		View row = l.getAdapter().getView(1, null, l);
		row.findViewById(R.id.makeorder).performClick();
		assertTrue(next().getStringExtra("mUrl").endsWith("/m/admin/student/makeorder?appointmentId=13"));
		row.findViewById(R.id.viewteacher).performClick();
		assertEquals("T1001", next().getStringExtra("teacherCode"));

		a.findViewById(R.id.rb_apppintment_list_to_teacher_already).performClick();
		Screens.settle(1500);
		assertTrue(texts(a), texts(a).contains("已确认(1)|") && texts(a).contains("王先生"));
		a.findViewById(R.id.rb_apppintment_list_to_teacher_all).performClick();
		Screens.settle(1500);
		assertTrue(texts(a), texts(a).contains("全部(12)|"));
	}
}
