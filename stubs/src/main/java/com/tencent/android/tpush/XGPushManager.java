/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushManager (not served; plain).
 * There is no push server here: registerPush answers with this install's token (a random id kept
 * in preferences) and unregisterPush with success, each as a broadcast to the app's
 * XGPushBaseReceiver. Messages and notifications reach the receiver as broadcasts with the actions
 * and extras below (the real service sends those; here a test or tool may).
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

	/** A pushed text message: extra EXTRA_CUSTOM_CONTENT (the JSON the sender attached). */
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	/** A result or notification event, of the kind given by EXTRA_FEEDBACK_TYPE. */
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
	/** EXTRA_ERROR_CODE, EXTRA_TOKEN */
	public static final int FEEDBACK_REGISTER = 1;
	/** EXTRA_ERROR_CODE */
	public static final int FEEDBACK_UNREGISTER = 2;
	/** EXTRA_ERROR_CODE, EXTRA_TAG_NAME */
	public static final int FEEDBACK_SET_TAG = 3;
	/** EXTRA_ERROR_CODE, EXTRA_TAG_NAME */
	public static final int FEEDBACK_DELETE_TAG = 4;
	/** EXTRA_MSG_ID, EXTRA_TITLE, EXTRA_CONTENT, EXTRA_NOTIFICATION_ACTION_TYPE, EXTRA_ACTIVITY */
	public static final int FEEDBACK_NOTIFICATION_SHOWED = 5;
	/** EXTRA_CUSTOM_CONTENT, EXTRA_ACTION_TYPE (XGPushClickedResult.NOTIFACTION_*_TYPE) */
	public static final int FEEDBACK_NOTIFICATION_CLICKED = 6;

	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG_NAME = "tag_name";
	public static final String EXTRA_MSG_ID = "msg_id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_NOTIFICATION_ACTION_TYPE = "notification_action_type";
	public static final String EXTRA_ACTION_TYPE = "action_type";
	public static final String EXTRA_ACTIVITY = "activity";

	private static final String PREFS_NAME = "xg_push";
	private static final String KEY_TOKEN = "token";

	public static void registerPush(Context context) {
		Intent intent = new Intent(ACTION_FEEDBACK);
		intent.putExtra(EXTRA_FEEDBACK_TYPE, FEEDBACK_REGISTER);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		intent.putExtra(EXTRA_TOKEN, getToken(context));
		send(context, intent);
	}

	public static void unregisterPush(Context context) {
		Intent intent = new Intent(ACTION_FEEDBACK);
		intent.putExtra(EXTRA_FEEDBACK_TYPE, FEEDBACK_UNREGISTER);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		send(context, intent);
	}

	private static synchronized String getToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_TOKEN, token).apply();
		}
		return token;
	}

	private static void send(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
