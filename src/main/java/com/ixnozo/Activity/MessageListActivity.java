/*
 * Shows a paged list of pushed messages fetched from the server, with pull-to-refresh at the top
 * and load-more at the bottom. onCreate clears the unread-message flag and loads page 1. Pulling
 * down resets paging to page 1 and clears the list, while pulling up asks for the next page. Both
 * go through getContent, whose callback caches the raw reply and hands it to showData. showData
 * parses the JSON into mData, which the inner adapter reads row by row, and turns off load-more
 * once every message is shown.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends FragmentActivityBase implements View.OnClickListener {
	/**
	 * Rows read by the adapter, one map per message with keys threadId, title, body,
	 * businessTypeId, businessTypeName and pushedOn. A refresh reply replaces the rows; every
	 * other reply appends to them.
	 */
	private	List<Map<String, Object>> mData;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private MyAdapter adapter;
	private String username;
	private String password;
	private MyApplication app;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
	    // Must come before setContentView, since Android rejects window features requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.messagelist);		
		initPullToRefresh();	
		super.initGesture();
		app = MyApplication.getInstance();
		
		// Adapter and list are created before the first request so its callback has somewhere to
		// put rows; the adapter is only attached to the list in showData.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		setUnreadMessage();
		getContent(LoadType.Init);
	}
	
	private void setUnreadMessage() {
		//设置无未读消息
		MyApplication.getInstance().setHasUnreadMessage(false);
	}
	
	private void showTotalCount(int count) {
		// The title is the localized push-message label followed by the total in brackets, e.g. a
		// total of 12 gives label(12).
		String title = String.format("%s(%d)", getResources().getString(R.string.PushMessage), count);
		setCustomTitle(title);
	}
	
	private void enablePullFromEnd() {
		// BOTH lets the user pull up at the end of the list to load the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	private void disablePullFromEnd() {
		// Start-only mode removes load-more once everything has arrived, leaving only pull-down
		// refresh.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		// add listeners
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_REFRESH);
				
				//允许双向拉动
				enablePullFromEnd();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		        getContent(LoadType.PULL_TO_LOADMORE);
			}
		});

		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
		    @Override
		    public void onPullEvent(PullToRefreshBase<ListView> refreshView,
		            State state, Mode direction) {				        
				if (state == State.PULL_TO_REFRESH) {
					//Update Last Refreshed Time
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				
		    	// The pull label follows the gesture direction, so pulling up and pulling down
		    	// show different text.
		    	if (Mode.PULL_FROM_END == direction) {
					String str = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(str);
		    	} else if (Mode.PULL_FROM_START == direction) {
					String str = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(str);
		    	}
		    }
		});
	}
	
	@Override
	protected void retry() {
		getContent(LoadType.Init);
	}
		
	private void getContent(LoadType loadType) {
		
		int pageIndex = 1;
		
		// A refresh resets currPageIndex to 1 and requests page 1. Load-more requests
		// currPageIndex, which each success advances, so after a successful refresh the next
		// pull-up asks for page 2. Init requests page 1 without touching currPageIndex.
		if (LoadType.PULL_TO_REFRESH == loadType) {
			currPageIndex = 1;
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == loadType) {
			//设置下一页
			pageIndex = currPageIndex;
		} else {
			pageIndex = 1;
		}
		
		String url = String.format("%s/http/my", "https://www.tutor-site.example");
		url = super.appendCommonUrlPara(url);

		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("command", "messagelist");
		param.put("page", pageIndex);
		
		// Copied to a final local so the callback can tell whether to clear mData.
		final LoadType type = loadType;
		
		HttpUtil.sendPost(url, param).execute(new DataCallBack<String>(this, String.class) {
			@Override
			public void onSuccess(String content) {

				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// The counter advances only on success, so a failed load-more asks for the same
				// page next time.
				currPageIndex++;
				
				if (type == LoadType.PULL_TO_REFRESH) {
					// Clearing waits for the reply, so the old rows stay visible while a refresh
					// is pending.
					mData.clear();
				}
								
				setLastUpdateTime();
				// Ends the pull spinner; both callbacks call it, otherwise the list would stay in
				// the refreshing state.
				mPullRefreshListView.onRefreshComplete();
				
				DbHelper.addCache(MessageListActivity.this, "CacheAppointmentListToTeacher", content);
				showData(content, type);
			}
			
			@Override
			public void onFailure(String msg) {
				super.onFailure(msg);		
				httpRequestfailed(MessageListActivity.this, R.id.lListViewWrapper, "CacheAppointmentListToTeacher", type);
				mPullRefreshListView.onRefreshComplete();
			}
		});
		
	}

	@Override
	protected void showData(String content, LoadType type) {
		int totalCount = 0;
		int recordCount = 0;
		try {
			JSONObject obj = new JSONObject(content);
			String resultId = obj.getString("resultId");
			// Any resultId other than "0" is treated as an expired session. The saved login flag
			// and password are cleared, the app is marked logged out, needReLogin runs and the
			// activity finishes, so nothing below runs.
			if (!"0".equals(resultId)) {
				//fail
				Share.saveBooleanByKey(this.getApplicationContext(), "logined", false);
				//清空密码
				Share.saveStringByKey(this.getApplicationContext(), "password", "");
				app.setLogin(false);
				needReLogin();
				
				finish();
				return;
			}
			
			JSONArray appointments = (JSONArray)obj.get("list");
			// totalCount is the number of messages on the server and recordCount the size of this
			// page, both sent as strings. A non-numeric value throws NumberFormatException, which
			// the JSONException catch does not handle.
			totalCount = Integer.parseInt(obj.getString("totalCount"));
			recordCount = Integer.parseInt(obj.getString("recordCount"));
			
			if (recordCount > 0) {
				for (int i = 0; i < appointments.length(); i++) {
					JSONObject jsonObj = (JSONObject)appointments.opt(i);
					String threadId = Helper.checkStringNull(jsonObj.getString("threadId"));
					String title = Helper.checkStringNull(jsonObj.getString("title"));
					String body = Helper.checkStringNull(jsonObj.getString("body"));
					String businessTypeId = Helper.checkStringNull(jsonObj.getString("businessTypeId"));
					String businessTypeName = Helper.checkStringNull(jsonObj.getString("businessTypeName"));
					String pushedOn = Helper.checkStringNull(jsonObj.getString("pushedOn"));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);		
					map.put("title", title);
					map.put("body", body);		
					map.put("businessTypeId", businessTypeId);
					map.put("businessTypeName", businessTypeName);
					map.put("pushedOn", pushedOn);		
					
					mData.add(map);
				}
			}
		} catch (JSONException ex) {
			// On malformed JSON, rows parsed before the error stay in mData and the counts keep
			// what was read so far; the list is still redrawn below.
			ex.printStackTrace();
		}
		 
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();	
		
		//设置目标位置
		int count = mData.size();
		// Scrolls to the first row of this page. With 20 rows already shown and 10 new ones, count
		// is 30 and the selection is 20; after a refresh, count equals recordCount and the
		// selection is 0.
		mActualListView.setSelection(count - recordCount);
		
		showTotalCount(totalCount);
		
		// Load-more is turned off when the server has no messages or when all of them are shown.
		// For example, totalCount 25 with 20 rows keeps both directions, while 25 rows switches it
		// off.
		if (totalCount <= 0) {
			disablePullFromEnd();
			showNoMore();
		} else {
			if (totalCount <= count) {
				disablePullFromEnd();
				showNoMore();
			}
		}				
	}

	/**
	 * Maps a type code to a drawable: "2" gives mobile, "4" Android app, "5" iOS app, and "1" or
	 * any other code gives the PC image. A null type throws NullPointerException.
	 */
	protected int getTerminateImage(String type) {
		int imageId = R.drawable.terminate_pc;
		 
		if (type.equals("1")) {
			imageId = R.drawable.terminate_pc;
		} else if (type.equals("2")) {
			imageId =R.drawable.terminate_mobile;
		} else if (type.equals("4")) {
			imageId =R.drawable.terminate_app_android;
		} else if (type.equals("5")) {
			imageId =R.drawable.terminate_app_ios;		
	    }
			
		return imageId;
	}
	
	/**
	 * Reads the activity's mData directly, so notifyDataSetChanged must follow each change to it.
	 */
	private class MyAdapter extends BaseAdapter {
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
	    
		public View getView(final int position, View convertView, ViewGroup parent) {		        	
	    	ViewHolder holder;
	        // Rows are recycled. A row is inflated and its four TextViews cached in a ViewHolder
	        // tag only when convertView is null; otherwise the cached holder is reused, so every
	        // field is set again below.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.messagelist_item, null);
	            holder.tTitle = (TextView)convertView.findViewById(R.id.tTitle);
	            holder.tBody = (TextView)convertView.findViewById(R.id.tBody);
	            holder.tBusinessTypeName = (TextView)convertView.findViewById(R.id.tBusinessTypeName);
	            holder.tPushedOn = (TextView)convertView.findViewById(R.id.tPushedOn);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        
	        holder.tTitle.setText(((String)mData.get(position).get("title")));
	        holder.tBody.setText(((String)mData.get(position).get("body")));
	        holder.tPushedOn.setText(((String)mData.get(position).get("pushedOn")));
	        holder.tBusinessTypeName.setText(((String)mData.get(position).get("businessTypeName")));
            
	        return convertView;
	    }
	}
	
	private class ViewHolder {	
		public TextView tTitle; 	
		public TextView tBody; 	
		public TextView tBusinessTypeName;
		public TextView tPushedOn;
	}
}
