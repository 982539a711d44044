package com.ixnozo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixnozo.Activity.*;
import com.ixnozo.old.Old;
import com.ixnozo.old.Served;
import com.ixnozo.start.Screens;
import com.tencent.connect.common.AssistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** I1: the share chooser opened by a screen's share button, and what each of its items does. */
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

	/** The QQ stand-in's assist screen answers; its result goes back to the sharing screen. */
	static void answerQQ(Activity a) {
		IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AssistActivity.class.getName(), sent.intent.getComponent().getClassName());
		Activity assist = Robolectric.buildActivity(AssistActivity.class, sent.intent).setup().get();
		shadowOf(a).receiveResult(sent.intent, shadowOf(assist).getResultCode(), shadowOf(assist).getResultIntent());
		Screens.settle(300);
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

		// Weibo: the Weibo share screen gets the page's share texts.
		shareBy(a, R.id.ll_share_to_sina);
		Intent weibo = shadowOf(a).getNextStartedActivity();
		assertEquals("com.ixnozo.Activity.weiboapi.ShareActivity", weibo.getComponent().getClassName());
		assertEquals(content, weibo.getStringExtra("shareContent"));
		assertTrue(weibo.getStringExtra("shareTarget").startsWith("http"));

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
