/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushBaseReceiver (not served; plain):
 * turns the broadcasts described in XGPushManager into calls of the seven callbacks.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (XGPushManager.ACTION_PUSH_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT)));
			return;
		}
		if (!XGPushManager.ACTION_FEEDBACK.equals(action)) {
			return;
		}
		int errorCode = intent.getIntExtra(XGPushManager.EXTRA_ERROR_CODE, 0);
		String tagName = intent.getStringExtra(XGPushManager.EXTRA_TAG_NAME);
		switch (intent.getIntExtra(XGPushManager.EXTRA_FEEDBACK_TYPE, 0)) {
			case XGPushManager.FEEDBACK_REGISTER:
				onRegisterResult(context, errorCode,
						new XGPushRegisterResult(intent.getStringExtra(XGPushManager.EXTRA_TOKEN)));
				break;
			case XGPushManager.FEEDBACK_UNREGISTER:
				onUnregisterResult(context, errorCode);
				break;
			case XGPushManager.FEEDBACK_SET_TAG:
				onSetTagResult(context, errorCode, tagName);
				break;
			case XGPushManager.FEEDBACK_DELETE_TAG:
				onDeleteTagResult(context, errorCode, tagName);
				break;
			case XGPushManager.FEEDBACK_NOTIFICATION_SHOWED:
				onNotifactionShowedResult(context, new XGPushShowedResult(
						intent.getLongExtra(XGPushManager.EXTRA_MSG_ID, 0),
						intent.getStringExtra(XGPushManager.EXTRA_TITLE),
						intent.getStringExtra(XGPushManager.EXTRA_CONTENT),
						intent.getIntExtra(XGPushManager.EXTRA_NOTIFICATION_ACTION_TYPE, 0),
						intent.getStringExtra(XGPushManager.EXTRA_ACTIVITY)));
				break;
			case XGPushManager.FEEDBACK_NOTIFICATION_CLICKED:
				onNotifactionClickedResult(context, new XGPushClickedResult(
						intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT),
						intent.getIntExtra(XGPushManager.EXTRA_ACTION_TYPE, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE)));
				break;
			default:
				break;
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);
}
