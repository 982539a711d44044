/*
 * Exercises the old teacher search. Each of its rows opens a pick list, and each pick list
 * finishes after a pick. A reopened search screen shows all four picks and passes them as extras
 * to the teacher list, whose results come from the per-test server.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixnozo.Activity.*;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The old teacher search and its pick lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchOldTest extends Served {

	/**
	 * Taps the row and requires the pick list to finish itself.
	 */
	private static void pick(Activity a, String row) {
		Old.tapRow(a, row);
		assertTrue(a.isFinishing());
	}

	@Test
	public void picksAreShownAndSearched() {
		SearchTeacherActivity s = Old.open(SearchTeacherActivity.class);
		Old.shows(s, "科目", "老师身份", "区县", "老师性别", "搜索");
		// next and rows are parallel arrays: tapping rows[i] must start next[i], one popped Intent
		// per pass.
		Class<?>[] next = { SubjectCategoryListActivity.class, PositionListActivity.class, DistrictListActivity.class,
				TeacherSexActivity.class };
		String[] rows = { "科目", "老师身份", "区县", "老师性别" };
		for (int i = 0; i < rows.length; i++) {
			Old.tapRow(s, rows[i]);
			assertEquals(next[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}

		SubjectCategoryListActivity category = Old.open(SubjectCategoryListActivity.class);
		Old.shows(category, "小学", "初中", "高中");
		pick(category, "高中");
		// The category pick starts the subject list; building it from that Intent carries the
		// chosen category over.
		Intent subjects = shadowOf(category).getNextStartedActivity();
		assertEquals(SubjectListActivity.class.getName(), subjects.getComponent().getClassName());
		SubjectListActivity subject = org.robolectric.Robolectric.buildActivity(SubjectListActivity.class, subjects).setup().get();
		Screens.settle(1500);
		pick(subject, "高中数学");
		pick(Old.open(PositionListActivity.class), "研究生");
		pick(Old.open(DistrictListActivity.class), "海淀区");
		pick(Old.open(TeacherSexActivity.class), "男");

		// A fresh search screen shows all four picks, so they outlast the pick activities that
		// made them.
		s = Old.open(SearchTeacherActivity.class);
		Old.shows(s, "高中数学", "研究生", "海淀区", "男");
		Old.tap(s, "搜索");
		Intent search = shadowOf(s).getNextStartedActivity();
		assertEquals(TeacherListActivity.class.getName(), search.getComponent().getClassName());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0);
		// The subject extra must equal the id stored in the SETTINGInfos preferences, and the next
		// line fixes it at 31.
		assertEquals(p.getString("subjectId", ""), search.getStringExtra("subjectId"));
		assertEquals("31", search.getStringExtra("subjectId"));
		assertEquals("1", search.getStringExtra("districtId"));
		assertEquals("2", search.getStringExtra("positionId"));
		assertEquals("1", search.getStringExtra("teacherSexId"));
		TeacherListActivity teachers = org.robolectric.Robolectric.buildActivity(TeacherListActivity.class, search).setup().get();
		Screens.settle(2000);
		Old.shows(teachers, "老师(1)", "T1001", "北京大学", "中关村");
	}
}
