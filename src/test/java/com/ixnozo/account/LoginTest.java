package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.WebRegisterActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.tencent.connect.common.AssistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** E1: the login screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Server server;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** As MyFragment.needLogin starts it: the password login stores the session and returns the menu id. */
	@Test
	public void passwordLoginStoresSessionAndReturns() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("menuId", 7);
		LoginActivity a = Acct.login(intent, "13800000001", "student123", true);
		assertEquals(a.getString(R.string.loginedsuccessfully), ShadowToast.getTextOfLatestToast());
		assertTrue(Acct.logined());
		assertEquals("1", Acct.pref("usertype"));
		assertEquals("北京", Acct.pref("usercity"));
		assertTrue(server.data("sessions").contains(Acct.pref("sessionkey")));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("menuId", 0));
	}

	@Test
	public void wrongPasswordUntickedAgreementAndNoServerAreRefused() {
		LoginActivity a = Acct.login("13800000002", "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(Acct.logined());
		assertFalse(a.isFinishing());

		Acct.login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "13800000002", "teacher123", false);
		assertEquals(a.getString(R.string.checkreadandagreeagreement), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", server.data("sessions").replaceAll("\\s", ""));

		server.stop();
		ShadowToast.reset();
		a = Acct.login("13800000002", "teacher123");
		assertFalse(Acct.logined());
		assertFalse(a.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A registered mobile gets the code button; the code the server sent logs in as the password. */
	@Test
	public void registeredMobileGetsSmsCodeAndLogsInWithIt() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button code = a.findViewById(R.id.buttonGetVerificationCode);
		((android.widget.EditText) a.findViewById(R.id.username)).setText("13900000009");
		Screens.settle(800);
		assertEquals(View.GONE, code.getVisibility());
		((android.widget.EditText) a.findViewById(R.id.username)).setText("13800000002");
		Screens.settle(800);
		assertEquals(View.VISIBLE, code.getVisibility());
		code.performClick();
		Screens.settle(800);
		assertTrue(Acct.dialog(), Acct.dialog().startsWith("验证码已发送至138****0002"));
		Acct.answer(true);
		((android.widget.CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(true);
		((android.widget.EditText) a.findViewById(R.id.password)).setText(server.smsCode("13800000002"));
		a.findViewById(R.id.loginbutton).performClick();
		Screens.settle(1000);
		assertTrue(Acct.logined());
		assertEquals("2", Acct.pref("usertype"));
		assertTrue(a.isFinishing());
	}

	/**
	 * No WeChat app: its button is hidden (the served SDK finds none). QQ's button shows only with QQ installed; the
	 * QQ stand-in then reports an error, and the login screen stays, logged out.
	 */
	@Test
	public void weChatAndQqWithoutTheirApps() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.loginbywechat).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.loginbyqq).getVisibility());

		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = a.findViewById(R.id.loginbyqq);
		assertEquals("QQ登录", button.getText().toString());
		button.performClick();
		assertNull(Acct.next(a));
		((android.widget.CheckBox) a.findViewById(R.id.checkboxAgree)).setChecked(true);
		button.performClick();
		Intent assist = Acct.next(a);
		assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
		Activity qqApp = Robolectric.buildActivity(AssistActivity.class, assist).setup().get();
		shadowOf(a).receiveResult(assist, shadowOf(qqApp).getResultCode(), shadowOf(qqApp).getResultIntent());
		Screens.settle(500);
		assertFalse(Acct.logined());
		assertFalse(a.isFinishing());
		assertEquals("[]", server.data("sessions").replaceAll("\\s", ""));
	}

	@Test
	public void linksOpenTheirPages() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.serviceagreement).performClick();
		assertPage(Acct.next(a), "/m/serviceagreement?container=1", R.string.serviceagreement);
		a.findViewById(R.id.privacyagreement).performClick();
		assertPage(Acct.next(a), "/m/privacy?container=1", R.string.privacyagreement);
		a.findViewById(R.id.getpassword).performClick();
		Intent i = Acct.next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith("/m/getpassword"));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.register).performClick();
		assertEquals(WebRegisterActivity.class.getName(), Acct.next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.loginbydynamicpassword).performClick();
		assertPage(Acct.next(a), "/m/loginBySms?container=1", R.string.loginbydynamicpassword);
		assertTrue(a.isFinishing());
	}

	private static void assertPage(Intent i, String path, int title) {
		assertEquals(WebWrapperActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("mUrl"), i.getStringExtra("mUrl").endsWith(path));
		assertTrue(i.getBooleanExtra("openInnerBrowser", false));
		assertEquals(RuntimeEnvironment.getApplication().getString(title), i.getStringExtra("title"));
	}
}
