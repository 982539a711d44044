/*
 * Tests the logged-in teacher's show list against a seeded local server. It covers listing,
 * viewing, editing and deleting shows, and adding a photo or audio through a picker. It also
 * covers refusing a file over the server's size limit, paging with load-more and refresh, and
 * recovering from a failed load. myShows() starts a server when none is set, logs in as the seeded
 * teacher and opens the screen. rows() and row() read list rows through the adapter, past the pull
 * header. offered() writes a file and registers the Picker provider that serves it, and add()
 * drives the add button, the action sheet and the picker's result.
 */
package com.ixnozo.shows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.MyTutorShowListActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TutorShowActivity;
import com.ixnozo.common.TutorShowBean;
import com.ixnozo.money.AsUser;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The logged-in teacher's shows (MyTutorShowListActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyShowsTest {
	/**
	 * Set by myShows() when null, or beforehand by a test that needs its own seed or port. Stopped
	 * after each test.
	 */
	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	/** The teacher's shows screen, as My → shows opens it (no extras). */
	private MyTutorShowListActivity myShows() throws Exception {
		// A test that starts a special server first, with another seed or a fixed port, keeps it.
		if (server == null) {
			server = Screens.startServer();
		}
		// The seeded teacher whose three shows the tests expect.
		Screens.login("13800000002", "teacher123");
		MyTutorShowListActivity a = Robolectric.buildActivity(MyTutorShowListActivity.class).setup().get();
		Screens.settle(800);
		return a;
	}

	private static ListView list(Activity a) {
		// The pull-to-refresh wrapper holds the ListView that carries the header and the adapter.
		return ((PullToRefreshListView) a.findViewById(R.id.lListView)).getRefreshableView();
	}

	/** Each row's texts (description, date, status), below the pull header. */
	private static List<String> rows(Activity a) {
		ListView list = list(a);
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		// Starts past the header rows, so the first entry is the first show. Each row's texts are
		// joined with | as in the expected strings.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			out.add(String.join("|", Screens.texts(adapter.getView(i, null, list))));
		}
		return out;
	}

	private static View row(Activity a, int index) {
		ListView list = list(a);
		// A fresh view from the adapter for a show index, counted past the header, with the
		// listeners the adapter sets on it.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	@Test
	public void myShowsOpenEditDelete() throws Exception {
		MyTutorShowListActivity a = myShows();
		// The title carries the count from the server: three seeded shows.
		assertEquals("家教秀(3)", AsUser.text(a, R.id.title));
		assertEquals("[数学解题思路（视频）|2024-04-15|已发布|修改描述, 物理概念讲解：牛顿第二定律|2024-04-12|已发布|修改描述, "
				+ "课堂板书分享：二次函数|2024-04-10|已发布|修改描述]", rows(a).toString());

		// The second row's photo opens the viewer at item 1 with the whole list, ids 3, 2, 1 in
		// list order.
		row(a, 1).findViewById(R.id.photo).performClick();
		Intent viewer = AsUser.next();
		assertEquals(TutorShowActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("currentItem", -1));
		String beans = "";
		for (Object b : (List<?>) viewer.getSerializableExtra("tutorShowBeans")) {
			beans += ((TutorShowBean) b).getId() + "/" + ((TutorShowBean) b).getCode() + " ";
		}
		assertEquals("3/3 2/2 1/1 ", beans);

		// The gopay button of a row opens the edit dialog, prefilled with that show's description.
		row(a, 0).findViewById(R.id.gopay).performClick();
		EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.custom_edit_dialog_input);
		assertEquals("数学解题思路（视频）", input.getText().toString());
		input.setText("二次函数解题思路");
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(800);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The server row for show 3 holds the new description, and the reloaded list shows it
		// first.
		assertTrue(AsUser.row(server, "shows", "id", "3").contains("\"description\":\"二次函数解题思路\""));
		assertTrue(rows(a).toString(), rows(a).get(0).startsWith("二次函数解题思路|"));

		ListView list = list(a);
		// A long press on the third row, show 1, picks it for the context menu; item id 2 then
		// deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + 2, 0);
		a.onContextItemSelected(new RoboMenuItem(2));
		Screens.settle(800);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("家教秀(2)", AsUser.text(a, R.id.title));
		// The deleted show is gone on the server, where row() gives the string null.
		assertEquals("null", AsUser.row(server, "shows", "id", "1"));
		assertEquals(2, rows(a).size());
	}

	/** Stands for a document picker's provider: a file the person made, by name. */
	public static class Picker extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// Answers with one column, the display name, taken from the Uri's last segment.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens, read-only, the file of that name in the app's files folder, where offered()
			// wrote it.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** A file the person made (grown to a length), offered by the picker as a content Uri. */
	private static Uri offered(String name, byte[] data, long length) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), data);
		try (RandomAccessFile grow = new RandomAccessFile(file, "rw")) {
			// Grows the file with zeros when length is larger; a length of 0 keeps the data's
			// size. For example, 4 bytes grown to 20 MiB plus one.
			grow.setLength(Math.max(length, data.length));
		}
		// Registers the picker under the authority used in the Uri returned below.
		Robolectric.buildContentProvider(Picker.class).create("com.ixnozo.test.picker");
		return Uri.parse("content://com.ixnozo.test.picker/" + name);
	}

	private static byte[] png() {
		// A 16 by 16 solid-colour bitmap, compressed to PNG, gives a real image file.
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3399FF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** One second of 8 kHz 8-bit mono silence as a WAV file. */
	private static byte[] wav() {
		// 44 header bytes plus 8000 data bytes: 8000 one-byte samples per second, on one channel.
		ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
		// In order: RIFF size of 36 plus the data size, format chunk size 16, PCM format 1, one
		// channel, rate 8000, byte rate 8000, block align 1, 8 bits, then the data chunk size.
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
		while (b.hasRemaining()) {
			// 128 is the midpoint of unsigned 8-bit samples, so every sample is silence.
			b.put((byte) 128);
		}
		return b.array();
	}

	/** Add → the sheet's item → the picker's answer. Returns the picker Intent the app sent. */
	private static Intent add(MyTutorShowListActivity a, int item, Uri picked) {
		a.findViewById(R.id.addshow).performClick();
		Screens.settle(100);
		ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_buttons);
		sheet.getChildAt(item * 2).performClick(); // the buttons, with a line between each two
		assertEquals(null, shadowOf(a).getLastRequestedPermission()); // the picker needs no permission
		// The picker was launched for a result. The result is fed back with the offered Uri as its
		// data.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Gives the upload time to reach the server and its toast time to show.
		Screens.settle(1000);
		return pick;
	}

	@Test
	public void addPhotoAndAudio() throws Exception {
		MyTutorShowListActivity a = myShows();
		// Item 0 picks images and item 2 audio; item 1 is used for video below.
		Intent pick = add(a, 0, offered("board.png", png(), 0));
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		pick = add(a, 2, offered("lesson.wav", wav(), 0));
		assertEquals("audio/*", pick.getType());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// Two uploads on top of three seeded shows make five.
		assertEquals("家教秀(5)", AsUser.text(a, R.id.title));
		String own = "\"teacherCode\":\"T1001\",\"userId\":\"2\",\"mediumTypeId\":";
		// The new rows get ids 7 and 8 with the teacher's code and user id, mediumTypeId 1 for the
		// photo and 2 for the audio, and a path under /upload/show/ named with the id.
		assertTrue(AsUser.row(server, "shows", "id", "7").startsWith("{\"id\":7," + own + "1,\"path\":\"/upload/show/s7_"));
		assertTrue(AsUser.row(server, "shows", "id", "8").startsWith("{\"id\":8," + own + "2,\"path\":\"/upload/show/s8_"));
		assertEquals(5, rows(a).size());
	}

	@Test
	public void fileOverServerLimitRefused() throws Exception {
		MyTutorShowListActivity a = myShows();
		// Four bytes grown to 20 MiB plus one byte, just past the 20M limit named in the refusal.
		add(a, 1, offered("class.mp4", new byte[] { 0, 0, 0, 24 }, 20 * 1024 * 1024 + 1));
		assertEquals("文件大小不能超过20M", ShadowToast.getTextOfLatestToast());
		// Nothing is stored, and the count stays at three.
		assertEquals("null", AsUser.row(server, "shows", "id", "7"));
		assertEquals("家教秀(3)", AsUser.text(a, R.id.title));
	}

	/** Pulls up past the last row. */
	private static void pullUp(Activity a) {
		PullToRefreshListView ptr = a.findViewById(R.id.lListView);
		// Reports the last row visible (first 0, one visible, one in total), then idle, which the
		// wrapper takes as a pull past the end.
		ptr.onScroll(list(a), 0, 1, 1);
		ptr.onScrollStateChanged(list(a), 0); // idle
		Screens.settle(800);
	}

	@Test
	public void pagedWithLoadMoreAndRefresh() throws Exception {
		// A copy of the seed with pageSize 2, so the three shows take two pages.
		Path seed = Paths.get("target/seed-page2.json");
		Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")
				.replaceFirst("\"pageSize\": *10", "\"pageSize\": 2").getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, and the property points the app at it.
		server = Server.start(0, seed);
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getPort());
		MyTutorShowListActivity a = myShows();
		assertEquals("家教秀(3)", AsUser.text(a, R.id.title));
		assertEquals(2, rows(a).size());
		pullUp(a);
		assertEquals(3, rows(a).size());
		assertTrue(rows(a).get(2).startsWith("课堂板书分享"));
		// The second page is the last one, so the toast says there is no more.
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
		pullUp(a); // every row is held: pulling up asks for nothing more
		assertEquals(3, rows(a).size());
		((PullToRefreshListView) a.findViewById(R.id.lListView)).setRefreshing(true);
		// A pull-down refresh reloads only the first page, which holds two rows.
		Screens.settle(800);
		assertEquals(2, rows(a).size());
	}

	@Test
	public void serverFailureThenRetry() throws Exception {
		server = Screens.startServer();
		Screens.login("13800000002", "teacher123");
		// Kept so the new server can come back on the address the app already uses.
		int port = server.getPort();
		// Stopped after login, so the screen's first load fails.
		server.stop();
		MyTutorShowListActivity a = Robolectric.buildActivity(MyTutorShowListActivity.class).setup().get();
		Screens.settle(800);
		// A failed load shows the retry button and the network message.
		assertEquals(View.VISIBLE, a.findViewById(R.id.retry).getVisibility());
		assertEquals("网络不给力，请稍后重试", AsUser.text(a, R.id.current_action));
		server = Server.start(port, Paths.get("stubs/server/seed.json"));
		a.findViewById(R.id.retry).performClick();
		Screens.settle(800);
		assertEquals("家教秀(3)", AsUser.text(a, R.id.title));
		assertEquals(3, rows(a).size());
	}
}
