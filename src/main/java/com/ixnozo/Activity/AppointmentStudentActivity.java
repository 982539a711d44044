/*
 * Loads the saved phone, name and message into the form on create, and writes them back on every
 * pause and after a successful post. The submit button runs CheckInputSetting, hides the keyboard
 * and calls Submit. Submit shows a progress view, and both callbacks dismiss it. A reply with
 * resultId "0" sets mSubmtResult and shows a tip dialog, another resultId shows resultDesc in a
 * toast, and a failed post or an unreadable reply shows the network error dialog.
 */
package com.ixnozo.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnozo.common.CommonUtils;
import com.ixnozo.common.Define;
import com.ixnozo.common.ProgressView;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teacher books the student order given by the "studentCode" extra: the text form of
 * AppointmentTeacherVoiceActivity (phone, how to call you, message), posted to
 * /http/MakeAnAppointmentWithStudent. The form is kept as a draft in "SETTINGInfos".
 */
public class AppointmentStudentActivity extends FragmentActivityBase {
	public ProgressView m_pPregressView;
	/**
	 * Becomes true only after a reply with resultId "0"; onButtonOfTipDialogClicked reads it so
	 * the error dialogs leave the screen open.
	 */
	private boolean mSubmtResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointmentstudent);

		LoadSettings();

		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (CheckInputSetting()) {
					CommonUtils.hideSoftInput(AppointmentStudentActivity.this);
					Submit();
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Saving before super.onPause keeps whatever was typed, even a form that failed the check.
		saveInfo();
		super.onPause();
	}

	/**
	 * Returns "" when the screen was started without extras or without the key; the post then
	 * sends an empty code.
	 */
	private String getStudentCode() {
		Bundle bd = this.getIntent().getExtras();
		String code = "";
		if (bd != null) {
			code = bd.getString("studentCode", "");
		}
		return code;
	}

	private String getPhone() {
		return ((EditText) findViewById(R.id.phone)).getText().toString();
	}

	private String getYourTitle() {
		return ((EditText) findViewById(R.id.yourtitle)).getText().toString();
	}

	private String getYourMessage() {
		return ((EditText) findViewById(R.id.message)).getText().toString();
	}

	/**
	 * Each key is written with its own edit and a synchronous commit, one disk write per field.
	 */
	private void saveInfo() {
		SharedPreferences infos = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
		infos.edit().putString(Define.APPOINTMENT_PHONE, getPhone()).commit();
		infos.edit().putString(Define.APPOINTMENT_CONTACT, getYourTitle()).commit();
		infos.edit().putString(Define.APPOINTMENT_STUDENT_MESSAGE, getYourMessage()).commit();
	}

	/**
	 * Has to run after setContentView because it looks the fields up by id; a key not yet saved
	 * gives an empty field.
	 */
	protected void LoadSettings() {
		SharedPreferences infos = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
		((EditText) findViewById(R.id.phone)).setText(infos.getString(Define.APPOINTMENT_PHONE, ""));
		((EditText) findViewById(R.id.yourtitle)).setText(infos.getString(Define.APPOINTMENT_CONTACT, ""));
		((EditText) findViewById(R.id.message)).setText(infos.getString(Define.APPOINTMENT_STUDENT_MESSAGE, ""));
	}

	protected boolean CheckInputSetting() {
		// The message is not checked and may be empty; trim makes a field of spaces such as "  "
		// count as empty.
		String phone = getPhone();
		String name = getYourTitle();
		boolean bValid = false;

		// Only the first empty field is reported, and the phone field is checked first.
		if (phone.trim().equals("")) {
			showTip(getResources().getString(R.string.pleaseinputphone));
		} else if (name.trim().equals("")) {
			showTip(getResources().getString(R.string.pleaseinputwhatcalled));
		} else {
			bValid = true;
		}

		return bValid;
	}

	@Override
	protected void showProgress(String message) {
		// Each call makes a new ProgressView, and the field keeps only the latest for the
		// callbacks to dismiss.
		m_pPregressView = new ProgressView(AppointmentStudentActivity.this, message);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			@Override
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	protected void Submit() {
		String urlPath = String.format("%s/http/MakeAnAppointmentWithStudent", "https://www.tutoring.example");
		// Adds the query parameters that the base class appends to every request.
		urlPath = appendCommonUrlPara(urlPath);

		HashMap<String, Object> hash = new HashMap<>();
		hash.put("code", getStudentCode());
		hash.put("phone", getPhone());
		hash.put("contact", getYourTitle());
		hash.put("message", getYourMessage());

		// Shown before the post starts, so whichever callback fires has a view to dismiss.
		showProgress(getResources().getString(R.string.submitting));

		HttpUtil.sendPost(urlPath, hash)
				.execute(new DataCallBack<String>(AppointmentStudentActivity.this, String.class) {
					@Override
					public void onSuccess(String result) {
						if (null != m_pPregressView) {
							m_pPregressView.dismiss();
						}

						try {
							JSONObject jObj = new JSONObject(result);
							// getString throws JSONException when either key is missing, which
							// ends in the same network error dialog as text that is not JSON.
							String resultId = jObj.getString("resultId");
							String resultDesc = jObj.getString("resultDesc");

							// On success the tip dialog's button closes the screen.
							if ("0".equals(resultId)) {
								// Saving again stores exactly the values that were just sent.
								AppointmentStudentActivity.this.saveInfo();
								mSubmtResult = true;
								showTipDialog(AppointmentStudentActivity.this, resultDesc);
							} else {
								Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
								// Gravity TOP with zero offsets places the toast at the top edge
								// instead of the default position.
								toast.setGravity(Gravity.TOP, 0, 0);
								toast.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorTipDialog(R.string.error_network_problem);
						}
					}

					@Override
					public void onFailure(String strMsg) {
						super.onFailure(strMsg);
						// The view is dismissed here as well, so it never stays up after a failed
						// post.
						if (null != m_pPregressView) {
							m_pPregressView.dismiss();
						}
						showErrorTipDialog(R.string.error_network_problem);
					}
				});
	}

	@Override
	protected void onButtonOfTipDialogClicked() {
		// After an error dialog the flag is still false, so that dialog's button keeps the screen
		// open.
		if (mSubmtResult) {
			finish();
		}
	}
}
