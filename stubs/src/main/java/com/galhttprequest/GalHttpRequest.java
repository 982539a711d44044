/*
 * Stand-in for GalHttpRequest (com.galhttprequest, not served): one asynchronous text request,
 * a form POST when values were set and a GET otherwise, handed on to okhttp3. The URL goes through
 * Host.route first; the callback runs on the main thread.
 */
package com.galhttprequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnozo.common.Host;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GalHttpRequest {

	public interface GalHttpLoadTextCallBack {
		void textLoaded(String text);

		void failed(String error);
	}

	private static OkHttpClient client;

	private final String url;
	private final LinkedHashMap<String, String> postValues = new LinkedHashMap<String, String>();

	public GalHttpRequest(Context context, String url) {
		this.url = url;
	}

	public static GalHttpRequest requestWithURL(Context context, String url) {
		return new GalHttpRequest(context, url);
	}

	private static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	public void setPostValueForKey(String key, String value) {
		postValues.put(key, value);
	}

	public void startAsynRequestString(final GalHttpLoadTextCallBack callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Request request;
		try {
			Request.Builder builder = new Request.Builder().url(Host.route(url));
			if (!postValues.isEmpty()) {
				FormBody.Builder form = new FormBody.Builder();
				for (Map.Entry<String, String> value : postValues.entrySet()) {
					form.add(value.getKey(), value.getValue() == null ? "" : value.getValue());
				}
				builder.post(form.build());
			}
			request = builder.build();
		} catch (IllegalArgumentException e) {
			deliver(mainHandler, callBack, false, e.getMessage());
			return;
		}
		getClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				deliver(mainHandler, callBack, false, e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					ResponseBody body = response.body();
					String text = body == null ? "" : body.string();
					if (response.isSuccessful()) {
						deliver(mainHandler, callBack, true, text);
					} else {
						deliver(mainHandler, callBack, false, "HTTP " + response.code());
					}
				} catch (IOException e) {
					deliver(mainHandler, callBack, false, e.toString());
				} finally {
					response.close();
				}
			}
		});
	}

	private static void deliver(Handler mainHandler, final GalHttpLoadTextCallBack callBack, final boolean success,
			final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					callBack.textLoaded(text);
				} else {
					callBack.failed(text);
				}
			}
		});
	}
}
