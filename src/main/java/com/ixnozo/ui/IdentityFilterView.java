/*
 * Loads a list of positions from a server, shows them in a list view built on first request, and
 * sends a tapped entry to the caller's Handler as a message with what 2 carrying its
 * IndentityInfo. makeView must run before a response arrives, because doShowData notifies the
 * adapter that getViewFromXml creates. getFilterCondition starts a POST request until one response
 * has been taken. doShowData fills mData, which the adapter reads directly.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnozo.Activity.R;
import com.ixnozo.common.Helper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityFilterView {
	private Context mContext;
	private Handler mHandler;
	private ListView filterList;
	private View indentityFilterView;
	/**
	 * Set true by the first successful response, and set back to false if parsing fails, so the
	 * next getFilterCondition fetches again.
	 */
	private boolean isDataGetted = false;
	private IndentityAdapter indentityAdapter;
	 private List<IndentityInfo> mData=new ArrayList<IndentityInfo>();

	public class IndentityInfo {
		public String  itemCode;
		public String  itemDescriptor ;
	}
	
	public IdentityFilterView(Context context, Handler mHandler) {
		this.mContext =context;
		this.mHandler = mHandler;
		
	}

	public View makeView(int hideLeftOrRightWidth) {

		if (indentityFilterView == null) {
			getViewFromXml(hideLeftOrRightWidth * 3 / 5);
		}

		return indentityFilterView;
	}

	/**
	 * Calls made before any response arrives each start a request, but only the first successful
	 * response fills the list, because onSuccess checks the flag again.
	 */
	public void getFilterCondition() {
		if (!isDataGetted) {
			getContent();
		}
		
	}

	private void getViewFromXml(int hideLeftOrRightWidth) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		indentityFilterView = inflater.inflate(R.layout.teacher_filter_view,
				null);
		filterList = (ListView) indentityFilterView.findViewById(R.id.filter_list);

		indentityAdapter=new IndentityAdapter();
		filterList.setAdapter(indentityAdapter);
		filterList.setOnItemClickListener(itemClickListener);
	
		
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The adapter returns the IndentityInfo itself, so the message carries both code and
			// descriptor without reading the row tag.
			IndentityInfo indentityInfo=(IndentityInfo) indentityAdapter.getItem(position);
			
			Message m = new Message();
			m.obj = indentityInfo;
			m.what =  2;
			mHandler.sendMessage(m);

		}
	};
	private void getContent() {

		String targetURL = String.format("%s/http/positionlist",
				"https://www.tutorapp.example");

		targetURL = Helper.appendCommonUrlPara(targetURL, mContext);

		doGetContent(targetURL);
	}

	protected void doGetContent(String requestUrl) {

		HashMap<String, String> params = new HashMap<String, String>();
		// Posts with an empty parameter map, and the result arrives through the callback.
		HttpUtil.sendPost(requestUrl, params).execute(new DataCallBack<String>(mContext, String.class) {
			@Override
			public void onSuccess(String returnData) {
				String dummy = new String(returnData);

				if (!isDataGetted) {
					isDataGetted = true;
					// Clearing first keeps a refetch after a failed parse from adding entries
					// twice.
					mData.clear();
					doShowData(dummy);
				}
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(mContext,R.string.get_data_failed,
						Toast.LENGTH_SHORT).show();

			}
		});
	}
	protected void doShowData(String doShowDataString) {

		JSONArray identityFilterArray;


		try {
			JSONObject allContent = new JSONObject(doShowDataString);
			// Expects an object whose "list" array holds objects with positionId and positionName,
			// so {"list":[{"positionId":"3","positionName":"A"}]} yields one entry with code "3"
			// and descriptor "A".
			identityFilterArray = (JSONArray) allContent.get("list");
			for (int i = 0; i < identityFilterArray.length(); i++) {
				JSONObject obj = (JSONObject)identityFilterArray.opt(i);
				
	
				String positionId = obj.getString("positionId");
				String positionName = obj.getString("positionName");

				 IndentityInfo indentityInfo=new IndentityInfo();
				 indentityInfo.itemCode=positionId;
				 indentityInfo.itemDescriptor=positionName;
	
				mData.add(indentityInfo);
		
			}

		} catch (JSONException e) {
			// Entries parsed before the bad one stay in mData and are still shown below; the next
			// successful fetch clears them.
			e.printStackTrace();
			isDataGetted = false;
		}
		 
		// Runs after both success and failure, so the list shows whatever mData holds.
		indentityAdapter.notifyDataSetChanged();
	
	}
	
	private class IndentityAdapter extends BaseAdapter
	{	

		@Override
		public int getCount() {

			return mData.size();
		}

		@Override
		public Object getItem(int position) {

			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Row ids are positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView=convertView;
			// A recycled row is reused, and the layout is inflated only for a new row.
			if(convertView==null)
			{ 
			  LayoutInflater inflater = (LayoutInflater) mContext
			  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  
			  myView=inflater.inflate(R.layout.filter_item, null);
			}
			

			// The row tag holds the item's code, and the descriptor is bound as its text.
			myView.setTag(mData.get(position).itemCode);
			TextView textView=(TextView) myView.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);

			return myView;
		}

	}
	

}
