/*
 * Runs the About and Feedback screens against the server Acct starts. It stops that server to make
 * requests fail and starts a new one to let them succeed. The About case checks the retry after a
 * failed load, and that a fresh screen still shows the text with the server down. The Feedback
 * case checks three things: the empty refusal, a failed send that keeps both the screen and the
 * draft, and a stored send that finishes the screen and clears the draft.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.ixnozo.Activity.AboutActivity;
import com.ixnozo.Activity.FeedbackActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** About (with its cache fallback and retry) and Feedback (draft kept, empty refused, stored on the server). */
public class AboutFeedbackTest extends Acct {
	private static AboutActivity about() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Screens.settle(1000);
		return a;
	}

	@Test
	public void aboutShowsTheServersTextFallsBackToItsCacheAndRetries() throws Exception {
		// The server is stopped before the screen is built, so its first load fails and the retry
		// button shows.
		server.stop();
		AboutActivity a = about();
		assertEquals(View.VISIBLE, a.findViewById(R.id.retry).getVisibility());
		assertEquals(a.getString(R.string.error_network_problem), text(a, R.id.current_action));
		// Reassigned, not just started, because Acct's @After stops whatever the field holds. The
		// homepage check uses this new server's port.
		server = Screens.startServer();
		a.findViewById(R.id.retry).performClick();
		Screens.settle(1000);
		String summary = "家教网是连接家长与优秀家教老师的服务平台，提供一对一上门辅导、在线辅导与外教课程。";
		assertEquals(summary, text(a, R.id.summary));
		assertEquals(Define.getVerName(a), text(a, R.id.version));
		a.findViewById(R.id.homepage).performClick();
		assertEquals("http://127.0.0.1:" + server.getPort() + "/", next(a).getDataString());

		server.stop();
		// This screen is built with the server down, so the summary can only come from the earlier
		// successful load.
		a = about();
		assertEquals(summary, text(a, R.id.summary));
		assertEquals(View.GONE, a.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
	}

	@Test
	public void feedbackRefusesEmptyKeepsTheDraftAndIsStored() throws Exception {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		f.findViewById(R.id.save).performClick();
		assertEquals(f.getString(R.string.pleaseinputcontent), ShadowToast.getTextOfLatestToast());

		server.stop();
		((EditText) f.findViewById(R.id.feedback)).setText("希望增加线上试听");
		f.findViewById(R.id.save).performClick();
		Screens.settle(800);
		assertEquals(f.getString(R.string.feedbackfailure), dialog());
		answer(true);
		assertFalse(f.isFinishing());

		server = Screens.startServer();
		// A new instance shows the unsent text, so the draft outlives the screen.
		f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("希望增加线上试听", text(f, R.id.feedback));
		f.findViewById(R.id.save).performClick();
		Screens.settle(800);
		assertEquals("感谢您的反馈，我们会尽快处理", dialog());
		answer(true);
		assertTrue(f.isFinishing());
		assertTrue(server.data("feedback").contains("希望增加线上试听"));
		f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("", text(f, R.id.feedback));
	}
}
