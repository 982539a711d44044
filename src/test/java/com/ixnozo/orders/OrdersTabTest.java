/*
 * Exercises the Orders tab of MainActivity as a guest and as a teacher. The helpers reach the
 * tab's StudentFragment and take the child page whose user-visible hint is set. They read its list
 * rows as texts joined by "|", and tab switches the view pager and settles. ordersTab must run
 * first, because every helper reads through main. One test rebuilds the server from an enlarged
 * seed to reach paging and refresh.
 */
package com.ixnozo.orders;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MyTutorShowListActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.StudentDetailsActivity;
import com.ixnozo.Fragment.StudentFragment;
import com.ixnozo.common.Share;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The Orders tab, its server tabs and their pages, as a guest and as a teacher. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTabTest {
	@Rule
	public Up up = new Up();
	/**
	 * Set by ordersTab; null until then.
	 */
	MainActivity main;

	void ordersTab() {
		main = open(MainActivity.class);
		main.findViewById(R.id.radiobutton_dynamic_order).performClick();
		Screens.settle(2000);
	}

	StudentFragment orders() {
		// The first StudentFragment among main's fragments; get throws if none is attached.
		return (StudentFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof StudentFragment).findFirst().get();
	}

	View page() {
		// The shown page is taken to be the child fragment whose user-visible hint is true; if
		// none has it, the helper fails.
		for (Fragment f : orders().getChildFragmentManager().getFragments()) {
			if (f.getUserVisibleHint()) {
				return f.getView();
			}
		}
		throw new AssertionError("no page shown");
	}

	ListView list() {
		return ((PullToRefreshListView) page().findViewById(R.id.lListView)).getRefreshableView();
	}

	/** The rows of the shown page, as texts. */
	List<String> rows() {
		List<String> out = new ArrayList<>();
		// Starts at adapter position 1, so an adapter count of 11 gives 10 rows. Views come fresh
		// from getView, so rows not laid out are counted too.
		for (int p = 1; p < list().getAdapter().getCount(); p++) {
			out.add(String.join("|", Screens.texts(list().getAdapter().getView(p, null, list()))));
		}
		return out;
	}

	void tab(int i) {
		((ViewPager) orders().getView().findViewById(R.id.viewPager)).setCurrentItem(i);
		Screens.settle(1500);
	}

	/**
	 * Clicks the first adapter position whose built view shows exactly the text, with a null view
	 * and the position as id. It fails with the text as message if no row matches.
	 */
	static void pick(ListView l, String text) {
		for (int p = 0; p < l.getAdapter().getCount(); p++) {
			if (Screens.texts(l.getAdapter().getView(p, null, l)).contains(text)) {
				l.performItemClick(null, p, p);
				Screens.settle(1000);
				return;
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void guestTabsSubjectFilterAndLoginPanel() throws Exception {
		ordersTab();
		assertTrue(texts(main), texts(main).contains("|学员订单(7)|全部|正在招聘|附近|附近地图|"));
		assertTrue(rows().get(0), rows().get(0).startsWith("高中化学|正在招聘|编号：|S2007|"));
		list().performItemClick(null, 1, 1);
		assertEquals(StudentDetailsActivity.class.getName(), next().getComponent().getClassName());

		page().findViewById(R.id.btn_subject).performClick();
		assertEquals(View.VISIBLE, page().findViewById(R.id.filter_container).getVisibility());
		// The primary pick fills the secondary list; the secondary pick narrows the orders to one
		// row.
		pick((ListView) page().findViewById(R.id.primary_filter_list), "高中");
		pick((ListView) page().findViewById(R.id.secondary_filter_list), "高中物理");
		Screens.settle(500);
		assertEquals(1, rows().size());
		assertTrue(rows().get(0), rows().get(0).contains("|S2004|"));
		assertEquals("高中物理", ((TextView) page().findViewById(R.id.btn_subject)).getText().toString());
		assertTrue(texts(main), texts(main).contains("|学员订单(1)|"));

		tab(1);
		// Page 1 has four rows, each with the recruiting status.
		assertEquals(4, rows().size());
		assertTrue(rows().stream().allMatch(r -> r.contains("|正在招聘|")));
		tab(2);
		// As a guest, page 2 shows the full-screen login panel instead of a list.
		assertEquals(View.VISIBLE, page().findViewById(R.id.fullscreen_login).getVisibility());
		page().findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		// A guest tapping only-mine gets a login dialog, and the stored preference stays false.
		orders().getView().findViewById(R.id.cb_radioButtonOnlyMe).performClick();
		assertTrue(dialog(), dialog().contains("请先登录"));
		assertFalse(Share.getBooleanByKey(main, "showonlymy"));
	}

	@Test
	public void teacherFeedOnlyMineAndWebTab() throws Exception {
		login("13800000002", "teacher123");
		ordersTab();
		// For a teacher the first row is the show-upload banner, and position 1 opens the show
		// list.
		assertEquals("上传教学秀，让更多家长了解您 >", rows().get(0));
		list().performItemClick(null, 1, 1);
		assertEquals(MyTutorShowListActivity.class.getName(), next().getComponent().getClassName());

		orders().getView().findViewById(R.id.btn_modifyresume).performClick();
		assertTrue(next().getStringExtra("mUrl").contains("/m/teacher/EditResumeIndex"));
		orders().getView().findViewById(R.id.cb_radioButtonOnlyMe).performClick();
		Screens.settle(2000);
		// The only-mine choice is stored in the shared preference before the list reloads.
		assertTrue(Share.getBooleanByKey(main, "showonlymy"));
		assertEquals(4, rows().size());
		assertTrue(String.join(",", rows()), rows().get(1).contains("|S2004|") && rows().get(3).contains("|S2002|"));
		tab(1);
		assertEquals(1, rows().size());
		tab(3);
		// Page 3 shows its web view and hides the list wrapper.
		assertEquals(View.VISIBLE, page().findViewById(R.id.webViewBody).getVisibility());
		assertEquals(View.GONE, page().findViewById(R.id.lListViewWrapper).getVisibility());
	}

	@Test
	public void pagesToTheEndAndRefreshShowsTheBanner() throws Exception {
		JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
		// Copies the seventh seed order five times with ids 11 to 15 and codes S2111 to S2115, so
		// the seven orders become twelve.
		for (int id = 11; id <= 15; id++) {
			JsonObject o = seed.getAsJsonArray("studentOrders").get(6).getAsJsonObject().deepCopy();
			o.addProperty("id", id);
			o.addProperty("studentCode", "S21" + id);
			seed.getAsJsonArray("studentOrders").add(o);
		}
		Path file = Files.createTempFile("seed", ".json");
		Files.writeString(file, seed.toString());
		// The Up rule's server is replaced by one on the new seed. The property points the app at
		// its port, and the field lets the rule stop it.
		up.server.stop();
		up.server = Server.start(0, file);
		System.setProperty("tutor.server", "http://127.0.0.1:" + up.server.getPort());
		ordersTab();
		// The first page shows 10 of the 12 orders; pulling up adds the last 2 and toasts that no
		// more remain.
		assertEquals(10, rows().size());
		assertTrue(texts(main), texts(main).contains("|学员订单(12)|"));
		PullToRefreshListView p = (PullToRefreshListView) page().findViewById(R.id.lListView);
		pullUp(p);
		assertEquals(12, rows().size());
		assertEquals("没有更多了", toast());
		// A refresh reloads only the first page, back to 10 rows, and shows the banner with the
		// total of 12.
		p.setRefreshing(true);
		Screens.settle(1500);
		assertEquals(View.VISIBLE, page().findViewById(R.id.showNewOrderCount).getVisibility());
		assertEquals("共有12条学员订单", ((TextView) page().findViewById(R.id.newordercount)).getText().toString());
		assertEquals(10, rows().size());
	}
}
