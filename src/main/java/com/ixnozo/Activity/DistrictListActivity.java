/*
 * Lets the user pick a district from a list fetched as JSON and stores the choice in the
 * SETTINGInfos preferences. onCreate first loads the saved districtId into m_Selected, then
 * getContent requests the list. A reply whose list array parses is shown and cached under
 * DistrictList. A bad reply or a failed request falls back to that cache, or to a retry prompt
 * when no cache exists. showData appends each district to mData, MyAdapter renders the rows with
 * the saved district highlighted, and tapping a row saves its id and name and closes the screen.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.ixnozo.common.Define;
import com.ixnozo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListActivity extends ActivityBase{
MyAdapter adapter;
private List<Map<String,Object>>  mData;
/**
 * Saved districtId, or "0" when none is saved; getView compares it with each row's code.
 */
private String m_Selected;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.districtlist);
        this.setTitle(R.string.selectdistrict);
        
        // Runs before getContent so m_Selected is non-null by the time rows are drawn, since
        // getView calls equals on it.
        loadSetting();
        
        adapter =new MyAdapter(this);
        mData = new ArrayList<Map<String,Object>>();
        
        getContent();
    
    }
	@Override
	public void retry() {
		getContent();
	}
	
	private void loadSetting() {
		SharedPreferences settings =  getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		String itemCode = settings.getString("districtId","0"); 
		m_Selected = itemCode;
	}	
	
	private void getContent() {
		String url = "https://%s/http/districtlist";
		url = String.format(url,"www.tutorapp.example");
		url = super.appendCommonUrlPara(url);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,url);
		request.startAsynRequestString(
			new GalHttpRequest.GalHttpLoadTextCallBack() {
				@Override
				public void textLoaded(String text) {
					// A reply without a list array is treated like a network failure: failed
					// receives the text, does not use it, and shows the cached copy instead.
					try {
						new JSONObject(text).getJSONArray("list");
					} catch (JSONException e) {
						e.printStackTrace();
						failed(text);
						return;
					}
					DistrictListActivity.this.findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
					DistrictListActivity.this.hideIndicator();
					showData(text);
					// Cached only after validation and display, so this path stores only replies
					// that contain a list array.
					DbHelper.addCache(DistrictListActivity.this,  "DistrictList",text);
				}
				@Override
				public void failed(String error) {
					// fall back to the cached response when the request fails
					String content = DbHelper.getCache(DistrictListActivity.this,  "DistrictList");
					if ( content != null){
						DistrictListActivity.this.findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
						DistrictListActivity.this.hideIndicator();
						showData(content);
					}
					else
						DistrictListActivity.this.showErrorWithRetry();
				}
		});
	}
	private void showData(String string) {
		JSONObject result;
		try {
			result = new JSONObject(string);
			   // If parsing fails partway, the catch keeps the rows added before the error, and
			   // the list is still attached below.
			   JSONArray items = (JSONArray)result.get("list");
			
			    for (int i = 0; i < items.length(); i++) {
				   JSONObject item = (JSONObject) items.opt(i);
				   String districtId = item.getString("districtId");
				   String districtName = item.getString("districtName");
				   Map<String, Object> map = new HashMap<String, Object>();
				   map.put("itemcode", districtId);
				   map.put("itemvalue", districtName);
				   mData.add(map);
			   }
		}   catch (JSONException e) {
			e.printStackTrace();
		}
	    ListView listView=(ListView)findViewById(R.id.districtlist);
	    listView.setAdapter(adapter);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				 
			String itemCode= (String)mData.get(arg2).get("itemcode");
			String itemValue = (String)mData.get(arg2).get("itemvalue");
			
			SharedPreferences SP =  getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
			// Each value goes through its own editor, and commit writes synchronously, so both
			// keys are stored before finish is called.
			SP.edit().putString("districtId",itemCode).commit();
			SP.edit().putString("districtName",itemValue).commit();
			   
			finish();
					   


		}
			
	    });	
	        
	}
    public static void main(String[] args) {

    }
    
public class MyAdapter extends BaseAdapter {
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
	    	Log.d("district",String.valueOf(position));
	        ViewHolder holder;
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.districtitem,null);
	            holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        holder.itemname.setText((String)mData.get(position).get("itemvalue"));
	        
	        
	        // highlight the currently selected district
	        String itemCode= (String)mData.get(position).get("itemcode");
	        Log.d("district_m_Selected",m_Selected);
	        Log.d("district_itemCode",itemCode);
	        // With the default "0", only a row whose districtId is "0" is highlighted.
	        if (m_Selected.equals(itemCode)){
	        	Log.d("district","setBackgroundColor");
	        	convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
	        }
	        else {
	        	// The white reset is needed because a recycled row may still carry the highlight
	        	// colour from an earlier position.
	        	convertView.setBackgroundColor(0xFFFFFFFF);
	        }
	        
	        return convertView;
	    }
	} 
	

public final class ViewHolder {
    public TextView itemname;
}	
}
