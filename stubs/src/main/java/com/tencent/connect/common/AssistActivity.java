/*
 * Stand-in for the QQ open SDK's com.tencent.connect.common.AssistActivity (not served; plain):
 * the screen Tencent starts for a login or share. With no way to reach QQ it finishes at once,
 * returning the error it was given (see Tencent.onActivityResultData).
 */
package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AssistActivity extends Activity {

	public static final String KEY_ERROR_CODE = "key_error_code";
	public static final String KEY_ERROR_MSG = "key_error_msg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra(KEY_ERROR_CODE, getIntent().getIntExtra(KEY_ERROR_CODE, 0));
		result.putExtra(KEY_ERROR_MSG, getIntent().getStringExtra(KEY_ERROR_MSG));
		setResult(RESULT_OK, result);
		finish();
	}
}
