/*
 * Part of the OkGo stand-in (com.lzy.okgo.request): runs a built okhttp3 request asynchronously
 * on OkGo's client and delivers the outcome to the callback on the main looper.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.ResponseBody;

final class RequestCall {

	private RequestCall() {
	}

	static void enqueue(Request request, final StringCallback callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				deliver(mainHandler, callback, false, null);
			}

			@Override
			public void onResponse(Call call, okhttp3.Response response) {
				String text;
				try {
					ResponseBody body = response.body();
					text = body == null ? null : body.string();
				} catch (IOException e) {
					deliver(mainHandler, callback, false, null);
					return;
				} finally {
					response.close();
				}
				deliver(mainHandler, callback, response.isSuccessful(), text);
			}
		});
	}

	private static void deliver(Handler mainHandler, final StringCallback callback, final boolean success,
			final String text) {
		if (callback == null) {
			return;
		}
		// Only onSuccess or onError runs here. OkGo also calls the callback's onStart before a
		// request and onFinish after it, which this stub never does.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					callback.onSuccess(new Response<String>(text));
				} else {
					callback.onError(new Response<String>(text));
				}
			}
		});
	}
}
