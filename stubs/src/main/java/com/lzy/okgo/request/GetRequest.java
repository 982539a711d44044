/*
 * Stand-in for OkGo's com.lzy.okgo.request.GetRequest: a GET whose parameters go in the query string.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest<T> {

	private final String url;
	/**
	 * Starts empty, as do the headers. OkGo's requests begin with the common params and headers
	 * set on OkGo.getInstance(), but this stub sends only what is added here.
	 */
	private final HttpParams params = new HttpParams();
	private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	public GetRequest(String url) {
		this.url = url;
	}

	public GetRequest<T> params(String key, String value) {
		params.put(key, value);
		return this;
	}

	public GetRequest<T> params(String key, int value) {
		params.put(key, String.valueOf(value));
		return this;
	}

	public GetRequest<T> params(String key, boolean value) {
		params.put(key, String.valueOf(value));
		return this;
	}

	public GetRequest<T> headers(String key, String value) {
		headers.put(key, value);
		return this;
	}

	public void execute(StringCallback callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
		for (Map.Entry<String, String> param : params.urlParamsMap.entrySet()) {
			urlBuilder.addQueryParameter(param.getKey(), param.getValue());
		}
		Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		RequestCall.enqueue(builder.build(), callback);
	}
}
