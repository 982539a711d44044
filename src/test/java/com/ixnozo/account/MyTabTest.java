package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.Activity.WebRegisterActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.Fragment.MyFragment;
import com.ixnozo.common.Define;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E3: the My tab inside the home shell, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
	private Server server;
	private ActivityController<MainActivity> home;
	private MainActivity main;
	private MyFragment tab;
	private View my;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The home shell as the start opens it, switched to the My tab. */
	private void openMyTab() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(1500);
		main = home.get();
		main.setMyTab();
		Screens.settle(1500);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyFragment) {
				tab = (MyFragment) f;
				my = f.getView();
			}
		}
	}

	/** The rows of the menu as the list shows them (each row built by the menu's adapter). */
	private List<String> menu() {
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.menulist)).getRefreshableView();
		android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int k = 0; k < rows.getCount(); k++) {
			out.addAll(Screens.texts(rows.getView(k, null, list)));
		}
		return out;
	}

	/** Taps menu row k as the user does (the list's first row is the pull header) and returns what it started. */
	private Intent tap(int k) {
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.menulist)).getRefreshableView();
		list.performItemClick(null, k + 1, k + 1);
		return Acct.next(main);
	}

	private void returnTo(Intent request, Activity from) {
		home.pause();
		shadowOf(main).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		home.resume();
		Screens.settle(1500);
	}

	@Test
	public void guestLogsInFromMyTabSeesOwnMenuAndLogsOut() {
		openMyTab();
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
		assertEquals("[手机后台, 代金券, 我收藏的老师, 推送设置, 更多]", menu().toString());
		my.findViewById(R.id.register).performClick();
		assertEquals(WebRegisterActivity.class.getName(), Acct.next(main).getComponent().getClassName());
		Intent voucher = tap(1);
		assertEquals(LoginActivity.class.getName(), voucher.getComponent().getClassName());
		assertEquals(Define.MyMenuIndex.Voucher.getCode(), voucher.getIntExtra("menuId", -1));

		my.findViewById(R.id.login).performClick();
		Intent login = Acct.next(main);
		returnTo(login, Acct.login(login, "13800000001", "student123", true));
		assertEquals("张女士", Acct.text(main, R.id.title));
		assertEquals("学员", ((TextView) my.findViewById(R.id.role)).getText().toString());
		assertTrue(Screens.texts(my).contains("学员"));
		assertEquals("[我的钱包, 手机后台, 代金券, 我收藏的老师, 发现, 推送设置, 更多]", menu().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.logout).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.header).getVisibility());

		my.findViewById(R.id.logout).performClick();
		assertEquals(main.getString(R.string.logout_confirm), Acct.dialog());
		Acct.answer(true);
		assertFalse(Acct.logined());
		assertFalse(server.data("sessions").contains("true"));
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
	}

	@Test
	public void teacherMenuHasCountsAndEachItemOpensItsScreen() {
		Acct.login("13800000002", "teacher123");
		openMyTab();
		assertEquals("王晓明", Acct.text(main, R.id.title));
		assertEquals("教员", ((TextView) my.findViewById(R.id.role)).getText().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.header).getVisibility());
		List<String> rows = menu();
		assertEquals("[我的钱包, 手机后台, 家教秀(3), 设置我的位置, 修改简历, (), 代金券, 我收藏的老师, 发现, 推送设置, 更多]",
				rows.toString());
		List<String> opened = new ArrayList<>();
		for (int k = 0; k < 10; k++) {
			Intent i = tap(k);
			String page = i.getStringExtra("mUrl");
			opened.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "")
					+ (page == null ? "" : ":" + page.replaceAll("^.*?/m/|\\?.*$", "") + ":" + i.getBooleanExtra("openInnerBrowser", false)));
		}
		assertEquals("[PrepaidActivity, WebWrapperActivity:my:false, MyTutorShowListActivity, MyLocationActivity, "
				+ "WebWrapperActivity:teacher/EditResumeIndex:true, WebWrapperActivity:voucherlist:true, FavoriteListActivity, "
				+ "WebWrapperActivity:discovery:true, WebWrapperActivity:push:true, MoreActivity]", opened.toString());

		assertEquals(View.GONE, my.findViewById(R.id.messagebadgetarget).getVisibility());
		MyApplication.getInstance().setHasUnreadMessage(true);
		home.pause().resume();
		assertEquals(View.VISIBLE, my.findViewById(R.id.messagebadgetarget).getVisibility());
		my.findViewById(R.id.message).performClick();
		Intent i = Acct.next(main);
		assertEquals("消息", i.getStringExtra("title"));
		assertTrue(i.getStringExtra("mUrl").contains("/m/MessageList"));
	}

	/** A photo from the gallery, then one from the camera: each is uploaded and stored as the user's photo. */
	@Test
	public void photoFromGalleryAndCameraIsUploaded() throws Exception {
		Acct.login("13800000002", "teacher123");
		openMyTab();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		writePng(new FileOutputStream(picked));
		my.findViewById(R.id.photo).performClick();
		Screens.settle(300);
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		Intent gallery = Acct.next(main);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		home.pause();
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		home.resume();
		Screens.settle(1500);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		String first = photoOfTeacher();
		assertNotEquals("/img/teacher/T1001.png", first);

		my.findViewById(R.id.photo).performClick();
		Screens.settle(300);
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
		Intent camera = Acct.next(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(android.os.Environment.getExternalStorageDirectory(), "myPic/" + out.getLastPathSegment());
		writePng(new FileOutputStream(shot));
		ShadowToast.reset();
		home.pause();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		home.resume();
		Screens.settle(1500);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		assertNotEquals(first, photoOfTeacher());
	}

	/** Pull to refresh logs in again; when the server no longer knows the account, the tab shows its text, as a visitor. */
	@Test
	public void pullToRefreshAsksTheServerAgain() throws Exception {
		Acct.login("13800000002", "teacher123");
		openMyTab();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/http/my?command=105&username=13800000002&password=" + Security.md5("teacher123")).openConnection();
		assertEquals(200, c.getResponseCode());
		((PullToRefreshListView) my.findViewById(R.id.menulist)).setRefreshing(true);
		Screens.settle(1500);
		assertEquals("登录已失效，请重新登录", Acct.dialog());
		assertFalse(Acct.logined());
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
	}

	private String photoOfTeacher() {
		com.google.gson.JsonArray users = com.google.gson.JsonParser.parseString(server.data("users")).getAsJsonArray();
		return users.get(1).getAsJsonObject().get("photo").getAsString();
	}

	private static void writePng(OutputStream out) throws Exception {
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void clickText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
			Screens.settle(500);
		} else if (root instanceof android.view.ViewGroup) {
			for (int k = 0; k < ((android.view.ViewGroup) root).getChildCount(); k++) {
				clickText(((android.view.ViewGroup) root).getChildAt(k), text);
			}
		}
	}
}
