/*
 * Fetches subject categories, lists them with the saved choice highlighted, and on a tap saves the
 * chosen id and opens SubjectListActivity for that category before finishing. The request goes
 * through the base class's doGetContent. doShowData, overridden from the base class, parses the
 * JSON reply into mData and binds the list. retry repeats the same fetch.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnozo.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectCategoryListActivity extends FragmentActivityBase  {
	
	/**
	 * Saved category id from "SETTINGInfos", "0" when none was saved; getView compares each row's
	 * id with it to highlight the row.
	 */
	private String m_Selected;
	@Override
	public void retry() {
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjectcategorylist);
		loadSetting();
		setTitle(R.string.subjectcategory);
		// adapter and mData must exist before getContent, because doShowData appends to mData and
		// binds this adapter.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent();
	}
	
	private void loadSetting() {
		SharedPreferences sharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		this.m_Selected = sharedPreferences.getString("subjectcategoryId", "0");
	}
	
	private void getContent() {
		// The category endpoint URL, extended by the base class with its common parameters.
		String url = super.appendCommonUrlPara(String.format("%s/http/subjectcategory", "https://www.tutoring.example"));
		
		super.doGetContent(this, url, R.id.subjectcategorylist ,"SubjectCategoryList");
	}
	
	@Override
	protected void doShowData(String json) {
		try {
			// A missing "list" key throws JSONException, which is caught below; mData keeps only
			// the rows added before the failure.
			JSONObject jsonObj = new JSONObject(json);
			
			// 获取列表内容
			JSONArray jsonArray=(JSONArray) jsonObj.get("list");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject teacherObject = (JSONObject) jsonArray.opt(i);
				// Each entry needs both typeId and typeName; a missing key stops the loop at that
				// entry, and earlier rows remain.
				String typeId = teacherObject.getString("typeId");
				String typeName = teacherObject.getString("typeName");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemcode", typeId);
				map.put("itemname", typeName);
				mData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ListView listView=(ListView)findViewById(R.id.subjectcategorylist); 
		
		// The adapter and click listener are attached even after a parse failure, so the list
		// shows whatever rows were parsed.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					String id = (String)mData.get(index).get("itemcode");
					// 保存选择
					SharedPreferences sharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
					// The saved id is what loadSetting reads back next time to highlight the
					// chosen row.
					sharedPreferences.edit().putString("subjectcategoryId", id).commit();
			        // 转到SubjectListActivity
				    Intent intent = new Intent(SubjectCategoryListActivity.this, SubjectListActivity.class);
				    intent.putExtra("typeId", id);
		            startActivity(intent);
		            // 转到后结束本页
		            SubjectCategoryListActivity.this.finish();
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
				convertView = mInflater.inflate(R.layout.subjectcategoryitem_nouse, null);
				holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.itemname.setText((String)mData.get(position).get("itemname"));
			String typeId = (String)mData.get(position).get("itemcode");
			// Background is set in both branches because rows are recycled, and a reused
			// highlighted row would otherwise keep its colour.
			if (m_Selected.equals(typeId)) {
				convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
			} else {
				convertView.setBackgroundColor(0xFFFFFFFF);
			}
			
			return convertView;
		}
    	
    }

	public static void main(String[] args) {
		
	}
}
