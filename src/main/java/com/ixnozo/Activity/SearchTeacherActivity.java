/*
 * Shows a four-row list of teacher-search criteria, each row with a label and the value currently
 * saved in the "SETTINGInfos" preferences, and lets the user open a picker screen per row or start
 * the search. The whole screen is rebuilt in onStart, so values that the picker screens saved
 * appear when the user returns here. getData fills mData, and the adapter and row-click listener
 * then both index mData by position. The search button copies the saved ids into a Bundle, opens
 * TeacherListActivity with it and finishes this screen.
 */
package com.ixnozo.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTeacherActivity extends Activity {
	/**
	 * Rows built by getData, one map per row with "itemname" (label), "itemcode" (Integer
	 * selecting the picker) and "itemvalue" (saved display name); row order here is the order
	 * shown in the list.
	 */
	private List<Map<String, Object>> mData;
	private static final String TAG = "SearchTeacherActivity";

	/**
	 * Code of the subject row; the other rows use the literals 2, 3 and 4, and the click switch
	 * must match whatever getData stores.
	 */
	private static final int TEACHER_SEARCH_ITEM_SUBJECT = 1;
	
	public static void main(String[] args) {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "On Start .....");
		// Because the layout, list and listeners are rebuilt each time the activity becomes
		// visible, a name chosen in a picker screen is re-read from preferences on return.
		initData();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void initData(){
		// setContentView must run before init and findViewById, since both look up views in this
		// layout.
		setContentView(R.layout.searchlist);
		init();
		setTitle("搜索老师");
		ListView list = (ListView) findViewById(R.id.searchteacherlist);
		// mData has to be assigned before the adapter is attached, because getCount and getView
		// read it directly.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The adapter shows mData in order, so position maps straight to its row; for
				// example, tapping the third row yields code 3 and opens DistrictListActivity, and
				// a code with no case does nothing.
				Integer itemCode = (Integer) mData.get(position).get("itemcode");

				switch(itemCode){
					case TEACHER_SEARCH_ITEM_SUBJECT:{
						Intent it = new Intent(SearchTeacherActivity.this, SubjectCategoryListActivity.class);
						startActivity(it);
						break;
					}
					case 2:{
						Intent it = new Intent(SearchTeacherActivity.this, PositionListActivity.class);
						startActivity(it);
						break;
					}
					case 3:{
						Intent it = new Intent(SearchTeacherActivity.this, DistrictListActivity.class);
						startActivity(it);
						break;
					}
					case 4:{
						Intent it = new Intent(SearchTeacherActivity.this, TeacherSexActivity.class);
						startActivity(it);
						break;
					}										
				}
			}
		});
		
	}
	
	/**
	 * Builds the rows in fixed order: subject, position, district, sex. Each value comes from a
	 * name key in preferences, and a key that was never saved yields "", which shows an empty
	 * value cell.
	 */
	private List<Map<String, Object>> getData() {   

		SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();   

		Map<String, Object> map = new HashMap<String, Object>();   

		map.put("itemname", "科目");   
		map.put("itemcode", TEACHER_SEARCH_ITEM_SUBJECT);
		
		String  subjectName;	
		
		subjectName = settings.getString("subjectName", "");
		
		map.put("itemvalue", subjectName);

		list.add(map);      
		
		
		map = new HashMap<String, Object>();   
		map.put("itemname", "老师身份");   
		map.put("itemcode", 2);
		
		String  positionName;
		
		positionName = settings.getString("positionName", "");

		map.put("itemvalue", positionName);
		
		list.add(map);      
		
		
		map = new HashMap<String, Object>();   
		map.put("itemname", "区县");   
		map.put("itemcode", 3);

		String  districtName;
		
		districtName = settings.getString("districtName", "");
		
		map.put("itemvalue", districtName);		
		list.add(map);      
		
		map = new HashMap<String, Object>();   
		map.put("itemname", "老师性别");   
		map.put("itemcode", 4);
		
		String  teachersexName;	
		
		// The sex row reads "teacherSexName", matching the "teacherSexId" prefix used when
		// searching.
		teachersexName = settings.getString("teacherSexName", "");
		
		map.put("itemvalue", teachersexName);	
		list.add(map);      
		
		return list;   
	}	   
	
	/**
	 * Adapts mData to the list; getItem and getItemId both return the position, so callers take
	 * row data from mData, not from getItem.
	 */
	public class MyAdapter extends BaseAdapter {   
		
		private LayoutInflater mInflater;   

		public MyAdapter(Context context) {   
			mInflater = LayoutInflater.from(context);   
		}   

		public int getCount() {   
			return mData.size();   
		}   

		public Object getItem(int position) {   
			return position;   
		}   

		public long getItemId(int position) {   
			return position;   
		}   

		public View getView(int position, View convertView, ViewGroup parent) {   
			ViewHolder holder = null;   
			// A new row is inflated only when the list has no view to recycle; the holder stored
			// in the tag saves the findViewById lookups when a view is reused.
			if (convertView == null) {   
				holder = new ViewHolder();   
				convertView = mInflater.inflate(R.layout.searchteacheritem, null);   
				holder.itemname = (TextView)convertView.findViewById(R.id.itemname);    
				holder.itemvalue = (TextView) convertView.findViewById(R.id.itemvalue);   				
				convertView.setTag(holder);   
			} else {   
				holder = (ViewHolder) convertView.getTag();   
			}   
			
			holder.itemname.setText((String)mData.get(position).get("itemname"));   
			holder.itemvalue.setText((String)mData.get(position).get("itemvalue"));   
			return convertView;   
		}   
	}   
	
	/**
	 * Caches the two text views of one row view.
	 */
	public final class ViewHolder{   
		public TextView itemname;   
		public TextView itemvalue;   
	}

	/**
	 * Wires the search button; it must run after setContentView because it looks up the button in
	 * the current layout.
	 */
	protected void init(){
		Button search = (Button) this.findViewById(R.id.search);
		search.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent teacherListIntent = new Intent(SearchTeacherActivity.this, TeacherListActivity.class);
				Bundle bundle = new Bundle();
				SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				String subjectId = "0";
				
				// Each id falls back to "0" when its preference is absent, and the bundle keys
				// match the preference keys the ids are read from.
				subjectId = settings.getString("subjectId","0");
				bundle.putString("subjectId", subjectId);
				
				String sexId = "0";
				sexId = settings.getString("teacherSexId","0");
				bundle.putString("teacherSexId", sexId);
				
				String districtId = "0";	
				districtId = settings.getString("districtId","0");
				bundle.putString("districtId", districtId);
				
				String positionId = "0";
				positionId = settings.getString("positionId", "0");
				bundle.putString("positionId", positionId);
				
				teacherListIntent.putExtras(bundle);
				startActivity(teacherListIntent);
				// Finishing removes this screen from the back stack, so going back from the result
				// list skips it.
				finish();	
			}			
		});				
	}

}
