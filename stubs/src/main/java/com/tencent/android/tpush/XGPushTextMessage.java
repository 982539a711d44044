/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushTextMessage (not served; plain).
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String customContent;

	XGPushTextMessage(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
