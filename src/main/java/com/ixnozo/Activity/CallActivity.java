/*
 * Shows a phone number and dials it, either when the user presses the button or, if they have not,
 * after a countdown. onCreate reads the number from the launching intent and fills the description
 * and button label. It then posts a delayed runnable that sends TIMER_DONE to mHandler. The
 * handler dials only if the button has not already done so, and onDestroy drops anything still
 * pending.
 */
package com.ixnozo.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixnozo.common.Helper;

public class CallActivity extends FragmentActivityBase {

	/**
	 * The message code the countdown runnable sends; the handler ignores any other code.
	 */
	public static final int TIMER_DONE = 1;
	private Button mLoginButton;
	private int mDelaySeconds = 3;
	/**
	 * Set by a button press so that the later timer message does not dial a second time.
	 */
	private boolean mCalled = false;
	private String mPhone = "";
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_DONE:
				if(mCalled==false){
				doCall();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
		initGesture();
		MyApplication.getInstance().postHeartBeat("CallActivity");
		// Order matters: initPara fills mPhone before initUi displays it, and initCallButton
		// assigns mLoginButton before setCallButtonTitle reads it.
		initPara();
		initUi();
		initTimer();
		setCallButtonTitle();

	}

	private void initTimer() {

		// mDelaySeconds is in seconds, so the default 3 becomes a 3000 ms delay; the same value is
		// formatted into the button label, keeping the two in step.
		mHandler.postDelayed(new splashhandler(), mDelaySeconds * 1000);
	}

	@Override
	protected void onDestroy() {
		// Dropping every pending runnable and message keeps the delayed dial from firing after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class splashhandler implements Runnable {
		public void run() {
			mHandler.obtainMessage(TIMER_DONE).sendToTarget();
		}

	}

	private void setCallButtonTitle() {
		if (mLoginButton != null) {
			String title = String.format(getResources().getString(
					R.string.callwithinseconds), mDelaySeconds);
			mLoginButton.setText(title);
		}
	}

	private void doCall() {
		MyApplication.getInstance().postHeartBeat("CallActivity.doCall");
		Helper.dial(mPhone);

	}

	private void initPara() {
		Uri uri = getIntent().getData();
		// When the intent carries a data URI, its phone query parameter is used; otherwise the
		// phone extra, else the empty string.
		mPhone = (uri != null) ? uri.getQueryParameter("phone")
				: (getIntent() != null && getIntent().getExtras() != null) ? getIntent()
				.getExtras().getString("phone")
				: "";
	}


	private void initUi() {
		initCallButton();
		initPhoneDesc();
	}

	private void initPhoneDesc() {
		TextView phoneDesc = (TextView) findViewById(R.id.phonedesc);
		phoneDesc.setText(mPhone);
	}

	private void initCallButton() {
		mLoginButton = (Button) findViewById(R.id.loginbutton);
		mLoginButton.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  mCalled = true;
									  doCall();
							
								}
								});
	}

	public static void main(String[] args) {

	}

}
