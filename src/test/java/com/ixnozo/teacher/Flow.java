package com.ixnozo.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.start.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the teacher and order tests share: starting screens, logging in through LoginActivity, reading what came up. */
public final class Flow {
	private Flow() {
	}

	/** A fresh replacement server for each test (the app pointed at it). */
	public static class Up extends org.junit.rules.ExternalResource {
		public com.ixnozo.server.Server server;

		@Override
		protected void before() throws Exception {
			server = Screens.startServer();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts a screen with the given extras (pairs of key, value), lets its first replies arrive. */
	public static <T extends Activity> T open(Class<T> type, Object... extras) {
		Intent i = new Intent(app(), type);
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Boolean) {
				i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
			} else {
				i.putExtra((String) extras[k], (String) extras[k + 1]);
			}
		}
		return open(type, i);
	}

	public static <T extends Activity> T open(Class<T> type, Intent i) {
		T a = Robolectric.buildActivity(type, i).setup().get();
		Screens.settle(1500);
		return a;
	}

	/** Logs in as a person does: LoginActivity, mobile and password, the agreement ticked, the login button. */
	public static LoginActivity login(String mobile, String password) {
		return login(new Intent(app(), LoginActivity.class), mobile, password);
	}

	/** Logs in on the LoginActivity the app asked for with this intent; returns it (finished, with its result). */
	public static LoginActivity login(Intent intent, String mobile, String password) {
		LoginActivity login = Screens.login(intent, mobile, password);
		next();
		return login;
	}

	/** The next screen the app asked for (null if none), taken off the queue. */
	public static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	public static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The texts of the dialog shown last ("" if none). */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : String.join("|", Screens.texts(d.getWindow().getDecorView()));
	}

	/** Presses the positive button of the dialog shown last. */
	public static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(500);
	}

	public static String texts(Activity a) {
		List<String> t = Screens.texts(a.getWindow().getDecorView());
		return String.join("|", t);
	}

	/** Posts a form to the server as another client of its API would (e.g. to give a user more data), returns the reply. */
	public static String post(com.ixnozo.server.Server server, String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int k = 0; k < form.length; k += 2) {
			body.append(k == 0 ? "" : "&").append(form[k]).append('=').append(java.net.URLEncoder.encode(form[k + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort() + path)
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Scrolls a pull-to-refresh list to its end and lets go, as a person pulling up for more does. */
	public static void pullUp(com.handmark.pulltorefresh.library.PullToRefreshListView p) {
		android.widget.ListView l = p.getRefreshableView();
		p.onScroll(l, 0, l.getCount(), l.getCount());
		p.onScrollStateChanged(l, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Screens.settle(1500);
	}

	/** The rows of a server table that have the given field value. */
	public static JSONArray rows(com.ixnozo.server.Server server, String table, String field, String value) throws Exception {
		JSONArray all = new JSONArray(server.data(table)), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i);
			if (value.equals(o.optString(field))) {
				out.put(o);
			}
		}
		return out;
	}
}
