/*
 * Tests MyFragment inside MainActivity. openMyTab builds the home shell, switches to the My tab
 * and keeps the fragment's view. menu collects every text of every menu row, while tap and result
 * turn row indices and activity results into user actions. The cases cover the guest and logged-in
 * menus, where each teacher item leads, and the unread badge. They also cover photo upload from
 * gallery and camera, and a pull to refresh after the server has forgotten the account.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.Fragment.MyFragment;
import com.ixnozo.common.Define;
import com.ixnozo.start.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The My tab inside the home shell. */
public class MyTabTest extends Acct {
	private ActivityController<MainActivity> home;
	private MainActivity main;
	private View my;

	/** The home shell as the start opens it, switched to the My tab. */
	private void openMyTab() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(1500);
		main = home.get();
		main.setMyTab();
		Screens.settle(1500);
		// If several MyFragments exist, the last one wins. If there are none, my stays null and
		// every later lookup fails.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyFragment) {
				my = f.getView();
			}
		}
	}

	private ListView list() {
		return ((PullToRefreshListView) my.findViewById(R.id.menulist)).getRefreshableView();
	}

	private List<String> menu() {
		// The list adapter wraps the real one to add the pull header, so unwrapping it counts only
		// menu rows.
		ListAdapter rows = ((android.widget.HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int k = 0; k < rows.getCount(); k++) {
			// Every text of a row is added, so the result can hold more entries than rows, such as
			// the separate () entry in the teacher menu.
			out.addAll(Screens.texts(rows.getView(k, null, list())));
		}
		return out;
	}

	/** Taps menu row k (the list's first row is the pull header). */
	private void tap(int k) {
		// Position 0 is the header, so menu row k is at k + 1; tap(1) hits the second row.
		list().performItemClick(null, k + 1, k + 1);
	}

	private void result(Intent request, int code, Intent data) {
		// Pausing before delivering the result and resuming after follows the order the activity
		// sees when another screen returns.
		home.pause();
		shadowOf(main).receiveResult(request, code, data);
		home.resume();
		Screens.settle(1500);
	}

	private String role() {
		return text(my.findViewById(R.id.role));
	}

	@Test
	public void guestLogsInFromMyTabSeesOwnMenuAndLogsOut() {
		openMyTab();
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
		assertEquals("[手机后台, 代金券, 我收藏的老师, 推送设置, 更多]", menu().toString());
		my.findViewById(R.id.register).performClick();
		assertEquals("WebRegisterActivity", opened(main));
		// As a guest, the voucher row starts a screen whose intent carries the Voucher menu id.
		tap(1);
		assertEquals(Define.MyMenuIndex.Voucher.getCode(), next(main).getIntExtra("menuId", -1));

		my.findViewById(R.id.login).performClick();
		Intent login = next(main);
		Activity a = login(login, "13800000001", "student123", true);
		// The login screen's own result code and intent are returned to the home shell, as after a
		// real login.
		result(login, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("张女士", text(main, R.id.title));
		assertEquals("学员", role());
		assertTrue(my.findViewById(R.id.role).isShown());
		assertEquals("[我的钱包, 手机后台, 代金券, 我收藏的老师, 发现, 推送设置, 更多]", menu().toString());
		// A student's menu gains the wallet and discovery rows, and the header stays hidden.
		assertEquals(View.GONE, my.findViewById(R.id.header).getVisibility());

		my.findViewById(R.id.logout).performClick();
		assertEquals("确定要退出登录吗？", dialog());
		answer(true);
		assertFalse(logined());
		assertFalse(server.data("sessions").contains("true"));
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
	}

	@Test
	public void teacherMenuHasCountsAndEachItemOpensItsScreen() {
		login("13800000002", "teacher123");
		openMyTab();
		assertEquals("王晓明", text(main, R.id.title));
		assertEquals("教员", role());
		assertEquals(View.VISIBLE, my.findViewById(R.id.header).getVisibility());
		assertEquals("[我的钱包, 手机后台, 家教秀(3), 设置我的位置, 修改简历, (), 代金券, 我收藏的老师, 发现, 推送设置, 更多]",
				menu().toString());
		List<String> opened = new ArrayList<>();
		// The teacher menu has ten rows, one fewer than its texts. opened consumes the intent each
		// tap starts.
		for (int k = 0; k < 10; k++) {
			tap(k);
			opened.add(opened(main));
		}
		assertEquals("[PrepaidActivity, WebWrapperActivity:my:false, MyTutorShowListActivity, MyLocationActivity, "
				+ "WebWrapperActivity:teacher/EditResumeIndex:true, WebWrapperActivity:voucherlist:true, FavoriteListActivity, "
				+ "WebWrapperActivity:discovery:true, WebWrapperActivity:push:true, MoreActivity]", opened.toString());

		assertEquals(View.GONE, my.findViewById(R.id.messagebadgetarget).getVisibility());
		MyApplication.getInstance().setHasUnreadMessage(true);
		// The badge is read only after the home shell has paused and resumed.
		home.pause().resume();
		assertEquals(View.VISIBLE, my.findViewById(R.id.messagebadgetarget).getVisibility());
		my.findViewById(R.id.message).performClick();
		assertEquals("WebWrapperActivity:MessageList:true", opened(main));
	}

	/** A photo from the gallery, then one from the camera: each is uploaded and stored as the user's photo. */
	@Test
	public void photoFromGalleryAndCameraIsUploaded() throws Exception {
		login("13800000002", "teacher123");
		openMyTab();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// A real 8 by 8 PNG is written to the cache, and its file URI is returned as the gallery
		// result.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		writePng(picked);
		Intent gallery = choosePhoto("从相册选择");
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		result(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		String first = photo();
		// The stored photo must differ from the account's initial path, which shows the upload
		// changed it.
		assertNotEquals("/img/teacher/T1001.png", first);

		Intent camera = choosePhoto("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the file named by EXTRA_OUTPUT. The test creates that file under
		// myPic in external storage and returns no data.
		writePng(new File(Environment.getExternalStorageDirectory(), "myPic/" + out.getLastPathSegment()));
		// Cleared so the next check cannot pass on the gallery upload's toast.
		ShadowToast.reset();
		result(camera, Activity.RESULT_OK, null);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		assertNotEquals(first, photo());
	}

	/** Pull to refresh logs in again; when the server no longer knows the account, the tab shows its text, as a visitor. */
	@Test
	public void pullToRefreshAsksTheServerAgain() throws Exception {
		login("13800000002", "teacher123");
		openMyTab();
		// A direct request for this account to the server's my endpoint with command 105 must
		// succeed before the refresh. After it, the refresh ends in the expired-login dialog and
		// the guest view.
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/http/my?command=105&username=13800000002&password=" + Security.md5("teacher123")).openConnection()).getResponseCode());
		((PullToRefreshListView) my.findViewById(R.id.menulist)).setRefreshing(true);
		Screens.settle(1500);
		assertEquals("登录已失效，请重新登录", dialog());
		assertFalse(logined());
		assertEquals(View.VISIBLE, my.findViewById(R.id.login).getVisibility());
	}

	private String photo() {
		// Takes the first photo value after the number with no closing brace in between, that is,
		// inside that user's record.
		return flat(server.data("users")).replaceAll(".*?\"13800000002\"[^}]*?\"photo\":\"([^\"]*)\".*", "$1");
	}

	private static void writePng(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps the photo, then the action sheet's button with this text; returns what it started. */
	private Intent choosePhoto(String button) {
		my.findViewById(R.id.photo).performClick();
		Screens.settle(300);
		// The action sheet's button is found by its text anywhere in the latest dialog's view
		// tree.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
		return next(main);
	}

	private static void clickText(View v, String text) {
		// Every matching TextView is clicked, buttons included since Button extends TextView. The
		// search then goes on into all children.
		if (v instanceof TextView && text.equals(text(v))) {
			v.performClick();
		}
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			clickText(((ViewGroup) v).getChildAt(k), text);
		}
	}
}
