/*
 * Stand-in for OkGo (com.lzy.okgo.OkGo, jeasonlzy/okhttp-OkGo 3.x), which no registry serves.
 * Holds the OkHttpClient that HttpUtil builds and hands requests on to it (okhttp3 3.14.9).
 */
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

	private static final OkGo INSTANCE = new OkGo();

	private OkHttpClient okHttpClient;

	private OkGo() {
	}

	public static OkGo getInstance() {
		return INSTANCE;
	}

	/** The real library keeps the application for its caches; the requests here need nothing from it. */
	public OkGo init(Application app) {
		return this;
	}

	public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
		return this;
	}

	/** The client set by setOkHttpClient, or a default one when none was set. */
	public synchronized OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
		}
		return okHttpClient;
	}

	/** The cookie jar of the client (it must be a CookieJarImpl, as in the real library). */
	public CookieJarImpl getCookieJar() {
		return (CookieJarImpl) getOkHttpClient().cookieJar();
	}

	public static <T> PostRequest<T> post(String url) {
		return new PostRequest<T>(url);
	}

	public static <T> GetRequest<T> get(String url) {
		return new GetRequest<T>(url);
	}
}
