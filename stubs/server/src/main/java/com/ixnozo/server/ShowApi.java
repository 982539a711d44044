package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Teachers' shows (photo, audio, video): own list, edit, delete, upload, and the public show details. */
final class ShowApi {
	static final String PUBLISHED = "已发布";

	private ShowApi() {
	}

	static void register(Server s) {
		s.on("/http/show", "list", ShowApi::list);
		s.on("/http/show", "update", ShowApi::update);
		s.on("/http/show", "delete", ShowApi::delete);
		s.on("/http/show", "upload", ShowApi::upload);
		s.on("/http/showdetails", ShowApi::details);
	}

	/** The page of a show: the video page for videos, else the show page. */
	static String pageUrl(Req r, JsonObject sh) {
		return r.url((i(sh, "mediumTypeId") == 3 ? "/m/video?id=" : "/m/show?id=") + s(sh, "id") + "&container=1");
	}

	/** Published shows of a city's teachers, newest first. */
	static List<JsonObject> publicShows(Db db, String cityId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject sh : db.rows("shows")) {
			JsonObject t = db.teacher(s(sh, "teacherCode"));
			if (s(sh, "status").equals(PUBLISHED) && t != null && (cityId == null || s(t, "cityId").equals(cityId))) {
				out.add(sh);
			}
		}
		out.sort(Comparator.comparing((JsonObject sh) -> s(sh, "publishedOn")).thenComparingInt(sh -> i(sh, "id")).reversed());
		return out;
	}

	private static Object list(Req r) {
		String max = r.db.setting("maxTutorShowVideoLength");
		if (r.user == null) {
			return fail("1", "请先登录", "list", new JsonArray(), "totalCount", "0", "maxTutorShowVideoLength", max);
		}
		boolean all = r.flag("GetAllMediumType");
		List<JsonObject> mine = r.db.where("shows", sh -> s(sh, "userId").equals(r.uid()) && (all || i(sh, "mediumTypeId") == 1));
		mine.sort(Comparator.comparingInt((JsonObject sh) -> -i(sh, "id")));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject sh : page(mine, r.n("page", 1), i(r.db.settings(), "pageSize"))) {
			rows.add(o("id", s(sh, "id"), "description", s(sh, "description"), "publishedOn", s(sh, "publishedOn"), "thumbPath",
					r.url(s(sh, "thumbPath")), "thumbPathWithPlay", r.url(s(sh, "thumbPathWithPlay")), "status", s(sh, "status"), "url",
					pageUrl(r, sh), "mediumTypeId", s(sh, "mediumTypeId")));
		}
		return ok("list", rows, "totalCount", String.valueOf(mine.size()), "recordCount", String.valueOf(rows.size()),
				"maxTutorShowVideoLength", max);
	}

	private static JsonObject own(Req r) {
		JsonObject sh = r.db.find("shows", "id", r.id("id"));
		return sh != null && s(sh, "userId").equals(r.uid()) ? sh : null;
	}

	private static Object update(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject sh = own(r);
		if (sh == null) {
			return fail("4", "没有找到该作品");
		}
		sh.addProperty("description", r.p("description"));
		return ok("resultDesc", "修改成功");
	}

	private static Object delete(Req r) {
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		JsonObject sh = own(r);
		if (sh == null) {
			return fail("4", "没有找到该作品");
		}
		r.db.delete("shows", sh);
		if (s(sh, "path").startsWith("/upload/")) {
			r.db.files.remove(s(sh, "path").toLowerCase(Locale.ROOT));
		}
		return ok("resultDesc", "删除成功");
	}

	static int mediumType(Req.Part part) {
		String type = part.type.toLowerCase(Locale.ROOT), name = part.fileName.toLowerCase(Locale.ROOT);
		if (type.startsWith("image/") || name.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)")) {
			return 1;
		}
		if (type.startsWith("audio/") || name.matches(".*\\.(amr|mp3|wav|m4a|aac|ogg)")) {
			return 2;
		}
		if (type.startsWith("video/") || name.matches(".*\\.(mp4|3gp|mov|avi|mkv|webm)")) {
			return 3;
		}
		return 0;
	}

	private static Object upload(Req r) {
		Db db = r.db;
		if (r.user == null) {
			return fail("1", "请先登录");
		}
		Req.Part part = r.file("profile_picture");
		if (part == null) {
			part = r.anyFile();
		}
		if (part == null) {
			return fail("4", "请选择要上传的文件");
		}
		int max = i(db.settings(), "maxTutorShowVideoLength"), type = mediumType(part);
		if (max > 0 && part.data.length > max) {
			return fail("4", "文件不能超过" + (max / (1024 * 1024)) + "M");
		}
		if (type == 0) {
			return fail("4", "只能上传图片、音频或视频");
		}
		int id = db.nextId("shows", "id");
		String path = Media.store(db, part, "show", "s" + id);
		String thumb = type == 1 ? path : type == 2 ? "/img/thumb_audio.png" : "/img/thumb_video.png";
		JsonObject t = db.teacherOf(r.user);
		db.insert("shows", o("id", id, "teacherCode", t == null ? "" : s(t, "teacherCode"), "userId", r.uid(), "mediumTypeId", type, "path",
				path, "thumbPath", thumb, "thumbPathWithPlay", type == 3 ? "/img/thumb_video_play.png" : thumb, "description", "",
				"publishedOn", now().split(" ")[0], "status", PUBLISHED));
		return ok("resultDesc", "上传成功");
	}

	private static Object details(Req r) {
		Db db = r.db;
		JsonObject sh = db.find("shows", "id", r.id("id"));
		JsonObject t = sh == null ? null : db.teacher(s(sh, "teacherCode"));
		JsonObject site = db.site(t == null ? r.cityId() : s(t, "cityId"));
		if (sh == null) {
			return put(put(fail("4", "该作品不存在或已删除", "teacherCode", ""), CatalogApi.share(r, site)), "showBody",
					o("path", "", "description", "", "publishedOn", "", "mediumTypeId", ""));
		}
		JsonObject out = ok("teacherCode", s(sh, "teacherCode"));
		put(out, CatalogApi.share(r, site));
		String who = t == null ? "" : s(t, "contact") + "的";
		return put(out, "shareTitle", who + "教学秀", "shareContent", s(sh, "description"), "shareLogoUrl",
				r.url(i(sh, "mediumTypeId") == 1 ? s(sh, "path") : s(sh, "thumbPath")), "shareTargetUrl", pageUrl(r, sh), "showBody",
				o("path", r.url(s(sh, "path")), "description", s(sh, "description"), "publishedOn", s(sh, "publishedOn"), "mediumTypeId",
						s(sh, "mediumTypeId")), "mediumTypeId", s(sh, "mediumTypeId"));
	}
}
