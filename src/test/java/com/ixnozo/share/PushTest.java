/*
 * Sends MessageReceiver broadcasts shaped like XG push broadcasts and checks what each one causes.
 * Registration binds a push token to a user only once someone is logged in and MainActivity
 * starts. A businessType 3 message with a phone sets an unread flag shown as a dot on the My tab.
 * A businessType 4 message opens CallActivity, which dials after three seconds unless it is tapped
 * first or left. A tapped notification opens the splash screen or the student page, depending on
 * businessType. push() clears earlier started activities before each broadcast, so each assertion
 * sees only what that broadcast started.
 */
package com.ixnozo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnozo.Activity.*;
import com.ixnozo.old.Served;
import com.ixnozo.start.Screens;
import com.tencent.android.tpush.XGPushManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The push receiver (MessageReceiver) fed with the XG stand-in's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Served {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setPackage keeps the broadcast inside this app. The feedback type separates a plain message
	 * (0) from a notification click, and the action type is always 0.
	 */
	private void push(String action, int feedback, String custom) {
		Intent i = new Intent(action).setPackage(app.getPackageName())
				.putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, custom)
				.putExtra(XGPushManager.EXTRA_FEEDBACK_TYPE, feedback)
				.putExtra(XGPushManager.EXTRA_ACTION_TYPE, 0);
		// Without this, an intent started by an earlier push could be mistaken for this push's
		// result.
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(i);
		Screens.settle(300);
	}

	private void message(String custom) {
		push(XGPushManager.ACTION_PUSH_MESSAGE, 0, custom);
	}

	@Test
	public void registrationBindsTokenOfLoggedInUser() {
		// Logged out, a registration keeps the token but binds nothing.
		XGPushManager.registerPush(app);
		Screens.settle(500);
		// While logged out, no user row gains a pushToken field.
		assertFalse(server.data("users").contains("pushToken"));

		Screens.login("13800000001", "student123");
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(2000);
		String users = server.data("users");
		// (?s) lets the dots cross line breaks. [^}]* keeps the username and pushToken inside the
		// same JSON object. The token must be 32 lowercase hex digits.
		assertTrue(users, users.matches("(?s).*\"username\":\"13800000001\"[^}]*\"pushToken\":\"[0-9a-f]{32}\".*"));
	}

	@Test
	public void remindShowsDotOnMyTab() {
		message("{\"businessType\":3}"); // no phone: not handled
		assertFalse(MyApplication.getInstance().hasUnreadMessage());
		message("{\"businessType\":3,\"phone\":\"4006000255\"}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.settle(1500);
		// The badge view lives on the My tab, so it must be shown before its visibility is
		// checked.
		main.setMyTab();
		Screens.settle(500);
		View dot = main.findViewById(R.id.messagebadgetarget);
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	@Test
	public void callOpensCallScreenThatDials() {
		message("{\"businessType\":4,\"phone\":\"13912345678\"}");
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		CallActivity a = Robolectric.buildActivity(CallActivity.class, call).setup().get();
		assertEquals("13912345678", ((TextView) a.findViewById(R.id.phonedesc)).getText().toString());
		assertEquals("3秒后自动拨打", ((TextView) a.findViewById(R.id.loginbutton)).getText().toString());
		// 2800 ms is still inside the 3-second countdown, so nothing has dialed. The further 300
		// ms brings the total to 3100 ms, past the deadline, and the dial intent appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent dial = shadowOf(app).getNextStartedActivity();
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call
		// itself.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13912345678", dial.getDataString());

		// A tap dials at once, and the timer does not dial again.
		CallActivity b = Robolectric.buildActivity(CallActivity.class, call).setup().get();
		// The tap dials at once, and the 3500 ms idle that follows proves the timer was cancelled.
		b.findViewById(R.id.loginbutton).performClick();
		assertEquals("tel:13912345678", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Leaving before the 3 s are up places no call.
		Robolectric.buildActivity(CallActivity.class, call).setup().pause().stop().destroy();
		// 3500 ms is past the deadline, so a timer left running after destroy would show up here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void notificationTapOpensOrderListOrStudent() {
		// A clicked businessType 2 notification goes through SplashActivity. The route is carried
		// in the application's bundle as fromPush true plus the businessType.
		push(XGPushManager.ACTION_FEEDBACK, XGPushManager.FEEDBACK_NOTIFICATION_CLICKED, "{\"businessType\":2}");
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyApplication.getInstance().getBundle().getBoolean("fromPush"));
		assertEquals(2, MyApplication.getInstance().getBundle().getInt("businessType"));

		push(XGPushManager.ACTION_FEEDBACK, XGPushManager.FEEDBACK_NOTIFICATION_CLICKED,
				"{\"businessType\":1,\"studentCode\":\"S2001\"}");
		// businessType 1 with a studentCode opens the student details screen directly.
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(StudentDetailsActivity.class.getName(), details.getComponent().getClassName());
		StudentDetailsActivity a = Robolectric.buildActivity(StudentDetailsActivity.class, details).setup().get();
		Screens.settle(1500);
		assertTrue(Screens.texts(a.getWindow().getDecorView()).toString(),
				Screens.texts(a.getWindow().getDecorView()).contains("S2001"));

		// A tapped remind opens nothing.
		push(XGPushManager.ACTION_FEEDBACK, XGPushManager.FEEDBACK_NOTIFICATION_CLICKED, "{\"businessType\":3}");
		// Nothing was cleared by a started screen here, since push() already emptied the queue
		// before this broadcast.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
