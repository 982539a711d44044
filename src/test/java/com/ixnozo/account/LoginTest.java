/*
 * Covers LoginActivity: password and SMS-code logins, the refusal cases, the QQ and WeChat
 * buttons, and the agreement and register links. Acct.login types into the form and taps like a
 * user. Outcomes are read from toasts, Share preferences, the server's session and user data, and
 * the intents the screen starts.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.start.Screens;
import com.tencent.connect.common.AssistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login screen. */
public class LoginTest extends Acct {
	/** As MyFragment.needLogin starts it: the password login stores the session and returns the menu id. */
	@Test
	public void passwordLoginStoresSessionAndReturns() {
		// The menu id given in the starting intent must come back unchanged in the result intent.
		LoginActivity a = login(intent(LoginActivity.class).putExtra("menuId", 7), "13800000001", "student123", true);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(logined());
		assertEquals("1", pref("usertype"));
		assertEquals("北京", pref("usercity"));
		// The stored key must be one the server recorded, not only a local value.
		assertTrue(server.data("sessions").contains(pref("sessionkey")));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("menuId", 0));
	}

	@Test
	public void wrongPasswordUntickedAgreementAndNoServerAreRefused() {
		LoginActivity a = login("13800000002", "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(logined());
		assertFalse(a.isFinishing());
		// isSuccess is fed a reply directly, to check that its resultDesc is toasted as is.
		a.isSuccess("{\"resultId\":\"1\",\"resultDesc\":\"账号已停用\"}", "13800000002", "teacher123"); // a refusal with no other field
		assertEquals("账号已停用", ShadowToast.getTextOfLatestToast());
		assertFalse(logined());
		login(intent(LoginActivity.class), "13800000002", "teacher123", false);
		assertEquals(a.getString(R.string.checkreadandagreeagreement), ShadowToast.getTextOfLatestToast());
		// flat drops whitespace, so an empty server list in any layout matches []. That shows none
		// of the attempts so far created a session.
		assertEquals("[]", flat(server.data("sessions")));
		server.stop();
		// With the server stopped, even the right password leaves the user logged out and the
		// screen open.
		a = login("13800000002", "teacher123");
		assertFalse(logined());
		assertFalse(a.isFinishing());
	}

	/** A registered mobile gets the code button; the code the server sent logs in as the password. */
	@Test
	public void registeredMobileGetsSmsCodeAndLogsInWithIt() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button code = a.findViewById(R.id.buttonGetVerificationCode);
		TextView user = a.findViewById(R.id.username);
		user.setText("13900000009");
		Screens.settle(800);
		// An unregistered number keeps the code button hidden. Each visibility check comes after a
		// settle that follows the typing.
		assertEquals(View.GONE, code.getVisibility());
		user.setText("13800000002");
		Screens.settle(800);
		assertEquals(View.VISIBLE, code.getVisibility());
		code.performClick();
		Screens.settle(800);
		// dialog() doubles as the failure message. The number is shown masked, keeping its first
		// three and last four digits.
		assertTrue(dialog(), dialog().startsWith("验证码已发送至138****0002"));
		answer(true);
		((android.widget.CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(true);
		((TextView) a.findViewById(R.id.password)).setText(server.smsCode("13800000002"));
		a.findViewById(R.id.loginbutton).performClick();
		Screens.settle(1000);
		assertTrue(logined());
		assertEquals("2", pref("usertype"));
		assertTrue(a.isFinishing());
	}

	/** No WeChat app: the served SDK finds none and the button is hidden. QQ's shows with QQ installed; the stand-in then fails. */
	@Test
	public void weChatAndQqWithoutTheirApps() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.loginbywechat).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.loginbyqq).getVisibility());
		installQq();
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = a.findViewById(R.id.loginbyqq);
		assertEquals("QQ登录", button.getText().toString());
		button.performClick();
		// With the agreement unticked, the QQ button starts nothing.
		assertNull(next(a));
		((android.widget.CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(true);
		button.performClick();
		Intent assist = next(a);
		assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
		Activity qq = Robolectric.buildActivity(AssistActivity.class, assist).setup().get();
		// AssistActivity is really run, and whatever result it sets is handed back. No login and
		// no session follow.
		shadowOf(a).receiveResult(assist, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
		Screens.settle(500);
		assertFalse(logined());
		assertFalse(a.isFinishing());
		assertEquals("[]", flat(server.data("sessions")));
	}

	@Test
	public void linksOpenTheirPages() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.privacyagreement).performClick();
		assertEquals("WebWrapperActivity:privacy:true", opened(a));
		a.findViewById(R.id.serviceagreement).performClick();
		// peekNextStartedActivity leaves the intent in place, because opened consumes it through
		// next.
		assertEquals("服务协议", shadowOf(a).peekNextStartedActivity().getStringExtra("title"));
		assertEquals("WebWrapperActivity:serviceagreement:true", opened(a));
		a.findViewById(R.id.getpassword).performClick();
		Intent i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith("/m/getpassword"));
		// The forgotten-password link leaves the screen open, while register and SMS login finish
		// it. That is why a new screen is built before the last link.
		assertFalse(a.isFinishing());
		a.findViewById(R.id.register).performClick();
		assertEquals("WebRegisterActivity", opened(a));
		assertTrue(a.isFinishing());
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.loginbydynamicpassword).performClick();
		assertEquals("WebWrapperActivity:loginBySms:true", opened(a));
		assertTrue(a.isFinishing());
	}
}
