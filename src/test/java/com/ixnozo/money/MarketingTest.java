/*
 * Checks SecurityActivity and MarketingActivity against a local test server, with the phone's
 * contacts read through Screens.contacts. Teacher, student and marketing downloads each need
 * several things: a saved partner id and key, the contacts permission, and a role the server
 * accepts. A finished download reports a count on the status line. The security helper opens
 * SecurityActivity from the marketing screen and pauses and resumes the marketing controller
 * around it, as a real return to that screen would. Downloads finish asynchronously, so results
 * are polled with assertStatus rather than read once.
 */
package com.ixnozo.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.ixnozo.Activity.MarketingActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SecurityActivity;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** SecurityActivity's partner id and key, MarketingActivity's downloads into the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class MarketingTest {
	/**
	 * Both read and write contacts are granted together, matching the arrays given to
	 * onRequestPermissionsResult.
	 */
	private static final String[] CONTACTS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
	private Server server;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void type(MarketingActivity m, int id, String text) {
		((EditText) m.findViewById(id)).setText(text);
	}

	/** Saves a partner id and key on SecurityActivity, opened by the security icon. */
	private static void security(ActivityController<MarketingActivity> market, String partner, String key) {
		market.get().findViewById(R.id.imageSecurity).performClick();
		Intent next = AsUser.next();
		// The security icon must start SecurityActivity; its Intent is then used to build that
		// activity.
		assertEquals(SecurityActivity.class.getName(), next.getComponent().getClassName());
		market.pause();
		SecurityActivity sec = Robolectric.buildActivity(SecurityActivity.class, next).setup().get();
		String[] tips = { "请输入合作伙伴编号", "请输入安全码", "保存成功" }; // empty fields are refused
		// Save is tapped three times: with both fields empty, with only the partner id, then with
		// both. Each toast is checked before the next field is filled.
		for (int i = 0; i < 3; i++) {
			sec.findViewById(R.id.save).performClick();
			assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
			((EditText) sec.findViewById(i == 0 ? R.id.partnerid : R.id.securitycode)).setText(i == 0 ? partner : key);
		}
		market.resume();
	}

	private static void download(MarketingActivity m, int button) {
		m.findViewById(button).performClick();
		Screens.settle(50);
	}

	private static String status(MarketingActivity m) {
		String line = AsUser.text(m, R.id.download_status); // "HH:mm:ss text"
		// The first 9 characters are the time and its space, as in 12:34:56 plus a space. Shorter
		// lines, such as an empty status, are returned whole.
		return line.length() < 9 ? line : line.substring(9);
	}

	/** Waits (up to 8 s) for the status line, then checks it. */
	private static void assertStatus(MarketingActivity m, String expected) {
		// Polls in steps of 100 and stops early on a match; the final assertEquals reports the
		// last status if it never matched.
		for (int i = 0; i < 80 && !status(m).equals(expected); i++) {
			Screens.settle(100);
		}
		assertEquals(expected, status(m));
	}

	@Test
	public void downloadTeachersIntoContacts() {
		Screens.login("13800000003", "admin123");
		ActivityController<MarketingActivity> market = Robolectric.buildActivity(MarketingActivity.class).setup();
		MarketingActivity m = market.get();
		// This account sees the admin panel with the download controls.
		assertEquals(View.VISIBLE, m.findViewById(R.id.LinearLayoutAdmin).getVisibility());
		download(m, R.id.downloadteacher);
		// With no partner id and key the download is refused before any permission is asked for.
		assertEquals("请先设置合作伙伴编号和安全码", ShadowToast.getTextOfLatestToast());

		security(market, "P1001", "market2024");
		type(m, R.id.downloadcount, "2");
		download(m, R.id.downloadteacher);
		PermissionsRequest ask = shadowOf(m).getLastRequestedPermission();
		assertEquals(16, ask.requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
		// Request code 16 goes with the teacher download. The grant is set on the shadow
		// application and then reported to the activity, because Robolectric does not answer the
		// request by itself.
		m.onRequestPermissionsResult(16, CONTACTS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertStatus(m, "完毕,[2]项老师已更新或增加。");
		// One contact per line: name with code, phones and further fields, then photo. The second
		// teacher has fewer fields.
		String two = "王晓明T1001 13800000002 010-62000001 wangxm_math 100001 photo\n李娜T1002 13600000002 photo\n";
		assertEquals(two, Screens.contacts.contacts());

		// Again, repeat check on: both updated, none added.
		m.findViewById(R.id.switchviewCheck).performClick();
		download(m, R.id.downloadteacher);
		assertStatus(m, "完毕,[2]项老师已更新或增加。");
		// The same two contacts after a second run show that existing entries were updated, not
		// duplicated.
		assertEquals(two, Screens.contacts.contacts());
		SharedPreferences prefs = m.getSharedPreferences("SETTINGInfos", 0);
		assertEquals("P1001", prefs.getString("PARTNER_ID", ""));
		// The partner id and the repeat-check switch are kept in the SETTINGInfos preferences.
		assertTrue(prefs.getBoolean("checkrepeated", false));
	}

	private MarketingActivity adminWithContacts(String key) {
		Screens.login("13800000003", "admin123");
		// Contacts are granted before the screen is built, so downloads run without a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
		ActivityController<MarketingActivity> market = Robolectric.buildActivity(MarketingActivity.class).setup();
		security(market, "P1001", key);
		return market.get();
	}

	@Test
	public void wrongKeyRefusedByServer() {
		MarketingActivity m = adminWithContacts("wrong");
		download(m, R.id.downloadteacher);
		assertStatus(m, "合作伙伴编号或安全码错误");
		// The server refuses the wrong key, and no contact is written; the student download gets
		// the same refusal.
		assertEquals("", Screens.contacts.contacts());
		download(m, R.id.downloadstudent);
		assertStatus(m, "合作伙伴编号或安全码错误");
	}

	@Test
	public void studentsAndParentsWithRepeatCheck() {
		MarketingActivity m = adminWithContacts("market2024");
		type(m, R.id.downloadcount, "1");
		type(m, R.id.downloadpageindex, "3");
		download(m, R.id.downloadstudent);
		assertStatus(m, "完毕,[1]项客户已更新或增加。");
		// With count 1 and page index 3, one client is written, and its contact name starts with
		// 李先生_.
		assertTrue(Screens.contacts.contacts(), Screens.contacts.contacts().startsWith("李先生_"));

		type(m, R.id.downloadcount, "2");
		type(m, R.id.downloadpageindex, "1");
		download(m, R.id.downloadmarketing);
		assertStatus(m, "完毕,[2]项营销数据已更新或增加。");
		String parents = "王妈妈 13511110001\n王爸爸 13511110002\n李妈妈 13511110003\n";
		// Two marketing records write three parent numbers, placed after the client contact.
		assertTrue(Screens.contacts.contacts(), Screens.contacts.contacts().endsWith(parents));
		// Again, repeat check on: the numbers there are updated, not added.
		m.findViewById(R.id.switchviewCheck).performClick();
		download(m, R.id.downloadmarketing);
		assertStatus(m, "完毕,[2]项营销数据已更新或增加。");
		// With repeat check on, the lines stay at four, the client plus three parents, so known
		// numbers are updated in place.
		assertEquals(4, Screens.contacts.contacts().split("\n").length);
	}

	@Test
	public void parentsNeedPermissionAndRole() {
		Screens.login("13800000002", "teacher123");
		MarketingActivity m = Robolectric.buildActivity(MarketingActivity.class).setup().get();
		assertEquals(View.GONE, m.findViewById(R.id.LinearLayoutAdmin).getVisibility());
		download(m, R.id.downloadmarketing);
		// Request code 18 goes with the marketing download; this teacher account has no admin
		// panel.
		assertEquals(18, shadowOf(m).getLastRequestedPermission().requestCode);
		m.onRequestPermissionsResult(18, CONTACTS, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// A denied answer shows the settings hint and starts nothing.
		assertEquals("通讯录权限已被禁止，请在系统设置中开启", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
		m.onRequestPermissionsResult(18, CONTACTS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// Even with the permission granted, the server refuses this role, and the contacts stay
		// empty.
		assertStatus(m, "您没有下载营销数据的权限");
		assertEquals("", Screens.contacts.contacts());
	}

	@Test
	public void backStopsDownload() {
		MarketingActivity m = adminWithContacts("market2024");
		type(m, R.id.downloadcount, "12");
		download(m, R.id.downloadteacher);
		// Twelve teachers are requested, and the test waits for the first contact so the download
		// is surely running when the second button is tapped.
		for (int i = 0; i < 50 && Screens.contacts.contacts().isEmpty(); i++) {
			Screens.settle(100);
		}
		download(m, R.id.downloadstudent);
		// A second download while one runs is refused with a toast.
		assertEquals("请等待上一个操作完成", ShadowToast.getTextOfLatestToast());
		m.findViewById(R.id.back).performClick();
		assertEquals("提示|操作尚未结束，确定要离开吗？|取消|确定", AsUser.dialog());
		AsUser.ok();
		assertTrue(m.isFinishing());
		Screens.settle(1500);
		int added = Screens.contacts.contacts().split("\n").length;
		// Leaving after OK stops the download partway: between 1 and 11 contacts exist, and the
		// status never reaches 完毕.
		assertTrue("added " + added, added > 0 && added < 12);
		assertFalse(status(m).startsWith("完毕"));
	}
}
