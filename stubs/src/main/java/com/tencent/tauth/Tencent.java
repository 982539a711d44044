/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (not served; plain). This stand-in cannot
 * talk to QQ: login and shareToQQ start AssistActivity for a result, which answers at once with an
 * error (QQ not installed, or QQ not reachable from this build); the app's onActivityResult hands
 * that to onActivityResultData, which reports it to the listener. No login ever completes, so no
 * token is ever given.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.common.AssistActivity;

public class Tencent {

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private static final int REQUEST_LOGIN = 11101;
	private static final int REQUEST_QQ_SHARE = 10103;
	private static final int REQUEST_QZONE_SHARE = 10104;

	/** The SDK's error code for "QQ not installed / not supported". */
	private static final int ERROR_NOT_SUPPORTED = -6;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public static Tencent createInstance(String appId, Context context, String authorities) {
		return new Tencent();
	}

	/** True when the QQ app is installed. */
	public boolean isSupportSSOLogin(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		startAssist(activity, REQUEST_LOGIN);
		return 0;
	}

	/** Like the SDK's QQShare, answers with REQUEST_QQ_SHARE also when cflag opens QZone (shareToQzone is not used). */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		startAssist(activity, REQUEST_QQ_SHARE);
	}

	private void startAssist(Activity activity, int requestCode) {
		String message = isSupportSSOLogin(activity) ? "QQ不可用" : "未安装QQ";
		Intent intent = new Intent(activity, AssistActivity.class);
		intent.putExtra(AssistActivity.KEY_ERROR_CODE, ERROR_NOT_SUPPORTED);
		intent.putExtra(AssistActivity.KEY_ERROR_MSG, message);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Reports the result of a login or share started here: cancelled → onCancel, an error → onError.
	 * Returns false for other request codes or without a listener.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (listener == null
				|| (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE)) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED || data == null || !data.hasExtra(AssistActivity.KEY_ERROR_CODE)) {
			listener.onCancel();
		} else {
			listener.onError(new UiError(data.getIntExtra(AssistActivity.KEY_ERROR_CODE, ERROR_NOT_SUPPORTED),
					data.getStringExtra(AssistActivity.KEY_ERROR_MSG), null));
		}
		return true;
	}
}
