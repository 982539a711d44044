/*
 * Covers recharging from PrepaidActivity and paying in PaymentActivity by balance, Alipay or
 * WeChat, against a local test server. After each action, AsUser.row reads back the server's
 * users, bills, recharges and payments tables. payBill opens PaymentActivity with the extras a
 * bill page passes, and recharge goes through the wallet screen up to the Intent it starts. A
 * WeChat result reaches the open PaymentActivity through WXPayEntryActivity, and the payment
 * screen finishes only on success. PayResult's parsing and the receiver's removal on destroy are
 * checked on their own.
 */
package com.ixnozo.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixnozo.Activity.PaymentActivity;
import com.ixnozo.Activity.PrepaidActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.Activity.wxapi.WXPayEntryActivity;
import com.ixnozo.common.PayResult;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The wallet (PrepaidActivity), payment (PaymentActivity, WXPayEntryActivity, PayResult). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	private Server server;

	@Before
	public void start() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private String row(String table, String field, String value) {
		return AsUser.row(server, table, field, value);
	}

	/** As the bill page's JS bridge pay(1, bill) opens it (WebWrapperActivity). */
	private PaymentActivity payBill(int bill) {
		// Bills use payTypeId 1, while the recharge Intent carries 2, and in that case the balance
		// option is hidden.
		Intent intent = new Intent().putExtra("taskId", bill).putExtra("payTypeId", 1);
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		Screens.settle(800);
		return pay;
	}

	/** The student's wallet: texts, details link, empty amount refused, then the amount: the next screen. */
	private Intent recharge(String amount) {
		Screens.login("13800000001", "student123");
		PrepaidActivity wallet = Robolectric.buildActivity(PrepaidActivity.class).setup().get();
		Screens.settle(800);
		assertEquals("50.00元", AsUser.text(wallet, R.id.mybalance));
		// The wallet shows the student's starting balance of 50.00 and a tip about the 1 yuan
		// minimum.
		assertTrue(AsUser.text(wallet, R.id.tipofform).startsWith("充值金额最少1元"));

		wallet.findViewById(R.id.historylist).performClick();
		Intent details = AsUser.next();
		assertEquals(WebWrapperActivity.class.getName(), details.getComponent().getClassName());
		// The history row opens the prepaid list page in WebWrapperActivity, with the address
		// given in mUrl.
		assertTrue(details.getStringExtra("mUrl").contains("/m/prepaidlist"));

		wallet.findViewById(R.id.submit).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		// An empty amount is refused on the screen itself: a toast and no new screen.
		assertNull(AsUser.next());

		((EditText) wallet.findViewById(R.id.amount)).setText(amount);
		wallet.findViewById(R.id.submit).performClick();
		Screens.settle(800);
		return AsUser.next();
	}

	/** Waits (up to 10 s) for the Alipay SDK's answer. */
	private static void alipayAnswer() {
		// Stops as soon as a dialog starting with 提示 shows; for Alipay the tests expect that
		// dialog to say 支付失败.
		for (int i = 0; i < 100 && !AsUser.dialog().startsWith("提示"); i++) {
			Screens.settle(100);
		}
	}

	@Test
	public void rechargeOpensPayment() {
		Intent pay = recharge("50");
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		// The server stored recharge 1 for user 1 as pending with amount 50, and that id comes
		// back as taskId.
		assertTrue(row("recharges", "id", "1").startsWith("{\"id\":1,\"userId\":\"1\",\"amount\":50,\"status\":\"pending\""));
		assertEquals(1, pay.getIntExtra("taskId", 0));
		assertEquals(2, pay.getIntExtra("payTypeId", 0));
		// payTypeId 2 marks a recharge, and salaryDesc carries the amount text the payment screen
		// shows.
		assertEquals("50元", pay.getStringExtra("salaryDesc"));
	}

	@Test
	public void rechargeRefusedByServer() {
		// Amount 0 reaches the server and is refused there: no screen starts, a toast shows, and
		// no recharge row is stored.
		assertNull(recharge("0"));
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", server.data("recharges"));
	}

	@Test
	public void payBillByBalance() {
		Screens.login("13800000002", "teacher123");
		PaymentActivity pay = payBill(1);
		assertEquals("账户余额(200.00元)", AsUser.text(pay, R.id.balance_text));
		pay.findViewById(R.id.balance).performClick();
		pay.findViewById(R.id.play).performClick();
		Screens.settle(800);
		// Bill 1 costs 150, so paying by balance takes 200.00 down to 50.00.
		assertEquals("提示|支付成功，已从余额扣除150.00元|确定", AsUser.dialog());
		AsUser.ok();
		assertTrue(pay.isFinishing());
		// After the dialog's OK the payment screen finishes with RESULT_OK, and the server has the
		// bill marked paid.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertTrue(row("users", "username", "13800000002").contains("\"balance\":50.00,"));
		assertTrue(row("bills", "id", "1").contains("\"paid\":true"));

		// Bill 2 (300) is more than the 50 left: the server allows no balance, Alipay is chosen.
		pay = payBill(2);
		assertEquals("账户余额(50.00元)", AsUser.text(pay, R.id.balance_text));
		assertFalse(pay.findViewById(R.id.balance).isEnabled());
		pay.findViewById(R.id.balance).performClick();
		pay.findViewById(R.id.play).performClick();
		alipayAnswer();
		assertEquals("提示|支付失败|确定", AsUser.dialog());
		// Alipay stored a pending payment of 300.00 for bill 2 with no voucher; the SDK answered
		// with a failure.
		assertTrue(row("payments", "targetId", "2").contains("\"kind\":\"bill\",\"targetId\":\"2\",\"method\":\"alipay\",\"amount\":300.00,\"voucherId\":\"\",\"status\":\"pending\""));
	}

	@Test
	public void balanceTooLowRefusedWithServerText() {
		Screens.login("13800000002", "teacher123");
		PaymentActivity pay = payBill(2);
		pay.findViewById(R.id.balance).performClick();
		pay.findViewById(R.id.play).performClick();
		Screens.settle(800);
		// With 200.00 left against bill 2's 300, the server's refusal text, including the current
		// balance, is shown in a dialog.
		assertEquals("提示|余额不足，当前余额200.00元|确定", AsUser.dialog());
		AsUser.ok();
		assertFalse(pay.isFinishing());
		assertTrue(row("bills", "id", "2").contains("\"paid\":false"));
		// After a refusal nothing changes: the screen stays open, the bill is unpaid and the
		// balance is unchanged.
		assertTrue(row("users", "username", "13800000002").contains("\"balance\":200.0,"));
	}

	@Test
	public void rechargeByAlipayAnswersUnpaid() {
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, recharge("50")).setup().get();
		Screens.settle(300);
		assertEquals("充值", AsUser.text(pay, R.id.title));
		assertEquals("50元", AsUser.text(pay, R.id.amount_tip));
		// The recharge Intent opens a payment titled 充值 showing 50元, with the balance option
		// hidden.
		assertEquals(View.GONE, pay.findViewById(R.id.balance_layout).getVisibility());

		pay.findViewById(R.id.play).performClick();
		// Paying with no method chosen is refused with a dialog before any request is sent.
		assertEquals("提示|请选择一种支付方式|确定", AsUser.dialog());
		AsUser.ok();
		pay.findViewById(R.id.ali).performClick();
		pay.findViewById(R.id.play).performClick();
		alipayAnswer();
		assertEquals("提示|支付失败|确定", AsUser.dialog());
		AsUser.ok();
		assertFalse(pay.isFinishing());
		assertTrue(row("payments", "targetId", "1").contains("\"kind\":\"recharge\",\"targetId\":\"1\",\"method\":\"alipay\",\"amount\":50.00,"));
		// A failed Alipay answer keeps the screen open; the payment row for recharge 1 is recorded
		// and the recharge stays pending.
		assertTrue(row("recharges", "id", "1").contains("\"status\":\"pending\""));
	}

	@Test
	public void weChatResultReachesPayment() {
		Screens.login("13800000002", "teacher123");
		PaymentActivity pay = payBill(1);
		pay.findViewById(R.id.wechat).performClick();
		pay.findViewById(R.id.play).performClick();
		Screens.settle(800);
		// Choosing WeChat still stores a payment row for bill 1 before the app tries to call
		// WeChat.
		assertTrue(row("payments", "targetId", "1").contains("\"kind\":\"bill\",\"targetId\":\"1\",\"method\":\"wechat\""));
		assertEquals("提示|支付失败|确定", AsUser.dialog()); // no WeChat app here
		AsUser.ok();

		String[] texts = { "支付已取消", "支付失败", "支付成功" };
		int[] codes = { -2, -1, 0 };
		for (int i = 0; i < codes.length; i++) {
			// A fresh WXPayEntryActivity is opened for each result code, -2, -1 and 0, each paired
			// with its text.
			WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
			PayResp resp = new PayResp();
			resp.errCode = codes[i];
			entry.onResp(resp);
			Screens.settle(300);
			assertTrue(entry.isFinishing());
			assertEquals("提示|" + texts[i] + "|确定", AsUser.dialog());
			AsUser.ok();
			// Each entry screen finishes after showing its text, but the payment screen finishes
			// only for code 0.
			assertEquals(codes[i] == 0, pay.isFinishing());
		}
	}

	@Test
	public void alipayResultParsed() {
		for (String code : new String[] { "9000", "8000", "6001" }) {
			// PayResult reads the value in braces after resultStatus=; when there is no
			// resultStatus part, getResultStatus returns null.
			assertEquals(code, new PayResult("memo={};resultStatus={" + code + "};result={}").getResultStatus());
		}
		assertNull(new PayResult("").getResultStatus());
	}

	@Test
	public void balanceReplyThatDoesNotParseIsShown() throws Exception {
		Screens.login("13800000002", "teacher123");
		PaymentActivity pay = payBill(1);
		// A second HttpServer answers with an HTML page where JSON is expected, and it is stopped
		// in finally so that a failed assertion does not leave it running.
		HttpServer busy = Screens.answering("<html>系统维护中</html>");
		try {
			pay.findViewById(R.id.balance).performClick();
			pay.findViewById(R.id.play).performClick();
			Screens.settle(800);
			// A reply that fails to parse gives the same network toast as a failed request.
			assertEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			busy.stop(0);
		}
	}

	@Test
	public void closedPaymentNoLongerListensForWeChat() {
		Intent intent = new Intent().putExtra("taskId", 1).putExtra("payTypeId", 2).putExtra("salary", 50.0);
		Robolectric.buildActivity(PaymentActivity.class, intent).setup().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// After destroy, no registered receiver may be PaymentActivity's WeChat receiver, so a
			// later result cannot reach the closed screen.
			assertFalse(w.broadcastReceiver instanceof PaymentActivity.WeChatPayResultBroadcastReceiver);
		}
	}

	@Test
	public void serverDownShowsRetry() {
		Screens.login("13800000002", "teacher123");
		server.stop();
		PaymentActivity pay = payBill(1);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.retry).getVisibility());
		assertEquals(View.GONE, pay.findViewById(R.id.body).getVisibility());
		// With the server down before the screen opens, the body is hidden, retry is shown and the
		// network toast appears.
		assertEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
	}
}
