package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

/**
 * The web pages the app opens in its WebView or the browser, as plain HTML forms and tables over the same
 * data. Logged-in pages get sessionKey=K (query or POST); pages talk back through the app's JS object "shareApp"
 * (pay, registerSuccess, loginSuccess, goToLogin, setUserModeSuccess).
 */
final class Pages {
	private Pages() {
	}

	static Object handle(Req r, String path) {
		switch (path) {
			case "/": return index(r);
			case "/m/serviceagreement": return text(r, "服务协议", "serviceagreement");
			case "/m/privacy": return text(r, "隐私政策", "privacy");
			case "/m/agreementindex": return page(r, "协议与政策", "<ul><li>" + a(r, "/m/serviceagreement?container=1", "服务协议")
					+ "</li><li>" + a(r, "/m/privacy?container=1", "隐私政策") + "</li></ul>");
			case "/m/contactus": return contact(r);
			case "/m/register": return register(r);
			case "/m/loginbysms": return loginBySms(r);
			case "/m/getpassword": return getPassword(r);
			case "/m/setusertype": return setUserType(r);
			case "/m/setusermode": return setUserMode(r);
			case "/m/my": return my(r);
			case "/m/teacher/editresumeindex": return editResume(r);
			case "/m/teacher/tracelist": return traceList(r);
			case "/m/student/orderlist": return orderList(r);
			case "/m/admin/studentlist": return adminOrders(r);
			case "/m/admin/student/makeorder": return makeOrder(r);
			case "/m/admin/teacher/contact": return teacherContact(r);
			case "/m/discovery": return discovery(r);
			case "/m/teacher/nearby": return nearby(r);
			case "/m/voucherlist": return vouchers(r);
			case "/m/push": return push(r);
			case "/m/messagelist": return messages(r);
			case "/m/prepaidlist": return prepaid(r);
			case "/m/billlist": return bills(r);
			case "/m/map": return map(r);
			case "/m/subject": return subjects(r);
			case "/m/teachers": return teachers(r);
			case "/m/teacher/details": return teacherDetails(r);
			case "/m/student/details": return studentDetails(r);
			case "/m/video":
			case "/m/show": return show(r);
			default: return null;
		}
	}

	// ---- building blocks ----

	static String h(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** A link inside the site, keeping the session key and city. */
	static String href(Req r, String path) {
		StringBuilder sb = new StringBuilder(path);
		String key = r.session != null ? s(r.session, "sessionKey") : "";
		if (!key.isEmpty()) {
			sb.append(path.contains("?") ? "&" : "?").append("sessionKey=").append(enc(key));
		}
		if (!r.p("cityId").isEmpty()) {
			sb.append(sb.indexOf("?") >= 0 ? "&" : "?").append("cityId=").append(enc(r.p("cityId")));
		}
		return sb.toString();
	}

	static String a(Req r, String path, String text) {
		return "<a href=\"" + h(href(r, path)) + "\">" + h(text) + "</a>";
	}

	static Server.Resp page(Req r, String title, String body) {
		return Server.Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,"
				+ "initial-scale=1\"><title>" + h(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}"
				+ "h1{font-size:20px}table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #ddd;padding:6px;"
				+ "text-align:left;font-size:14px}input,select,textarea{width:100%;padding:6px;margin:4px 0 10px;box-sizing:border-box}"
				+ "button{padding:8px 16px;background:#2a8bd8;color:#fff;border:0;border-radius:4px}.tip{color:#d9534f}.ok{color:#3c763d}"
				+ "img{max-width:100%}</style><script>function app(fn,args){try{if(window.shareApp&&shareApp[fn]){shareApp[fn]"
				+ ".apply(shareApp,args);return true;}}catch(e){}return false;}</script></head><body><h1>" + h(title) + "</h1>" + body
				+ "</body></html>");
	}

	/** A POST form to the same address, keeping the session key. */
	static String form(Req r, String act, String fields, String button) {
		String key = r.session != null ? s(r.session, "sessionKey") : "";
		return "<form method=\"post\"><input type=\"hidden\" name=\"act\" value=\"" + act + "\">"
				+ (key.isEmpty() ? "" : "<input type=\"hidden\" name=\"sessionKey\" value=\"" + h(key) + "\">") + fields
				+ "<button type=\"submit\">" + h(button) + "</button></form>";
	}

	static String input(String label, String name, String value) {
		return "<label>" + h(label) + "<input name=\"" + name + "\" value=\"" + h(value) + "\"></label>";
	}

	static String select(String label, String name, List<JsonObject> rows, String idField, String nameField, String selected) {
		StringBuilder sb = new StringBuilder("<label>" + h(label) + "<select name=\"" + name + "\"><option value=\"0\">不限</option>");
		for (JsonObject x : rows) {
			String id = s(x, idField);
			sb.append("<option value=\"").append(h(id)).append('"').append(id.equals(selected) ? " selected" : "").append('>')
					.append(h(s(x, nameField))).append("</option>");
		}
		return sb.append("</select></label>").toString();
	}

	static String table(String[] head, List<String[]> rows) {
		if (rows.isEmpty()) {
			return "<p>暂无记录</p>";
		}
		StringBuilder sb = new StringBuilder("<table><tr>");
		for (String x : head) {
			sb.append("<th>").append(h(x)).append("</th>");
		}
		sb.append("</tr>");
		for (String[] row : rows) {
			sb.append("<tr>");
			for (String x : row) {
				sb.append("<td>").append(x).append("</td>");
			}
			sb.append("</tr>");
		}
		return sb.append("</table>").toString();
	}

	static Server.Resp login(Req r, String title) {
		return page(r, title, "<p>请先登录后再使用此功能。</p><p><button onclick=\"if(!app('goToLogin',[])){location.href='"
				+ h(href(r, "/m/loginBySms?container=1")) + "'}\">登录</button></p>");
	}

	static boolean posted(Req r, String act) {
		return "POST".equals(r.method) && act.equals(r.p("act"));
	}

	static String msg(String text, boolean good) {
		return "<p class=\"" + (good ? "ok" : "tip") + "\">" + h(text) + "</p>";
	}

	// ---- general pages ----

	private static Object index(Req r) {
		JsonObject city = r.db.city(r.cityId());
		return page(r, s(city, "siteName"), "<p>" + h(s(r.db.obj("about"), "summary")) + "</p><ul><li>"
				+ a(r, "/m/teachers", "找老师") + "</li><li>" + a(r, "/m/discovery?container=1", "教学秀") + "</li><li>"
				+ a(r, "/m/Register?container=1", "注册") + "</li><li>" + a(r, "/m/contactus?container=1", "联系我们") + "</li><li>"
				+ a(r, "/m/agreementindex?container=1", "协议与政策") + "</li></ul>");
	}

	private static Object text(Req r, String title, String key) {
		StringBuilder sb = new StringBuilder();
		JsonArray lines = r.db.obj("texts").getAsJsonArray(key);
		if (lines != null) {
			for (JsonElement line : lines) {
				sb.append("<p>").append(h(line.getAsString())).append("</p>");
			}
		}
		return page(r, title, sb.toString());
	}

	private static Object contact(Req r) {
		JsonObject c = r.db.obj("contact");
		StringBuilder sb = new StringBuilder("<p>" + h(s(c, "contactName")) + "</p><p>电话：" + h(s(c, "phone")) + "</p><p>手机："
				+ h(s(c, "mobile")) + "</p><p>邮箱：" + h(s(c, "email")) + "</p><p>QQ：" + h(s(c, "qq")) + "</p>");
		for (JsonElement e : c.getAsJsonArray("banks")) {
			JsonObject b = e.getAsJsonObject();
			sb.append("<p>").append(h(s(b, "bankName") + " " + s(b, "branchName") + "：" + s(b, "account") + "（" + s(b, "accountName")
					+ "）")).append("</p>");
		}
		return page(r, "联系我们", sb.toString());
	}

	// ---- account pages ----

	private static String loginJson(JsonObject u, JsonObject session, String passwordMd5) {
		return o("resultId", "0", "resultDesc", "", "sessionKey", s(session, "sessionKey"), "userName", s(u, "username"), "password",
				passwordMd5, "userTypeId", i(u, "userTypeId"), "needContinueToRegister", false, "jumpUrl", "").toString();
	}

	private static String bridge(String fn, String json, String text) {
		return msg(text, true) + "<script>app('" + fn + "',[" + o("v", json).get("v").toString() + "]);</script>";
	}

	private static Object register(Req r) {
		Db db = r.db;
		String wechat = r.p("wechat"), qq = r.p("qq");
		String body = "";
		if (posted(r, "register")) {
			String mobile = r.p("mobile"), password = r.p("newpassword"), name = r.p("name");
			int type = r.p("type").equals("2") ? 2 : 1;
			String city = r.cityId();
			if (!isMobile(mobile)) {
				body = msg("请输入正确的手机号码", false);
			} else if (!db.where("users", u -> s(u, "username").equals(mobile)).isEmpty()) {
				body = msg("该手机号已注册，请直接登录", false);
			} else if (password.length() < 6) {
				body = msg("密码至少6位", false);
			} else {
				JsonObject u = AccountApi.newUser(db, mobile, md5(password), type, name.isEmpty() ? maskMobile(mobile) : name, city);
				if (!wechat.isEmpty() && db.where("users", x -> s(x, "wechatId").equals(wechat)).isEmpty()) {
					u.addProperty("wechatId", wechat);
				}
				if (!qq.isEmpty() && db.where("users", x -> s(x, "qqId").equals(qq)).isEmpty()) {
					u.addProperty("qqId", qq);
				}
				AccountApi.ensureTeacher(db, u);
				JsonObject session = AccountApi.newSession(r, u);
				r.session = session;
				r.user = u;
				return page(r, "注册成功", bridge("registerSuccess", loginJson(u, session, md5(password)), "注册成功，欢迎您！")
						+ "<p>" + a(r, "/m/my", "进入我的") + "</p>");
			}
		}
		String hidden = (wechat.isEmpty() ? "" : "<input type=\"hidden\" name=\"wechat\" value=\"" + h(wechat) + "\">")
				+ (qq.isEmpty() ? "" : "<input type=\"hidden\" name=\"qq\" value=\"" + h(qq) + "\">");
		return page(r, "注册", body + (wechat.isEmpty() && qq.isEmpty() ? "" : "<p>注册后将绑定您的" + (wechat.isEmpty() ? "QQ" : "微信")
				+ "账号。</p>") + form(r, "register", hidden + input("手机号", "mobile", r.p("mobile")) + "<label>密码<input type=\"password\" "
				+ "name=\"newpassword\"></label>" + input("称呼", "name", r.p("name")) + "<label>我是<select name=\"type\"><option value=\"1\">"
				+ "学员/家长</option><option value=\"2\">教员</option></select></label>", "注册") + "<p>注册即表示同意"
				+ a(r, "/m/serviceagreement?container=1", "服务协议") + "和" + a(r, "/m/privacy?container=1", "隐私政策") + "</p>");
	}

	private static Object loginBySms(Req r) {
		Db db = r.db;
		String mobile = r.p("mobile"), body = "";
		if (posted(r, "code")) {
			body = db.userByName(mobile) == null ? msg("该手机号尚未注册", false) : msg(smsText(r, mobile), true);
		} else if (posted(r, "login")) {
			JsonObject u = db.userByName(mobile);
			if (u == null || !AccountApi.useSmsCode(db, mobile, r.p("code"))) {
				body = msg("验证码错误或已过期", false);
			} else {
				JsonObject session = AccountApi.newSession(r, u);
				r.session = session;
				r.user = u;
				return page(r, "登录成功", bridge("loginSuccess", loginJson(u, session, ""), "登录成功"));
			}
		}
		return page(r, "短信验证码登录", body + form(r, "code", input("手机号", "mobile", mobile), "获取验证码")
				+ form(r, "login", input("手机号", "mobile", mobile) + input("验证码", "code", ""), "登录"));
	}

	private static String smsText(Req r, String mobile) {
		// The code is only inserted into smsCodes, where AccountApi.useSmsCode later checks it;
		// this stub calls no SMS service, so the "sent" message is shown while the number receives
		// nothing from this code.
		String code = randomDigits(6);
		r.db.insert("smsCodes", o("mobile", mobile, "code", code, "type", "page", "created", System.currentTimeMillis(), "used", false));
		return "验证码已发送至" + maskMobile(mobile);
	}

	private static Object getPassword(Req r) {
		Db db = r.db;
		String mobile = r.p("mobile"), body = "";
		if (posted(r, "code")) {
			body = db.userByName(mobile) == null ? msg("该手机号尚未注册", false) : msg(smsText(r, mobile), true);
		} else if (posted(r, "reset")) {
			JsonObject u = db.userByName(mobile);
			String password = r.p("newpassword");
			if (password.length() < 6) {
				body = msg("新密码至少6位", false);
			} else if (u == null || !AccountApi.useSmsCode(db, mobile, r.p("code"))) {
				body = msg("验证码错误或已过期", false);
			} else {
				u.addProperty("password", md5(password));
				return page(r, "找回密码", msg("密码已重置，请使用新密码登录", true));
			}
		}
		return page(r, "找回密码", body + form(r, "code", input("手机号", "mobile", mobile), "获取验证码") + form(r, "reset",
				input("手机号", "mobile", mobile) + input("验证码", "code", "") + "<label>新密码<input type=\"password\" name=\"newpassword\">"
						+ "</label>", "重置密码"));
	}

	private static Object setUserType(Req r) {
		if (r.user == null) {
			return login(r, "设置身份");
		}
		String body = "";
		if (posted(r, "save")) {
			int bit = r.p("type").equals("2") ? 2 : 1;
			r.user.addProperty("userTypeId", i(r.user, "userTypeId") | bit);
			AccountApi.ensureTeacher(r.db, r.user);
			body = msg("已设置为" + AccountApi.roleName(r.db, i(r.user, "userTypeId")), true);
		}
		return page(r, "设置身份", body + "<p>当前身份：" + h(AccountApi.roleName(r.db, i(r.user, "userTypeId"))) + "</p>" + form(r, "save",
				"<label>我要成为<select name=\"type\"><option value=\"1\">学员/家长</option><option value=\"2\">教员</option></select></label>",
				"保存"));
	}

	private static Object setUserMode(Req r) {
		if (posted(r, "save")) {
			int mode = Math.max(0, Math.min(2, r.n("mode", 0)));
			if (r.user != null) {
				r.user.addProperty("userModeId", mode);
			}
			String json = o("resultId", "0", "resultDesc", "", "userModeId", mode).toString();
			return page(r, "使用模式", bridge("setUserModeSuccess", json, "已切换，重新打开首页后生效"));
		}
		return page(r, "使用模式", form(r, "save", "<label>选择使用模式<select name=\"mode\"><option value=\"0\">游客</option>"
				+ "<option value=\"1\">我是学员/家长</option><option value=\"2\">我是教员</option></select></label>", "确定"));
	}

	private static Object my(Req r) {
		JsonObject u = r.user;
		if (u == null) {
			return login(r, "我的");
		}
		String links = "<ul><li>" + a(r, "/m/prepaidlist?container=1", "我的钱包") + "</li><li>" + a(r, "/m/billlist?container=1", "我的账单")
				+ "</li><li>" + a(r, "/m/voucherlist?container=1", "代金券") + "</li><li>" + a(r, "/m/MessageList?container=1", "消息")
				+ "</li><li>" + a(r, "/m/student/orderlist?container=1", "我的订单") + "</li>"
				+ ((i(u, "userTypeId") & 2) != 0 ? "<li>" + a(r, "/m/teacher/EditResumeIndex?container=1", "修改简历") + "</li><li>"
				+ a(r, "/m/teacher/tracelist?container=1", "我的试课") + "</li>" : "<li>" + a(r, "/m/SetUserType?container=1", "成为教员")
				+ "</li>") + "</ul>";
		return page(r, "我的", "<p>" + h(s(u, "name")) + "（" + h(maskMobile(s(u, "username"))) + "）</p><p>身份："
				+ h(AccountApi.roleName(r.db, i(u, "userTypeId"))) + "</p><p>余额：" + h(MoneyApi.show(r.db, money(u, "balance"))) + "</p>"
				+ links);
	}

	// ---- teacher pages ----

	private static Object editResume(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return login(r, "修改简历");
		}
		JsonObject t = AccountApi.ensureTeacher(db, r.user);
		if (t == null) {
			return page(r, "修改简历", "<p>您还不是教员。</p><p>" + a(r, "/m/SetUserType?container=1", "申请成为教员") + "</p>");
		}
		String body = "";
		if (posted(r, "save")) {
			for (String f : new String[]{"recordName", "contact", "publicTitle", "salary", "SelfEvaluation", "teachingAge", "teachingStyle",
					"speciality", "mobile", "qq", "weChat"}) {
				t.addProperty(f, r.p(f));
			}
			t.addProperty("shortTitle", r.p("publicTitle").length() > 8 ? r.p("publicTitle").substring(0, 8) : r.p("publicTitle"));
			t.addProperty("sexId", r.id("sexId"));
			t.addProperty("positionId", r.id("positionId"));
			t.addProperty("universityId", r.id("universityId"));
			JsonObject block = db.find("blocks", "blockId", r.id("blockId"));
			if (block != null) {
				t.addProperty("blockId", s(block, "blockId"));
				t.addProperty("districtId", s(block, "districtId"));
				t.addProperty("lat", d(block, "lat"));
				t.addProperty("lon", d(block, "lon"));
			}
			JsonArray subjects = new JsonArray();
			for (JsonObject sub : db.rows("subjects")) {
				if (r.flag("subject" + s(sub, "subjectId"))) {
					subjects.add(s(sub, "subjectId"));
				}
			}
			t.add("subjectIds", subjects);
			r.user.addProperty("resumeCompleted", subjects.size() > 0 && !r.p("publicTitle").isEmpty());
			body = msg(b(t, "reviewed") ? "简历已保存" : "简历已保存，等待审核", true);
		}
		String city = s(t, "cityId");
		List<JsonObject> blocks = db.where("blocks", b -> s(db.find("districts", "districtId", s(b, "districtId")), "cityId").equals(city));
		StringBuilder subjects = new StringBuilder("<p>辅导科目：</p>");
		for (JsonObject sub : db.rows("subjects")) {
			subjects.append("<label style=\"display:inline-block;margin-right:12px\"><input type=\"checkbox\" style=\"width:auto\" name=\"subject")
					.append(s(sub, "subjectId")).append("\" value=\"1\"").append(has(t.getAsJsonArray("subjectIds"), s(sub, "subjectId"))
							? " checked" : "").append(">").append(h(s(sub, "subjectName"))).append("</label>");
		}
		String fields = input("姓名", "recordName", s(t, "recordName")) + input("称呼", "contact", s(t, "contact"))
				+ "<label>性别<select name=\"sexId\"><option value=\"1\"" + ("1".equals(s(t, "sexId")) ? " selected" : "") + ">男</option>"
				+ "<option value=\"2\"" + ("2".equals(s(t, "sexId")) ? " selected" : "") + ">女</option></select></label>"
				+ input("一句话介绍", "publicTitle", s(t, "publicTitle")) + input("课酬", "salary", s(t, "salary"))
				+ input("教龄", "teachingAge", s(t, "teachingAge")) + input("教学风格", "teachingStyle", s(t, "teachingStyle"))
				+ input("特长", "speciality", s(t, "speciality")) + "<label>自我评价<textarea name=\"SelfEvaluation\">"
				+ h(s(t, "SelfEvaluation")) + "</textarea></label>"
				+ select("身份", "positionId", db.rows("positions"), "positionId", "positionName", s(t, "positionId"))
				+ select("学校", "universityId", db.where("universities", u -> s(u, "cityId").equals(city)), "universityId", "universityName",
				s(t, "universityId")) + select("所在板块", "blockId", blocks, "blockId", "blockName", s(t, "blockId")) + subjects
				+ input("手机", "mobile", s(t, "mobile")) + input("QQ", "qq", s(t, "qq")) + input("微信", "weChat", s(t, "weChat"));
		return page(r, "修改简历", body + "<p>编号：" + h(s(t, "teacherCode")) + "，状态：" + (b(t, "reviewed") ? "已审核" : "审核中") + "</p>"
				+ form(r, "save", fields, "保存"));
	}

	private static Object traceList(Req r) {
		if (r.user == null) {
			return login(r, "我的试课");
		}
		JsonObject t = r.db.teacherOf(r.user);
		if (t == null) {
			return page(r, "我的试课", "<p>您还不是教员。</p>");
		}
		List<JsonObject> traces = r.db.where("traces", x -> s(x, "teacherCode").equals(s(t, "teacherCode")));
		traces.sort(Comparator.comparingInt(x -> -i(x, "threadId")));
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject x : traces) {
			JsonObject order = r.db.order(s(x, "studentCode"));
			rows.add(new String[]{a(r, "/m/student/details?studentcode=" + s(x, "studentCode"), s(x, "studentCode")),
					h(order == null ? "" : StudentApi.subjectName(r.db, order)), h(StudentApi.traceStatus(r.db, x)), h(s(x, "createdOn")),
					h(s(x, "comment"))});
		}
		return page(r, "我的试课", table(new String[]{"订单", "科目", "状态", "时间", "学员评价"}, rows));
	}

	private static Object nearby(Req r) {
		if (r.user == null) {
			return login(r, "附近学员");
		}
		JsonObject t = r.db.teacherOf(r.user);
		if (t == null || !t.has("lat")) {
			return page(r, "附近学员", "<p>请先在简历中填写所在板块。</p><p>" + a(r, "/m/teacher/EditResumeIndex?container=1", "修改简历") + "</p>");
		}
		List<JsonObject> orders = r.db.where("studentOrders", o -> s(o, "cityId").equals(s(t, "cityId")));
		orders.sort(Comparator.comparingDouble(o -> km(d(t, "lat"), d(t, "lon"), d(o, "lat"), d(o, "lon"))));
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject o : orders) {
			double km = km(d(t, "lat"), d(t, "lon"), d(o, "lat"), d(o, "lon"));
			if (km <= Math.max(1, i(t, "radius")) * 2) {
				rows.add(new String[]{a(r, "/m/student/details?studentcode=" + s(o, "studentCode"), StudentApi.subjectName(r.db, o)),
						h(TeacherApi.blockName(r.db, o)), h(s(o, "salary")), String.format(java.util.Locale.ROOT, "%.1fkm", km)});
			}
		}
		return page(r, "附近学员", "<p>范围：" + i(t, "radius") * 2 + "公里内</p>" + table(new String[]{"科目", "板块", "课酬", "距离"}, rows));
	}

	// ---- student / admin pages ----

	private static JsonObject newOrder(Req r, String owner, String contact, String mobile, String requirement) {
		Db db = r.db;
		JsonObject block = db.find("blocks", "blockId", r.id("blockId"));
		JsonObject district = block == null ? null : db.find("districts", "districtId", s(block, "districtId"));
		int id = db.nextId("studentOrders", "id");
		return db.insert("studentOrders", o("id", id, "studentCode", "S" + (2000 + id), "cityId",
				district == null ? r.cityId() : s(district, "cityId"), "ownerUserId", owner, "parentCode", "P" + (3000 + id), "contact",
				contact, "mobile", mobile, "phone", "", "qq", "", "weChat", "", "subjectId", r.id("subjectId"), "districtId",
				s(district, "districtId"), "blockId", s(block, "blockId"), "addressForList", s(block, "blockName") + "附近",
				"addressForDetails", r.p("address").isEmpty() ? s(block, "blockName") : r.p("address"), "lat", d(block, "lat"), "lon",
				d(block, "lon"), "salary", r.p("salary"), "grade", r.p("grade"), "sex", "", "teacherSex", "不限", "positionNames", "不限",
				"universityName", "不限", "majorName", "不限", "schedule", r.p("schedule"), "frequency", "", "studentBase", "", "purpose", "",
				"otherRequirement", requirement, "customerName", "", "statusId", "1", "publishDateTime", now(), "viewedCount", 0,
				"appointmentCount", 0, "commission", 0));
	}

	private static String orderFields(Req r, String requirement) {
		Db db = r.db;
		String city = r.cityId();
		List<JsonObject> blocks = db.where("blocks", b -> s(db.find("districts", "districtId", s(b, "districtId")), "cityId").equals(city));
		return select("科目", "subjectId", db.rows("subjects"), "subjectId", "subjectName", "") + select("板块", "blockId", blocks, "blockId",
				"blockName", "") + input("详细地址", "address", "") + input("年级", "grade", "") + input("课酬", "salary", "")
				+ input("上课时间", "schedule", "") + "<label>要求<textarea name=\"requirement\">" + h(requirement) + "</textarea></label>";
	}

	private static Object orderList(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return login(r, "我的订单");
		}
		String body = "";
		if (posted(r, "publish")) {
			if (r.id("subjectId").isEmpty() || r.id("blockId").isEmpty()) {
				body = msg("请选择科目和板块", false);
			} else {
				JsonObject o = newOrder(r, r.uid(), s(r.user, "name"), s(r.user, "username"), r.p("requirement"));
				body = msg("订单已发布：" + s(o, "studentCode"), true);
			}
		}
		List<JsonObject> mine = db.where("studentOrders", o -> s(o, "ownerUserId").equals(r.uid()));
		mine.sort(Comparator.comparingInt(o -> -i(o, "id")));
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject o : mine) {
			rows.add(new String[]{a(r, "/m/student/details?studentcode=" + s(o, "studentCode"), s(o, "studentCode")),
					h(StudentApi.subjectName(db, o)), h(StudentApi.statusName(db, o)), h(s(o, "publishDateTime"))});
		}
		return page(r, "我的订单", body + table(new String[]{"订单", "科目", "状态", "发布时间"}, rows) + "<h1>发布新订单</h1>"
				+ form(r, "publish", orderFields(r, ""), "发布"));
	}

	private static Object adminOrders(Req r) {
		if (r.user == null) {
			return login(r, "订单管理");
		}
		if (!r.isAdmin()) {
			return page(r, "订单管理", "<p>仅管理员可用。</p>");
		}
		String city = r.cityId();
		List<JsonObject> orders = r.db.where("studentOrders", o -> s(o, "cityId").equals(city));
		orders.sort(Comparator.comparingInt(o -> -i(o, "id")));
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject o : orders) {
			rows.add(new String[]{a(r, "/m/student/details?studentcode=" + s(o, "studentCode"), s(o, "studentCode")),
					h(StudentApi.subjectName(r.db, o)), h(s(o, "contact") + " " + s(o, "mobile")), h(StudentApi.statusName(r.db, o)),
					h(s(o, "commission") + r.db.setting("moneyUnit"))});
		}
		return page(r, "订单管理", table(new String[]{"订单", "科目", "联系人", "状态", "信息费"}, rows));
	}

	private static Object makeOrder(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return login(r, "生成订单");
		}
		if (!r.isAdmin()) {
			return page(r, "生成订单", "<p>仅管理员可用。</p>");
		}
		JsonObject ap = db.find("appointments", "threadId", r.p("appointmentId"));
		if (ap == null) {
			return page(r, "生成订单", "<p>没有找到该预约。</p>");
		}
		String head = "<p>预约人：" + h(s(ap, "contact")) + "，电话：" + h(s(ap, "phone")) + "</p><p>留言：" + h(s(ap, "message")) + "</p>"
				+ (s(ap, "voice").isEmpty() ? "" : "<p>语音留言：<audio controls src=\"" + h(r.url(s(ap, "voice"))) + "\"></audio></p>");
		if (posted(r, "make")) {
			if (r.id("subjectId").isEmpty() || r.id("blockId").isEmpty()) {
				return page(r, "生成订单", head + msg("请选择科目和板块", false) + form(r, "make", orderFields(r, s(ap, "message")), "生成订单"));
			}
			JsonObject o = newOrder(r, s(ap, "callerUserId"), s(ap, "contact"), s(ap, "phone"), r.p("requirement"));
			ap.addProperty("statusId", "2");
			ap.addProperty("orderCode", s(o, "studentCode"));
			if (!s(ap, "teacherCode").isEmpty()) {
				db.insert("traces", o("threadId", db.nextId("traces", "threadId"), "studentCode", s(o, "studentCode"), "teacherCode",
						s(ap, "teacherCode"), "statusId", "1", "createdOn", now(), "comment", ""));
			}
			return page(r, "生成订单", msg("已生成订单 " + s(o, "studentCode") + "，预约已处理", true));
		}
		return page(r, "生成订单", head + (s(ap, "statusId").equals("2") ? msg("该预约已处理", true) : form(r, "make",
				orderFields(r, s(ap, "message")), "生成订单")));
	}

	private static Object teacherContact(Req r) {
		if (r.user == null) {
			return login(r, "教员联系方式");
		}
		if (!r.isAdmin()) {
			return page(r, "教员联系方式", "<p>仅管理员可查看。</p>");
		}
		JsonObject t = r.db.teacher(r.p("code"));
		if (t == null) {
			return page(r, "教员联系方式", "<p>没有找到该教员。</p>");
		}
		return page(r, "教员联系方式", "<p>" + h(s(t, "recordName")) + "（" + h(s(t, "teacherCode")) + "）</p><p>手机：" + h(s(t, "mobile"))
				+ "</p><p>电话：" + h(s(t, "phone")) + "</p><p>QQ：" + h(s(t, "qq")) + "</p><p>微信：" + h(s(t, "weChat")) + "</p>");
	}

	// ---- money pages ----

	private static Object vouchers(Req r) {
		if (r.user == null) {
			return login(r, "代金券");
		}
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject v : r.db.where("vouchers", v -> s(v, "userId").equals(r.uid()))) {
			rows.add(new String[]{h(s(v, "name")), h(s(v, "faceValue") + r.db.setting("moneyUnit")), h(b(v, "used") ? "已使用" : "可用"),
					h(s(v, "expires"))});
		}
		return page(r, "代金券", table(new String[]{"名称", "面值", "状态", "有效期至"}, rows));
	}

	private static Object prepaid(Req r) {
		if (r.user == null) {
			return login(r, "我的钱包");
		}
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject x : r.db.where("balanceRecords", x -> s(x, "userId").equals(r.uid()))) {
			rows.add(0, new String[]{h(s(x, "time")), h(s(x, "note")), h(money(x, "change").toPlainString()),
					h(money(x, "balance").toPlainString())});
		}
		List<String[]> recharges = new java.util.ArrayList<>();
		for (JsonObject x : r.db.where("recharges", x -> s(x, "userId").equals(r.uid()))) {
			recharges.add(0, new String[]{h(s(x, "createdOn")), h(money(x, "amount").toPlainString()), h(s(x, "status").equals("paid") ? "已到账" : "待支付")});
		}
		return page(r, "我的钱包", "<p>余额：" + h(MoneyApi.show(r.db, money(r.user, "balance"))) + "</p>"
				+ table(new String[]{"时间", "说明", "变动", "余额"}, rows) + "<h1>充值记录</h1>" + table(new String[]{"时间", "金额", "状态"},
				recharges));
	}

	private static Object bills(Req r) {
		if (r.user == null) {
			return login(r, "我的账单");
		}
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject x : r.db.where("bills", x -> s(x, "userId").equals(r.uid()))) {
			String action = b(x, "paid") ? "已支付" : MoneyApi.refusal(x) == null ? "<button onclick=\"app('pay',[1," + i(x, "id")
					+ "])\">支付</button>" : "金额待定";
			rows.add(new String[]{h(s(x, "studentCode")), h(money(x, "amount").toPlainString()), h(s(x, "createdOn")), action});
		}
		return page(r, "我的账单", table(new String[]{"订单", "金额", "时间", ""}, rows));
	}

	private static Object push(Req r) {
		if (r.user == null) {
			return login(r, "推送设置");
		}
		String body = "";
		if (posted(r, "save")) {
			r.user.addProperty("allowPush", r.p("allowPush").equals("1"));
			body = msg("已保存", true);
		}
		boolean on = b(r.user, "allowPush");
		return page(r, "推送设置", body + form(r, "save", "<label>接收新订单与预约推送<select name=\"allowPush\"><option value=\"1\""
				+ (on ? " selected" : "") + ">开启</option><option value=\"0\"" + (on ? "" : " selected") + ">关闭</option></select></label>",
				"保存"));
	}

	private static Object messages(Req r) {
		if (r.user == null) {
			return login(r, "消息");
		}
		List<JsonObject> mine = r.db.where("messages", m -> s(m, "userId").equals(r.uid()));
		mine.sort(Comparator.comparingInt(m -> -i(m, "threadId")));
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject m : mine) {
			rows.add(new String[]{h(s(m, "pushedOn")), h(s(m, "title")), h(s(m, "body"))});
		}
		return page(r, "消息", table(new String[]{"时间", "标题", "内容"}, rows));
	}

	// ---- public pages ----

	private static Object map(Req r) {
		String[] ll = r.p("baidulatlon").split(",");
		if (ll.length != 2) {
			return page(r, "地图", "<p>没有位置信息。</p>");
		}
		String lat = h(ll[0].trim()), lon = h(ll[1].trim());
		return page(r, "地图", "<p>位置：北纬" + lat + "，东经" + lon + "</p><p><a href=\"https://www.openstreetmap.org/?mlat=" + lat + "&amp;mlon="
				+ lon + "#map=15/" + lat + "/" + lon + "\">在地图中查看</a></p>");
	}

	private static Object discovery(Req r) {
		StringBuilder sb = new StringBuilder();
		for (JsonObject sh : ShowApi.publicShows(r.db, r.cityId())) {
			JsonObject t = r.db.teacher(s(sh, "teacherCode"));
			sb.append("<p><a href=\"").append(h(href(r, "/m/show?id=" + s(sh, "id")))).append("\"><img src=\"")
					.append(h(r.url(s(sh, "thumbPathWithPlay")))).append("\" width=\"120\"></a><br>").append(h(s(sh, "description")))
					.append(" — ").append(h(s(t, "contact"))).append(' ').append(h(s(sh, "publishedOn"))).append("</p>");
		}
		return page(r, "教学秀", sb.length() == 0 ? "<p>暂无内容</p>" : sb.toString());
	}

	private static Object subjects(Req r) {
		StringBuilder sb = new StringBuilder();
		for (JsonObject c : r.db.rows("subjectCategories")) {
			sb.append("<h1>").append(h(s(c, "typeName"))).append("</h1><p>");
			for (JsonObject sub : r.db.where("subjects", x -> s(x, "typeId").equals(s(c, "typeId")))) {
				sb.append(a(r, "/m/teachers?subjectId=" + s(sub, "subjectId"), s(sub, "subjectName"))).append("　");
			}
			sb.append("</p>");
		}
		return page(r, "科目", sb.toString());
	}

	private static Object teachers(Req r) {
		String city = r.cityId(), subject = r.id("subjectId");
		List<String[]> rows = new java.util.ArrayList<>();
		for (JsonObject t : r.db.rows("teachers")) {
			if (b(t, "reviewed") && s(t, "cityId").equals(city) && (subject.isEmpty() || has(t.getAsJsonArray("subjectIds"), subject))) {
				rows.add(new String[]{a(r, "/m/teacher/details?teachercode=" + s(t, "teacherCode"), s(t, "contact")),
						h(r.db.subjectNames(t)), h(s(t, "salary"))});
			}
		}
		String title = subject.isEmpty() ? "找老师" : r.db.name("subjects", "subjectId", subject, "subjectName") + "老师";
		return page(r, title, table(new String[]{"老师", "科目", "课酬"}, rows));
	}

	private static Object teacherDetails(Req r) {
		JsonObject t = r.db.teacher(r.p("teachercode"));
		if (t == null || !b(t, "reviewed")) {
			return page(r, "教员详情", "<p>没有找到该教员。</p>");
		}
		String photo = TeacherApi.hasPhoto(t) ? r.url(s(t, "photo")) : TeacherApi.defaultPhoto(r, t);
		return page(r, s(t, "contact"), "<p><img src=\"" + h(photo) + "\" width=\"120\"></p><p>" + h(s(t, "publicTitle")) + "</p><p>科目："
				+ h(r.db.subjectNames(t)) + "</p><p>课酬：" + h(s(t, "salary")) + "</p><p>区域：" + h(TeacherApi.blockName(r.db, t))
				+ "</p><p>" + h(s(t, "SelfEvaluation")) + "</p><p>成功" + h(s(t, "successCount")) + "次</p>");
	}

	private static Object studentDetails(Req r) {
		JsonObject o = r.db.order(r.p("studentcode"));
		if (o == null) {
			return page(r, "学员订单", "<p>没有找到该订单。</p>");
		}
		return page(r, "学员订单 " + s(o, "studentCode"), "<p>科目：" + h(StudentApi.subjectName(r.db, o)) + "（" + h(s(o, "grade"))
				+ "）</p><p>地址：" + h(TeacherApi.blockName(r.db, o) + " " + s(o, "addressForList")) + "</p><p>课酬：" + h(s(o, "salary"))
				+ "</p><p>时间：" + h(s(o, "schedule")) + "</p><p>要求：" + h(s(o, "otherRequirement")) + "</p><p>状态："
				+ h(StudentApi.statusName(r.db, o)) + "</p>");
	}

	private static Object show(Req r) {
		JsonObject sh = r.db.find("shows", "id", r.p("id"));
		if (sh == null) {
			return page(r, "教学秀", "<p>该作品不存在或已删除。</p>");
		}
		String src = h(r.url(s(sh, "path")));
		int type = i(sh, "mediumTypeId");
		String media = type == 1 ? "<img src=\"" + src + "\">" : type == 2 ? "<audio controls src=\"" + src + "\"></audio>"
				: "<video controls width=\"100%\" poster=\"" + h(r.url(s(sh, "thumbPath"))) + "\" src=\"" + src + "\"></video>";
		JsonObject t = r.db.teacher(s(sh, "teacherCode"));
		return page(r, "教学秀", media + "<p>" + h(s(sh, "description")) + "</p><p>" + (t == null ? ""
				: a(r, "/m/teacher/details?teachercode=" + s(t, "teacherCode"), s(t, "contact"))) + " " + h(s(sh, "publishedOn")) + "</p>");
	}
}
