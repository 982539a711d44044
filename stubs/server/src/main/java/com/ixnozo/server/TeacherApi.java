package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Teachers: list with filters and orders, details (profile + comments + shows), favourites, search and its history,
 * appointments (parent books a teacher, with a voice file; teacher books a student) and the teacher's appointment list.
 */
final class TeacherApi {
	private TeacherApi() {
	}

	static void register(Server s) {
		s.on("/http/teacherlist", TeacherApi::list);
		s.on("/http/teacherdetails", TeacherApi::details);
		s.on("/http/favorite", "do", TeacherApi::favoriteDo);
		s.on("/http/favorite", "cancel", TeacherApi::favoriteCancel);
		s.on("/http/my", "getfavoritelist", TeacherApi::favoriteList);
		s.on("/http/search", TeacherApi::search);
		s.on("/http/my", "1", "1", TeacherApi::historyAdd);
		s.on("/http/my", "1", "2", TeacherApi::historyDelete);
		s.on("/http/my", "1", "4", TeacherApi::historyList);
		s.on("/http/makeanappointmentwithteacher", TeacherApi::appointment);
		s.on("/http/makeanappointmentwithstudent", TeacherApi::bookStudent);
		s.on("/http/my", "appointmentlisttoteacher", TeacherApi::appointmentList);
	}

	// ---- views of a teacher ----

	static String defaultPhoto(Req r, JsonObject t) {
		return r.url("2".equals(s(t, "sexId")) ? "/img/default_female.png" : "/img/default_male.png");
	}

	static String sexName(JsonObject t) {
		return "2".equals(s(t, "sexId")) ? "女" : "1".equals(s(t, "sexId")) ? "男" : "";
	}

	static String blockName(Db db, JsonObject row) {
		return db.name("blocks", "blockId", s(row, "blockId"), "blockName");
	}

	static JsonArray tags(JsonObject t) {
		JsonArray out = new JsonArray();
		if (t.has("tags")) {
			for (JsonElement e : t.getAsJsonArray("tags")) {
				out.add(o("tagId", i(e.getAsJsonObject(), "tagId"), "tagName", s(e.getAsJsonObject(), "tagName")));
			}
		}
		return out;
	}

	static String tagNames(JsonObject t) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : tags(t)) {
			sb.append(sb.length() == 0 ? "" : " ").append(s(e.getAsJsonObject(), "tagName"));
		}
		return sb.toString();
	}

	static boolean hasPhoto(JsonObject t) {
		return !s(t, "photo").isEmpty();
	}

	static JsonObject listRow(Req r, JsonObject t, String distance) {
		Db db = r.db;
		String photo = hasPhoto(t) ? r.url(s(t, "photo")) : defaultPhoto(r, t);
		return o("teacherCode", s(t, "teacherCode"), "successCount", s(t, "successCount"), "recentSuccessCount",
				s(t, "recentSuccessCount"), "sexId", s(t, "sexId"), "sexName", sexName(t), "universityName",
				db.name("universities", "universityId", s(t, "universityId"), "universityName"), "subjectName", db.subjectNames(t),
				"publicTitle", s(t, "publicTitle"), "fastBlockName", blockName(db, t), "distance", distance, "salary", s(t, "salary"),
				"positionName", db.name("positions", "positionId", s(t, "positionId"), "positionName"), "hasPhoto",
				hasPhoto(t) ? "1" : "0", "urlOfPhoto", photo, "urlOfDefaultPhoto", defaultPhoto(r, t), "listTag", tags(t));
	}

	// ---- list ----

	private static Object list(Req r) {
		Db db = r.db;
		String city = r.cityId(), subject = r.id("subjectId"), sex = r.id("sexId"), position = r.id("positionId");
		String district = r.id("districtId"), block = r.id("blockId"), university = r.id("universityId");
		String mode = r.id("serviceModeId"), ext = r.id("extendedTechnologyProperty"), keyword = r.p("keyword");
		String name = r.p("teacherName"), mobile = r.p("teacherMobile");
		double lat = parse(r.p("lat")), lon = parse(r.p("lon"));
		boolean located = !Double.isNaN(lat) && !Double.isNaN(lon) && !(lat == 0 && lon == 0);
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject t : db.rows("teachers")) {
			if (!b(t, "reviewed") || !s(t, "cityId").equals(city)) continue;
			if (!subject.isEmpty() && !has(t.getAsJsonArray("subjectIds"), subject)) continue;
			if (!sex.isEmpty() && !s(t, "sexId").equals(sex)) continue;
			if (!position.isEmpty() && !s(t, "positionId").equals(position)) continue;
			if (!district.isEmpty() && !s(t, "districtId").equals(district)) continue;
			if (!block.isEmpty() && !s(t, "blockId").equals(block)) continue;
			if (!university.isEmpty() && !s(t, "universityId").equals(university)) continue;
			if (!mode.isEmpty() && !has(t.getAsJsonArray("serviceModeIds"), mode)) continue;
			if (!ext.isEmpty() && !has(t.getAsJsonArray("extendedPropertyIds"), ext)) continue;
			if (!name.isEmpty() && !s(t, "recordName").contains(name) && !s(t, "contact").contains(name)) continue;
			if (!mobile.isEmpty() && !s(t, "mobile").equals(mobile)) continue;
			if (!keyword.isEmpty() && !matches(db, t, keyword)) continue;
			found.add(t);
		}
		int orderBy = r.n("orderby", 9);
		if (orderBy == 5 && located) {
			found.sort(Comparator.comparingDouble(t -> km(lat, lon, d(t, "lat"), d(t, "lon"))));
		} else if (orderBy == 3) {
			found.sort(Comparator.comparingInt((JsonObject t) -> -i(t, "successCount")));
		} else {
			found.sort(Comparator.comparingInt((JsonObject t) -> -i(t, "recentSuccessCount")).thenComparingInt(t -> -i(t, "successCount")));
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject t : page(found, r.n("page", 1), r.n("pageSize", i(db.settings(), "pageSize")))) {
			String distance = located ? String.format(Locale.ROOT, "%.1fkm", km(lat, lon, d(t, "lat"), d(t, "lon"))) : "";
			rows.add(listRow(r, t, distance));
		}
		return ok("recordCount", String.valueOf(found.size()), "list", rows);
	}

	static double parse(String v) {
		try {
			return v.isEmpty() ? Double.NaN : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static boolean matches(Db db, JsonObject t, String k) {
		k = k.toLowerCase(Locale.ROOT);
		for (String v : new String[]{s(t, "recordName"), s(t, "contact"), s(t, "publicTitle"), db.subjectNames(t), s(t, "teacherCode"),
				db.name("universities", "universityId", s(t, "universityId"), "universityName"),
				db.name("districts", "districtId", s(t, "districtId"), "districtName"), blockName(db, t)}) {
			if (v.toLowerCase(Locale.ROOT).contains(k)) {
				return true;
			}
		}
		return false;
	}

	// ---- details: one reply carrying profile, comments and shows ----

	private static Object details(Req r) {
		Db db = r.db;
		JsonObject t = db.teacher(r.id("teacherCode"));
		JsonObject site = db.site(t == null ? r.cityId() : s(t, "cityId"));
		Object[] share = CatalogApi.share(r, site);
		if (t == null) {
			return put(put(fail("4", "没有找到该教员"), share), "servicePhone", s(site, "servicePhone"), "serviceMobile",
					s(site, "serviceMobile"), "contact", "", "fastBlockName", "", "favoriteExists", "0", "hasPhoto", "0",
					"urlOfDefaultPhoto", r.url("/img/default_male.png"), "listTag", new JsonArray(), "listComment", new JsonArray(),
					"listShow", new JsonArray());
		}
		String code = s(t, "teacherCode");
		if (!r.p("command").equals("2") && !r.p("command").equals("4")) { // the comments and shows tabs are the same visit
			t.addProperty("viewedCount", i(t, "viewedCount") + 1);
		}
		boolean favourite = r.user != null && !db.where("favorites", f -> s(f, "userId").equals(r.uid())
				&& s(f, "teacherCode").equalsIgnoreCase(code)).isEmpty();
		String blatlon = t.has("lat") && t.has("lon") ? s(t, "lat") + "," + s(t, "lon") : "";
		JsonObject out = ok("teacherCode", code, "successCount", s(t, "successCount"), "positionName",
				db.name("positions", "positionId", s(t, "positionId"), "positionName"), "contact", s(t, "contact"), "fastBlockName",
				blockName(db, t), "subjectName", db.subjectNames(t), "salary", s(t, "salary"), "SelfEvaluation", s(t, "SelfEvaluation"),
				"teachingAge", s(t, "teachingAge"), "teachingStyle", s(t, "teachingStyle"), "teachingLanguages",
				s(t, "teachingLanguages"), "serviceMode", db.names(t.getAsJsonArray("serviceModeIds"), "serviceModes", "id", "name"),
				"tagNames", tagNames(t), "sex", sexName(t), "lastLoginDate", s(t, "lastLoginDate"), "viewedCount",
				s(t, "viewedCount"), "birthYear", s(t, "birthYear"), "universityName",
				db.name("universities", "universityId", s(t, "universityId"), "universityName"), "recordName", s(t, "recordName"),
				"speciality", s(t, "speciality"), "birthPlace", s(t, "birthPlace"), "seniorSchoolName", s(t, "seniorSchoolName"),
				"listTag", tags(t), "BLatLon", blatlon, "hasPhoto", hasPhoto(t) ? "1" : "0", "urlOfPhoto",
				hasPhoto(t) ? r.url(s(t, "photo")) : defaultPhoto(r, t), "urlOfLargePhoto",
				hasPhoto(t) ? r.url(s(t, "largePhoto").isEmpty() ? s(t, "photo") : s(t, "largePhoto")) : defaultPhoto(r, t),
				"urlOfDefaultPhoto", defaultPhoto(r, t), "favoriteExists", favourite ? "1" : "0", "servicePhone",
				s(site, "servicePhone"), "serviceMobile", s(site, "serviceMobile"), "canViewContactInfo", r.isAdmin());
		put(out, share);
		put(out, "shareTitle", s(t, "contact") + "：" + s(t, "publicTitle"), "shareContent",
				db.subjectNames(t) + " " + s(t, "salary") + " " + s(site, "shareContent"), "shareTargetUrl",
				r.url("/m/teacher/details?teachercode=" + code));
		put(out, "listComment", comments(db, t), "listShow", showsOf(r, code));
		return out;
	}

	/** The teacher's comments: the seeded ones and those students left on their traces. */
	static List<JsonObject> comments(Db db, JsonObject t) {
		List<JsonObject> out = new ArrayList<>();
		if (t.has("comments")) {
			for (JsonElement e : t.getAsJsonArray("comments")) {
				JsonObject c = e.getAsJsonObject();
				out.add(o("id", s(c, "id"), "subjectName", s(c, "subjectName"), "blockName", s(c, "blockName"), "comment",
						s(c, "comment"), "matchTime", s(c, "matchTime")));
			}
		}
		for (JsonObject tr : db.rows("traces")) {
			if (s(tr, "teacherCode").equalsIgnoreCase(s(t, "teacherCode")) && !s(tr, "comment").isEmpty()) {
				JsonObject order = db.order(s(tr, "studentCode"));
				out.add(o("id", "t" + s(tr, "threadId"), "subjectName",
						order == null ? "" : db.name("subjects", "subjectId", s(order, "subjectId"), "subjectName"), "blockName",
						order == null ? "" : blockName(db, order), "comment", s(tr, "comment"), "matchTime",
						s(tr, "createdOn").split(" ")[0]));
			}
		}
		return out;
	}

	/** urlThumbnail for TeacherDetailsShowFragment, thumbPath for the old ShowFragment. */
	static List<JsonObject> showsOf(Req r, String code) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject sh : r.db.rows("shows")) {
			if (s(sh, "teacherCode").equalsIgnoreCase(code) && s(sh, "status").equals("已发布")) {
				out.add(0, o("id", s(sh, "id"), "mediumTypeId", s(sh, "mediumTypeId"), "description", s(sh, "description"), "publishedOn",
						s(sh, "publishedOn"), "urlThumbnail", r.url(i(sh, "mediumTypeId") == 3 ? s(sh, "thumbPathWithPlay")
								: s(sh, "thumbPath")), "thumbPath", r.url(s(sh, "thumbPath")), "url", ShowApi.pageUrl(r, sh)));
			}
		}
		return out;
	}

	// ---- favourites ----

	private static Object favoriteDo(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject t = r.db.teacher(r.id("TeacherCode"));
		if (t == null) {
			return fail("4", "没有找到该教员");
		}
		String code = s(t, "teacherCode");
		if (r.db.where("favorites", f -> s(f, "userId").equals(r.uid()) && s(f, "teacherCode").equalsIgnoreCase(code)).isEmpty()) {
			r.db.insert("favorites", o("threadId", r.db.nextId("favorites", "threadId"), "userId", r.uid(), "teacherCode", code,
					"createdOn", now()));
		}
		return ok("resultDesc", "收藏成功");
	}

	private static Object favoriteCancel(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		String code = r.id("TeacherCode");
		List<JsonObject> mine = r.db.where("favorites", f -> s(f, "userId").equals(r.uid()) && s(f, "teacherCode").equalsIgnoreCase(code));
		if (mine.isEmpty()) {
			return fail("4", "该教员不在您的收藏中");
		}
		for (JsonObject f : mine) {
			r.db.delete("favorites", f);
		}
		return ok("resultDesc", "已取消收藏");
	}

	private static Object favoriteList(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录", "list", new JsonArray(), "totalCount", "0", "recordCount", "0");
		}
		List<JsonObject> mine = r.db.where("favorites", f -> s(f, "userId").equals(r.uid()));
		mine.sort(Comparator.comparingInt((JsonObject f) -> -i(f, "threadId")));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject f : page(mine, r.n("page", 1), i(r.db.settings(), "pageSize"))) {
			JsonObject t = r.db.teacher(s(f, "teacherCode"));
			rows.add(o("threadId", s(f, "threadId"), "teacherCode", s(f, "teacherCode"), "teacherName",
					t == null ? "" : s(t, "contact"), "createdOn", s(f, "createdOn")));
		}
		return ok("list", rows, "totalCount", String.valueOf(mine.size()), "recordCount", String.valueOf(rows.size()));
	}

	// ---- search, history ----

	private static String cond(String subjectId, String districtId, String blockId, String universityId, String positionId,
			String teacherCode, String studentCode, String teacherName, String teacherMobile) {
		return o("subjectId", subjectId, "districtId", districtId, "fastBlockId", blockId, "universityId", universityId, "positionId",
				positionId, "teacherCode", teacherCode, "studentCode", studentCode, "teacherName", teacherName, "teacherMobile",
				teacherMobile).toString();
	}

	private static JsonObject hit(int type, String name, String cond, String desc) {
		return o("type", type, "name", name, "cond", cond, "desc", desc);
	}

	private static Object search(Req r) {
		Db db = r.db;
		String k = r.p("keyword"), city = r.cityId();
		List<JsonObject> list = new ArrayList<>();
		if (k.isEmpty()) {
			return ok("list", list);
		}
		String lk = k.toLowerCase(Locale.ROOT);
		for (JsonObject sub : db.rows("subjects")) {
			if (s(sub, "subjectName").contains(k)) {
				list.add(hit(1, s(sub, "subjectName"), cond(s(sub, "subjectId"), "0", "0", "0", "0", "", "", "", ""), "科目"));
			}
		}
		for (JsonObject u : db.rows("universities")) {
			if (s(u, "cityId").equals(city) && s(u, "universityName").contains(k)) {
				list.add(hit(1, s(u, "universityName"), cond("0", "0", "0", s(u, "universityId"), "0", "", "", "", ""), "大学"));
			}
		}
		for (JsonObject p : db.rows("positions")) {
			if (s(p, "positionName").contains(k)) {
				list.add(hit(1, s(p, "positionName"), cond("0", "0", "0", "0", s(p, "positionId"), "", "", "", ""), "身份"));
			}
		}
		for (JsonObject d : db.rows("districts")) {
			if (!s(d, "cityId").equals(city)) continue;
			if (s(d, "districtName").contains(k)) {
				list.add(hit(1, s(d, "districtName"), cond("0", s(d, "districtId"), "0", "0", "0", "", "", "", ""), "区域"));
			}
			for (JsonObject b : db.rows("blocks")) {
				if (s(b, "districtId").equals(s(d, "districtId")) && s(b, "blockName").contains(k)) {
					list.add(hit(1, s(b, "blockName"), cond("0", s(d, "districtId"), s(b, "blockId"), "0", "0", "", "", "", ""),
							s(d, "districtName")));
				}
			}
		}
		for (JsonObject t : db.rows("teachers")) {
			if (!b(t, "reviewed") || !s(t, "cityId").equals(city)) continue;
			if (s(t, "teacherCode").equalsIgnoreCase(k) || s(t, "recordName").toLowerCase(Locale.ROOT).contains(lk)
					|| s(t, "contact").toLowerCase(Locale.ROOT).contains(lk)) {
				list.add(hit(2, s(t, "contact") + "（" + s(t, "teacherCode") + "）",
						cond("0", "0", "0", "0", "0", s(t, "teacherCode"), "", "", ""), db.subjectNames(t)));
			}
			if (isMobile(k) && s(t, "mobile").equals(k)) {
				list.add(hit(1, k, cond("0", "0", "0", "0", "0", "", "", "", k), "按手机号找老师"));
			}
		}
		for (JsonObject order : db.rows("studentOrders")) {
			if (s(order, "studentCode").equalsIgnoreCase(k)) {
				list.add(hit(4, s(order, "studentCode") + " " + db.name("subjects", "subjectId", s(order, "subjectId"), "subjectName"),
						cond("0", "0", "0", "0", "0", "", s(order, "studentCode"), "", ""), "学员订单"));
			}
		}
		list.add(hit(1, k, cond("0", "0", "0", "0", "0", "", "", "", ""), "搜索全部相关老师"));
		return ok("list", list.size() > 20 ? list.subList(list.size() - 20, list.size()) : list);
	}

	private static List<JsonObject> history(Req r) {
		List<JsonObject> mine = r.db.where("searchHistory", h -> r.user != null ? s(h, "userId").equals(r.uid())
				: !r.deviceId().isEmpty() && s(h, "userId").isEmpty() && s(h, "deviceId").equals(r.deviceId()));
		mine.sort(Comparator.comparingInt((JsonObject h) -> -i(h, "threadId")));
		return mine;
	}

	private static Object historyList(Req r) {
		if (r.user == null && r.deviceId().isEmpty()) {
			return ok("list", new JsonArray());
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject h : page(history(r), 1, 20)) {
			rows.add(o("threadId", s(h, "threadId"), "term", s(h, "term")));
		}
		return ok("list", rows);
	}

	private static Object historyAdd(Req r) {
		String term = r.p("keyword");
		if (term.isEmpty() || (r.user == null && r.deviceId().isEmpty())) {
			return fail("4", "关键词为空");
		}
		for (JsonObject h : history(r)) {
			if (s(h, "term").equals(term)) {
				r.db.delete("searchHistory", h);
			}
		}
		r.db.insert("searchHistory", o("threadId", r.db.nextId("searchHistory", "threadId"), "userId", r.uid(), "deviceId",
				r.user == null ? r.deviceId() : "", "term", term, "created", now()));
		return historyList(r);
	}

	private static Object historyDelete(Req r) {
		String id = r.p("id");
		for (JsonObject h : history(r)) {
			if (s(h, "threadId").equals(id)) {
				r.db.delete("searchHistory", h);
			}
		}
		return historyList(r);
	}

	// ---- appointment with a teacher (and a teacher booking a student) ----

	private static Object appointment(Req r) {
		if (!r.id("studentCode").isEmpty()) {
			return bookStudent(r);
		}
		Db db = r.db;
		String code = r.id("code"), phone = r.p("phone"), contact = r.p("contact");
		if (phone.isEmpty() || contact.isEmpty()) {
			return fail("4", phone.isEmpty() ? "请填写联系电话" : "请填写您的称呼", "autoRegisterId", "0");
		}
		JsonObject t = code.isEmpty() ? null : db.teacher(code);
		if (!code.isEmpty() && t == null) {
			return fail("4", "没有找到该教员", "autoRegisterId", "0");
		}
		JsonObject caller = r.user;
		String plain = "";
		boolean registered = false;
		if (caller == null && isMobile(phone) && db.where("users", u -> s(u, "username").equals(phone)).isEmpty()) {
			plain = randomDigits(6);
			caller = AccountApi.newUser(db, phone, md5(plain), 1, contact, r.cityId());
			registered = true;
		}
		int id = db.nextId("appointments", "threadId");
		String voice = "";
		Req.Part part = r.file("");
		if (part == null) {
			part = r.anyFile();
		}
		if (part != null) {
			voice = Media.store(db, part, "voice", "a" + id);
		}
		String terminate = r.id("terminateType", "terminateTypeId");
		db.insert("appointments", o("threadId", id, "teacherCode", t == null ? "" : s(t, "teacherCode"), "studentCode", "",
				"callerUserId", caller == null ? "" : s(caller, "id"), "contact", contact, "phone", phone, "mobile",
				caller == null ? (isMobile(phone) ? phone : "") : s(caller, "username"), "message", r.p("message"), "mobileIsWeChat",
				r.p("MobileIsWeChat").equals("1") ? "1" : "0", "voice", voice, "terminateTypeId", terminate.isEmpty() ? "4" : terminate,
				"statusId", "1", "createdOn", now()));
		if (t != null && !s(t, "userId").isEmpty()) {
			AccountApi.message(db, s(t, "userId"), "新的预约", contact + "（" + phone + "）预约了您，请尽快联系。", "1");
		}
		String done = t == null ? "预约已提交，客服会尽快为您安排合适的老师。" : "预约已提交，" + s(t, "contact") + "会尽快与您联系。";
		if (registered) {
			return ok("resultDesc", done, "autoRegisterId", "1", "userTypeId", s(caller, "userTypeId"), "username",
					s(caller, "username"), "password", plain, "autoRegisterDesc",
					done + "已为您自动注册账号：" + s(caller, "username") + "，密码：" + plain + "。");
		}
		return ok("resultDesc", done, "autoRegisterId", "0");
	}

	/** A teacher books a student order (code or studentCode = the order): stored for that order and its owner. */
	private static Object bookStudent(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录", "autoRegisterId", "0");
		}
		JsonObject t = db.teacherOf(r.user);
		if ((r.userType() & 2) == 0 || t == null) {
			return fail("2", "只有教员才能预约学员", "autoRegisterId", "0");
		}
		if (!b(t, "reviewed")) {
			return fail("3", "您的简历尚未通过审核，暂不能预约学员", "autoRegisterId", "0");
		}
		JsonObject order = db.order(r.id("studentCode", "code"));
		if (order == null) {
			return fail("4", "没有找到该学员订单", "autoRegisterId", "0");
		}
		String phone = r.p("phone"), contact = r.p("contact");
		if (phone.isEmpty() || contact.isEmpty()) {
			return fail("4", phone.isEmpty() ? "请填写联系电话" : "请填写您的称呼", "autoRegisterId", "0");
		}
		String studentCode = s(order, "studentCode"), code = s(t, "teacherCode");
		String terminate = r.id("terminateType", "terminateTypeId");
		db.insert("appointments", o("threadId", db.nextId("appointments", "threadId"), "teacherCode", code, "studentCode", studentCode,
				"callerUserId", r.uid(), "contact", contact, "phone", phone, "mobile", s(r.user, "username"), "message",
				r.p("message"), "mobileIsWeChat", r.p("MobileIsWeChat").equals("1") ? "1" : "0", "voice", "", "terminateTypeId",
				terminate.isEmpty() ? "4" : terminate, "statusId", "1", "createdOn", now()));
		order.addProperty("appointmentCount", i(order, "appointmentCount") + 1);
		if (db.where("traces", x -> s(x, "studentCode").equals(studentCode) && s(x, "teacherCode").equals(code)).isEmpty()) {
			db.insert("traces", o("threadId", db.nextId("traces", "threadId"), "studentCode", studentCode, "teacherCode", code,
					"statusId", "1", "createdOn", now(), "comment", ""));
		}
		if (!s(order, "ownerUserId").isEmpty()) {
			AccountApi.message(db, s(order, "ownerUserId"), "教员预约", s(t, "contact") + "预约了您的订单" + studentCode + "，电话：" + phone,
					"1");
		}
		return ok("resultDesc", "预约已提交，请等待学员联系", "autoRegisterId", "0");
	}

	// ---- appointments to the teacher ----

	private static Object appointmentList(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录", "list", new JsonArray(), "totalCount", "0", "recordCount", "0");
		}
		JsonObject me = r.db.teacherOf(r.user);
		String code = me == null ? "" : s(me, "teacherCode"), status = r.id("StatusId");
		boolean admin = r.isAdmin();
		List<JsonObject> found = r.db.where("appointments", a -> s(a, "studentCode").isEmpty()
				&& (admin || (!code.isEmpty() && s(a, "teacherCode").equalsIgnoreCase(code)))
				&& (status.isEmpty() || s(a, "statusId").equals(status)));
		found.sort(Comparator.comparingInt((JsonObject a) -> -i(a, "threadId")));
		List<JsonObject> rows = new ArrayList<>();
		JsonObject types = r.db.settings().getAsJsonObject("terminateTypes");
		for (JsonObject a : page(found, r.n("page", 1), i(r.db.settings(), "pageSize"))) {
			JsonObject t = r.db.teacher(s(a, "teacherCode"));
			rows.add(o("threadId", s(a, "threadId"), "contact", s(a, "contact"), "mobile", s(a, "mobile"), "phone", s(a, "phone"),
					"teacherName", t == null ? "" : s(t, "contact"), "teacherCode", s(a, "teacherCode"), "message", s(a, "message"),
					"terminateType", s(types, s(a, "terminateTypeId")), "terminateTypeId", s(a, "terminateTypeId"), "createdOn",
					s(a, "createdOn")));
		}
		return ok("list", rows, "totalCount", String.valueOf(found.size()), "recordCount", String.valueOf(rows.size()));
	}
}
