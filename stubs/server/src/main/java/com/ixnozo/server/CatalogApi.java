package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Home page, cities, the filter pick lists, version, about, feedback and contact. */
final class CatalogApi {
	static final String NO_PREFERENCE = "不限";

	private CatalogApi() {
	}

	static void register(Server s) {
		s.on("/http/home", CatalogApi::home);
		s.on("/http/citylist", CatalogApi::cityList);
		s.on("/http/citylist", "autocomplete", CatalogApi::cityAutocomplete);
		s.on("/http/citylist", "gps", CatalogApi::cityGps);
		s.on("/http/districtlist", CatalogApi::districts);
		s.on("/http/blocklist", CatalogApi::blocks);
		s.on("/http/positionlist", CatalogApi::positions);
		s.on("/http/subjectcategory", CatalogApi::categories);
		s.on("/http/subjectlist", CatalogApi::subjects);
		s.on("/http/localuniversitylist", CatalogApi::universities);
		s.on("/http/extendedproperty", CatalogApi::extendedProperties);
		s.on("/http/sellerorderbylist", r -> arr(r.db.rows("sortOptions")));
		s.on("/http/version", CatalogApi::version);
		s.on("/http/about", r -> {
			JsonObject a = r.db.obj("about");
			return ok("summary", s(a, "summary"), "homepage", r.url(s(a, "homepage")));
		});
		s.on("/http/feedback", CatalogApi::feedback);
		s.on("/http/contactus", CatalogApi::contact);
	}

	// ---- cities ----

	/** The city whose name occurs in a located place text ("北京市海淀区…"), or null. */
	static JsonObject recognise(Db db, String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		for (JsonObject c : db.rows("cities")) {
			if (text.contains(s(c, "cityName"))) {
				return c;
			}
		}
		return null;
	}

	static JsonObject cityRow(Req r, JsonObject c) {
		return o("cityId", s(c, "cityId"), "cityName", s(c, "cityName"), "siteName", s(c, "siteName"), "registerUrl",
				r.url(s(c, "registerUrl")), "firstLetter", s(c, "firstLetter").toUpperCase(Locale.ROOT), "isHot", s(c, "isHot"));
	}

	/** Share fields of a city's site (absolute links). */
	static Object[] share(Req r, JsonObject site) {
		return new Object[]{"shareContent", s(site, "shareContent"), "shareLogoUrl", r.url(s(site, "shareLogoUrl")), "shareTitle",
				s(site, "shareTitle"), "shareTargetUrl", r.url(s(site, "shareTargetUrl"))};
	}

	private static Object cityList(Req r) {
		List<JsonObject> cities = r.db.rows("cities");
		cities.sort(Comparator.comparing((JsonObject c) -> s(c, "firstLetter").toUpperCase(Locale.ROOT)).thenComparing(c -> s(c, "pinyin")));
		List<JsonObject> hot = new ArrayList<>(), all = new ArrayList<>();
		for (JsonObject c : cities) {
			all.add(cityRow(r, c));
			if (b(c, "isHot")) {
				hot.add(cityRow(r, c));
			}
		}
		JsonObject auto = recognise(r.db, r.p("GPSCityName", "gpsCityName"));
		if (auto == null) {
			auto = r.db.city(r.cityId());
		}
		return put(ok("hotList", hot, "list", all, "autoRecognizedCity", s(auto, "cityId"), "autoRecognizedCityName",
				s(auto, "cityName")), share(r, r.db.site(s(auto, "cityId"))));
	}

	private static Object cityAutocomplete(Req r) {
		String q = r.p("CityName", "cityName").toLowerCase(Locale.ROOT);
		List<JsonObject> list = new ArrayList<>();
		if (!q.isEmpty()) {
			for (JsonObject c : r.db.rows("cities")) {
				if (s(c, "cityName").contains(q) || s(c, "pinyin").startsWith(q) || s(c, "firstLetter").equalsIgnoreCase(q)) {
					list.add(cityRow(r, c));
				}
			}
		}
		return ok("list", list);
	}

	private static Object cityGps(Req r) {
		JsonObject c = recognise(r.db, r.p("GPSCityName", "gpsCityName"));
		if (c == null) {
			c = r.db.city(r.db.setting("defaultCityId"));
		}
		return ok("autoRecognizedCity", s(c, "cityId"), "autoRecognizedCityName", s(c, "cityName"));
	}

	// ---- home ----

	private static Object home(Req r) {
		Db db = r.db;
		JsonObject located = recognise(db, r.p("GPSCityName", "gpsCityName"));
		String cityId = r.id("cityId");
		if (cityId.isEmpty() || db.city(cityId) == null) {
			cityId = located != null ? s(located, "cityId") : r.cityId();
		}
		JsonObject city = db.city(cityId), site = db.site(cityId);
		JsonObject auto = located != null ? located : city;

		List<JsonObject> cats = new ArrayList<>();
		for (JsonObject c : db.rows("subjectCategories")) {
			cats.add(o("typeId", s(c, "typeId"), "typeName", s(c, "typeName"), "urlIcon", r.url(s(c, "urlIcon"))));
		}
		List<JsonObject> hotSubjects = new ArrayList<>();
		for (JsonElement id : site.getAsJsonArray("hotSubjectIds")) {
			JsonObject sub = db.find("subjects", "subjectId", id.getAsString());
			if (sub != null) {
				hotSubjects.add(o("subjectId", s(sub, "subjectId"), "subjectName", s(sub, "subjectName")));
			}
		}
		List<JsonObject> hotUniversities = new ArrayList<>();
		for (JsonElement id : site.getAsJsonArray("hotUniversityIds")) {
			JsonObject u = db.find("universities", "universityId", id.getAsString());
			if (u != null) {
				hotUniversities.add(o("universityId", s(u, "universityId"), "universityName", s(u, "universityName")));
			}
		}
		List<JsonObject> ext = new ArrayList<>();
		for (JsonObject e : db.rows("extendedProperties")) {
			ext.add(o("id", s(e, "id"), "name", s(e, "name")));
		}
		List<JsonObject> ads = new ArrayList<>();
		for (JsonElement a : site.getAsJsonArray("ads")) {
			ads.add(o("linkUrl", r.url(s(a.getAsJsonObject(), "linkUrl")), "imageUrl", r.url(s(a.getAsJsonObject(), "imageUrl"))));
		}
		int popular = r.n("PopularSellerCount", 10);
		List<JsonObject> window = new ArrayList<>();
		for (JsonElement code : site.getAsJsonArray("showWindow")) {
			JsonObject t = db.teacher(code.getAsString());
			if (t != null && b(t, "reviewed") && window.size() < popular) {
				window.add(o("publicTitle", s(t, "publicTitle"), "shortTitle", s(t, "shortTitle"), "urlThumbnail",
						r.url(s(t, "photo")), "teacherCode", s(t, "teacherCode")));
			}
		}
		List<JsonObject> navs = new ArrayList<>();
		for (JsonElement n : site.getAsJsonArray("navItems")) {
			JsonObject item = n.getAsJsonObject();
			navs.add(o("name", s(item, "name"), "needLogin", b(item, "needLogin"), "list", item.getAsJsonArray("list")));
		}
		List<JsonObject> announcements = new ArrayList<>(), comments = new ArrayList<>();
		for (JsonElement a : site.getAsJsonArray("announcements")) {
			announcements.add(o("subject", a.getAsString()));
		}
		for (JsonElement c : site.getAsJsonArray("comments")) {
			comments.add(o("content", c.getAsString()));
		}
		List<JsonObject> shows = new ArrayList<>();
		boolean allTypes = r.flag("GetAllMediumType");
		for (JsonObject sh : ShowApi.publicShows(db, cityId)) {
			if ((allTypes || i(sh, "mediumTypeId") == 1) && shows.size() < r.n("ShowPageSize", 5)) {
				shows.add(o("id", s(sh, "id"), "description", s(sh, "description"), "publishedOn", s(sh, "publishedOn"),
						"mediumTypeId", s(sh, "mediumTypeId"), "thumbPath", r.url(s(sh, "thumbPath")), "thumbPathWithPlay",
						r.url(s(sh, "thumbPathWithPlay")), "url", ShowApi.pageUrl(r, sh)));
			}
		}
		int teacherCount = 0;
		for (JsonObject t : db.rows("teachers")) {
			if (s(t, "cityId").equals(cityId) && b(t, "reviewed")) {
				teacherCount++;
			}
		}
		JsonObject out = ok("autoRecognizedCity", s(auto, "cityId"), "autoRecognizedCityName", s(auto, "cityName"), "registerUrl",
				r.url(s(city, "registerUrl")));
		put(out, share(r, site));
		return put(out, "domain", r.base.replaceFirst("^https?://", ""), "listNavItem", navs, "listHostSubject", hotSubjects,
				"listHostUniversity", hotUniversities, "teacherCount", String.valueOf(teacherCount), "customer", s(site, "customer"),
				"phones", site.getAsJsonArray("phones"), "listSubjectCategory", cats, "listExtendedProperty", ext, "listAd", ads,
				"listTeacherInShowWindow", window, "listAnnouncement", announcements, "listComment", comments, "listShow", shows,
				"cityId", cityId, "cityName", s(city, "cityName"));
	}

	// ---- pick lists ----

	private static Object districts(Req r) {
		String city = r.cityId();
		List<JsonObject> list = new ArrayList<>();
		list.add(o("districtId", "0", "districtName", NO_PREFERENCE));
		for (JsonObject d : r.db.rows("districts")) {
			if (s(d, "cityId").equals(city)) {
				list.add(o("districtId", s(d, "districtId"), "districtName", s(d, "districtName")));
			}
		}
		return ok("list", list);
	}

	private static Object blocks(Req r) {
		String district = r.id("districtid");
		List<JsonObject> list = new ArrayList<>();
		list.add(o("blockId", "0", "blockName", NO_PREFERENCE));
		for (JsonObject b : r.db.rows("blocks")) {
			if (s(b, "districtId").equals(district)) {
				list.add(o("blockId", s(b, "blockId"), "blockName", s(b, "blockName")));
			}
		}
		return ok("list", list);
	}

	private static Object positions(Req r) {
		List<JsonObject> list = new ArrayList<>();
		list.add(o("positionId", "0", "positionName", NO_PREFERENCE));
		for (JsonObject p : r.db.rows("positions")) {
			list.add(o("positionId", s(p, "positionId"), "positionName", s(p, "positionName")));
		}
		return ok("list", list);
	}

	private static Object categories(Req r) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : r.db.rows("subjectCategories")) {
			list.add(o("typeId", s(c, "typeId"), "typeName", s(c, "typeName"), "urlIcon", r.url(s(c, "urlIcon"))));
		}
		return ok("list", list);
	}

	private static Object subjects(Req r) {
		String type = r.id("typeid");
		List<JsonObject> list = new ArrayList<>();
		list.add(o("subjectId", "0", "subjectName", NO_PREFERENCE, "urlSubject", ""));
		for (JsonObject sub : r.db.rows("subjects")) {
			if (type.isEmpty() || s(sub, "typeId").equals(type)) {
				list.add(o("subjectId", s(sub, "subjectId"), "subjectName", s(sub, "subjectName"), "urlSubject", r.url(s(sub, "urlSubject"))));
			}
		}
		return ok("list", list);
	}

	private static Object universities(Req r) {
		String city = r.cityId();
		List<JsonObject> list = new ArrayList<>();
		list.add(o("localUniversityId", "0", "localUniversityName", NO_PREFERENCE));
		for (JsonObject u : r.db.rows("universities")) {
			if (s(u, "cityId").equals(city)) {
				list.add(o("localUniversityId", s(u, "universityId"), "localUniversityName", s(u, "universityName")));
			}
		}
		return ok("list", list);
	}

	private static Object extendedProperties(Req r) {
		JsonArray list = new JsonArray();
		if (r.flag("InsertNoPreference")) {
			list.add(o("id", 0, "name", NO_PREFERENCE));
		}
		for (JsonObject e : r.db.rows("extendedProperties")) {
			list.add(o("id", i(e, "id"), "name", s(e, "name")));
		}
		return ok("recordCount", list.size(), "list", list);
	}

	// ---- version, feedback, contact ----

	private static Object version(Req r) {
		JsonObject v = r.db.obj("version");
		return ok("versionCode", i(v, "versionCode"), "versionName", s(v, "versionName"), "versionSummary", s(v, "versionSummary"),
				"fileUrl", r.url(s(v, "fileUrl")));
	}

	private static Object feedback(Req r) {
		String content = r.p("content");
		if (content.isEmpty()) {
			return fail("4", "请填写反馈内容");
		}
		r.db.insert("feedback", o("id", r.db.nextId("feedback", "id"), "userId", r.uid(), "deviceId", r.deviceId(), "content", content,
				"created", now()));
		return ok("resultDesc", "感谢您的反馈，我们会尽快处理");
	}

	private static Object contact(Req r) {
		JsonObject c = r.db.obj("contact");
		JsonArray banks = c.has("banks") ? c.getAsJsonArray("banks") : new JsonArray();
		return ok("contactName", s(c, "contactName"), "phone", s(c, "phone"), "mobile", s(c, "mobile"), "email", s(c, "email"), "qq",
				s(c, "qq").isEmpty() ? "null" : s(c, "qq"), "banks", banks);
	}
}
