/*
 * Drives WXEntryActivity and WXPayEntryActivity with intents built by the WeChat SDK's own
 * MMessageActV2 sender, the way WeChat returns a login, share or payment response. deliver()
 * writes a BaseResp into a bundle and sends it to the chosen entry class. It then captures the
 * started intent, creates the entry from it, and checks that the entry finished at once. Each test
 * then checks who consumes the result. The paused LoginActivity reads the auth code when it
 * returns. The next screen's toast shows the share result once. The open PaymentActivity shows a
 * cancel dialog for the pay result.
 */
package com.ixnozo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.ixnozo.Activity.*;
import com.ixnozo.Activity.wxapi.WXEntryActivity;
import com.ixnozo.Activity.wxapi.WXPayEntryActivity;
import com.ixnozo.old.Served;
import com.ixnozo.start.Screens;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The WeChat entries, driven by the intent that the WeChat SDK delivers to them. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest extends Served {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers the response to the entry screen as WeChat does (the SDK's own sender), and runs it. */
	private <T extends Activity> T deliver(Class<T> entry, BaseResp resp) {
		Bundle bundle = new Bundle();
		// toBundle writes the response's type, error code and fields, which the entry screen
		// parses back out of the intent.
		resp.toBundle(bundle);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entry.getName();
		args.token = "com.tencent.mm.openapi.token";
		// The content string carries this app's WeChat open app id, read from MyApplication, in
		// the sendresp form.
		args.content = "weixin://sendresp?appid=" + com.ixnozo.Activity.MyApplication.getInstance().getWeChatOpenAppId();
		args.bundle = bundle;
		// Cleared so the next started activity is the one the SDK sender just produced.
		shadowOf(app).clearNextStartedActivities();
		MMessageActV2.send(app, args);
		// WeChat adds its token key to what the SDK's sender builds.
		Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", args.token);
		// It answers in onCreate and finishes there, so Android never resumes it.
		T a = Robolectric.buildActivity(entry, intent).create().get();
		Screens.settle(300);
		assertTrue(a.isFinishing());
		return a;
	}

	@Test
	public void loginCodeIsReadByLoginScreen() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// Stopping the login screen puts it in the background, as it is while WeChat is in front.
		// restart/start/resume below brings it back to read the code.
		login.pause().stop();
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = "wx-code-77";
		deliver(WXEntryActivity.class, resp);
		login.restart().start().resume();
		Screens.settle(1500);
		// The code is the WeChat identity; no account has it yet, so the server sends the register page.
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(WebWrapperActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("mUrl"), next.getStringExtra("mUrl").contains("wechat=wx-code-77"));
	}

	/**
	 * Resets toasts, opens AboutActivity and returns the toast raised during its setup, or null
	 * when no share result was pending.
	 */
	private String tipOnNextScreen() {
		ShadowToast.reset();
		Robolectric.buildActivity(AboutActivity.class).setup();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareResultTipShowsOnceOnNextScreen() {
		SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
		ok.errCode = BaseResp.ErrCode.ERR_OK;
		deliver(WXEntryActivity.class, ok);
		assertEquals("分享成功", tipOnNextScreen());
		// A second screen shows nothing, so the tip is consumed after one display.
		assertNull(tipOnNextScreen());

		SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
		cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		deliver(WXEntryActivity.class, cancel);
		assertEquals("分享已取消", tipOnNextScreen());

		SendMessageToWX.Resp denied = new SendMessageToWX.Resp();
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		deliver(WXEntryActivity.class, denied);
		// ERR_AUTH_DENIED maps to the same failure tip as other errors apart from OK and cancel.
		assertEquals("分享失败", tipOnNextScreen());
	}

	@Test
	public void payResultReachesPaymentScreen() {
		// Opens the payment screen with task 1, pay type 1 and a salary text, so it is alive and
		// waiting when the pay response arrives.
		Intent i = new Intent(app, PaymentActivity.class).putExtra("taskId", 1).putExtra("payTypeId", 1)
				.putExtra("salaryDesc", "150元");
		Robolectric.buildActivity(PaymentActivity.class, i).setup();
		Screens.settle(1000);
		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		deliver(WXPayEntryActivity.class, resp);
		Screens.settle(300);
		// A cancelled payment is reported in a dialog whose text includes the CancelPay string
		// resource.
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(Screens.texts(tip.getWindow().getDecorView()).toString(),
				Screens.texts(tip.getWindow().getDecorView()).contains(app.getString(R.string.CancelPay)));
	}
}
