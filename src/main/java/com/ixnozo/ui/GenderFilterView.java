/*
 * Builds, on first request, a list of gender filter options and sends the tapped option to the
 * caller's Handler as a message with what 1 carrying a GenderInfo. makeView inflates the layout
 * once and returns the same view afterwards. The click listener takes the descriptor from the
 * adapter and the code from the tapped row's tag.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnozo.Activity.R;

public class GenderFilterView {

	private Context context;
	private Handler mHandler;
	private View genderFilterView;
	private TeacherGenderAdapter genderAdapter;

	public class GenderInfo {
		public String  genderDescriptor = "";//老师性别描述
		public String  genderCode = "";//老师性别代码

	}

	public GenderFilterView(Context context, Handler mHandler) {

		this.context = context;
		this.mHandler = mHandler;
	}

	private void getViewFromXml(int hideLeftOrRightWidth) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		genderFilterView = inflater.inflate(R.layout.teacher_filter_view, null);
		ListView genderList = (ListView) genderFilterView.findViewById(R.id.filter_list);

		genderAdapter = new TeacherGenderAdapter(context);
	
		genderList.setAdapter(genderAdapter);
		
		genderList.setOnItemClickListener(genderItemClickListener);
		
	}

	public View makeView(int hideLeftOrRightWidth) {

		if (genderFilterView == null) {
			// The width is scaled with integer math, so 500 becomes 300 and 7 becomes 4.
			getViewFromXml(hideLeftOrRightWidth * 3 / 5);
		}

		return genderFilterView;
	}
	
    private android.widget.AdapterView.OnItemClickListener genderItemClickListener= new AdapterView.OnItemClickListener() {
		
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v,
				int position, long arg3) {
			
			   String genderDescriptor = (String) genderAdapter.getItem(position);
			   // The code comes from the row view's tag and is cast to String, so a tag of another
			   // type throws ClassCastException here.
			   String genderCode = (String) v.getTag();
			   
                GenderInfo genderInfo=new GenderInfo();
                
				genderInfo.genderDescriptor=genderDescriptor;
				genderInfo.genderCode=genderCode;
				
				
				Message m = new Message();
				m.obj = genderInfo;
				// The identity filter sends what 2, so a handler shared by both filters can tell
				// the two selections apart by what.
				m.what = 1;
				mHandler.sendMessage(m);
		}
	};
}
