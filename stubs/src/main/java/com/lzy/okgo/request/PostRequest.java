/*
 * Stand-in for OkGo's com.lzy.okgo.request.PostRequest: a POST whose parameters go in a form body,
 * or in a multipart/form-data body once a File parameter is present.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {

	private final String url;
	/**
	 * Starts empty, as do the headers. OkGo's requests begin with the common params and headers
	 * set on OkGo.getInstance(), but this stub sends only what is added here.
	 */
	private final HttpParams params = new HttpParams();
	private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	public PostRequest(String url) {
		this.url = url;
	}

	public PostRequest<T> params(String key, String value) {
		params.put(key, value);
		return this;
	}

	public PostRequest<T> params(String key, int value) {
		params.put(key, String.valueOf(value));
		return this;
	}

	public PostRequest<T> params(String key, boolean value) {
		params.put(key, String.valueOf(value));
		return this;
	}

	public PostRequest<T> params(String key, File file) {
		params.put(key, file);
		return this;
	}

	public PostRequest<T> headers(String key, String value) {
		headers.put(key, value);
		return this;
	}

	public void execute(StringCallback callback) {
		Request.Builder builder = new Request.Builder().url(url).post(buildBody());
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// The body decides its own type (form or multipart); a caller's Content-Type is not applied.
			if (!"Content-Type".equalsIgnoreCase(header.getKey())) {
				builder.header(header.getKey(), header.getValue());
			}
		}
		RequestCall.enqueue(builder.build(), callback);
	}

	private RequestBody buildBody() {
		if (params.fileParamsMap.isEmpty()) {
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, String> param : params.urlParamsMap.entrySet()) {
				form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
			}
			return form.build();
		}
		MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Map.Entry<String, String> param : params.urlParamsMap.entrySet()) {
			multipart.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
		}
		for (Map.Entry<String, File> param : params.fileParamsMap.entrySet()) {
			File file = param.getValue();
			multipart.addFormDataPart(param.getKey(), file.getName(), RequestBody.create(guessMediaType(file), file));
		}
		return multipart.build();
	}

	private static MediaType guessMediaType(File file) {
		String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
		return MediaType.parse(type == null ? "application/octet-stream" : type);
	}
}
