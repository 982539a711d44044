/*
 * Adapts OkGo's string callback into a simpler set of overridable hooks. OkGo delivers the body to
 * onSuccess or onError. A successful body passes through doOnSuccess, which drops the reply if the
 * weakly held context has been collected and logs it otherwise. It then sends non-empty text to
 * onSuccess(String) and empty text to onFailure(String). Error bodies go straight to
 * onFailure(String). Subclasses override only the hooks they need, since every hook has an empty
 * default.
 */
package com.ixnozo.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class DataCallBack<E> extends StringCallback {

	public DataCallBack(Context context, Class<E> resultClass) {
		this.resultClass = resultClass;
		// Held weakly so a pending request does not keep its context reachable; once the context
		// is collected, doOnSuccess returns without calling any hook.
		weakReference = new WeakReference<>(context);
	}

	public DataCallBack(Context context, Type resultClass) {
		this.resultClass = resultClass;
		weakReference = new WeakReference<>(context);
	}

	protected Type resultClass;

	WeakReference<Context> weakReference;

	/**
	 * 将OkGo的Cookie同步到WebView
	 *
	 * @param response 这里用response主要是为了获取url
	 */
	private void syncCookieToWebView(Response response) {
		// Loads the cookies OkGo stores for this request's URL and copies each into the WebView
		// cookie manager under the same URL.
		String url = response.request().url().toString();
		List<Cookie> cookies = OkGo.getInstance().getCookieJar().getCookieStore().loadCookie(HttpUrl.parse(url));
		CookieManager cookieManager = CookieManager.getInstance();
		for (int i = 0; i < cookies.size(); i++) {
			String value = cookies.get(i).toString();
			cookieManager.setCookie(url, value);
		}
	}

	@Override
	public void onSuccess(com.lzy.okgo.model.Response<String> response) {
		String json = response.body();

		doOnSuccess(json, null, response);
	}

	@Override
	public void onError(com.lzy.okgo.model.Response<String> response) {
		String json = response.body();
		onFailure(json);
	}

	public void doOnSuccess(String json, Call call, com.lzy.okgo.model.Response<String> response) {
		if (weakReference.get() == null) {
			return;
		}
		Log.i("teach-http", json);
		if (!TextUtils.isEmpty(json)) {
			if (!json.contains("resultId")) {
				onSuccess(json);
				return;
			}
			if (TextUtils.isEmpty(GsonUtil.getStringFromJSON(json, "resultId"))) {
				onSuccess(json);
				return;
			}
			// A JsonSyntaxException thrown by a subclass's onSuccess while it parses the reply
			// turns the reply into a failure that carries the raw JSON.
			try {
				onSuccess(json);
				return;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				onFailure(json);
			}
		} else {
			onFailure("返回数据为空");
		}
	}

	public void onSuccess(E result) {

	}

	public void onFailure(String result) {

	}

	public void onSuccess(String result) {

	}

	public void onFailure(int code, String message) {

	}
}
