/*
 * Shows a pull-to-refresh list of student entries loaded as JSON pages from a remote endpoint,
 * with a local cache as fallback. getContent builds the request from the stored minStudentId
 * preference and the shared currPageIndex counter. A response that passes isValidList is cached
 * and handed to showData. showData appends rows to mData, saves the response's maxId, and turns
 * pulling from the end on or off by comparing recordCount with the rows held. MyAdapter reads
 * mData directly, so onCreate must create mData and the adapter before the first getContent call.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentListActivity extends ActivityBase  {
	private String TAG = "StudentListActivity";
	/**
	 * Set in onResume from the one-shot "fromPush" flag that fromPush() takes from the application
	 * bundle.
	 */
	private boolean mFromPush = false;//由push进入该页面的
	/**
	 * One map per row, keyed studentCode, subjectName, fastBlockName, addressForList, salary,
	 * statusName, publishDate and bNewOrder; read by MyAdapter and the item click listener.
	 */
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	MyAdapter adapter;	
	
	/**
	 * Reloads from scratch: getContent with Init empties the list at once and resets the page
	 * counter to 1.
	 */
	@Override
	public void retry() {
		getContent(Define.LoadType.Init);		
	}
	
	public static void main(String[] args)
	{
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.studentlist);
		
        // Must run before setAdapter below, because it assigns mActualListView.
        initPullToRefresh();
		
	    adapter = new MyAdapter(this);	    
	    // Has to exist before setAdapter, since attaching the adapter makes the list ask getCount,
	    // which reads mData.size().
	    mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		        
		getContent(Define.LoadType.Init);
	}

	/**
	 * Reads and consumes the application-level bundle: setting it to null means a given push
	 * bundle reports true only once, and later calls return false until a new bundle is stored.
	 */
	private boolean fromPush()
	{
		boolean ret = false;
		MyApplication app = (MyApplication)getApplication();
		final Bundle bundlePush = app.getBundle();
		if (null != bundlePush)
		{
			app.setBundle(null);
			boolean fromPush = bundlePush.getBoolean("fromPush");
			if (fromPush)
			{
				ret = fromPush;
			}		
		}
		
		return ret;
	}
	/**
	 * On a later appearance after a push, onRefreshComplete first clears any refresh in progress
	 * so that setRefreshing(true) starts a fresh one; on the first appearance the Init load from
	 * onCreate is used instead.
	 */
	public void onResume() {
		mFromPush = fromPush();
		if (!mFirstAppear && mFromPush)
		{
			mFromPush = false;
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.setRefreshing(true);
		}
		super.onResume();
	} 

	/**
	 * Same reset-then-refresh sequence as onResume, used when the tab for this screen is tapped
	 * again.
	 */
	public void clickSelfTab() {
		mPullRefreshListView.onRefreshComplete();
		mPullRefreshListView.setRefreshing(true);
	}
	
	/**
	 * Slides the banner down from 100 px above its laid-out place over 1000 ms; with fill-after
	 * off it then rests at its normal place until revertAni slides it out.
	 */
	private void showNewOrderAnim(String tip)
	{
        LinearLayout layout = (LinearLayout)findViewById(R.id.showNewOrderCount);
		TextView textViewNewCount = (TextView)findViewById(R.id.newordercount);
        textViewNewCount.setText(tip);
        
        layout.setVisibility(View.VISIBLE);

        TranslateAnimation mShowAction = new TranslateAnimation(
                Animation.ABSOLUTE , 0.0f,  Animation.ABSOLUTE , 0.0f,
                Animation.ABSOLUTE , -100.0f, Animation.ABSOLUTE , 0.0f);

        mShowAction.setDuration(1000);
        mShowAction.setRepeatCount(0);
        mShowAction.setRepeatMode(Animation.REVERSE);
        mShowAction.setFillAfter(false);
        layout.startAnimation(mShowAction);

        Handler handler = new Handler();
        // The 1000 ms delay matches the slide-in duration, so the slide-out starts as the slide-in
        // ends; the Handler is created on the UI thread, so the runnable runs there.
        handler.postDelayed(new splashhandler(),1000);
	}

	class splashhandler implements Runnable{
	    public void run() {
	        LinearLayout layout = (LinearLayout)findViewById(R.id.showNewOrderCount);
	        revertAni();
	    }

	}
	
	/**
	 * Slides the banner up by its own height over 1800 ms and, with fill-after on, keeps drawing
	 * it there; a 60 px banner ends 60 px above its place, out of its slot while still VISIBLE.
	 */
	private void revertAni()
	{
		 LinearLayout layout = (LinearLayout)findViewById(R.id.showNewOrderCount);
		 layout.setVisibility(View.VISIBLE);
		 
		 int lastHeight = layout.getHeight();
		 
         TranslateAnimation mShowAction = new TranslateAnimation(
                 Animation.ABSOLUTE , 0.0f,  Animation.ABSOLUTE , 0.0f,
                 Animation.ABSOLUTE , 0.0f, Animation.ABSOLUTE , lastHeight * -1);

         mShowAction.setDuration(1800);
         mShowAction.setRepeatCount(0);
         mShowAction.setRepeatMode(Animation.REVERSE);
         mShowAction.setFillAfter(true);
         layout.startAnimation(mShowAction);
	}
	
	/**
	 * A city change restarts the list the same way as a retry.
	 */
	protected void onCityChanged()
	{
		Log.v(TAG, "city changed detected");
		
		getContent(Define.LoadType.Init);		
	}
	
	/**
	 * BOTH adds pull-up-to-load-more on top of pull-down refresh; PULL_FROM_START below allows
	 * only refresh.
	 */
	private void enablePullFromEnd()
	{
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd()
	{
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh()
	{
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_REFRESH);
				// Load-more is turned back on after each refresh; showData turns it off again if
				// the response shows every record is loaded.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(
					PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				if (state == State.PULL_TO_REFRESH)
				{
					// Refreshes the "last updated" text each time a pull begins, so it reflects
					// the latest setLastUpdateTime call.
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				
				String tip = null;
				if (Mode.PULL_FROM_END == direction)
				{
					tip = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				}
				else if (Mode.PULL_FROM_START == direction)
				{
					tip = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				}
			}
		});
		
	}
	
	/**
	 * Requests one page for the given load type and routes the reply to showData, the cache or an
	 * error display.
	 */
	private void getContent(final  Define.LoadType type)
	{
		String url = "http://%s/http/studentlist?orderby=%d&page=%d&minId=%s";
		int pageIndex = 1;
		
		SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE); 
		// Holds the largest maxId saved by SaveMinStudentId, or "0" before any successful load.
		String minStudentId = settings.getString("minStudentId", "0");//查询最新的min的值
		if(Define.LoadType.PULL_TO_LOADMORE == type){
			// Load-more always sends minId 0 instead of the stored value.
			minStudentId="0";
		}
		if (type == Define.LoadType.Init)
		{
			// Init empties the list before the request; a refresh empties it only on success, so a
			// failed refresh keeps the old rows on screen.
			mData.clear();
			adapter.notifyDataSetChanged();
		}
		
		if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type)
		{
			// Init and refresh always request page 1. Load-more requests currPageIndex, which
			// grows by one after each successful response. For example, Init fetches page 1 and
			// leaves 2; the next load-more fetches page 2 and leaves 3. A refresh resets the
			// counter only once its page arrives, so a failed one leaves load-more where it was.
			if (Define.LoadType.Init == type)
				currPageIndex = 1;
			pageIndex = 1;
		}
		else if (Define.LoadType.PULL_TO_LOADMORE == type)
		{
			pageIndex = currPageIndex;
		}
		
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
        {
			bundle.getString("subjectId");
			bundle.getString("districtId");
        }

		// Fills the placeholders in order with the host, the fixed orderby value 3, the page and
		// minId, then the base class adds its shared parameters.
		url = String.format(url, "www.tutoring.example", 3, pageIndex,minStudentId);
		url = super.appendCommonUrlPara(url);
				
		GalHttpRequest request = GalHttpRequest.requestWithURL(StudentListActivity.this, url);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String text) {
				// A reply missing any required key goes through failed() exactly like a network
				// error, including the cache fallback for Init.
				if (!isValidList(text))
				{
					failed(text);
					return;
				}
				mPullRefreshListView.onRefreshComplete();
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				//更新页索引
				if (Define.LoadType.PULL_TO_REFRESH == type)
					currPageIndex = 1;
				// Runs before showData, which tests currPageIndex > 2 to decide on the no-more
				// tip.
				currPageIndex++;
				
				if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type)
				{
					mData.clear();
				}
				
				setLastUpdateTime();
				
				// Stores the raw reply text under "StudentList"; the Init failure path replays it
				// through showData.
				DbHelper.addCache(StudentListActivity.this, "StudentList", text);
				
				showData(text, type);
			}
			
			@Override
			public void failed(String error) {
				// Refresh and load-more failures only show a dialog and keep the current rows; any
				// other type falls back to the cached reply or a retry screen.
				if (Define.LoadType.PULL_TO_REFRESH == type)
				{
					showErrorTipDialog(R.string.error_network_problem);
				}
				else if (Define.LoadType.PULL_TO_LOADMORE == type)
				{
					showErrorTipDialog(R.string.error_network_problem);
				}
				else
				{					
					String content = DbHelper.getCache(StudentListActivity.this, "StudentList");
					if (content != null)
					{
						findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
						hideIndicator();
						// Counts the cached reply as page 1, so after Init set the counter to 1
						// the next load-more asks for page 2.
						currPageIndex++;
						showData(content, type);
					}
					else
					{
						showErrorWithRetry();
					}
				}
				
				// Ends the pull animation in every failure branch, including the cache path.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}


	/**
	 * Only raises the stored value: with "40" stored, "57" replaces it and "30" leaves it, so
	 * minId never goes backwards.
	 */
	private void SaveMinStudentId(String currentMinStudentid)
    {
        SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        String oldMinStudentId = settings.getString("minStudentId", "0");

        int nOldMinStudentId = Integer.parseInt(oldMinStudentId);
        int nCurrentMinStudentid = Integer.parseInt(currentMinStudentid);

        if (nCurrentMinStudentid > nOldMinStudentId) {

			settings.edit().putString("minStudentId", currentMinStudentid).commit();
        }
	}

	/**
	 * Checks only that "list" is an array and that maxId, recordCount and newRecordCount are
	 * present; values are not parsed here.
	 */
	private boolean isValidList(String text)
	{
		try {
			JSONObject json = new JSONObject(text);
			json.getJSONArray("list");
			json.getString("maxId");
			json.getString("recordCount");
			json.getString("newRecordCount");
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	protected void showData(String string, final  Define.LoadType type){

		int currItemCount = 0;
		int totalCount = 0;
		int newRecordCount = 0;
		JSONObject json;
		try {
			json = new JSONObject(string);
			JSONArray arr = (JSONArray)json.get("list");
			String minStudentId = json.getString("maxId");//暂存本次请求回来max的值

			// The reply's maxId becomes the minId sent with the next Init or refresh request.
			SaveMinStudentId(minStudentId);

			totalCount = Integer.parseInt(json.getString("recordCount"));
			newRecordCount = Integer.parseInt(json.getString("newRecordCount"));
			
			currItemCount = arr.length();
			for (int i = 0; i < currItemCount; i++)
			{			    
				JSONObject obj = (JSONObject)arr.opt(i);
				String studentCode = obj.getString("studentCode");
				studentCode = Helper.checkStringNull(studentCode);
				String subjectName = obj.getString("subjectName");
				subjectName = Helper.checkStringNull(subjectName);
				String blockName = obj.getString("blockName");
				blockName = Helper.checkStringNull(blockName);
				
				String addressForList = obj.getString("addressForList");
				addressForList = Helper.checkStringNull(addressForList);
				
				String salary = obj.getString("salary");
				salary = Helper.checkStringNull(salary);
				
				String publishDate = obj.getString("publishDate");
				publishDate = Helper.checkStringNull(publishDate);
				
				String status = obj.getString("statusName");
				status = Helper.checkStringNull(status);
				
				String beNewOrder  = obj.getString("beNewOrder");
				beNewOrder =  Helper.checkStringNull(beNewOrder);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("studentCode", studentCode);
				map.put("subjectName", subjectName);
				map.put("fastBlockName", blockName);
				map.put("addressForList", addressForList);
				map.put("salary", salary);
				map.put("statusName", status);
				map.put("publishDate", publishDate);
				map.put("bNewOrder", beNewOrder);
				
				mData.add(map);
				
			}
		} catch (JSONException e) {
			// Parse errors are only logged; the display and paging code below still runs with
			// whatever was read.
			e.printStackTrace();
		}

	    

		final ListView listView = mActualListView;
		adapter.notifyDataSetChanged();
		int loadedCount = mData.size();

		// Keeps the first newly added row at the top: with 20 rows held and 10 added, loadedCount
		// is 30 and row 20 is selected; on Init this is row 0.
		listView.setSelection(loadedCount - currItemCount);
		
		showTotalCount(totalCount, newRecordCount, currItemCount, type);
		
		
		// With recordCount 45 and 30 rows held, load-more stays on; once all are held it turns
		// off, and the no-more tip shows only if currPageIndex passed 2, that is after at least
		// one successful load-more.
		if (totalCount > 0)
		{
			if (totalCount >  loadedCount)
			{
				enablePullFromEnd();
			}
			else
			{
				disablePullFromEnd();
				if (currPageIndex > 2)
				{
					showNoMore();
				}
			}
		}
		else
		{
			disablePullFromEnd();
			if (currPageIndex > 2)
			{
				showNoMore();
			}
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view,  
		        int position, long id) { 
		    	// Offset by one because the refreshable list counts its header row at position 0.
		    	String studentCode = (String)mData.get(position - 1).get("studentCode");
		    	Intent orderDetail = new Intent(StudentListActivity.this, StudentDetailsActivity.class);
		    	orderDetail.putExtra("studentCode", studentCode);
				startActivity(orderDetail);
		    }
		}); 
	}
	
	
	/**
	 * On a refresh with records, shows the banner with the new and total counts or a no-new
	 * message; the title always shows totalCount.
	 */
	private void showTotalCount(int totalCount, int newRecordCount, int currItemCount, final  Define.LoadType type)
	{
		if (totalCount > 0 )
		{
	    	if (Define.LoadType.PULL_TO_REFRESH == type)
	    	{
	    		String tip = "";
	    		if (newRecordCount > 0)
	    		{
	    			tip = getResources().getString(R.string.newstudentcount);
	    			tip = String.format(tip, newRecordCount, totalCount);
	    		}
	    		else{
	    			tip = getResources().getString(R.string.noneworderpleasewait);
	    		}
	    		
	    		showNewOrderAnim(tip);
	    	}
	    	else
	    	{
	    		String tip = getResources().getString(R.string.studentordersearched);
	    		String.format(tip, totalCount);

	    	}
		}
		String tip = getResources().getString(R.string.studentordercount);
		tip = String.format(tip, totalCount);
		setCustomTitle(tip);
	}

	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
		public TextView studentCode;
		public TextView subjectName;
		public TextView fastBlockName;
		public TextView salary;
		public TextView status;
		public TextView publishDate;
		public ImageView imageNewOrder;
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Returns the position itself, not the row map; callers read mData directly.
		 */
		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
			if (convertView == null) {
			    
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.studentlistitem, null);
				holder.studentCode = (TextView) convertView.findViewById(R.id.studentcode);
				holder.subjectName = (TextView) convertView.findViewById(R.id.subjectname);
				holder.fastBlockName = (TextView) convertView.findViewById(R.id.fastblockname);
				holder.salary = (TextView) convertView.findViewById(R.id.salary);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.publishDate = (TextView) convertView.findViewById(R.id.publishdate);
				holder.imageNewOrder = (ImageView) convertView.findViewById(R.id.imageNewOrder);
				
				convertView.setTag(holder);
	
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}  
	
			holder.subjectName.setText((String)mData.get(position).get("subjectName"));
			
			// The view named fastBlockName shows the addressForList value, not fastBlockName.
			holder.fastBlockName.setText((String)mData.get(position).get("addressForList"));
			holder.studentCode.setText((String)mData.get(position).get("studentCode"));
			
			holder.salary.setText((String)mData.get(position).get("salary"));
			holder.status.setText((String)mData.get(position).get("statusName"));
			holder.publishDate.setText((String)mData.get(position).get("publishDate"));
			Log.v(TAG, String.valueOf(position));
		
			String beNewOrder = (String)mData.get(position).get("bNewOrder");
			
			// Only the string "1" shows the new-entry marker; any other value hides it with GONE,
			// so no space is kept.
			boolean bNewOrder = beNewOrder.equals("1");
			if (bNewOrder)
			{
				holder.imageNewOrder.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.imageNewOrder.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * The first back press, not auto-repeats, shows the exit confirmation with request code 1;
	 * super is never called and false is returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
		{
			final int CLOSE_MAIN_ACITIVITY = 1;
			showAlertDialog(StudentListActivity.this,(String)getResources().getText(R.string.confirmexit), CLOSE_MAIN_ACITIVITY);
		}
		return false;
	}



}
