/*
 * Tests shared screen behaviour through concrete screens backed by a local test server, whose
 * address lives in the tutor.server system property. A failed load shows retry and later falls
 * back on the database cache. A session the server forgets sends the user to login, and logout
 * asks first, then ends the server session. The edit dialog is prefilled and capped, and a tip
 * dialog closes its screen only after success. A city change made elsewhere reloads the main tab.
 * setUp saves the real address and tearDown restores it, because serverDown() overwrites the
 * property and tests switch it back part way through.
 */
package com.ixnozo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixnozo.Activity.CityListActivity;
import com.ixnozo.Activity.FeedbackActivity;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MessageListActivity;
import com.ixnozo.Activity.MoreActivity;
import com.ixnozo.Activity.MyTutorShowListActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.net.ServerSocket;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The base services of FragmentActivityBase and BaseFragment, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class BaseServicesTest {
	private Server server;
	private Application app;
	/**
	 * The server's real address, saved so each test and tearDown can point the app back at it.
	 */
	private String address;

	@Before
	public void setUp() throws Exception {
		server = Screens.startServer();
		address = System.getProperty("tutor.server");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Restores the property first, so a test that ended with the server down does not leave
		// the closed port for later tests.
		System.setProperty("tutor.server", address);
		server.stop();
	}

	/** The server cannot be reached: the setting points at a closed port. */
	private void serverDown() throws Exception {
		// Port 0 asks the OS for a free port. The socket closes on leaving the try block, so
		// requests to that port find nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("tutor.server", "http://127.0.0.1:" + s.getLocalPort());
		}
	}

	/**
	 * setup() runs create, start and resume. The settle lets the screen's first server load finish
	 * before the test looks at it.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		T a = Robolectric.buildActivity(screen).setup().get();
		Screens.settle(1500);
		return a;
	}

	/**
	 * Searches depth-first in pre-order, including v itself, and returns the first view passing
	 * the test, or null if none does.
	 */
	private static View find(View v, Predicate<View> test) {
		if (test.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), test);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the most recent dialog and requires that it is currently showing.
	 */
	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static boolean shows(Activity a, String text) {
		return Screens.texts(a.getWindow().getDecorView()).contains(text);
	}

	@Test
	public void serverDownShowsRetryRetryLoadsAndLaterTheCacheStandsIn() throws Exception {
		Screens.login("13800000002", "teacher123");
		serverDown();
		MessageListActivity list = open(MessageListActivity.class);
		// With nothing loaded and the server down, the retry button shows with the "network is
		// poor, try later" message.
		assertEquals(View.VISIBLE, list.findViewById(R.id.retry).getVisibility());
		assertEquals("网络不给力，请稍后重试", text(list, R.id.current_action));

		System.setProperty("tutor.server", address);
		list.findViewById(R.id.retry).performClick();
		// The loading text appears at once on retry, before any reply arrives.
		assertEquals("正在加载…", text(list, R.id.current_action));
		Screens.settle(1500);
		assertEquals(View.GONE, list.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
		assertTrue(shows(list, "新的预约"));
		// A successful load stores the list under this cache key; the later open with the server
		// down relies on it.
		assertNotNull(DbHelper.getCache(app, "CacheAppointmentListToTeacher"));
		list.findViewById(R.id.back).performClick();
		assertTrue(list.isFinishing());

		serverDown();
		MessageListActivity again = open(MessageListActivity.class);
		// The cache fills the list, and the loading indicator is hidden even though the request
		// failed.
		assertTrue(shows(again, "新的预约"));
		assertEquals(View.GONE, again.findViewById(R.id.fullscreen_loading_indicator).getVisibility());

		// Swipe from left to right goes back.
		long t = SystemClock.uptimeMillis();
		// A horizontal drag from x 20 to 400 at a fixed y within 60 ms counts as a left-to-right
		// swipe.
		again.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		again.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 300, 0));
		again.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 300, 0));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginThatTheServerNoLongerKnowsSendsTheUserToLogin() throws Exception {
		Screens.login("13800000002", "teacher123");
		// Posts command=105 to /http/my as the teacher, after which, by this test's name, the
		// server no longer accepts the saved login.
		Shell.post(server, "/http/my", "13800000002", "teacher123", "command=105");
		MessageListActivity list = open(MessageListActivity.class);
		IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// LoginActivity is started with request code 1, the local logined flag is cleared, and the
		// list screen finishes.
		assertEquals(1, login.requestCode);
		assertFalse(Share.getBooleanByKey(app, "logined"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void logoutAsksFirstAndEndsTheServerSession() throws Exception {
		Screens.login("13800000001", "student123");
		String key = Share.getStringByKey(app, "sessionkey");
		MoreActivity more = open(MoreActivity.class);
		ListView menu = more.findViewById(R.id.otherlist);
		int row = 0;
		// Walks the menu adapter's rows until one contains the logout label; row then holds that
		// position.
		while (!Screens.texts(menu.getAdapter().getView(row, null, menu)).contains("退出登录")) {
			row++;
		}
		menu.performItemClick(null, row, row);
		Dialog ask = dialog();
		assertTrue(Screens.texts(ask.getWindow().getDecorView()).contains("确定要退出登录吗？"));
		// Cancelling closes the dialog and leaves the user logged in.
		ask.findViewById(R.id.custom_dialog_negative).performClick();
		assertFalse(ask.isShowing());
		assertTrue(Share.getBooleanByKey(app, "logined"));

		menu.performItemClick(null, row, row);
		dialog().findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(1500);
		assertFalse(Share.getBooleanByKey(app, "logined"));
		boolean ended = false;
		// Finds the session row with the saved key and reads its live flag; if no row matches,
		// ended stays false and the test fails.
		for (JsonElement s : JsonParser.parseString(server.data("sessions")).getAsJsonArray()) {
			if (s.getAsJsonObject().get("sessionKey").getAsString().equals(key)) {
				ended = !s.getAsJsonObject().get("live").getAsBoolean();
			}
		}
		assertTrue("server session ended", ended);
		// After logout the app starts MainActivity and finishes the More screen.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}

	@Test
	public void editDialogIsPrefilledLimitedAndDeliversTheTypedText() throws Exception {
		Screens.login("13800000002", "teacher123");
		MyTutorShowListActivity shows = open(MyTutorShowListActivity.class);
		// Takes the first shown view with id gopay, skipping hidden views that share the id.
		View edit = find(shows.getWindow().getDecorView(), v -> v.getId() == R.id.gopay && v.isShown());
		edit.performClick();
		Dialog d = dialog();
		EditText input = d.findViewById(R.id.custom_edit_dialog_input);
		String before = input.getText().toString();
		// The dialog is prefilled with the show's stored description.
		assertTrue(server.data("shows").contains("\"description\":\"" + before + "\""));
		d.findViewById(R.id.custom_dialog_negative).performClick();
		Screens.settle(500);
		assertFalse(d.isShowing());
		assertTrue(server.data("shows").contains(before));

		edit.performClick();
		d = dialog();
		input = d.findViewById(R.id.custom_edit_dialog_input);
		// new char[150] holds 150 zero chars; replacing them yields a 150-character string, and
		// the input keeps only 100.
		input.setText(new String(new char[150]).replace('\0', '讲'));
		assertEquals(100, input.getText().length());
		input.setText("板书与错题讲解");
		d.findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(1500);
		assertTrue(server.data("shows").contains("\"description\":\"板书与错题讲解\""));
		// Confirming replaces the old description on the server.
		assertFalse(server.data("shows").contains(before));
	}

	@Test
	public void tipDialogOkClosesTheScreenOnlyAfterSuccess() throws Exception {
		serverDown();
		FeedbackActivity feedback = open(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback)).setText("希望增加物理老师");
		View send = feedback.findViewById(R.id.save);
		send.performClick();
		Screens.settle(1500);
		// With the server down, the send fails; OK on the resulting tip only closes the dialog and
		// keeps the form open.
		Dialog tip = dialog();
		tip.findViewById(R.id.custom_dialog_positive).performClick();
		assertFalse(tip.isShowing());
		assertFalse(feedback.isFinishing());

		System.setProperty("tutor.server", address);
		send.performClick();
		Screens.settle(1500);
		tip = dialog();
		// After a successful send the tip thanks the user, and its OK also finishes the feedback
		// screen.
		assertTrue(Screens.texts(tip.getWindow().getDecorView()).contains("感谢您的反馈，我们会尽快处理"));
		tip.findViewById(R.id.custom_dialog_positive).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void cityChangeMadeElsewhereReloadsTheShownTab() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(1500);
		MainActivity main = home.get();
		((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(2).performClick();
		Screens.settle(2000);
		assertTrue(shows(main, "中关村附近"));

		home.pause();
		CityListActivity cities = open(CityListActivity.class);
		// Picks the clickable city entry tagged "289". Choosing it finishes the city list, and
		// resuming the main screen must reload the tab for the new city.
		find(cities.getWindow().getDecorView(), v -> "289".equals(v.getTag()) && v.isClickable()).performClick();
		assertTrue(cities.isFinishing());
		home.resume();
		Screens.settle(2500);
		assertTrue(shows(main, "陆家嘴附近"));
		assertFalse(shows(main, "中关村附近"));
	}
}
