package com.ixnozo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixnozo.Activity.*;
import com.ixnozo.Activity.weiboapi.ShareActivity;
import com.ixnozo.old.Old;
import com.ixnozo.old.Served;
import com.ixnozo.start.Screens;
import com.sina.weibo.sdk.share.ShareTransActivity;
import com.sina.weibo.sdk.web.WebActivity;
import com.tencent.connect.common.AssistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The share chooser opened by a screen's share button, and what each of its items does. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Served {

	/** Taps the screen's share button, then the chooser's item. */
	static void shareBy(FragmentActivity a, int item) {
		a.findViewById(R.id.imageShare).performClick();
		Screens.settle(300);
		DialogFragment chooser = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
		assertTrue(Screens.texts(chooser.getDialog().getWindow().getDecorView()).containsAll(
				java.util.Arrays.asList("微信好友", "朋友圈", "QQ好友", "QQ空间", "新浪微博", "复制链接")));
		chooser.getDialog().findViewById(item).performClick();
		Screens.settle(1500);
		assertTrue(chooser.isRemoving() || chooser.getDialog() == null);
	}

	/** The screen that `from` started (the latest, once its replies have come), opened as it was started. */
	static Activity next(Activity from, Class<? extends Activity> type) {
		Screens.settle(1000);
		IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), sent.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, sent.intent).setup().get();
	}

	/** A screen has closed: its result goes back to the screen that started it. */
	static void back(Activity to, Activity closed) {
		assertTrue(closed.isFinishing());
		shadowOf(to).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		Screens.settle(300);
	}

	/** The QQ stand-in's assist screen answers; its result goes back to the sharing screen. */
	static void answerQQ(Activity a) {
		back(a, next(a, AssistActivity.class));
	}

	@Test
	public void teacherPageSharedByEachItem() {
		TeacherDetailsActivity a = Old.open(TeacherDetailsActivity.class, "teacherCode", "T1001");
		String content = a.getShareContent();
		assertTrue(content, content.contains("北京本地优秀家教老师"));

		shareBy(a, R.id.ll_copy_link);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// WeChat: the served SDK finds no WeChat app, so nothing is sent and no screen opens.
		ShadowToast.reset();
		shareBy(a, R.id.ll_share_to_wx_friend);
		shareBy(a, R.id.ll_share_to_wx_circle);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());

		// Weibo: the Weibo share screen gets the page's share texts and starts the SDK's share screen, which (no Weibo app)
		// opens its web share page; Back there cancels, which shows no tip, and each screen closes back to the page.
		shareBy(a, R.id.ll_share_to_sina);
		Intent weibo = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(content, weibo.getStringExtra("shareContent"));
		assertTrue(weibo.getStringExtra("shareTarget").startsWith("http"));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, weibo).setup().get();
		Activity trans = next(share, ShareTransActivity.class);
		Activity web = next(trans, WebActivity.class);
		Screens.settle(500);
		assertTrue(Screens.texts(web.getWindow().getDecorView()).contains("微博分享"));
		web.onBackPressed();
		back(trans, web);
		back(share, trans);
		assertTrue(share.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		assertNull(ShadowToast.getLatestToast());

		// QQ: the stand-in cannot reach QQ and answers an error: the failure tip.
		shareBy(a, R.id.ll_share_to_qq_firend);
		answerQQ(a);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void studentPageSharedToQZoneGetsItsTip() {
		StudentDetailsActivity a = Old.open(StudentDetailsActivity.class, "studentCode", "S2001");
		shareBy(a, R.id.ll_share_to_qq_zone);
		answerQQ(a);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}
}
