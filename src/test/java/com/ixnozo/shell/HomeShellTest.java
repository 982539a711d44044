/*
 * Drives MainActivity against local test servers. It checks how the home shell builds its tabs and
 * pages after the version check, and how the update dialog's buttons lead either to the tabs or to
 * the download service. It also covers which tabs each user mode gets, how the chosen tab is
 * remembered and restored, the new-order badge, and the tab a push click opens. home() sets up the
 * activity and waits for the version reply; tabs(), checked() and updateDialog() read the result.
 * A test that needs a server keeps it in the field so tearDown stops it.
 */
package com.ixnozo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SplashActivity;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.common.Share;
import com.ixnozo.receiver.MessageReceiver;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.tencent.android.tpush.XGPushManager;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home shell, the new-order badge, a push launch. */
@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
	/**
	 * Null when a test has no server or has already stopped its own; tearDown checks for that.
	 */
	private Server server;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private ActivityController<MainActivity> home() {
		// setup() takes the activity through create, start and resume to visible.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The tabs appear only after the version reply is handled, so the wait lets that request
		// finish.
		Screens.settle(1500);
		return c;
	}

	private static List<String> tabs(MainActivity main) {
		return Screens.texts(main.findViewById(R.id.main_tab));
	}

	private static int checked(MainActivity main) {
		RadioGroup group = main.findViewById(R.id.main_tab);
		// Turns the checked button's id into its position among the tab buttons. For example, with
		// the second tab checked this returns 1.
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
	}

	private static Dialog updateDialog() {
		// The latest dialog shown, asserted present so a missing dialog fails here rather than as
		// a null pointer later.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	@Test
	public void sameVersionShowsGuestTabsAtOnce() throws Exception {
		server = Screens.startServer();
		MainActivity main = home().get();
		assertEquals(Arrays.asList("首页", "我的", "订单", "记录"), tabs(main));
		RadioButton first = (RadioButton) ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(0);
		// getCompoundDrawables() returns left, top, right and bottom, so index 1 is the icon above
		// the text.
		assertNotNull("tab icon", first.getCompoundDrawables()[1]);
		assertEquals(0, checked(main));
		assertEquals(4, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
		// No dialog shown may carry the new-version text 发现新版本, since the server reports the app's
		// own version.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(Screens.texts(d.getWindow().getDecorView()).toString().contains("发现新版本"));
		}
	}

	@Test
	public void newerVersionAsksFirstAndCancelBuildsTheTabs() throws Exception {
		// Version code 99 is newer, so the update dialog comes up before any tab is built.
		server = Shell.serverWithVersion(99, "9.9.0", "全新的找老师体验");
		MainActivity main = home().get();
		Dialog dialog = updateDialog();
		String message = ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString();
		assertTrue(message, message.contains("9.9.0") && message.contains("全新的找老师体验"));
		// The tabs wait for the dialog's answer.
		assertTrue(tabs(main).isEmpty());

		dialog.findViewById(R.id.custom_dialog_negative).performClick();
		Screens.settle(500);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("首页", "我的", "订单", "记录"), tabs(main));
		// Cancel starts no download service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Cancelled while the app is in the background: the pages are built when it comes back, and a tab's second tap refreshes. */
	@Test
	public void cancelInTheBackgroundBuildsThePagesOnReturn() throws Exception {
		server = Shell.serverWithVersion(99, "9.9.0", "全新的找老师体验");
		ActivityController<MainActivity> c = home();
		Dialog dialog = updateDialog();
		// Moves the activity to stopped, with its state saved, so the cancel lands while it is in
		// the background.
		c.pause().saveInstanceState(new Bundle()).stop();
		dialog.findViewById(R.id.custom_dialog_negative).performClick();
		Screens.settle(500);
		// Coming back to the foreground is when the pages get built here.
		MainActivity main = c.restart().resume().get();
		Screens.settle(500);
		ViewPager pager = main.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		RadioGroup group = main.findViewById(R.id.main_tab);
		// The first tap switches to tab 1. The second, after the load settles, is the refresh tap,
		// which must leave the pager on tab 1.
		group.getChildAt(1).performClick();
		Screens.settle(600);
		group.getChildAt(1).performClick();
		Screens.settle(500);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void updateOkWaitsForNetworkAndPermissionThenStartsTheDownload() throws Exception {
		server = Shell.serverWithVersion(99, "9.9.0", "全新的找老师体验");
		MainActivity main = home().get();
		Dialog dialog = updateDialog();

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// Keeps the online network info to restore later, then removes the active network so the
		// positive button sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// While offline, the dialog stays up and no service starts.
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(cm).setActiveNetworkInfo(online);
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// 14 is the request code the activity asks with; the result below must come back with the
		// same code.
		assertEquals(14, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		assertTrue(dialog.isShowing());
		// The grant is recorded on the shadow app, and the result callback is called by hand with
		// code 14.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		main.onRequestPermissionsResult(14, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		assertFalse(dialog.isShowing());
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownLoadAPKUtils.class.getName(), download.getComponent().getClassName());
		// The service is given the server's file path on the port this server was started on.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/download/tutor.apk", download.getStringExtra("path"));
	}

	@Test
	public void failedVersionCheckStillBuildsTheTabs() throws Exception {
		// Started and stopped at once, so the version request fails. The field is nulled so
		// tearDown does not stop it again.
		server = Screens.startServer();
		server.stop();
		server = null;
		MainActivity main = home().get();
		assertEquals(Arrays.asList("首页", "我的", "订单", "记录"), tabs(main));
	}

	@Test
	public void versionReplyWithoutVersionFieldsStillBuildsTheTabs() throws Exception {
		// A reply with only a result code and description, no version fields. The tabs must still
		// appear.
		HttpServer busy = Screens.answering("{\"resultId\":\"4\",\"resultDesc\":\"系统维护中\"}");
		try {
			assertEquals(Arrays.asList("首页", "我的", "订单", "记录"), tabs(home().get()));
		} finally {
			// Stopped with zero delay in finally, so a failed assertion still frees the port.
			busy.stop(0);
		}
	}

	@Test
	public void tabsFollowTheUserMode() throws Exception {
		server = Screens.startServer();
		// Each home() call below builds a new activity, which sees the usermode value saved just
		// before it.
		Share.saveIntByKey(app, "usermode", 2);
		// Mode 2 gives three tabs with orders first. Mode 1 gives four, including a subjects tab.
		assertEquals(Arrays.asList("订单", "记录", "我的"), tabs(home().get()));
		Share.saveIntByKey(app, "usermode", 1);
		assertEquals(Arrays.asList("首页", "科目", "记录", "我的"), tabs(home().get()));
	}

	@Test
	public void tapAndSwipeSwitchTabsWhichAreRememberedBackKeepsTheTaskAndModeChangeRestarts() throws Exception {
		server = Screens.startServer();
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		ViewPager pager = main.findViewById(R.id.view_pager);
		((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(3).performClick();
		Screens.settle(300);
		assertEquals(3, pager.getCurrentItem());
		// A swipe is played by setting the pager's item. The radio group must follow, and the
		// index must be saved under homepageTabItemIndex.
		pager.setCurrentItem(1);
		Screens.settle(300);
		assertEquals(1, checked(main));
		assertEquals(1, main.getSharedPreferences("SETTINGInfos", 0).getInt("homepageTabItemIndex", -1));

		// Back is handled without finishing the activity, so the task stays.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());

		// Clears the queue, so the started activity read below is the restart.
		shadowOf(app).clearNextStartedActivities();
		Share.saveIntByKey(app, "usermode", 2);
		// After usermode changes, a resume starts a new MainActivity and finishes this one.
		c.pause().resume();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void rememberedTabOpensFirst() throws Exception {
		server = Screens.startServer();
		// commit() writes at once, so the remembered tab is stored before home() builds the
		// activity.
		app.getSharedPreferences("SETTINGInfos", 0).edit().putInt("homepageTabItemIndex", 3).commit();
		MainActivity main = home().get();
		assertEquals(3, checked(main));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
	}

	@Test
	public void newOrderShowsTheBadgeAndRefreshingTheOrdersHidesIt() throws Exception {
		server = Screens.startServer();
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		View badge = null;
		// The badge is a sibling of the tab group, found by id among the children of the group's
		// parent.
		ViewGroup root = (ViewGroup) main.findViewById(R.id.main_tab).getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getId() == R.id.badge_view) {
				badge = root.getChildAt(i);
			}
		}
		RadioButton orders = (RadioButton) ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(2);
		// Opening the orders tab loads them and saves "7" under minStudentId.
		orders.performClick();
		Screens.settle(2000);
		String seen = main.getSharedPreferences("SETTINGInfos", 0).getString("minStudentId", "0");
		assertEquals("7", seen);
		// The badge is rechecked on a pause and resume. With no order beyond the saved id, it
		// stays hidden.
		c.pause().resume();
		Screens.settle(1000);
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// A second client publishes an order as the seeded student, so the server now holds a
		// newer order.
		String page = Shell.post(server, "/m/student/orderlist", "13800000001", "student123",
				"act=publish&subjectId=11&blockId=101&grade=3&salary=150&requirement=x");
		assertTrue(page, page.contains("订单已发布"));
		c.pause().resume();
		Screens.settle(1000);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Opening the orders again hides the badge once the list has loaded.
		orders.performClick();
		Screens.settle(2000);
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void pushClickOpensTheOrdersTab() throws Exception {
		server = Screens.startServer();
		// The feedback intent a notification click delivers, with custom content carrying
		// businessType 2.
		Intent click = new Intent(XGPushManager.ACTION_FEEDBACK)
				.putExtra(XGPushManager.EXTRA_FEEDBACK_TYPE, XGPushManager.FEEDBACK_NOTIFICATION_CLICKED)
				.putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"businessType\":2}");
		new MessageReceiver().onReceive(app, click);
		Intent launch = shadowOf(app).getNextStartedActivity();
		// The receiver starts the splash screen; home() below stands for the launch that follows
		// it.
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = home().get();
		// businessType 2 selects index 2, the orders tab in the guest layout.
		assertEquals(2, checked(main));
		assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
	}
}
