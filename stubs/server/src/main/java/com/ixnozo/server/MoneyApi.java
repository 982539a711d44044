package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Money: balance, paying bills by balance, Alipay/WeChat orders for bills and recharges (made and left pending: nothing
 * here marks them paid), recharges, and the old unpaid-bill screens.
 */
final class MoneyApi {
	private MoneyApi() {
	}

	static void register(Server s) {
		s.on("/http/pay", "31", MoneyApi::balanceInfo);
		s.on("/http/pay", "23", r -> thirdParty(r, "wechat"));
		s.on("/http/pay", "19", r -> thirdParty(r, "alipay"));
		s.on("/http/my", "30", MoneyApi::payByBalance);
		s.on("/http/recharge", MoneyApi::recharge);
		s.on("/http/my", "getunpaid", MoneyApi::unpaid);
		s.on("/http/my", "getpayorder", MoneyApi::payOrder);
	}

	static String unit(Db db) {
		return db.setting("moneyUnit");
	}

	static String show(Db db, BigDecimal amount) {
		return amount.toPlainString() + unit(db);
	}

	static JsonObject bill(Req r, String id) {
		JsonObject b = r.db.find("bills", "id", id);
		return b != null && s(b, "userId").equals(r.uid()) ? b : null;
	}

	/** A voucher of the caller that can still be used, or null. */
	static JsonObject voucher(Req r) {
		JsonObject v = r.db.find("vouchers", "id", r.id("voucherId"));
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
		return v != null && s(v, "userId").equals(r.uid()) && !b(v, "used") && s(v, "expires").compareTo(today) >= 0 ? v : null;
	}

	static BigDecimal due(JsonObject bill, JsonObject voucher) {
		BigDecimal amount = money(bill, "amount");
		if (voucher != null) {
			amount = amount.subtract(money(voucher, "faceValue"));
		}
		return amount.signum() < 0 ? BigDecimal.ZERO.setScale(2) : amount;
	}

	/** Why a bill cannot be paid now, or null. */
	static String refusal(JsonObject bill) {
		if (bill == null) {
			return "没有找到该账单";
		}
		if (b(bill, "paid")) {
			return "该账单已支付";
		}
		if (!"1".equals(s(bill, "validAmount")) || money(bill, "amount").signum() <= 0) {
			return "该账单金额尚未确定，暂不能支付";
		}
		return null;
	}

	// ---- balance ----

	private static Object balanceInfo(Req r) {
		Db db = r.db;
		int pay = i(db.settings(), "defaultThirdPartyPay");
		if (r.user == null) {
			return fail("1", "请先登录", "canPayByBalance", false, "balance", 0, "balanceDesc", show(db, BigDecimal.ZERO.setScale(2)),
					"defaultThirdPartyPay", pay);
		}
		BigDecimal balance = money(r.user, "balance"), need = null;
		try {
			need = new BigDecimal(r.p("amount"));
			if (need.signum() <= 0) {
				// PaymentActivity sends its "salary" extra, which the bill page's pay(1, id) never gives: "0.0"
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			JsonObject bill = bill(r, r.id("id", "taskId"));
			if (bill == null) {
				List<JsonObject> open = db.where("bills", x -> s(x, "userId").equals(r.uid()) && refusal(x) == null);
				open.sort(Comparator.comparingInt(x -> i(x, "id")));
				bill = open.isEmpty() ? null : open.get(0);
			}
			if (bill != null) {
				need = due(bill, voucher(r));
			}
		}
		boolean can = need != null && need.signum() > 0 && balance.compareTo(need) >= 0;
		return ok("canPayByBalance", can, "balance", balance.doubleValue(), "balanceDesc", show(db, balance), "defaultThirdPartyPay",
				can && pay == 3 ? 3 : pay == 3 ? 1 : pay);
	}

	// ---- pay by balance ----

	private static Object payByBalance(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject bill = bill(r, r.id("id"));
		String why = refusal(bill);
		if (why != null) {
			return fail("4", why);
		}
		JsonObject voucher = voucher(r);
		BigDecimal amount = due(bill, voucher), balance = money(r.user, "balance");
		if (balance.compareTo(amount) < 0) {
			return fail("4", "余额不足，当前余额" + show(db, balance));
		}
		BigDecimal left = balance.subtract(amount);
		r.user.addProperty("balance", left);
		bill.addProperty("paid", true);
		bill.addProperty("paidOn", now());
		if (voucher != null) {
			voucher.addProperty("used", true);
		}
		db.insert("payments", o("id", db.nextId("payments", "id"), "userId", r.uid(), "kind", "bill", "targetId", s(bill, "id"), "method",
				"balance", "amount", amount, "voucherId", voucher == null ? "" : s(voucher, "id"), "status", "paid", "outTradeNo", "",
				"createdOn", now()));
		db.insert("balanceRecords", o("id", db.nextId("balanceRecords", "id"), "userId", r.uid(), "change", amount.negate(), "balance",
				left, "note", "支付账单" + s(bill, "id"), "time", now()));
		return ok("resultDesc", "支付成功，已从余额扣除" + show(db, amount));
	}

	// ---- third-party orders ----

	private static Object thirdParty(Req r, String method) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		String kind = r.n("payTypeId", 1) == 2 ? "recharge" : "bill";
		BigDecimal amount;
		String subject, target = r.id("id");
		JsonObject voucher = null;
		if (kind.equals("recharge")) {
			JsonObject rc = db.find("recharges", "id", target);
			if (rc == null || !s(rc, "userId").equals(r.uid()) || !s(rc, "status").equals("pending")) {
				return fail("4", "没有找到待支付的充值");
			}
			amount = money(rc, "amount");
			subject = "账户充值";
		} else {
			JsonObject bill = bill(r, target);
			String why = refusal(bill);
			if (why != null) {
				return fail("4", why);
			}
			voucher = voucher(r);
			amount = due(bill, voucher);
			subject = "信息费（订单" + s(bill, "studentCode") + "）";
		}
		JsonObject payment = pending(r, kind, target, method, amount, voucher);
		if (method.equals("alipay")) {
			return ok("resultDesc", alipayOrder(r, payment, subject));
		}
		JsonObject wx = db.settings().getAsJsonObject("wechatPay");
		// In WeChat Pay's app flow the prepayid comes from WeChat's unified-order service; this
		// stub makes it locally as "wx" plus the trade number and calls no WeChat service, so the
		// signed fields match only the keys held in the seed settings.
		String nonce = randomHex(16), stamp = String.valueOf(System.currentTimeMillis() / 1000), prepay = "wx" + s(payment, "outTradeNo");
		String sign = md5("appid=" + s(wx, "appId") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + s(wx, "partnerId")
				+ "&prepayid=" + prepay + "&timestamp=" + stamp + "&key=" + s(wx, "key")).toUpperCase(Locale.ROOT);
		payment.addProperty("prepayId", prepay);
		return ok("appId", s(wx, "appId"), "partnerId", s(wx, "partnerId"), "prepayId", prepay, "nonceStr", nonce, "timeStamp", stamp,
				"package", "Sign=WXPay", "sign", sign, "extData", s(payment, "outTradeNo"));
	}

	static JsonObject pending(Req r, String kind, String target, String method, BigDecimal amount, JsonObject voucher) {
		int id = r.db.nextId("payments", "id");
		String trade = "P" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + id;
		return r.db.insert("payments", o("id", id, "userId", r.uid(), "kind", kind, "targetId", target, "method", method, "amount", amount,
				"voucherId", voucher == null ? "" : s(voucher, "id"), "status", "pending", "outTradeNo", trade, "createdOn", now()));
	}

	static String alipayOrder(Req r, JsonObject payment, String subject) {
		JsonObject ali = r.db.settings().getAsJsonObject("alipay");
		String order = "partner=\"" + s(ali, "partner") + "\"&seller_id=\"" + s(ali, "seller") + "\"&out_trade_no=\""
				+ s(payment, "outTradeNo") + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\""
				+ money(payment, "amount").toPlainString() + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		return order + "&sign=\"" + md5(order + s(ali, "key")) + "\"&sign_type=\"MD5\"";
	}

	private static Object payOrder(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject bill = bill(r, r.id("threadId", "id"));
		String why = refusal(bill);
		if (why != null) {
			return fail("4", why);
		}
		JsonObject payment = pending(r, "bill", s(bill, "id"), "alipay", due(bill, null), null);
		return ok("payOrderString", alipayOrder(r, payment, "信息费（订单" + s(bill, "studentCode") + "）"));
	}

	// ---- recharge ----

	private static Object recharge(Req r) {
		Db db = r.db;
		if (r.n("subcommand", 0) == 1) {
			if (r.user == null) {
				return fail("1", "请先登录");
			}
			BigDecimal amount;
			try {
				amount = new BigDecimal(r.p("amount"));
			} catch (NumberFormatException e) {
				return fail("4", "请输入正确的充值金额");
			}
			if (amount.signum() <= 0 || amount.scale() > 2) {
				return fail("4", "请输入正确的充值金额");
			}
			int id = db.nextId("recharges", "id");
			db.insert("recharges", o("id", id, "userId", r.uid(), "amount", amount, "status", "pending", "createdOn", now()));
			return ok("resultDesc", "请选择支付方式", "id", id);
		}
		String tip = db.setting("tipOfForm");
		if (r.user == null) {
			return fail("1", "请先登录", "balanceDesc", show(db, BigDecimal.ZERO.setScale(2)), "tipOfForm", tip, "moneyUnit", unit(db),
					"minSala", "1");
		}
		return ok("balanceDesc", show(db, money(r.user, "balance")), "tipOfForm", tip, "moneyUnit", unit(db), "minSala", "1");
	}

	// ---- unpaid bills ----

	private static Object unpaid(Req r) {
		Db db = r.db;
		String alipay = db.setting("canPayByAlipayApp");
		if (r.user == null) {
			return fail("1", "请先登录", "totalCount", "0", "recordCount", "0", "canPayByAlipayApp", alipay, "list", new JsonArray());
		}
		List<JsonObject> bills = db.where("bills", x -> s(x, "userId").equals(r.uid()) && !b(x, "paid"));
		bills.sort(Comparator.comparingInt(x -> -i(x, "id")));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject x : page(bills, r.n("page", 1), i(db.settings(), "pageSize"))) {
			JsonObject order = db.order(s(x, "studentCode"));
			rows.add(o("threadId", s(x, "id"), "studentCode", s(x, "studentCode"), "subjectName",
					order == null ? "" : StudentApi.subjectName(db, order), "blockName", order == null ? "" : TeacherApi.blockName(db, order),
					"amount", money(x, "amount").toPlainString(), "validAmount", refusal(x) == null ? "1" : "0"));
		}
		return ok("totalCount", String.valueOf(bills.size()), "recordCount", String.valueOf(rows.size()), "canPayByAlipayApp", alipay,
				"list", rows);
	}
}
