package com.ixnozo.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Share;
import com.ixnozo.start.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the account tests share: logging in through the app's own LoginActivity, and the dialogs it shows. */
final class Acct {
	private Acct() {
	}

	/** Fills the login form as a user does (agreement ticked or not) and taps the login button. */
	static LoginActivity login(Intent intent, String user, String password, boolean agree) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		Screens.settle(300);
		((CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(agree);
		((EditText) a.findViewById(R.id.username)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(password);
		Screens.settle(500);
		a.findViewById(R.id.loginbutton).performClick();
		Screens.settle(1000);
		return a;
	}

	static LoginActivity login(String user, String password) {
		return login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), user, password, true);
	}

	static boolean logined() {
		return Share.getBooleanByKey(RuntimeEnvironment.getApplication(), "logined");
	}

	static String pref(String key) {
		return Share.getStringByKey(RuntimeEnvironment.getApplication(), key);
	}

	/** The message of the latest shown CustomDialog, or null when none is showing. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null
				: ((TextView) d.findViewById(R.id.custom_dialog_message)).getText().toString();
	}

	/** Taps the OK (true) or Cancel button of the latest dialog. */
	static void answer(boolean ok) {
		ShadowDialog.getLatestDialog().findViewById(ok ? R.id.custom_dialog_positive : R.id.custom_dialog_negative)
				.performClick();
		Screens.settle(800);
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
