/*
 * Fetches the subjects of the category named by the "typeId" extra and lists their names. A tap
 * saves the subject id and name to "SETTINGInfos". When the "fromActivity" extra is 1 it then
 * opens TeacherListActivity with that subject, and it finishes itself in every case. As in the
 * category list, doGetContent in the base class runs the request, doShowData fills mData and binds
 * the list, and retry repeats the fetch.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectListActivity extends FragmentActivityBase  {
	
	/**
	 * Saved subject id, "0" when none was saved.
	 */
	private String m_Selected;
	@Override
	public void retry() {
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subjectlist);
		loadSetting();
		super.initGesture();
		// adapter and mData are created before getContent, because doShowData appends to mData and
		// binds this adapter.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent();
	}
	
	private void loadSetting() {
		SharedPreferences sharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		this.m_Selected = sharedPreferences.getString("subjectId", "0");
	}
	
	private void getContent() {
		// Defaults used when the activity is started without extras.
		String typeId="0";
		String typeText="";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			typeId = bundle.getString("typeId");
			typeText = bundle.getString("typeText");	
			setCustomTitle(typeText);
		}
		// A null or empty typeText falls back to the generic title. SubjectCategoryListActivity
		// passes only typeId, so arrivals from there take this path.
		if (TextUtils.isEmpty(typeText)) {
			setCustomTitle(R.string.subject);
		}
		
		String url = super.appendCommonUrlPara(String.format("%s/http/subjectlist?typeid=%s", "https://www.tutoring.example", typeId));
		
		// The name passed to the base class includes the category, e.g. "SubjectList5" for typeId
		// "5".
		super.doGetContent(this, url, R.id.subjectlist ,"SubjectList"+typeId);
	}
	
	@Override
	protected void doShowData(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			// 获取列表内容
			JSONArray jsonArray=(JSONArray) jsonObj.get("list");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject teacherObject = (JSONObject) jsonArray.opt(i);
				String subjectId = teacherObject.getString("subjectId");
				String subjectName = teacherObject.getString("subjectName");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemcode", subjectId);
				// The name is stored under "itemvalue" here, not "itemname"; getView and the click
				// handler read the same key.
				map.put("itemvalue", subjectName);
				mData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ListView listView=(ListView)findViewById(R.id.subjectlist); 
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					String id = (String)mData.get(index).get("itemcode");
					String name = (String)mData.get(index).get("itemvalue");
					// 保存
					SharedPreferences sharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
					// Each value is committed separately, so both are written before this page
					// finishes.
					sharedPreferences.edit().putString("subjectId", id).commit();
					sharedPreferences.edit().putString("subjectName", name).commit();
			        // 转到TeacherList
					int fromActivity = getIntent().getIntExtra("fromActivity", 0);
					if (1 == fromActivity) {
					    Intent intent = new Intent(SubjectListActivity.this, TeacherListActivity.class);
					    
					    Bundle bundle = new Bundle();
					    bundle.putString("subjectId",id);
					    bundle.putString("subjectName",name);
					    intent.putExtras(bundle);
		
			            startActivity(intent);
			        }
		            // 转到后结束本页
		            SubjectListActivity.this.finish();
				}
			}
		);
	}
	
	private List<Map<String, Object>> mData;
	MyAdapter adapter;
	
	public final class ViewHolder{
    	public TextView itemname;
    }
    
    public class MyAdapter extends BaseAdapter{
    	
    	private LayoutInflater mInflater;
    	
    	public MyAdapter(Context context) {
    		this.mInflater = LayoutInflater.from(context);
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
			if (convertView == null) {
				
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.subjectitem, null);
				holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Rows show the subject name stored under "itemvalue".
			holder.itemname.setText((String)mData.get(position).get("itemvalue"));
			String typeId = (String)mData.get(position).get("itemcode");
			m_Selected.equals(typeId);
			
			return convertView;
		}
    	
    }

	public static void main(String[] args) {
		
	}
}
