/*
 * Stand-in for OkGo's com.lzy.okgo.model.HttpParams: the text and file parameters of a request
 * (a later value for the same key replaces the earlier one).
 */
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;

public class HttpParams {

	public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<String, String>();
	public final LinkedHashMap<String, File> fileParamsMap = new LinkedHashMap<String, File>();

	public HttpParams() {
	}

	public void put(String key, String value) {
		fileParamsMap.remove(key);
		urlParamsMap.put(key, value);
	}

	public void put(String key, File file) {
		urlParamsMap.remove(key);
		fileParamsMap.put(key, file);
	}
}
