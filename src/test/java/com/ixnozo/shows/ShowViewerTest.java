/*
 * Drives TutorShowActivity under Robolectric against a local test server that is started before
 * each test and stopped after it. The viewer helper opens the activity with three show beans and a
 * starting page. The page and turnTo helpers reach into the ViewPager's fragments. Each test then
 * checks the title, the page views, the share fields and the intents started as the pages change.
 * The audio test registers fake media info for the served sound file with ShadowMediaPlayer before
 * opening the viewer. It then drives the play button and the seek bar's listener, and reads the
 * bar's progress and the button's icon.
 */
package com.ixnozo.shows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Activity.TutorShowActivity;
import com.ixnozo.widget.ShareDialogFragment;
import com.ixnozo.common.TutorShowBean;
import com.ixnozo.money.AsUser;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The show viewer (TutorShowActivity, its photo, audio and video pages). */
@RunWith(RobolectricTestRunner.class)
public class ShowViewerTest {
	/**
	 * Set in start and stopped in stop, so each test gets its own server; the audio test also
	 * reads its port to build the media URL.
	 */
	private Server server;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The viewer as its callers open it: T1001's photo 1, audio 2, video 3. */
	private static TutorShowActivity viewer(int current) {
		// Copied into a java.util.ArrayList so the extra goes through putExtra's Serializable
		// overload. The tests treat page 0 as the photo, page 1 as the audio and page 2 as the
		// video show.
		ArrayList<TutorShowBean> beans = new ArrayList<>(Arrays.asList(new TutorShowBean("1", 1), new TutorShowBean("2", 2),
				new TutorShowBean("3", 3)));
		Intent intent = new Intent().putExtra("tutorShowBeans", beans).putExtra("currentItem", current);
		// setup() runs the create, start and resume steps and makes the activity visible; settle
		// then gives the pages time to receive their data from the server.
		TutorShowActivity a = Robolectric.buildActivity(TutorShowActivity.class, intent).setup().get();
		Screens.settle(800);
		return a;
	}

	private static View page(TutorShowActivity a, int i) {
		ViewPager pager = a.findViewById(R.id.vp_tutor_show);
		// Reads the view of the fragment the adapter returns for position i, so a page can be
		// inspected only once the pager has created that view; a null view makes the caller's
		// findViewById fail.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	private static void turnTo(TutorShowActivity a, int i) {
		((ViewPager) a.findViewById(R.id.vp_tutor_show)).setCurrentItem(i);
		// The wait lets the page change reach the activity before the title and share fields are
		// read.
		Screens.settle(800);
	}

	@Test
	public void pagesThroughPhotoAudioVideo() {
		TutorShowActivity a = viewer(0);
		assertEquals("照片秀", AsUser.text(a, R.id.title));
		// Screens.texts lists the body's texts in order and List.toString joins them as [a, b,
		// ...], so this one assert checks both the content and its order.
		assertEquals("[老师编号：, T1001, 2024-04-10, 课堂板书分享：二次函数]", Screens.texts(page(a, 0).findViewById(R.id.body)).toString());
		assertTrue(((android.widget.ImageView) page(a, 0).findViewById(R.id.photo)).getDrawable() != null);
		a.findViewById(R.id.imageShare).performClick();
		Screens.settle(300);
		// The share button adds a dialog fragment; searching the fragment manager's list confirms
		// it was added without touching its views.
		assertTrue(a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialogFragment));
		assertEquals("王老师的教学秀", a.mShareTitle);
		// The URL is also the assert message, so a failed suffix check prints the actual share
		// link.
		assertTrue(a.mShareTargetUrl, a.mShareTargetUrl.endsWith("/m/show?id=1&container=1"));

		turnTo(a, 1);
		assertEquals("音频秀", AsUser.text(a, R.id.title));
		assertEquals("T1001", ((TextView) page(a, 1).findViewById(R.id.teachercode)).getText().toString());
		assertEquals("物理概念讲解：牛顿第二定律", a.mShareContent);
		// Clicking the teacher-code row starts TeacherDetailsActivity; AsUser.next returns that
		// started intent so its target class and teacherCode extra can be checked.
		page(a, 1).findViewById(R.id.teachercodeline).performClick();
		Intent teacher = AsUser.next();
		assertEquals(TeacherDetailsActivity.class.getName(), teacher.getComponent().getClassName());
		assertEquals("T1001", teacher.getStringExtra("teacherCode"));

		turnTo(a, 2);
		assertEquals("视频秀", AsUser.text(a, R.id.title));
		WebView web = page(a, 2).findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/m/video?id=3&container=1"));
		// On the video page the body below the WebView stays visible as well.
		assertEquals(View.VISIBLE, page(a, 2).findViewById(R.id.body).getVisibility());
		assertTrue(a.mShareTargetUrl, a.mShareTargetUrl.endsWith("/m/video?id=3&container=1"));
		assertEquals("数学解题思路（视频）", a.mShareContent);

		turnTo(a, 0); // back on the photo: the title and the share follow the page on screen
		assertEquals("照片秀", AsUser.text(a, R.id.title));
		assertEquals("课堂板书分享：二次函数", a.mShareContent);
		assertTrue(a.mShareTargetUrl, a.mShareTargetUrl.endsWith("/m/show?id=1&container=1"));
	}

	/** The play button's icon: the drawable resource it was made from. */
	private static int icon(View page) {
		// Index 0 of getCompoundDrawables is the left drawable; the shadow records the resource id
		// it was created from, so the icon can be compared with R.drawable ids.
		return shadowOf(((TextView) page.findViewById(R.id.btnPlayUrl)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Waits (up to 6 s) for the play button to show the given icon. */
	private static void waitIcon(View page, int res) {
		// At most 60 rounds of settle(100), leaving early as soon as the icon matches; the assert
		// after the loop turns a timeout into a failure that shows the last icon.
		for (int i = 0; i < 60 && icon(page) != res; i++) {
			Screens.settle(100);
		}
		assertEquals(res, icon(page));
	}

	/** Drags the bar to the given percent and lets go. */
	private static void seek(SeekBar bar, int percent) {
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		// Calls the listener directly, as a drag would: the progress is the percentage of max with
		// integer division (max 100 and 95 give 95), and fromUser is true.
		seek.onProgressChanged(bar, bar.getMax() * percent / 100, true);
		// The release is what a listener sees at the end of a drag; without this call, a listener
		// that acts on release would leave playback where it was.
		seek.onStopTrackingTouch(bar);
	}

	@Test
	public void audioPlaysPausesSeeksAndEnds() {
		// The served show2.wav as 20 s of sound (settle moves the clock ~5x faster than it waits).
		String url = "http://127.0.0.1:" + server.getPort() + "/media/show2.wav";
		// Must run before the viewer opens, so that the shadow player knows this data source when
		// it is given it; 20000 is the duration in ms and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 0));
		TutorShowActivity a = viewer(1);
		View audio = page(a, 1);
		SeekBar bar = audio.findViewById(R.id.skbProgress);
		View play = audio.findViewById(R.id.btnPlayUrl);

		play.performClick();
		Screens.settle(400);
		assertEquals(R.drawable.bt_mv_pause_press, icon(audio));
		// Only a little of the 20 s track has played by now, so the progress must be above 0 and
		// still short of the middle.
		assertTrue("progress " + bar.getProgress(), bar.getProgress() > 0 && bar.getProgress() < 50);

		play.performClick(); // pause: the bar stands still
		assertEquals(R.drawable.bt_mv_play_nor, icon(audio));
		Screens.settle(200);
		// The progress is read after a short wait so that any pending update lands first, then
		// compared after a longer wait; equal values mean the bar stopped.
		int heard = bar.getProgress();
		Screens.settle(400);
		assertEquals(heard, bar.getProgress());

		play.performClick(); // resume, then seek to the middle
		// Resuming first means the seek happens during playback, so the progress keeps moving past
		// 50 but stays under 90 within the next 300 ms.
		seek(bar, 50);
		Screens.settle(300);
		assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 50 && bar.getProgress() < 90);

		seek(bar, 95); // to the end: the play icon comes back
		// A seek to 95% leaves about 1 s of the 20 s track; waitIcon polls until completion swaps
		// the icon back.
		waitIcon(audio, R.drawable.bt_mv_play_nor);
		play.performClick(); // and once more, from the start to its end
		Screens.settle(300);
		assertEquals(R.drawable.bt_mv_pause_press, icon(audio));
		// Playing again after completion starts from the beginning, so the progress is back under
		// half.
		assertTrue("progress " + bar.getProgress(), bar.getProgress() < 50);
		seek(bar, 95);
		waitIcon(audio, R.drawable.bt_mv_play_nor);
	}
}
