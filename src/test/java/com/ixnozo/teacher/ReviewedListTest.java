/*
 * Opens the review history from MoreActivity's first list item and keeps that ReviewedListActivity
 * alive through a pause and stop while teacher pages are opened. It then restarts the screen to
 * check that the list reloaded with the latest view first, and that viewing a teacher again moves
 * him to the top without adding a row.
 */
package com.ixnozo.teacher;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.ixnozo.Activity.MoreActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.ReviewedListActivity;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.start.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The review history, from More: teachers viewed before, the last one first; a tap opens him. */
@RunWith(RobolectricTestRunner.class)
public class ReviewedListTest {
	@Rule
	public Up up = new Up();

	@Test
	public void viewedTeachersNewestFirst() throws Exception {
		MoreActivity more = open(MoreActivity.class);
		((ListView) more.findViewById(R.id.otherlist)).performItemClick(null, 0, 0);
		Intent i = next();
		assertEquals(ReviewedListActivity.class.getName(), i.getComponent().getClassName());
		// Built from the intent More asked for, so this is the screen that tap would have opened.
		ActivityController<ReviewedListActivity> c = Robolectric.buildActivity(ReviewedListActivity.class, i).setup();
		assertTrue(texts(c.get()), texts(c.get()).contains("浏览记录(0)"));
		c.pause().stop();

		open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		open(TeacherDetailsActivity.class, "teacherCode", "T1002");
		// The list was empty before the two views, so it can show them only if it reloads when
		// restarted.
		c.restart().start().resume();
		Screens.settle(300);
		String t = texts(c.get());
		assertTrue(t, t.contains("浏览记录(2)|望京李老师T1002|") && t.indexOf("T1002") < t.indexOf("T1001"));
		((ListView) c.get().findViewById(R.id.reviewedlist)).performItemClick(null, 0, 0);
		assertEquals("T1002", next().getStringExtra("teacherCode"));

		open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		// The count stays at 2 after T1001 is opened again, so a repeat view moves that row
		// instead of adding a second one.
		c.pause().stop().restart().start().resume();
		Screens.settle(300);
		assertTrue(texts(c.get()), texts(c.get()).contains("浏览记录(2)|中关村王老师T1001|"));
	}
}
