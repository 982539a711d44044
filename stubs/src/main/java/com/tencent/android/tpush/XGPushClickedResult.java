/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushClickedResult (not served; plain):
 * a notification that was clicked or deleted.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

	public static final int NOTIFACTION_CLICKED_TYPE = 0;
	public static final int NOTIFACTION_DELETED_TYPE = 2;

	private final String customContent;
	private final int actionType;

	XGPushClickedResult(String customContent, int actionType) {
		this.customContent = customContent;
		this.actionType = actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	public int getActionType() {
		return actionType;
	}
}
