/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushRegisterResult (not served; plain).
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

	private final String token;

	XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
