package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Student orders seen by teachers (list with tabs, new-order count, details), the teacher's try-teaching traces, and the
 * parent's own orders with their traces and comments.
 */
final class StudentApi {
	static final int FEED = 2;

	private StudentApi() {
	}

	static void register(Server s) {
		s.on("/http/studentlist", StudentApi::list);
		s.on("/http/studentlist", "newordercount", StudentApi::newOrderCount);
		s.on("/http/studentdetails", StudentApi::details);
		s.on("/http/my", "gettryteaching", StudentApi::tryTeaching);
		s.on("/http/my", "moidfystudentorderstatus", StudentApi::setStatus);
		s.on("/http/my", "myorderasstudent", StudentApi::myOrders);
		s.on("/http/my", "setstudentopinion", StudentApi::setOpinion);
	}

	static String statusName(Db db, JsonObject order) {
		return s(db.settings().getAsJsonObject("orderStatuses").getAsJsonObject(s(order, "statusId")), "name");
	}

	static String traceStatus(Db db, JsonObject trace) {
		return s(db.settings().getAsJsonObject("traceStatuses"), s(trace, "statusId"));
	}

	static String subjectName(Db db, JsonObject order) {
		return db.name("subjects", "subjectId", s(order, "subjectId"), "subjectName");
	}

	// ---- list ----

	private static Object list(Req r) {
		Db db = r.db;
		String city = r.cityId();
		JsonObject site = db.site(city);
		JsonObject teacher = (r.userType() & 2) != 0 ? db.teacherOf(r.user) : null;
		List<JsonObject> found = filter(r, teacher);
		found.sort(Comparator.comparingInt((JsonObject o) -> -i(o, "id")));
		int minId = r.n("minId", 0), maxId = 0, fresh = 0;
		for (JsonObject o : db.rows("studentOrders")) {
			if (s(o, "cityId").equals(city)) {
				maxId = Math.max(maxId, i(o, "id"));
			}
		}
		for (JsonObject o : found) {
			if (minId > 0 && i(o, "id") > minId) {
				fresh++;
			}
		}
		int page = r.n("page", 1);
		List<JsonObject> rows = new ArrayList<>();
		int feeds = 0;
		if (r.flag("InsertFeed") && teacher != null) {
			for (JsonObject f : db.rows("feeds")) {
				if (s(f, "cityId").equals(city)) {
					feeds++;
					if (page == 1) {
						rows.add(o("typeId", FEED, "studentCode", "", "subjectName", "", "blockName", "", "addressForList", "", "salary", "",
								"statusName", "", "publishDate", "", "beNewOrder", "0", "viewedCount", "", "appointmentCount", "",
								"otherRequirement", "", "feedTitle", s(f, "feedTitle"), "urlSubject", "", "statusBackgroudColor", ""));
					}
				}
			}
		}
		for (JsonObject o : page(found, page, i(db.settings(), "pageSize"))) {
			JsonObject status = db.settings().getAsJsonObject("orderStatuses").getAsJsonObject(s(o, "statusId"));
			JsonObject sub = db.find("subjects", "subjectId", s(o, "subjectId"));
			rows.add(o("typeId", 1, "studentCode", s(o, "studentCode"), "subjectName", s(sub, "subjectName"), "blockName",
					TeacherApi.blockName(db, o), "addressForList", s(o, "addressForList"), "salary", s(o, "salary"), "statusName",
					s(status, "name"), "publishDate", s(o, "publishDateTime").split(" ")[0], "beNewOrder",
					minId > 0 && i(o, "id") > minId ? "1" : "0", "viewedCount", s(o, "viewedCount"), "appointmentCount",
					s(o, "appointmentCount"), "otherRequirement", s(o, "otherRequirement"), "feedTitle", "", "urlSubject",
					r.url(s(sub, "urlSubject")), "statusBackgroudColor", s(status, "color")));
		}
		List<JsonObject> navs = new ArrayList<>();
		for (JsonElement e : site.getAsJsonArray("studentNavItems")) {
			JsonObject n = e.getAsJsonObject();
			navs.add(o("name", s(n, "name"), "query", s(n, "query"), "needLogin", b(n, "needLogin"), "isWebView", b(n, "isWebView"),
					"urlNearbyStudent", r.url(s(n, "urlNearbyStudent"))));
		}
		String tip = fresh > 0 ? "为您更新了" + fresh + "条新订单" : "共有" + found.size() + "条学员订单";
		return ok("teacherDataStatus", dataStatus(db, teacher), "listNavItem", navs, "recordCount", String.valueOf(found.size() + feeds),
				"newRecordCount", String.valueOf(fresh), "maxId", String.valueOf(maxId), "styleId", 1, "appAd",
				o("enable", false, "sspAppId", "", "sspAdUnitId", ""), "tip", tip, "list", rows, "shareTitle", s(site, "shareTitle"),
				"shareContent", s(site, "shareContent"), "shareTargetUrl", r.url(s(site, "shareTargetUrl")));
	}

	/** The city's orders after the request's filters: subject, status, the tab field, only-my-subjects, nearby. */
	private static List<JsonObject> filter(Req r, JsonObject teacher) {
		String city = r.cityId(), subject = r.id("subjectId"), status = r.id("statusId");
		boolean onlyMine = r.flag("showonlymy") && teacher != null, nearby = r.flag("nearby") && teacher != null && teacher.has("lat");
		return r.db.where("studentOrders", o -> s(o, "cityId").equals(city)
				&& (subject.isEmpty() || s(o, "subjectId").equals(subject))
				&& (status.isEmpty() || s(o, "statusId").equals(status))
				&& (!onlyMine || has(teacher.getAsJsonArray("subjectIds"), s(o, "subjectId")))
				&& (!nearby || km(d(teacher, "lat"), d(teacher, "lon"), d(o, "lat"), d(o, "lon")) <= Math.max(1, i(teacher, "radius"))));
	}

	private static JsonObject dataStatus(Db db, JsonObject teacher) {
		if (teacher == null) {
			return o("latlon", "", "radius", 0, "subjectFilled", false, "subjectFilledDesc", "");
		}
		JsonArray subjects = teacher.getAsJsonArray("subjectIds");
		boolean filled = subjects != null && subjects.size() > 0;
		return o("latlon", teacher.has("lat") ? s(teacher, "lat") + "," + s(teacher, "lon") : "", "radius", i(teacher, "radius"),
				"subjectFilled", filled, "subjectFilledDesc", filled ? "" : "请先在简历中填写辅导科目");
	}

	// ---- new order count ----

	private static Object newOrderCount(Req r) {
		String city = r.cityId();
		int minId = r.n("minId", 0), n = 0;
		if (minId > 0) {
			for (JsonObject o : r.db.rows("studentOrders")) {
				if (s(o, "cityId").equals(city) && i(o, "id") > minId) {
					n++;
				}
			}
		}
		return ok("newRecordCount", String.valueOf(n));
	}

	// ---- details ----

	private static Object details(Req r) {
		Db db = r.db;
		JsonObject o = db.order(r.id("studentcode"));
		JsonObject site = db.site(o == null ? r.cityId() : s(o, "cityId"));
		if (o == null) {
			return fail("4", "没有找到该学员订单", "servicePhone", s(site, "servicePhone"), "serviceMobile", s(site, "serviceMobile"),
					"shareTitle", s(site, "shareTitle"), "shareContent", s(site, "shareContent"), "shareTargetUrl",
					r.url(s(site, "shareTargetUrl")));
		}
		o.addProperty("viewedCount", i(o, "viewedCount") + 1);
		JsonObject sub = db.find("subjects", "subjectId", s(o, "subjectId"));
		String code = s(o, "studentCode");
		return ok("servicePhone", s(site, "servicePhone"), "serviceMobile", s(site, "serviceMobile"), "shareTitle",
				"学员订单：" + s(sub, "subjectName") + " " + TeacherApi.blockName(db, o), "shareContent",
				s(o, "grade") + s(sub, "subjectName") + "，" + s(o, "salary") + "，" + s(o, "otherRequirement"), "shareTargetUrl",
				r.url("/m/student/details?studentcode=" + code), "studentCode", code, "parentCode", s(o, "parentCode"), "statusName",
				statusName(db, o), "contact", s(o, "contact"), "addressForDetails", s(o, "addressForDetails"), "subjectName",
				s(sub, "subjectName"), "urlSubject", r.url(s(sub, "urlSubject")), "grade", s(o, "grade"), "salary", s(o, "salary"),
				"sex", s(o, "sex"), "teacherSex", s(o, "teacherSex"), "positionNames", s(o, "positionNames"), "publishDateTime",
				s(o, "publishDateTime"), "appointmentCount", s(o, "appointmentCount"), "viewedCount", s(o, "viewedCount"),
				"universityName", s(o, "universityName"), "majorName", s(o, "majorName"), "schedule", s(o, "schedule"), "frequency",
				s(o, "frequency"), "studentBase", s(o, "studentBase"), "purpose", s(o, "purpose"), "otherRequirement",
				s(o, "otherRequirement"), "customerName", s(o, "customerName"), "BLatLon",
				o.has("lat") ? s(o, "lat") + "," + s(o, "lon") : "");
	}

	// ---- try-teaching (teacher) ----

	/** The caller as a reviewed teacher, or the failure to send ("1" login, "2" not a teacher, "3" not reviewed). */
	static Object teacherOrFail(Req r, Object... always) {
		if (r.user == null) {
			return fail("1", "请先登录", always);
		}
		JsonObject t = r.db.teacherOf(r.user);
		if ((r.userType() & 2) == 0 || t == null) {
			return fail("2", "您还不是教员", always);
		}
		if (!b(t, "reviewed")) {
			return fail("3", "您的简历正在审核中，审核通过后才能使用此功能", always);
		}
		return t;
	}

	private static Object tryTeaching(Req r) {
		Object t = teacherOrFail(r, "totalCount", "0", "recordCount", "0", "list", new JsonArray());
		if (!(t instanceof JsonObject) || ((JsonObject) t).has("resultId")) {
			return t;
		}
		String code = s((JsonObject) t, "teacherCode");
		List<JsonObject> traces = r.db.where("traces", x -> s(x, "teacherCode").equalsIgnoreCase(code) && s(x, "statusId").equals("3"));
		traces.sort(Comparator.comparingInt((JsonObject x) -> -i(x, "threadId")));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject x : page(traces, r.n("page", 1), i(r.db.settings(), "pageSize"))) {
			JsonObject o = r.db.order(s(x, "studentCode"));
			rows.add(o("threadId", s(x, "threadId"), "studentCode", s(x, "studentCode"), "contact", s(o, "contact"), "subjectName",
					o == null ? "" : subjectName(r.db, o), "blockName", o == null ? "" : TeacherApi.blockName(r.db, o), "phone",
					s(o, "phone"), "mobile", s(o, "mobile")));
		}
		return ok("totalCount", String.valueOf(traces.size()), "recordCount", String.valueOf(rows.size()), "list", rows);
	}

	private static Object setStatus(Req r) {
		Object t = teacherOrFail(r);
		if (!(t instanceof JsonObject) || ((JsonObject) t).has("resultId")) {
			return t;
		}
		String code = s((JsonObject) t, "teacherCode"), student = r.id("studentcode"), status = r.id("studentstatusid");
		if (!r.db.settings().getAsJsonObject("orderStatuses").has(status)) {
			return fail("4", "状态无效");
		}
		List<JsonObject> mine = r.db.where("traces", x -> s(x, "teacherCode").equalsIgnoreCase(code)
				&& s(x, "studentCode").equalsIgnoreCase(student));
		JsonObject order = r.db.order(student);
		if (mine.isEmpty() || order == null) {
			return fail("4", "没有找到该试课记录");
		}
		for (JsonObject x : mine) {
			x.addProperty("statusId", status);
		}
		order.addProperty("statusId", status);
		return ok("resultDesc", "已更新为：" + statusName(r.db, order));
	}

	// ---- the parent's orders ----

	private static Object myOrders(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录", "listOrder", new JsonArray(), "totalCount", "0", "recordCount", "0", "listTrace", new JsonArray());
		}
		List<JsonObject> orders = db.where("studentOrders", o -> s(o, "ownerUserId").equals(r.uid()));
		orders.sort(Comparator.comparingInt((JsonObject o) -> -i(o, "id")));
		List<JsonObject> listOrder = new ArrayList<>(), listTrace = new ArrayList<>();
		int max = i(db.settings(), "commentMaxLen");
		for (JsonObject o : page(orders, r.n("page", 1), i(db.settings(), "pageSize"))) {
			listOrder.add(o("threadId", s(o, "id"), "studentCode", s(o, "studentCode"), "statusName", statusName(db, o), "subjectName",
					subjectName(db, o), "createdOn", s(o, "publishDateTime")));
			for (JsonObject x : db.rows("traces")) {
				if (s(x, "studentCode").equalsIgnoreCase(s(o, "studentCode"))) {
					JsonObject t = db.teacher(s(x, "teacherCode"));
					listTrace.add(o("threadId", s(x, "threadId"), "studentCode", s(x, "studentCode"), "statusName", traceStatus(db, x),
							"teacherName", t == null ? "" : s(t, "contact"), "teacherCode", s(x, "teacherCode"), "createdOn",
							s(x, "createdOn"), "comment", s(x, "comment"), "commentMaxLen", String.valueOf(max), "canSetComment",
							canComment(x) ? "1" : "0"));
				}
			}
		}
		return ok("listOrder", listOrder, "totalCount", String.valueOf(orders.size()), "recordCount", String.valueOf(listOrder.size()),
				"listTrace", listTrace);
	}

	private static boolean canComment(JsonObject trace) {
		return s(trace, "statusId").equals("3") || s(trace, "statusId").equals("11");
	}

	private static Object setOpinion(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject x = db.find("traces", "threadId", r.p("pthreadid"));
		JsonObject o = x == null ? null : db.order(s(x, "studentCode"));
		if (o == null || !s(o, "ownerUserId").equals(r.uid())) {
			return fail("4", "没有找到该记录");
		}
		String text = r.p("pStudentOpinion");
		int max = i(db.settings(), "commentMaxLen");
		if (text.isEmpty()) {
			return fail("4", "请填写评价内容");
		}
		if (text.codePointCount(0, text.length()) > max) {
			return fail("4", "评价不能超过" + max + "个字");
		}
		if (!canComment(x)) {
			return fail("4", "试课后才能评价");
		}
		x.addProperty("comment", text);
		return ok("resultDesc", "评价已保存");
	}
}
