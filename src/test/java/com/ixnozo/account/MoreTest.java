package com.ixnozo.account;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MoreActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.ixnozo.common.Market;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.SwitchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** E4: the More screen (MoreActivity with OtherFragment), as My → More opens it. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private Server server;
	private MoreActivity more;
	private ListView list;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		Market.MarketId = Define.EnumMarketType.Dev.getCode();
		server.stop();
	}

	private List<String> open() {
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		Screens.settle(300);
		list = more.findViewById(R.id.otherlist);
		List<String> rows = new ArrayList<>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			rows.add(Screens.texts(list.getAdapter().getView(k, null, list)).get(0));
		}
		return rows;
	}

	private void tap(String row, List<String> rows) {
		list.performItemClick(null, rows.indexOf(row), rows.indexOf(row));
		Screens.settle(800);
	}

	@Test
	public void eachRowOpensItsScreenAndTheRecommendSwitchIsKept() {
		List<String> rows = open();
		assertEquals("[浏览记录, 设置, 联系我们, 关于我们, 意见反馈, 选择城市, 服务协议和隐私政策, 推荐给好友]", rows.toString());
		List<String> opened = new ArrayList<>();
		for (String row : rows.subList(0, 7)) {
			tap(row, rows);
			Intent i = Acct.next(more);
			String page = i.getStringExtra("mUrl");
			opened.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "")
					+ (page == null ? "" : ":" + page.replaceAll("^.*?/m/|\\?.*$", "") + ":" + i.getBooleanExtra("openInnerBrowser", false)));
		}
		assertEquals("[ReviewedListActivity, SettingActivity, WebWrapperActivity:contactus:true, AboutActivity, FeedbackActivity, "
				+ "CityListActivity, WebWrapperActivity:agreementindex:true]", opened.toString());

		SwitchView recommend = list.getAdapter().getView(7, null, list).findViewById(R.id.switchviewwechat);
		assertTrue(recommend.getSwitchStatus());
		recommend.performClick();
		open();
		assertFalse(((SwitchView) list.getAdapter().getView(7, null, list).findViewById(R.id.switchviewwechat)).getSwitchStatus());
	}

	/** Logged in: logout; in a market that offers it, close account ends the account on the server, and login then fails. */
	@Test
	public void logoutAndCloseAccount() {
		Acct.login("13800000006", "student456");
		List<String> rows = open();
		assertEquals("退出登录", rows.get(rows.size() - 1));
		assertFalse(rows.contains("注销账户"));
		tap("退出登录", rows);
		assertEquals("确定要退出登录吗？", Acct.dialog());
		Acct.answer(true);
		assertFalse(Acct.logined());
		assertFalse(server.data("sessions").contains("true"));
		assertEquals(MainActivity.class.getName(), Acct.next(more).getComponent().getClassName());
		assertTrue(more.isFinishing());

		Acct.login("13800000006", "student456");
		Market.MarketId = Define.EnumMarketType.Vivo.getCode();
		rows = open();
		tap("注销账户", rows);
		assertEquals(more.getString(R.string.closeaccount_confirm), Acct.dialog());
		Acct.answer(true);
		assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
		assertFalse(Acct.logined());
		assertTrue(server.data("users").replaceAll("\\s", "").contains("\"username\":\"13800000006\""));
		assertTrue(server.data("users").replaceAll("\\s", "").matches(".*13800000006.*?\"closed\":true.*"));
		Acct.login("13800000006", "student456");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(Acct.logined());
	}
}
