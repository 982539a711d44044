package com.ixnozo.Activity;

import android.content.Context;
import android.os.Handler;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Passes a QQ sign-in or share result to a handler: what 0 with the response (complete),
 * 1 with the UiError (error), 2 (cancel).
 */
public class BaseUIListener implements IUiListener {
	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;

	private Context mContext;
	private Handler mHandler;

	public BaseUIListener(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void onComplete(Object response) {
		mHandler.obtainMessage(ON_COMPLETE, response).sendToTarget();
	}

	@Override
	public void onError(UiError e) {
		mHandler.obtainMessage(ON_ERROR, e).sendToTarget();
	}

	@Override
	public void onCancel() {
		mHandler.obtainMessage(ON_CANCEL).sendToTarget();
	}
}
