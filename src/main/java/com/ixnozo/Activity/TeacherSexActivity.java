package com.ixnozo.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnozo.ui.TeacherGenderAdapter;

/**
 * Lets the user pick the teacher's gender for SearchTeacherActivity. The pick is saved as
 * teacherSexId and teacherSexName in the "SETTINGInfos" preferences.
 */
public class TeacherSexActivity extends FragmentActivityBase {
	private TeacherGenderAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teachersexlist);

		adapter = new TeacherGenderAdapter(this);
		ListView listView = (ListView) findViewById(R.id.teachersexlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The adapter gives the name; the code is the row's tag.
				String itemvalue = (String) adapter.getItem(position);
				String itemcode = (String) v.getTag();

				SharedPreferences preference = TeacherSexActivity.this
						.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				preference.edit().putString("teacherSexId", itemcode).commit();
				preference.edit().putString("teacherSexName", itemvalue).commit();

				TeacherSexActivity.this.finish();
			}
		});
	}
}
