/*
 * Exercises AppointmentTeacherVoiceActivity against a fresh test server for each test, supplied by
 * the Up rule. The form and fill helpers open the screen and fill its phone, name and message
 * fields. The tests press submit and then inspect the server's stored rows, the toasts and
 * dialogs, the login saved through Share and the activity's state. Other tests check that a draft
 * survives destroying and re-creating the screen, that a recording shorter than the minimum is
 * refused, and that a voice file placed on disk before the form opens is played and sent.
 */
package com.ixnozo.teacher;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnozo.Activity.AppointmentTeacherVoiceActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Share;
import com.ixnozo.widget.SwitchView;
import com.ixnozo.start.Screens;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** An appointment with a teacher, in text or with a voice recording. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
	/**
	 * Starts a fresh server before each test and stops it afterwards; up.server is where the tests
	 * read the stored rows.
	 */
	@Rule
	public Up up = new Up();

	static AppointmentTeacherVoiceActivity form(String phone, String name, String message) {
		// fromHome false is the value that TeacherDetailsActivity's reservation button sends, as
		// TeacherDetailsTest checks.
		AppointmentTeacherVoiceActivity a = open(AppointmentTeacherVoiceActivity.class, "teacherCode", "T1001", "fromHome", false);
		fill(a, phone, name, message);
		return a;
	}

	static void fill(AppointmentTeacherVoiceActivity a, String phone, String name, String message) {
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		((EditText) a.findViewById(R.id.yourtitle)).setText(name);
		((EditText) a.findViewById(R.id.message)).setText(message);
	}

	static String field(AppointmentTeacherVoiceActivity a, int id) {
		// Cast to TextView, so the helper reads the EditText fields and the play button's label
		// alike.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void guestTextAppointmentIsStoredAndLogsIn() throws Exception {
		AppointmentTeacherVoiceActivity a = form("13911112222", "陈先生", "周末初中数学");
		a.findViewById(R.id.submit).performClick();
		Screens.settle(1500);
		// rows filters the appointments table by phone; the first match is the appointment just
		// submitted.
		JSONObject row = rows(up.server, "appointments", "phone", "13911112222").getJSONObject(0);
		// The four fields are joined with bars so one assert checks them all; the empty last piece
		// means a text appointment stores no voice.
		assertEquals("T1001|陈先生|周末初中数学|", row.getString("teacherCode") + "|" + row.getString("contact") + "|"
				+ row.getString("message") + "|" + row.getString("voice"));
		// Exactly one user row with this phone shows that the guest was registered during the
		// submit, not twice.
		assertEquals(1, rows(up.server, "users", "username", "13911112222").length());
		assertTrue(dialog(), dialog().contains("已为您自动注册账号：13911112222"));
		// The login is kept on the device through Share, so later screens see this person as
		// logged in.
		assertTrue(Share.getBooleanByKey(a, "logined"));
		assertEquals("13911112222", Share.getStringByKey(a, "username"));
		// Confirming the registration dialog is what finishes the screen.
		dialogOk();
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyPhoneOrNameIsRefused() throws Exception {
		AppointmentTeacherVoiceActivity a = open(AppointmentTeacherVoiceActivity.class, "teacherCode", "T1001", "fromHome", false);
		((EditText) a.findViewById(R.id.yourtitle)).setText("陈先生");
		a.findViewById(R.id.submit).performClick();
		Screens.settle(1000);
		// The name is filled but the phone is empty, so the phone message shows first.
		assertEquals("请输入手机号码", toast());
		// fill also clears the name, so the next refusal is about the name.
		fill(a, "13911112222", "", "");
		a.findViewById(R.id.submit).performClick();
		Screens.settle(1000);
		assertEquals("请输入您的称呼", toast());
		// The table still has the 3 rows the test expects before any submit, so neither refused
		// submit stored an appointment.
		assertEquals(3, new org.json.JSONArray(up.server.data("appointments")).length());
	}

	@Test
	public void draftIsKeptAcrossAPause() {
		// Both builds use this one intent, so the second screen opens for the same teacher and can
		// find that teacher's draft.
		Intent i = new Intent(app(), AppointmentTeacherVoiceActivity.class).putExtra("teacherCode", "T1001");
		ActivityController<AppointmentTeacherVoiceActivity> c = Robolectric.buildActivity(AppointmentTeacherVoiceActivity.class, i).setup();
		fill(c.get(), "13911112222", "陈先生", "周末初中数学");
		c.get().findViewById(R.id.switchviewWeChat).performClick();
		// The first screen goes through pause, stop and destroy, and the second is built fresh
		// rather than from a saved-state bundle, so the fields must come back from a stored draft.
		c.pause().stop().destroy();
		AppointmentTeacherVoiceActivity a = Robolectric.buildActivity(AppointmentTeacherVoiceActivity.class, i).setup().get();
		assertEquals("13911112222|陈先生|周末初中数学",
				field(a, R.id.phone) + "|" + field(a, R.id.yourtitle) + "|" + field(a, R.id.message));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutWeChat).getVisibility());
		// The switch state and the layout it shows come back along with the text fields.
		assertTrue(((SwitchView) a.findViewById(R.id.switchviewWeChat)).getSwitchStatus());
	}

	@Test
	public void shortRecordingIsRefused() {
		// Granted up front, so recording starts without a permission prompt.
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
		AppointmentTeacherVoiceActivity a = form("13911112222", "陈先生", "");
		View record = a.findViewById(R.id.buttonRecord);
		assertEquals(View.VISIBLE, record.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.message).getVisibility());
		// Pressed at time 0 and released at 700 ms, far under the 10-second minimum that the toast
		// names, so the recording is refused.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Screens.settle(600);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 10, 0));
		Screens.settle(300);
		assertTrue(Screens.texts(ShadowToast.getLatestToast().getView()).contains("录音至少需要10秒"));
		// After the refusal no recording file is left at the path the next test uses, and no play
		// button is offered.
		assertFalse(new File(a.getFilesDir(), "ixnozo/audio.amr").exists());
		assertEquals(View.GONE, a.findViewById(R.id.playbutton).getVisibility());
	}

	@Test
	public void recordingIsPlayedAndSentWithTheAppointment() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Written before the form opens, at the same path, so the screen starts with a recording
		// ready to play and send.
		File voice = new File(app().getFilesDir(), "ixnozo/audio.amr");
		voice.getParentFile().mkdirs();
		Files.write(voice.toPath(), "#!AMR\n recorded earlier".getBytes("UTF-8"));
		// The 12000 ms media info lets the shadow player prepare and play this file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(12000, 0));
		AppointmentTeacherVoiceActivity a = form("13911112222", "陈先生", "");
		a.findViewById(R.id.playbutton).performClick();
		assertEquals("正在播放，点击停止", field(a, R.id.playbutton));
		a.findViewById(R.id.submit).performClick();
		Screens.settle(1500);
		String stored = rows(up.server, "appointments", "phone", "13911112222").getJSONObject(0).getString("voice");
		// A non-empty voice field shows that the recording went to the server with the
		// appointment.
		assertFalse(stored.isEmpty());
		dialogOk();
		// Confirming the dialog removes the local recording file.
		assertFalse(voice.exists());
	}
}
