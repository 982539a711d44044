/*
 * Edits two stored settings, a partner id and a security code, kept in the private preferences
 * file "SETTINGInfos". On create, the stored values are loaded into their input fields. The save
 * button writes them back only when both fields are non-empty. Each outcome is reported with a
 * centred toast.
 */
package com.ixnozo.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SecurityActivity extends FragmentActivityBase {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security);

		setCustomTitle(R.string.settingsecurity);
		
		// Missing preferences load as "", which leaves the fields empty.
		LoadSettings();

		initSubmit();
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	private void saveInfo() {
		String partnerId = getPartnerId();
		String securityCode = getSecurityCode();
		SharedPreferences mySharePreferences = this.getSharedPreferences(
				"SETTINGInfos", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		mySharePreferences = this.getSharedPreferences(
				"SETTINGInfos", Activity.MODE_PRIVATE);
		editor = mySharePreferences.edit();
		// Each value uses its own editor and commit, so the partner id is written even if writing
		// the security code fails.
		editor.putString("PARTNER_ID", partnerId).commit();
		
		editor = mySharePreferences.edit();
		editor.putString("SECURITY_CODE", securityCode).commit();
	}

	/** 保存按钮点击时校验输入,通过后保存设置并提示 */
	protected void initSubmit() {
		Button btnSave = (Button) findViewById(R.id.save);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// On failure CheckInputSetting has already shown which field is missing, so
				// nothing else happens here.
				if (true == CheckInputSetting()) {
					saveInfo();
					showTip(getResources().getString(
							R.string.successfullysaved));
				}
			}
		});
	}
	
	private String getPartnerId() {
		EditText partnerId = (EditText) findViewById(R.id.partnerid);
		return partnerId.getText().toString();
	}
	
	private void setPartnerId(String pid) {
		// LoadSettings passes "" when nothing is stored, so this guard only matters for other
		// callers.
		if (null == pid)
			return;
		EditText partnerId = (EditText) findViewById(R.id.partnerid);
		partnerId.setText(pid);
	}
	
	private void setSecurityCode(String sc) {
		EditText securityCode = (EditText) findViewById(R.id.securitycode);
		securityCode.setText(sc);
	}
	
	private String getSecurityCode() {
		EditText securityCode = (EditText) findViewById(R.id.securitycode);
		return securityCode.getText().toString();
	}
	
	
	protected boolean CheckInputSetting() {
		boolean ret = false;
		String partnerId = getPartnerId();
		String securityCode = getSecurityCode();
		// Only an exactly empty string fails; input made only of spaces passes the check.
		if (partnerId.equals("")) {
			ret = false;
			showTip(getResources().getString(R.string.pleaseinputpartnerid));
		} else if (securityCode.equals("")) {
			ret = false;
			showTip(getResources().getString(R.string.pleaseinputsecuritycode));
		} else {
			ret = true;
		}
		return ret;
	}
	
	protected void LoadSettings() {
		SharedPreferences spPreferences;
		spPreferences = this.getSharedPreferences("SETTINGInfos",
				MODE_PRIVATE);
		
		String partnerId = spPreferences.getString("PARTNER_ID", "");
		String securityCode = spPreferences.getString("SECURITY_CODE", "");
		
		setPartnerId(partnerId);
		setSecurityCode(securityCode);
	}
	
	@Override
    protected void showTip(String msg) {
		Toast toast = Toast.makeText(SecurityActivity.this, msg, Toast.LENGTH_SHORT);  
        toast.setGravity(Gravity.CENTER, 0, 0);  
        toast.show();
	}

}
