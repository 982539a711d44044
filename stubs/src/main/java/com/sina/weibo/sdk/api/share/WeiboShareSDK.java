/*
 * Stand-in for the old Weibo share API's com.sina.weibo.sdk.api.share.WeiboShareSDK (not served;
 * plain). This stand-in cannot reach the Weibo client: sendRequest sends nothing and answers the
 * requesting activity (when it is an IWeiboHandler.Response) with a failed response, the way the
 * client answers, through handleWeiboResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareAPIImpl(context);
	}

	private static final class WeiboShareAPIImpl implements IWeiboShareAPI {

		private static final String WEIBO_PACKAGE = "com.sina.weibo";
		private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
		private static final String EXTRA_ERRMSG = "_weibo_resp_errstr";
		private static final String EXTRA_TRANSACTION = "_weibo_transaction";
		private static final int ERR_FAILED = 2;

		private final Context context;

		WeiboShareAPIImpl(Context context) {
			this.context = context;
		}

		private boolean isWeiboAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/** True when the Weibo client is installed (there is nothing else to register with). */
		@Override
		public boolean registerApp() {
			return isWeiboAppInstalled();
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERRCODE, ERR_FAILED);
			response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
			response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResponse(response);
			return true;
		}

		@Override
		public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
			final Intent answer = new Intent();
			answer.putExtra(EXTRA_ERRCODE, ERR_FAILED);
			answer.putExtra(EXTRA_ERRMSG, isWeiboAppInstalled() ? "无法连接微博客户端" : "未安装微博客户端");
			answer.putExtra(EXTRA_TRANSACTION, request.transaction);
			if (activity instanceof IWeiboHandler.Response) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
					}
				});
			}
			return false;
		}
	}
}
