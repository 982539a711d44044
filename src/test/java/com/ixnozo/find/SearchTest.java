/*
 * Drives SearchActivity under Robolectric against a local test server. Each test types a keyword,
 * taps a suggestion row and then checks one of two things: the Intent the app starts next, or the
 * searchHistory the server stored. The server is created before each test and stopped after it.
 * Find.city is called first, before any screen opens. The helpers depend on each other in order:
 * choose needs an activity from open, and teachers builds a TeacherListActivity from the Intent
 * that choose returned.
 */
package com.ixnozo.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SearchActivity;
import com.ixnozo.Activity.TeacherListActivity;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Search: suggestions, a tap records the keyword and opens the list, the teacher or the student; the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Server server;

	@Before
	public void start() throws Exception {
		server = Find.server(10);
		Find.city("255", "北京");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static SearchActivity open() {
		// setup() takes the activity through create, start and resume, and the settle lets the
		// work the screen started finish before any view is read.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		Screens.settle(800);
		return a;
	}

	/** Types the keyword and taps the suggestion showing the row text; returns the screen opened. */
	private static Intent choose(SearchActivity a, String keyword, String row) {
		((EditText) a.findViewById(R.id.keyword)).setText(keyword);
		Screens.settle(800);
		Find.pick(a.findViewById(R.id.lstv_all), row);
		// Find.next gives the Intent of the screen the tap started, so callers can check its
		// target and extras.
		return Find.next();
	}

	private static java.util.List<String> teachers(Intent intent) {
		// The suggestion's Intent becomes the start Intent of a real TeacherListActivity, so the
		// test proves the extras actually filter the list, not merely that they are present.
		TeacherListActivity list = Robolectric.buildActivity(TeacherListActivity.class, intent).setup().get();
		Screens.settle(1500);
		return Find.codes(list.getWindow().getDecorView());
	}

	@Test
	public void nameSubjectKeywordAndStudentOpenTheirScreens() throws Exception {
		SearchActivity a = open();
		Intent teacher = choose(a, "王", "王老师（T1001）");
		assertEquals("TeacherDetailsActivity", Find.screen(teacher));
		assertEquals("T1001", teacher.getStringExtra("teacherCode"));
		// The server records the typed keyword (王) in searchHistory, not the row text that was
		// tapped.
		assertTrue(server.data("searchHistory").contains("\"term\":\"王\""));

		Intent subject = choose(a, "高中物理", "高中物理");
		// Subject rows carry both an id and a name; joining them with a space lets one assertion
		// check both.
		assertEquals("32 高中物理", subject.getStringExtra("subjectId") + " " + subject.getStringExtra("subjectName"));
		assertEquals(Arrays.asList("T1001", "T1003"), teachers(subject));

		Intent keyword = choose(a, "清华", "清华");
		assertEquals("清华", keyword.getStringExtra("keyword"));
		assertEquals(Arrays.asList("T1007", "T1002"), teachers(keyword));

		Intent district = choose(a, "海淀", "海淀区");
		// A district row passes its id as districtId and the row text (海淀区) as keyword.
		assertEquals("1 海淀区", district.getStringExtra("districtId") + " " + district.getStringExtra("keyword"));
		assertEquals(Arrays.asList("T1001", "T1003", "T1006"), teachers(district));

		Intent mobile = choose(a, "13600000003", "13600000003");
		// A phone number typed as a keyword lists only the teacher with that number.
		assertEquals(Arrays.asList("T1003"), teachers(mobile));

		Intent student = choose(a, "S2001", "S2001 小学数学");
		assertEquals("StudentDetailsActivity S2001", Find.screen(student) + " " + student.getStringExtra("studentCode"));
	}

	@Test
	public void historyFillsAndLongPressDeletes() throws Exception {
		SearchActivity a = open();
		choose(a, "王", "王老师（T1001）");
		choose(a, "高中物理", "高中物理");
		// The screen is closed so the next open reads the history afresh.
		a.finish();

		a = open();
		ListView history = a.findViewById(R.id.listviewhistory);
		// History lists the newest search first: 高中物理 was searched after 王.
		assertEquals(Arrays.asList("高中物理", "王"), Find.rows(history));
		Find.pick(history, "王");
		assertEquals("王", ((EditText) a.findViewById(R.id.keyword)).getText().toString());
		// Picking a history row refills the keyword box, and the suggestions come back; a row's
		// texts, name then subjects, are joined by |.
		assertTrue(Find.rows(a.findViewById(R.id.lstv_all)).contains("王老师（T1001）|初中数学、高中数学、高中物理"));

		history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
		// A long press on position 0, the newest entry 高中物理, opens the context menu, and menu item
		// 1 deletes that entry from the list and from the server's searchHistory.
		a.onContextItemSelected(new RoboMenuItem(1));
		Screens.settle(800);
		assertEquals(Arrays.asList("王"), Find.rows(history));
		assertFalse(server.data("searchHistory").contains("高中物理"));

		Find.click(a.getWindow().getDecorView(), R.id.cancel);
		assertTrue(a.isFinishing());
	}
}
