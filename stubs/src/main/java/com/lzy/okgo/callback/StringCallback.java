/*
 * Stand-in for OkGo's com.lzy.okgo.callback.StringCallback: receives the response body as text.
 * Both methods run on the main looper.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

	public StringCallback() {
	}

	/** A 2xx reply; body() is the response text. */
	public abstract void onSuccess(Response<String> response);

	/** Any other reply (body() is its text) or a failed call (body() is null). */
	public void onError(Response<String> response) {
	}
}
