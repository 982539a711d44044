/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushConfig (not served; plain): keeps
 * the Xiaomi channel id and key; this stand-in has no vendor channel that would use them.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	private static String miPushAppId;
	private static String miPushAppKey;

	public static void setMiPushAppId(Context context, String appId) {
		miPushAppId = appId;
	}

	public static void setMiPushAppKey(Context context, String appKey) {
		miPushAppKey = appKey;
	}
}
