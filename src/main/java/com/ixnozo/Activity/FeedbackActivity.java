/*
 * Lets the user type feedback and post it, keeping the text as a cached draft until the server
 * accepts it. Pressing save caches the text under PendingFeedbackContent and calls doFeedback.
 * isSuccess then reads resultId, clearing the draft on "0". mSubmtResult, set by the request
 * outcome, decides whether pressing the tip dialog's button closes the screen. On creation any
 * cached draft is put back into the text field.
 */
package com.ixnozo.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnozo.common.ProgressView;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends FragmentActivityBase implements
		OnClickListener {

	private Button saveBtn;
	private EditText feedbackText;

	public ProgressView m_pPregressView;
	/**
	 * Set by the request outcome and read when the tip dialog's button is pressed.
	 */
	private boolean mSubmtResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		saveBtn = (Button) findViewById(R.id.save);
		feedbackText = (EditText) findViewById(R.id.feedback);
		saveBtn.setOnClickListener(this);
		setCustomTitle(R.string.feedback);

		loadPendingFeedbackContent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.save:
			String content = feedbackText.getText().toString();
			// Empty text is rejected with a toast at the top of the screen; nothing is cached or
			// sent.
			if (content.length() == 0) {

				String msg = this.getResources().getString(
						R.string.pleaseinputcontent);
				Toast toast = Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT);

				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();

			} else {

				// The draft is cached before sending, so if the request fails the text reappears
				// the next time the screen opens.
				DbHelper.addCache(this, "PendingFeedbackContent",
						content);

				doFeedback(content);
			}
			break;
		default:
			break;
		}
	}

	private void loadPendingFeedbackContent() {
		String content = DbHelper.getCache(FeedbackActivity.this,
				"PendingFeedbackContent");

		// Restores a draft left by an earlier submission that did not succeed.
		if (null != content && "" != content) {
			feedbackText.setText(content);
		}

	}

	protected void showProgress() {
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView progress) {
				Log.i("progress", "cancel");
			}
		});

		m_pPregressView.show();
	}

	public void doFeedback(String content) {

		showProgress();

		String api = appendCommonUrlPara((String.format("%s/http/feedback",
				"https://www.app.example", content)));

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);

		HttpUtil.sendPost(api, params).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String data) {
						// Any request success sets this to true; isSuccess resets it only on a
						// parse error, so a non-zero resultId still leaves it true.
						mSubmtResult = true;
						m_pPregressView.dismiss();
						isSuccess(data);

					}

					@Override
					public void onFailure(String data) {
						super.onFailure(data);
						mSubmtResult = false;
						m_pPregressView.dismiss();

						Resources res = getResources();
						String errorMsgTip = res
								.getString(R.string.feedbackfailure);
						showTipDialog(FeedbackActivity.this, errorMsgTip);

					}

				});

	}

	@Override
	protected void onButtonOfTipDialogClicked() {
		// The screen closes only after a successful submission; otherwise the activity stays open
		// with the text for a retry.
		if (mSubmtResult) {
			this.finish();
		}
	}

	public void isSuccess(String reqData) {

		try {

			JSONObject jObject = new JSONObject(reqData);
			String recode = jObject.getString("resultId");
			String resultDesc = jObject.getString("resultDesc");

			// A resultId of "0" clears the cached draft and shows resultDesc in the dialog, whose
			// button then finishes the activity.
			if ("0".equals(recode)) {
				DbHelper.addCache(FeedbackActivity.this,
						"PendingFeedbackContent", "");
				super.showTipDialog(FeedbackActivity.this, resultDesc);
			} else {
				Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT)
						.show();

			}

		} catch (JSONException e) {

			e.printStackTrace();
			// An unparseable reply counts as a failure, so the dialog's button leaves the screen
			// open.
			mSubmtResult = false;
			showTipDialog(FeedbackActivity.this,
					getResources().getString(R.string.feedbackfailure));

		}

	}

}
