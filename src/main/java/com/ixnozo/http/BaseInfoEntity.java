/*
 * Wraps a server reply: result code zero means success, and a non-null JSON data field means a
 * result is present.
 */
package com.ixnozo.http;

import com.google.gson.JsonElement;

/**
 * 联网之后的基类
 */

public class BaseInfoEntity {

	private int resultId;
	private String resultDesc;

	public JsonElement data;

	public boolean isSuccess() {
		return resultId == 0;
	}

	public boolean hasResult() {
		return data != null;
	}

	public int getCode() {
		return resultId;
	}

	public String getMessage() {
		return resultDesc;
	}
}
