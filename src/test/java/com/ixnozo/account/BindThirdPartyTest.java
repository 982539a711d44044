/*
 * Tests the binding screen and the WeChat login. It builds the intent the WeChat app delivers
 * after an authorization and runs WXEntryActivity with it. Each case first logs in by password
 * through Acct.login. The target screen is paused before the answer and resumed after it, as when
 * the user leaves for WeChat and comes back. Results are read from toasts, the nickname views,
 * stored preferences and the server's data.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnozo.Activity.BindThirdParty;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.wxapi.WXEntryActivity;
import com.ixnozo.start.Screens;
import com.tencent.connect.common.AssistActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** BindThirdParty and the WeChat code path of the login: the WeChat app's answer is delivered to WXEntryActivity as WeChat sends it. */
public class BindThirdPartyTest extends Acct {
	/** What the WeChat app starts after an authorization: the SDK's intent to WXEntryActivity carrying SendAuth.Resp. */
	private static void weChatAnswers(String code) {
		// Only the code is set on the response. toBundle writes its fields into the bundle that
		// becomes the intent's extras.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		Bundle b = new Bundle();
		resp.toBundle(b);
		String content = "weixin://sendresp";
		// The content, version and package passed to the checksum call are the same values put in
		// the other extras.
		Intent i = intent(WXEntryActivity.class).putExtras(b)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", 0x28000000).putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x28000000, "com.tencent.mm"));
		// WXEntryActivity must finish as soon as it has handed the answer on; if it stays open,
		// the assertion fails.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, i).setup().get().isFinishing());
	}

	@Test
	public void bindStateFromServerBindWeChatAndLogInWithIt() {
		login("13800000001", "student123");
		ActivityController<BindThirdParty> c = Robolectric.buildActivity(BindThirdParty.class).setup();
		Screens.settle(800);
		BindThirdParty a = c.get();
		assertEquals("未绑定", text(a, R.id.wechatnickname));
		assertEquals("未绑定", text(a, R.id.qqnickname));
		// Neither bind button shows here, so the WeChat bind is driven only through weChatAnswers.
		assertEquals(View.GONE, a.findViewById(R.id.bindwechat).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bindqq).getVisibility());

		c.pause();
		weChatAnswers("wx-code-7731");
		c.resume();
		Screens.settle(1500);
		assertEquals("微信绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("微信用户7731", text(a, R.id.wechatnickname));
		assertTrue(server.data("users").contains("wx-code-7731"));

		// Read before the WeChat login, so the check below can prove that a new session key
		// replaced it.
		String before = pref("sessionkey");
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.pause();
		weChatAnswers("wx-code-7731");
		login.resume();
		Screens.settle(1000);
		assertTrue(login.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		assertTrue(logined());
		// A WeChat login stores no username, but stores the same user type 1 that this account's
		// password login gives.
		assertEquals("", pref("username"));
		assertEquals("1", pref("usertype"));
		assertNotEquals(before, pref("sessionkey"));
		assertTrue(server.data("sessions").contains(pref("sessionkey")));
	}

	/** QQ (app present, the stand-in cannot reach it): the user backs out and is told so, nothing is bound. Unknown WeChat account: register. */
	@Test
	public void qqCancelIsReportedAndUnknownWeChatGoesOnToRegister() {
		login("13800000001", "student123");
		installQq();
		BindThirdParty a = Robolectric.buildActivity(BindThirdParty.class).setup().get();
		Screens.settle(800);
		a.findViewById(R.id.bindqq).performClick();
		Intent assist = next(a);
		assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
		// A canceled result with no data is returned, as if the user had backed out of QQ.
		shadowOf(a).receiveResult(assist, Activity.RESULT_CANCELED, null);
		Screens.settle(300);
		assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
		assertEquals("未绑定", text(a, R.id.qqnickname));

		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.pause();
		weChatAnswers("wx-new-1");
		c.resume();
		Screens.settle(1000);
		Intent register = next(c.get());
		// An unknown code sends the user to the register page inside the app, with the code in its
		// query, and the login screen finishes.
		assertTrue(register.getStringExtra("mUrl").contains("/m/Register?container=1&wechat=wx-new-1"));
		assertTrue(register.getBooleanExtra("openInnerBrowser", false));
		assertEquals("注册", register.getStringExtra("title"));
		assertTrue(c.get().isFinishing());
	}
}
