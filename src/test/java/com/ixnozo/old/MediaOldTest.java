/*
 * Covers the remaining old screens and fragments, each against the per-test server from Served.
 * Server state is checked through its stored data or by fetching a page over HTTP with get. The
 * tutor-time test relies on the static graphData holding what the screen loaded. The media tests
 * install Robolectric MediaPlayer hooks before opening the screens, so every player can be
 * reached. The fragment test builds its own layout inside a small host activity and hands the
 * fragments the fetched JSON. The location test drives the screen through the shadow
 * LocationManager, setting providers and fixes before each open.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.*;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.FragmentActivity;

import com.ixnozo.Activity.*;
import com.ixnozo.Activity.weiboapi.WeiboEntryActivity;
import com.ixnozo.Fragment.ShowFragment;
import com.ixnozo.Fragment.TeacherDetailsHistoryFragment;
import com.ixnozo.start.Screens;

import android.media.MediaPlayer;

import java.io.InputStream;
import java.util.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The remaining old screens and fragments. */
@RunWith(RobolectricTestRunner.class)
public class MediaOldTest extends Served {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Opens the path on the per-test server with a plain URL stream and reads the whole body as
	 * UTF-8. try-with-resources closes the stream even when reading fails.
	 */
	private String get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void tutorTimeGridSavedAndReadBack() {
		Screens.login("13800000002", "teacher123");
		SetTutorTimeActivity a = Old.open(SetTutorTimeActivity.class);
		// graphData is static, so what the screen loaded can be read from outside the activity,
		// before and after the grid tap.
		String loaded = SetTutorTimeActivity.graphData.getData();
		// The loaded string must appear, quoted, as a schedule in the server's teacher data,
		// showing the screen loaded what the server holds.
		assertTrue(server.data("teachers"), server.data("teachers").contains("\"schedule\":\"" + loaded + "\""));
		GridView grid = (GridView) a.findViewById(R.id.tutor_time_graph_grid);
		// Clicking the first cell must change the grid data; the next assertion checks the value
		// differs.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		String changed = SetTutorTimeActivity.graphData.getData();
		assertNotEquals(loaded, changed);
		a.findViewById(R.id.tutor_time_set_data_btn).performClick();
		// android.R.id.button1 is the positive button of the latest AlertDialog, confirming the
		// save.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Screens.settle(1500);
		assertEquals("辅导时间已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(server.data("teachers").contains("\"schedule\":\"" + changed + "\""));

		// The static data is reset to the old value before reopening. The next assertion can then
		// hold only if the reopened screen loads the changed schedule from the server.
		SetTutorTimeActivity.graphData.setData(loaded);
		Old.open(SetTutorTimeActivity.class);
		assertEquals(changed, SetTutorTimeActivity.graphData.getData());
	}

	@Test
	public void mapMarkerTellsTheBlock() {
		ShowMapActivity a = Old.open(ShowMapActivity.class, "bLatLon", "116.314 39.986", "fastBlockName", "中关村");
		View map = ((LinearLayout) a.findViewById(R.id.map)).getChildAt(0);
		// The tap goes 5 px above the centre of the map's first child. For example, a 480 by 800
		// view gives x 240 and y 395.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("中关村", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioAndVideoShowsPlay() {
		List<MediaPlayer> players = new ArrayList<>();
		// The create listener collects every MediaPlayer made, so the last one in the list is the
		// player the play tap used.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every media source reports a 60000 ms duration with no preparation delay, so preparing
		// succeeds under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		ShowAudioActivity audio = Old.open(ShowAudioActivity.class, "id", "2");
		Old.shows(audio, "T1001", "物理概念讲解：牛顿第二定律");
		Old.tap(audio, "播放");
		MediaPlayer played = players.get(players.size() - 1);
		assertTrue(played.isPlaying());

		ShowVideoActivity video = Old.open(ShowVideoActivity.class, "id", "3");
		Old.shows(video, "播放视频", "T1001", "数学解题思路（视频）");
		// VideoPlayer waits for its surface (Robolectric's stands in without a frame, so playing stops there).
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.surfaceView);
		// One callback on the fake surface holder means the player registered and is waiting for a
		// surface to be created.
		assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
	}

	@Test
	public void videoPagePlaysItsVideo() {
		// It plays its fixed video; its about data loads only through retry (the code calls getContent nowhere else).
		VideoActivity v = Old.open(VideoActivity.class);
		ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.videoView1));
		assertTrue(video.getVideoURIString().endsWith("/data/ugc/show/134.mp4"));
		// START state means start was called on the VideoView.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void teacherShowsAndCommentsFragments() throws Exception {
		// The same teacher-details JSON the server serves is given to both fragments.
		String details = get("/http/teacherdetails?teachercode=T1001");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ShowFragment shows = new ShowFragment();
		TeacherDetailsHistoryFragment history = new TeacherDetailsHistoryFragment();
		Bundle args = new Bundle();
		args.putString("response", details);
		history.setArguments(args);
		LinearLayout root = new LinearLayout(host);
		root.setOrientation(LinearLayout.VERTICAL);
		// Two boxes with generated ids, each 0 high with weight 1, split the root's height equally
		// and serve as the fragments' containers.
		int[] ids = { View.generateViewId(), View.generateViewId() };
		for (int id : ids) {
			LinearLayout box = new LinearLayout(host);
			box.setId(id);
			root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
		}
		host.setContentView(root);
		// commitNow attaches both fragments synchronously, so their views exist before setmString
		// and showData run.
		host.getSupportFragmentManager().beginTransaction().add(ids[0], shows).add(ids[1], history).commitNow();
		shows.setmString(details);
		shows.showData(host);
		Screens.settle(500);
		Old.shows(host, "数学解题思路（视频）", "2024-04-15", "初中数学", "讲解清楚，孩子很喜欢。");
		// A show's picture tells the host which page to open.
		host.findViewById(R.id.photo).performClick();
		// Host stores the tapped view's tag, which must be a URL string; the message shows it on
		// failure.
		assertTrue(host.clicked, host.clicked.startsWith("http"));
	}

	/** Stands for the old teacher page that hosted these fragments and took their picture taps. */
	public static class Host extends FragmentActivity implements View.OnClickListener {
		/**
		 * The tag of the last clicked view; null until a click reaches onClick.
		 */
		String clicked;

		@Override
		public void onClick(View v) {
			clicked = (String) v.getTag();
		}
	}

	@Test
	public void oldWeiboShareTellsItsResult() {
		WeiboEntryActivity w = Old.open(WeiboEntryActivity.class, "shareContent", "好老师");
		assertTrue(w.isFinishing());
		// Clearing the toasts first means the toast checked below was shown after AboutActivity
		// was built.
		ShadowToast.reset();
		Robolectric.buildActivity(com.ixnozo.Activity.AboutActivity.class).setup();
		assertEquals("未安装微博客户端", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationTestScreen() {
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Both providers are disabled before the first open, so the screen takes its disabled path
		// on start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TestActivity off = Old.open(TestActivity.class);
		// Both providers off: the location source settings are opened.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());
		// The first shown text starts with the provider-disabled marker.
		assertTrue(Old.texts(off).toString(), Old.texts(off).get(0).startsWith("onProviderDisabled_"));

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.986);
		here.setLongitude(116.314);
		// The fix is simulated before the second open, so the screen has it when it starts.
		shadowOf(lm).simulateLocation(here);
		TestActivity t = Old.open(TestActivity.class);
		assertTrue(Old.texts(t).toString(), Old.texts(t).get(0).startsWith("您当前的位置是:\n纬度:39.986\n经度:116.314"));
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		// A later fix, after settling, must replace the shown latitude.
		shadowOf(lm).simulateLocation(here);
		Screens.settle(300);
		assertTrue(Old.texts(t).toString(), Old.texts(t).get(0).contains("纬度:31.23"));
	}
}
