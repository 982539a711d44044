/*
 * Stand-in for OkGo's com.lzy.okgo.cookie.store.SPCookieStore: cookies kept per host in memory
 * and persisted in SharedPreferences, so a session survives a restart.
 */
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore implements CookieStore {

	private static final String PREFS_NAME = "okgo_cookie";
	/** Separates the host from the cookie's own key in a preference key. */
	private static final String SEP = "|";

	private final SharedPreferences prefs;
	/** host -> (name|domain|path -> cookie) */
	private final Map<String, Map<String, Cookie>> cookies = new HashMap<String, Map<String, Cookie>>();

	public SPCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			int at = key.indexOf(SEP);
			if (at <= 0 || !(entry.getValue() instanceof String)) {
				continue;
			}
			// Each entry read here has a "host|name|domain|path" key with Cookie.toString() as
			// value; OkGo's own store writes other keys and encoded values, so cookies it saved
			// are skipped.
			String host = key.substring(0, at);
			HttpUrl url = HttpUrl.parse("http://" + host + "/");
			Cookie cookie = url == null ? null : Cookie.parse(url, (String) entry.getValue());
			if (cookie != null) {
				hostCookies(host).put(key.substring(at + 1), cookie);
			}
		}
	}

	private Map<String, Cookie> hostCookies(String host) {
		Map<String, Cookie> map = cookies.get(host);
		if (map == null) {
			map = new HashMap<String, Cookie>();
			cookies.put(host, map);
		}
		return map;
	}

	private static String cookieKey(Cookie cookie) {
		return cookie.name() + SEP + cookie.domain() + SEP + cookie.path();
	}

	private static boolean isExpired(Cookie cookie) {
		return cookie.expiresAt() < System.currentTimeMillis();
	}

	@Override
	public synchronized void saveCookie(HttpUrl url, List<Cookie> newCookies) {
		String host = url.host();
		Map<String, Cookie> map = hostCookies(host);
		SharedPreferences.Editor editor = prefs.edit();
		for (Cookie cookie : newCookies) {
			String key = cookieKey(cookie);
			if (isExpired(cookie)) {
				map.remove(key);
				editor.remove(host + SEP + key);
			} else {
				map.put(key, cookie);
				editor.putString(host + SEP + key, cookie.toString());
			}
		}
		editor.apply();
	}

	@Override
	public synchronized List<Cookie> loadCookie(HttpUrl url) {
		List<Cookie> result = new ArrayList<Cookie>();
		Map<String, Cookie> map = cookies.get(url.host());
		if (map == null) {
			return result;
		}
		SharedPreferences.Editor editor = null;
		Iterator<Map.Entry<String, Cookie>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Cookie> entry = it.next();
			Cookie cookie = entry.getValue();
			if (isExpired(cookie)) {
				it.remove();
				if (editor == null) {
					editor = prefs.edit();
				}
				editor.remove(url.host() + SEP + entry.getKey());
			} else if (cookie.matches(url)) {
				result.add(cookie);
			}
		}
		if (editor != null) {
			editor.apply();
		}
		return result;
	}
}
