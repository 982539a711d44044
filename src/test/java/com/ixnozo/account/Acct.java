package com.ixnozo.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Share;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account tests' base: a fresh replacement server per test, logging in through the app's own LoginActivity, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class Acct {
	Server server;

	@Before
	public void startServer() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Fills the login form as a user does (agreement ticked or not) and taps the login button. */
	static LoginActivity login(Intent intent, String user, String password, boolean agree) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(agree);
		((TextView) a.findViewById(R.id.username)).setText(user);
		((TextView) a.findViewById(R.id.password)).setText(password);
		Screens.settle(500);
		a.findViewById(R.id.loginbutton).performClick();
		Screens.settle(1000);
		return a;
	}

	static LoginActivity login(String user, String password) {
		return login(intent(LoginActivity.class), user, password, true);
	}

	static boolean logined() {
		return Share.getBooleanByKey(RuntimeEnvironment.getApplication(), "logined");
	}

	static String pref(String key) {
		return Share.getStringByKey(RuntimeEnvironment.getApplication(), key);
	}

	/** The latest CustomDialog's message while it shows. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : text(d.findViewById(R.id.custom_dialog_message));
	}

	static void answer(boolean ok) {
		ShadowDialog.getLatestDialog().findViewById(ok ? R.id.custom_dialog_positive : R.id.custom_dialog_negative).performClick();
		Screens.settle(800);
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** A started screen in short: its class, and for a web page the page path and whether it opens inside. */
	static String opened(Activity a) {
		Intent i = next(a);
		String page = i.getStringExtra("mUrl");
		return i.getComponent().getShortClassName().replaceAll(".*\\.", "")
				+ (page == null ? "" : ":" + page.replaceAll("^.*?/m/|\\?.*$", "") + ":" + i.getBooleanExtra("openInnerBrowser", false));
	}

	static String text(android.view.View v) {
		return ((TextView) v).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String flat(String json) {
		return json.replaceAll("\\s", "");
	}

	/** The QQ app present on the phone (the QQ stand-in still cannot reach it). */
	static void installQq() {
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
	}
}
