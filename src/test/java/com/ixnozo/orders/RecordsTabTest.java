/*
 * Drives MainActivity's bottom tabs under Robolectric against the test server held by the Up rule.
 * The Records test has two phases. First the tab shows a full-screen login panel. After a teacher
 * logs in through LoginActivity and the result is fed back, the tab's WebView loads the teacher
 * list URL, and the test checks that the session key in that URL matches a server session. The
 * second test sets student mode through the web page's JS bridge, then checks the tab order and
 * the Subject tab's URL. `tab` finds a tab's fragment view, and `url` reads what its WebView last
 * loaded.
 */
package com.ixnozo.orders;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.start.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Records tab (login panel, then the role's page with a session key) and the student mode's Subject tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTabTest {
	/**
	 * Supplies up.server, which rows(...) queries to check the server's stored tables.
	 */
	@Rule
	public Up up = new Up();

	/**
	 * Clicks the tab's radio button and lets fragments attach, then returns the view of the first
	 * attached fragment of the given type; if none is attached yet, it fails with an
	 * AssertionError naming the type.
	 */
	static View tab(MainActivity m, int radio, Class<?> type) {
		m.findViewById(radio).performClick();
		Screens.settle(1500);
		for (Fragment f : m.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError(type);
	}

	static String url(View page) {
		// Robolectric's WebView shadow records loadUrl calls instead of loading pages, so the last
		// recorded URL is what the page was told to show.
		return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void recordsTabLogsInThenOpensTheTeacherPage() throws Exception {
		MainActivity m = open(MainActivity.class);
		View page = tab(m, R.id.radiobutton_dynamic_record, com.ixnozo.Fragment.RecordLessonFragment.class);
		assertEquals(View.VISIBLE, page.findViewById(R.id.fullscreen_login).getVisibility());
		page.findViewById(R.id.login).performClick();
		// The login button starts LoginActivity for a result, so its intent is taken from the
		// shadow here and its result is handed back below with receiveResult.
		Intent ask = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
		LoginActivity login = login(ask, "13800000002", "teacher123");
		shadowOf(m).receiveResult(ask, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Screens.settle(1500);
		// Extracts whatever sits between "sessionKey=" and the next "&". The full-URL check then
		// pins every other parameter, and the server lookup proves the key is a real session.
		String key = url(page).replaceAll(".*sessionKey=([^&]*)&.*", "$1");
		assertEquals("https://www.tutoring.example/m/teacher/tracelist?container=1&sessionKey=" + key + "&cityid=255&canGoBack=true",
				url(page));
		assertEquals(1, rows(up.server, "sessions", "sessionKey", key).length());
		assertEquals(View.GONE, page.findViewById(R.id.fullscreen_login).getVisibility());
	}

	@Test
	public void studentModeSubjectTabOpensTheSubjectPage() throws Exception {
		WebWrapperActivity w = open(WebWrapperActivity.class, "mUrl", "https://www.tutoring.example/m/setusermode?container=1");
		// shareInterface is an inner class, so it is built on the WebWrapperActivity instance and
		// called as the page's script would call it, with user mode id 1.
		w.new shareInterface().setUserModeSuccess("{\"userModeId\":1}");
		MainActivity m = open(MainActivity.class);
		// In student mode the first four tab labels must read Home, Subject, Records, Mine in that
		// order.
		assertTrue(texts(m), texts(m).startsWith("首页|科目|记录|我的"));
		View page = tab(m, R.id.radiobutton_dynamic_subject, com.ixnozo.Fragment.WebWrapperFragment.class);
		assertEquals("https://www.tutoring.example/m/subject?container=1&LogoutFromApp=1", url(page));
	}
}
