package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Accounts: mobile check and SMS codes, password/SMS login and sessions, WeChat/QQ login and binding (the code/token the
 * sign-in stand-ins pass is the identity), the "my" page data, photo, city, close account, push and heartbeat, the old
 * schedule screen, messages and the marketing downloads.
 */
final class AccountApi {
	private AccountApi() {
	}

	static void register(Server s) {
		s.on("/ajax/usermobileonlogin", AccountApi::mobileCheck);
		s.on("/ajax/smsverificationcode", AccountApi::smsCode);
		s.on("/http/login", AccountApi::login);
		s.on("/http/my", "4", AccountApi::loginByWeChat);
		s.on("/http/my", "29", AccountApi::loginByQQ);
		s.on("/http/my", "login", AccountApi::me);
		s.on("/http/my", "logout", AccountApi::logout);
		s.on("/http/my", "getsessionkey", AccountApi::sessionKey);
		s.on("/http/my", "uploadphoto", AccountApi::uploadPhoto);
		s.on("/http/my", "105", AccountApi::close);
		s.on("/http/my", "18", AccountApi::setBaseCity);
		s.on("/http/my", "34", AccountApi::baseCity);
		s.on("/http/my", "12", r -> marketing(r, true));
		s.on("/http/my", "13", r -> marketing(r, false));
		s.on("/http/my", "getmarktingparentinfolist", AccountApi::marketingParents);
		s.on("/http/my", "messagelist", AccountApi::messages);
		s.on("/http/my", "pushbind", AccountApi::pushBind);
		s.on("/http/my", "heartbeat", AccountApi::heartbeat);
		s.on("/http/my", "teacherinfo", AccountApi::schedule);
		s.on("/http/my", "modifyteacherschedule", AccountApi::setSchedule);
		s.on("/http/thirdparty", "3", r -> bind(r, "wechatId", r.p("code"), "微信"));
		s.on("/http/thirdparty", "32", r -> bind(r, "qqId", r.p("accesstoken", "token"), "QQ"));
		s.on("/http/thirdparty", "33", AccountApi::thirdPartyInfo);
		s.on("/http/thirdparty", "37", r -> ok("sdkAuthKey", r.db.setting("sdkAuthKey")));
		s.on("/http/thirdparty", "38", r -> fail("4", "暂不支持本机号码一键登录，请使用手机号登录"));
	}

	// ---- shared ----

	static JsonObject newUser(Db db, String username, String passwordMd5, int type, String name, String cityId) {
		return db.insert("users", o("id", String.valueOf(db.nextId("users", "id")), "username", username, "password", passwordMd5,
				"userTypeId", type, "name", name, "cityId", cityId, "usercity", db.name("cities", "cityId", cityId, "cityName"),
				"allowPush", true, "recommend", false, "supportPrepaid", true, "photo", "", "balance", 0, "resumeCompleted", false,
				"sellerCode", "", "wechatId", "", "qqId", "", "closed", false, "lastLoginDate", ""));
	}

	/** Gives a user a teacher profile when he has the teacher bit and none yet (new teachers wait for review). */
	static JsonObject ensureTeacher(Db db, JsonObject u) {
		JsonObject t = db.teacherOf(u);
		if (t != null || (i(u, "userTypeId") & 2) == 0) {
			return t;
		}
		String city = s(u, "cityId");
		JsonObject c = db.city(city);
		int max = 1000;
		for (JsonObject x : db.rows("teachers")) {
			try {
				max = Math.max(max, Integer.parseInt(s(x, "teacherCode").substring(1)));
			} catch (RuntimeException ignored) {
				// a code without a number
			}
		}
		return db.insert("teachers", o("teacherCode", "T" + (max + 1),
				"userId", s(u, "id"), "cityId", city, "districtId", "", "blockId", "", "lat", d(c, "lat"), "lon", d(c, "lon"), "sexId", "",
				"positionId", "", "universityId", "", "subjectIds", new JsonArray(), "serviceModeIds", new JsonArray(),
				"extendedPropertyIds", new JsonArray(), "recordName", s(u, "name"), "contact", s(u, "name"), "publicTitle", "",
				"shortTitle", "", "salary", "", "successCount", 0, "recentSuccessCount", 0, "viewedCount", 0, "photo", s(u, "photo"),
				"largePhoto", s(u, "photo"), "tags", new JsonArray(), "teachingAge", "", "reviewed", false, "radius", 5, "schedule",
				emptySchedule(), "comments", new JsonArray(), "lastLoginDate", "", "mobile", s(u, "username"), "phone", "", "qq", "",
				"weChat", ""));
	}

	static String emptySchedule() {
		StringBuilder sb = new StringBuilder();
		for (int k = 1; k <= 21; k++) {
			sb.append(k).append(",0;");
		}
		return sb.toString();
	}

	static JsonObject newSession(Req r, JsonObject u) {
		u.addProperty("lastLoginDate", now());
		return r.db.insert("sessions", o("sessionKey", randomHex(16), "userId", s(u, "id"), "deviceId", r.deviceId(), "created", now(),
				"live", true));
	}

	static void message(Db db, String userId, String title, String body, String type) {
		db.insert("messages", o("threadId", db.nextId("messages", "threadId"), "userId", userId, "title", title, "body", body,
				"businessTypeId", type, "pushedOn", now()));
	}

	static String roleName(Db db, int type) {
		StringBuilder sb = new StringBuilder();
		JsonObject names = db.settings().getAsJsonObject("userTypes");
		for (String bit : names.keySet()) {
			if ((type & Integer.parseInt(bit)) != 0) {
				sb.append(sb.length() == 0 ? "" : "/").append(s(names, bit));
			}
		}
		return sb.length() == 0 ? "用户" : sb.toString();
	}

	static String cityName(Db db, JsonObject u) {
		String c = s(u, "usercity");
		return c.isEmpty() ? db.name("cities", "cityId", s(u, "cityId"), "cityName") : c;
	}

	// ---- mobile check, SMS code ----

	private static Object mobileCheck(Req r) {
		boolean known = r.db.userByName(r.p("q")) != null;
		return ok("beUserMobile", known, "beUserName", known, "urlV", r.url("/ajax/smsverificationcode"), "urlJump", "");
	}

	private static Object smsCode(Req r) {
		String mobile = r.p("mobile");
		if (!isMobile(mobile)) {
			return fail("4", "请输入正确的手机号码", "intervalOfGetSmsVerificationCodeBySecond", 0);
		}
		String code = randomDigits(6);
		r.db.insert("smsCodes", o("mobile", mobile, "code", code, "type", r.p("smsVerificationCodeType"), "created",
				System.currentTimeMillis(), "used", false));
		return ok("resultDesc", "验证码已发送至" + maskMobile(mobile) + "，" + r.db.setting("smsValidMinutes") + "分钟内有效",
				"intervalOfGetSmsVerificationCodeBySecond", 60, "showDetails", false, "details", "", "actionText", "");
	}

	/** Uses up a live SMS code of the mobile whose md5 (or text) matches; true if one did. */
	static boolean useSmsCode(Db db, String mobile, String given) {
		long limit = System.currentTimeMillis() - 60_000L * i(db.settings(), "smsValidMinutes");
		for (JsonObject c : db.rows("smsCodes")) {
			if (s(c, "mobile").equals(mobile) && !b(c, "used") && c.get("created").getAsLong() >= limit
					&& (md5(s(c, "code")).equalsIgnoreCase(given) || s(c, "code").equals(given))) {
				c.addProperty("used", true);
				return true;
			}
		}
		return false;
	}

	// ---- login ----

	private static Object login(Req r) {
		Db db = r.db;
		String name = r.p("username"), password = r.p("password");
		JsonObject u = db.userByName(name);
		boolean good = u != null && !password.isEmpty() && s(u, "password").equalsIgnoreCase(password);
		if (!good && u != null && r.flag("MaybeLoginBySms")) {
			good = useSmsCode(db, name, password);
		}
		if (!good) {
			return fail("1", name.isEmpty() ? "请输入手机号" : "用户名或密码错误", "userCityName", "", "sessionKey", "", "userTypeId", "0");
		}
		JsonObject session = newSession(r, u);
		return ok("resultDesc", "登录成功", "userCityName", cityName(db, u), "sessionKey", s(session, "sessionKey"), "userTypeId",
				s(u, "userTypeId"));
	}

	// ---- WeChat and QQ login ----

	private static Object loginByWeChat(Req r) {
		return thirdPartyLogin(r, "wechatId", r.p("code"), "wechat");
	}

	private static Object loginByQQ(Req r) {
		return thirdPartyLogin(r, "qqId", r.p("accesstoken", "token"), "qq");
	}

	private static Object thirdPartyLogin(Req r, String field, String identity, String kind) {
		if (identity.isEmpty()) {
			return fail("4", "授权失败，请重试");
		}
		JsonObject u = null;
		for (JsonObject x : r.db.rows("users")) {
			if (!b(x, "closed") && s(x, field).equals(identity)) {
				u = x;
			}
		}
		if (u != null) {
			return ok("resultDesc", "登录成功", "hasInnerAccount", "true", "sessionKey", s(newSession(r, u), "sessionKey"), "userTypeId",
					s(u, "userTypeId"), "needContinueToRegister", false);
		}
		String jump = r.url("/m/Register?container=1&" + kind + "=" + URLEncoder.encode(identity, StandardCharsets.UTF_8));
		return ok("resultDesc", "该账号尚未注册，请先完成注册", "hasInnerAccount", "false", "needContinueToRegister", true, "jumpUrl", jump,
				"sessionKey", "", "userTypeId", "");
	}

	// ---- binding ----

	private static Object bind(Req r, String field, String identity, String label) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		if (identity.isEmpty()) {
			return fail("4", label + "授权失败，请重试");
		}
		for (JsonObject x : r.db.rows("users")) {
			if (x != r.user && !b(x, "closed") && s(x, field).equals(identity)) {
				return fail("4", "该" + label + "已绑定其他账号");
			}
		}
		r.user.addProperty(field, identity);
		r.user.addProperty(field + "BoundOn", now());
		return ok("resultDesc", label + "绑定成功");
	}

	private static Object thirdPartyInfo(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject out = ok();
		String wechat = s(r.user, "wechatId"), qq = s(r.user, "qqId");
		String photo = r.url(s(r.user, "photo"));
		if (!wechat.isEmpty()) {
			out.add("weChatUserInfo", o("nickname", "微信用户" + tail(wechat), "headImageUrl", photo, "figureurl", "", "headimgurl", photo));
		}
		if (!qq.isEmpty()) {
			out.add("qqUserInfo", o("nickname", "QQ用户" + tail(qq), "headImageUrl", photo, "figureurl", photo, "headimgurl", ""));
		}
		return out;
	}

	private static String tail(String id) {
		return id.length() > 4 ? id.substring(id.length() - 4) : id;
	}

	// ---- my ----

	private static Object me(Req r) {
		Db db = r.db;
		JsonObject u = r.user;
		if (u == null) {
			return fail("1", "登录已失效，请重新登录");
		}
		JsonObject t = db.teacherOf(u);
		String code = t == null ? "" : s(t, "teacherCode");
		int unpaid = db.where("bills", x -> s(x, "userId").equals(s(u, "id")) && !b(x, "paid")).size();
		int trying = code.isEmpty() ? 0 : db.where("traces", x -> s(x, "teacherCode").equals(code) && s(x, "statusId").equals("3")).size();
		int waiting = code.isEmpty() ? 0 : db.where("appointments", a -> s(a, "studentCode").isEmpty()
				&& s(a, "teacherCode").equals(code) && s(a, "statusId").equals("1")).size();
		int shows = db.where("shows", x -> s(x, "userId").equals(s(u, "id"))).size();
		boolean resume = t != null && (b(u, "resumeCompleted") || b(t, "reviewed"));
		return ok("userTypeId", s(u, "userTypeId"), "recommend", b(u, "recommend") ? "1" : "0", "userTypeDesc",
				roleName(db, i(u, "userTypeId")), "readbleUserName", s(u, "name").isEmpty() ? maskMobile(s(u, "username")) : s(u, "name"),
				"userName", s(u, "username"), "unpaidCount", String.valueOf(unpaid), "tryTeachingCount", String.valueOf(trying),
				"countOfNewAppointmentToTeacher", String.valueOf(waiting), "showCount", String.valueOf(shows), "thumbnailDownloadPath",
				r.url(s(u, "photo")), "resumeCompleted", resume ? "1" : "0", "resumeCompletedStatusName",
				t == null ? "" : b(t, "reviewed") ? "已审核" : resume ? "审核中" : "未完善", "sellerCode", s(u, "sellerCode"), "allowPush",
				b(u, "allowPush") ? "1" : "0", "supportPrepaid", b(u, "supportPrepaid"), "cityId", s(u, "cityId"), "userCityName",
				cityName(db, u));
	}

	private static Object logout(Req r) {
		if (r.user != null) {
			// End the caller's session that the app names, and those of this device (a login sends no deviceId).
			for (JsonObject s : r.db.rows("sessions")) {
				if (s(s, "userId").equals(r.uid())
						&& (s(s, "sessionKey").equals(r.p("sessionKey")) || s(s, "deviceId").equals(r.deviceId()))) {
					s.addProperty("live", false);
				}
			}
		}
		return ok("resultDesc", "已退出登录");
	}

	private static Object sessionKey(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject s = r.session != null ? r.session : newSession(r, r.user);
		String city = r.db.city(s(r.user, "cityId")) != null ? s(r.user, "cityId") : r.db.setting("defaultCityId");
		return ok("sessionKey", s(s, "sessionKey"), "cityId", Integer.parseInt(city));
	}

	private static Object uploadPhoto(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		Req.Part part = r.file("profile_picture");
		if (part == null) {
			return fail("4", "请选择要上传的照片");
		}
		if (!part.type.startsWith("image/") && !part.fileName.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
			return fail("4", "请上传图片文件");
		}
		String path = Media.store(r.db, part, "photo", "u" + r.uid());
		r.user.addProperty("photo", path);
		JsonObject t = r.db.teacherOf(r.user);
		if (t != null) {
			t.addProperty("photo", path);
			t.addProperty("largePhoto", path);
		}
		return ok("resultDesc", "头像上传成功");
	}

	private static Object close(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		r.user.addProperty("closed", true);
		for (JsonObject s : r.db.rows("sessions")) {
			if (s(s, "userId").equals(r.uid())) {
				s.addProperty("live", false);
			}
		}
		return ok("resultDesc", "账号已注销");
	}

	private static Object setBaseCity(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		String text = r.p("gpsCityName", "GPSCityName");
		if (text.isEmpty()) {
			return fail("4", "请选择城市");
		}
		JsonObject c = CatalogApi.recognise(r.db, text);
		r.user.addProperty("usercity", c == null ? text : s(c, "cityName"));
		if (c != null) {
			r.user.addProperty("cityId", s(c, "cityId"));
		}
		return ok("resultDesc", "所在城市已设置为" + s(r.user, "usercity"));
	}

	/** Plain text: the user's base city name (else the city recognised from the given text, else the default city). */
	private static Object baseCity(Req r) {
		if (r.user != null && !cityName(r.db, r.user).isEmpty()) {
			return cityName(r.db, r.user);
		}
		JsonObject c = CatalogApi.recognise(r.db, r.p("gpsCityName", "GPSCityName"));
		return s(c != null ? c : r.db.city(r.db.setting("defaultCityId")), "cityName");
	}

	// ---- marketing ----

	private static Object roleRefusal(Req r) {
		if (r.user == null) {
			return o("resultId", 1, "resultDesc", "请先登录");
		}
		if ((r.userType() & (4 | 256)) == 0) {
			return o("resultId", 2, "resultDesc", "您没有下载营销数据的权限");
		}
		return null;
	}

	private static Object marketing(Req r, boolean teachers) {
		Object refused = roleRefusal(r);
		if (refused != null) {
			return refused;
		}
		JsonObject partner = r.db.find("partners", "partnerId", r.p("partnerid"));
		if (partner == null || !md5(s(partner, "securityCode")).equalsIgnoreCase(r.p("securitykey"))) {
			return o("resultId", 4, "resultDesc", "合作伙伴编号或安全码错误");
		}
		int size = Math.max(1, r.n("pageSize", 10)), page = r.n("page", 1);
		List<JsonObject> all = r.db.rows(teachers ? "teachers" : "studentOrders");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject x : page(all, page, size)) {
			String location = r.db.name("districts", "districtId", s(x, "districtId"), "districtName") + TeacherApi.blockName(r.db, x);
			if (teachers) {
				Db.Blob photo = TeacherApi.hasPhoto(x) ? r.db.file(s(x, "photo")) : null;
				rows.add(o("teacherCode", s(x, "teacherCode"), "mobile", s(x, "mobile"), "phone", s(x, "phone"), "name",
						s(x, "recordName"), "location", location, "qq", s(x, "qq"), "weChat", s(x, "weChat"), "thumbnailDownloadPath",
						photo == null ? "" : r.url(s(x, "photo")), "photoMd5", photo == null ? "" : md5(photo.data)));
			} else {
				rows.add(o("mobile", s(x, "mobile"), "phone", s(x, "phone"), "name", s(x, "contact"), "location",
						location + " " + s(x, "addressForDetails"), "subjectName", StudentApi.subjectName(r.db, x), "qq", s(x, "qq"),
						"weChat", s(x, "weChat")));
			}
		}
		return o("resultId", 0, "resultDesc", "", "recordCount", rows.size(), "totalCount", all.size(), "list", rows);
	}

	private static Object marketingParents(Req r) {
		Object refused = roleRefusal(r);
		if (refused != null) {
			return refused;
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject p : page(r.db.rows("marketingParents"), r.n("page", 1), Math.max(1, r.n("count", 10)))) {
			rows.add(o("name", s(p, "name"), "mobileOne", s(p, "mobileOne"), "weChatNameOne", s(p, "weChatNameOne"), "mobileTwo",
					s(p, "mobileTwo"), "weChatNameTwo", s(p, "weChatNameTwo")));
		}
		return o("resultId", 0, "resultDesc", "", "recordCount", rows.size(), "totalCount", r.db.rows("marketingParents").size(), "list",
				rows);
	}

	// ---- messages, push, heartbeat, schedule ----

	private static Object messages(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录", "list", new JsonArray(), "totalCount", "0", "recordCount", "0");
		}
		List<JsonObject> mine = r.db.where("messages", m -> s(m, "userId").equals(r.uid()));
		mine.sort(Comparator.comparingInt((JsonObject m) -> -i(m, "threadId")));
		JsonObject types = r.db.settings().getAsJsonObject("messageTypes");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : page(mine, r.n("page", 1), i(r.db.settings(), "pageSize"))) {
			rows.add(o("threadId", s(m, "threadId"), "title", s(m, "title"), "body", s(m, "body"), "businessTypeId",
					s(m, "businessTypeId"), "businessTypeName", s(types, s(m, "businessTypeId")), "pushedOn", s(m, "pushedOn")));
		}
		return ok("list", rows, "totalCount", String.valueOf(mine.size()), "recordCount", String.valueOf(rows.size()));
	}

	private static Object pushBind(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		if (r.p("subcommand").equalsIgnoreCase("allowpush")) {
			boolean allow = r.p("allowpush").equals("1");
			r.user.addProperty("allowPush", allow);
			return ok("resultDesc", allow ? "已开启推送" : "已关闭推送");
		}
		String token = r.p("token");
		if (token.isEmpty()) {
			return fail("4", "推送标识为空");
		}
		r.user.addProperty("pushToken", token);
		r.user.addProperty("pushDeviceId", r.deviceId());
		return ok("resultDesc", "推送已绑定");
	}

	private static Object heartbeat(Req r) {
		JsonObject beat = r.db.find("heartbeats", "deviceId", r.deviceId());
		if (beat == null) {
			beat = r.db.insert("heartbeats", o("deviceId", r.deviceId()));
		}
		put(beat, "userId", r.uid(), "tag", r.p("tag"), "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
		return ok();
	}

	private static Object schedule(Req r) {
		Object t = StudentApi.teacherOrFail(r, "schedule", "");
		if (t instanceof JsonObject && ((JsonObject) t).has("resultId") && !s((JsonObject) t, "resultId").equals("3")) {
			return t;
		}
		JsonObject teacher = r.db.teacherOf(r.user);
		String schedule = s(teacher, "schedule");
		return ok("schedule", schedule.isEmpty() ? emptySchedule() : schedule);
	}

	private static Object setSchedule(Req r) {
		Object t = StudentApi.teacherOrFail(r);
		if (t instanceof JsonObject && ((JsonObject) t).has("resultId") && !s((JsonObject) t, "resultId").equals("3")) {
			return t;
		}
		String schedule = r.p("TeacherSchedule");
		if (!schedule.matches("(\\d{1,2},[01];){21}")) {
			return fail("4", "时间表格式不正确");
		}
		r.db.teacherOf(r.user).addProperty("schedule", schedule);
		return ok("resultDesc", "辅导时间已保存");
	}
}
