package com.ixnozo.old;

import static org.junit.Assert.*;

import android.widget.*;

import com.ixnozo.Activity.*;
import com.ixnozo.common.Share;
import com.ixnozo.start.Screens;

import org.robolectric.*;

/** Logs in as a user does: the app's login screen, mobile and password, agreement ticked, the login button. */
public final class Session {
	private Session() {
	}

	public static void login(String mobile, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username)).setText(mobile);
		((EditText) a.findViewById(R.id.password)).setText(password);
		((CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(true);
		a.findViewById(R.id.loginbutton).performClick();
		Screens.settle(1500);
		assertTrue(Share.getBooleanByKey(RuntimeEnvironment.getApplication(), "logined"));
	}
}
