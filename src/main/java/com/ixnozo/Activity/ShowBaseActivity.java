/*
 * Holds the parts shared by the show screens. After a subclass loads a detail response,
 * showBasicInfo(String) copies the share fields into the inherited mShare fields, writes teacher
 * code, publish time and description into three text views, and makes the teacher-code row open
 * TeacherDetailsActivity for that code. Each parse step catches its own JSONException, so missing
 * share keys do not block the info fields.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBaseActivity extends FragmentActivityBase{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gesture setup runs for every show screen once the base onCreate has finished.
		super.initGesture();
	}
	
	//显示基本信息，包括教师编号，发表时间，描述信息
	protected void showBasicInfo(String teacherCode,String publishedOn,String description){
		((TextView) findViewById(R.id.teachercode)).setText(teacherCode);
		((TextView) findViewById(R.id.publishedOn)).setText(publishedOn);
		((TextView) findViewById(R.id.description)).setText(description);
	}
	
	protected void setShareInfo(String str){
		try {
			JSONObject obj = new JSONObject(str);
			// Fields are assigned in order, so a missing key leaves the earlier ones set and the
			// later ones unchanged.
			mShareTitle = obj.getString("shareTitle");
			mShareContent = obj.getString("shareContent");
			mShareLogoUrl = obj.getString("shareLogoUrl");
			mShareTargetUrl = obj.getString("shareTargetUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showBasicInfo(String str){
		setShareInfo(str);
		try {
			JSONObject obj = new JSONObject(str);
			JSONObject body = (JSONObject) obj.get("showBody");

			// teacherCode is read from the top-level object, while description and publishedOn
			// come from showBody.
			final String teacherCode = obj.getString("teacherCode");
			String description = body.getString("description");
			String publishedOn = body.getString("publishedOn");

			((TextView) findViewById(R.id.teachercode)).setText(teacherCode);
			((TextView) findViewById(R.id.publishedOn)).setText(publishedOn);
			((TextView) findViewById(R.id.description)).setText(description);
			
			// Reached only when all three keys parse; if one is missing, the row gets no click
			// listener.
			this.initClick(teacherCode);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * teacherCode is captured as final so the listener can put it into the bundle under
	 * "teacherCode".
	 */
	protected void initClick(final String teacherCode){
		LinearLayout line1 = (LinearLayout) (findViewById(R.id.teachercodeline));
		line1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowBaseActivity.this,
						TeacherDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("teacherCode", teacherCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
}
