/*
 * Tests the More list. open builds a fresh MoreActivity and records each row's first text, tap
 * clicks a row by that text, and recommend reads the switch from row 7. The cases check the guest
 * list, the switch's kept state, logout and closing an account. Market.MarketId is static, so the
 * @After restores the Dev market that one test changes.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MoreActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.common.Define;
import com.ixnozo.common.Market;
import com.ixnozo.common.Share;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.SwitchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The More screen (MoreActivity with OtherFragment), as My → More opens it. */
public class MoreTest extends Acct {
	private MoreActivity more;
	private ListView list;
	private List<String> rows;

	@After
	public void market() {
		Market.MarketId = Define.EnumMarketType.Dev.getCode();
	}

	private void open() {
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		list = more.findViewById(R.id.otherlist);
		rows = new ArrayList<>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			// The first text found in each row view is taken as that row's label.
			rows.add(Screens.texts(list.getAdapter().getView(k, null, list)).get(0));
		}
	}

	private void tap(String row) {
		// The row index serves as both position and id; a label not in the list gives -1.
		list.performItemClick(null, rows.indexOf(row), rows.indexOf(row));
		Screens.settle(800);
	}

	private SwitchView recommend() {
		return list.getAdapter().getView(7, null, list).findViewById(R.id.switchviewwechat);
	}

	@Test
	public void eachRowOpensItsScreenAndTheRecommendSwitchIsKept() {
		open();
		assertEquals("[浏览记录, 设置, 联系我们, 关于我们, 意见反馈, 选择城市, 服务协议和隐私政策, 推荐给好友]", rows.toString());
		List<String> opened = new ArrayList<>();
		// Only the first seven rows open screens; the eighth holds the switch.
		for (String row : rows.subList(0, 7)) {
			tap(row);
			opened.add(opened(more));
		}
		assertEquals("[ReviewedListActivity, SettingActivity, WebWrapperActivity:contactus:true, AboutActivity, FeedbackActivity, "
				+ "CityListActivity, WebWrapperActivity:agreementindex:true]", opened.toString());
		assertTrue(recommend().getSwitchStatus());
		recommend().performClick();
		// Reopening after the click and reading off shows the change was stored, not just drawn.
		open();
		assertFalse(recommend().getSwitchStatus());
	}

	/** Logged in: logout; in a market that offers it, close account ends the account on the server, and login then fails. */
	@Test
	public void logoutAndCloseAccount() {
		login("13800000006", "student456");
		// As the web login stores it; HttpUtil sends it with every request while it is set.
		Share.saveStringByKey(RuntimeEnvironment.getApplication(), "passwordofmd5", Security.md5("student456"));
		open();
		// When logged in, the list ends with logout, and the Dev market shows no close-account
		// row.
		assertEquals("退出登录", rows.get(rows.size() - 1));
		assertFalse(rows.contains("注销账户"));
		tap("退出登录");
		assertEquals("确定要退出登录吗？", dialog());
		answer(true);
		assertFalse(logined());
		assertEquals("", pref("passwordofmd5"));
		assertFalse(server.data("sessions").contains("true"));
		assertEquals("MainActivity", opened(more));
		assertTrue(more.isFinishing());

		login("13800000006", "student456");
		// The Vivo market makes the close-account row appear. open runs after the change so the
		// list is rebuilt.
		Market.MarketId = Define.EnumMarketType.Vivo.getCode();
		open();
		tap("注销账户");
		assertEquals(more.getString(R.string.closeaccount_confirm), dialog());
		answer(true);
		assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
		assertFalse(logined());
		// Requiring no closing brace between the number and closed:true keeps the match within
		// that user's record.
		assertTrue(flat(server.data("users")).matches(".*\"13800000006\"[^}]*\"closed\":true.*"));
		login("13800000006", "student456");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(logined());
	}
}
