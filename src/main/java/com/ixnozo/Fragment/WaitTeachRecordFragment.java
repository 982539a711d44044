/*
 * Shows a paged, pull-to-refresh list of pending trial-teaching records fetched from the server,
 * and lets the user confirm a trial as successful or phone the student. Loading starts once, when
 * the activity exists and the page is visible. getContent posts a page request, and its callback
 * advances currPageIndex and hands the JSON to showData, which appends rows to mData for MyAdapter
 * to render. Row buttons store the chosen student code or position in fields and open a confirm
 * dialog, and onPositiveButtonClicked acts on that stored choice. A confirmed trial posts a status
 * change, then isSuccess empties the list, reloads page one and lowers the app's trial count by
 * one.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Define.TeacherStatus;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.ProgressView.OnCancelListener;
import com.ixnozo.common.Share;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitTeachRecordFragment extends BaseFragment implements OnClickListener{
	
	/**
	 * Has no list of its own: it reads the mData field directly, so replacing or clearing mData
	 * changes what it shows.
	 */
	private MyAdapter adapter;
	private ListView mActualListView;
	private String username;
    private String password;
    private MyApplication app;
    /**
     * One map per row, keyed threadId, studentCode, contact, subjectName, blockName, phone and
     * mobile. Grows with each loaded page, is cleared on pull-down refresh and is replaced after a
     * confirmed trial.
     */
    private List<Map<String, Object>> mData;
    /**
     * Row index saved when the call button is tapped and read only after the dialog is confirmed,
     * so it assumes mData has not changed in between.
     */
    private int mSelectedPosition;
    /**
     * Set before loading starts and never reset here, so the first-load setup runs at most once
     * per fragment instance.
     */
    private boolean mIsInitData;
    private boolean mActivityCreate;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Dialog codes passed to showAlertDialog and handed back to onPositiveButtonClicked, which
	 * uses them to tell which question the user confirmed.
	 */
	private final int AlertTryTeachingSucccess = 0;
    private final int AlertCall = 1;
    /**
     * Student code taken from the ok button's tag and kept until the confirm dialog returns.
     */
    private String mSelectedStudentcode;
    public ProgressView m_pPregressView;
    
	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.my_teaching,null);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // initData needs both this flag and the visibility flag, so whichever of activity creation
        // or becoming visible happens last starts the load.
        mActivityCreate = true;
        initData();
	}


	
	@Override
	protected void initData() {
        super.initData();
        if(mActivityCreate && mIsVisibleToUser && !mIsInitData)
        {
	        mIsInitData = true;
	        initPullToRefresh();
	        initPullToRefresh();
	        app = MyApplication.getInstance();
	        adapter = new MyAdapter(mActivity);
	        // Created before the request goes out because the success callback adds to it and may
	        // clear it.
	        mData = new ArrayList<Map<String, Object>>();
	        // Stays visible until the first successful response calls hideIndicator.
	        mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
			getContent(LoadType.Init);
        }
	}
	
	private void enablePullFromEnd()
	{
         // BOTH turns pull-up load-more back on. It is called after a pull-down refresh because
         // showData switches to start-only once every record is held.
         mPullRefreshListView.setMode(Mode.BOTH);	
	}
	
	private void disablePullFromEnd()
	{
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);	
	}

	private void initPullToRefresh()
    {
        mPullRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();
        // Pull-down asks for page one again, and pull-up asks for the page held in currPageIndex.
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>()
        {
        	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
        		getContent(LoadType.PULL_TO_REFRESH);       		
        		enablePullFromEnd();
            }
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	getContent(LoadType.PULL_TO_LOADMORE);
            }
        });
        // Each pull updates the last-updated label and sets the hint text for the direction being
        // pulled.
        mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() 
        {
          public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction)
          {
        	if(State.PULL_TO_REFRESH == state)
        	{
        	  mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
        	}
            if(Mode.PULL_FROM_END == direction){
                String label = getResources().getString(R.string.pulluptorefresh);
                mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                }else if(Mode.PULL_FROM_START == direction)
                 {
                    String label = getResources().getString(R.string.pulldowntorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                 }
            }
        });
        }
	@Override
	protected void retry() {
		getContent(LoadType.Init);
	}
	
	/**
	 * Init leaves currPageIndex as it is but asks for page one, refresh resets both to one, and
	 * load-more asks for currPageIndex. For example, after a refresh page 1 is requested, success
	 * raises currPageIndex to 2, and the next pull-up requests page 2.
	 */
	private void getContent(LoadType type)
    {
	   int pageIndex = 1;
	   if(LoadType.PULL_TO_REFRESH == type)
	   {
	      pageIndex = 1;
		  currPageIndex = 1;
	   }
	   else if(LoadType.PULL_TO_LOADMORE == type)
	   {
		   pageIndex = currPageIndex;
	   }
	   String urlString=super.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorhub.example"));
	   HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "gettryteaching");
		params.put("page", pageIndex);
		HttpUtil.sendPost(urlString, params).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String t) {
            	mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                // Raised after every successful response, including Init and refresh, so the next
                // load-more asks for the following page.
                currPageIndex ++;
                if(type == LoadType.PULL_TO_REFRESH)
                {
                	// The list is cleared only once the new page has arrived, so old rows stay on
                	// screen while the refresh waits.
                	mData.clear();
                }
	   	    	 
			    setLastUpdateTime();
			    // Ends the pull animation before the rows are rebuilt.
			    mPullRefreshListView.onRefreshComplete();
                showData(t,type);
                
            }
            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                httpRequestfailed(mActivity, R.id.lListViewWrapper, "CacheMyTryTeaching", type);
                mPullRefreshListView.onRefreshComplete();
            }
        });
		 
	}
	
	@Override
	protected void showData(String response, LoadType type)
	{ 
		int totalcount = 0;
		int recordcount = 0;
		try {
			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("resultId");
			String resultDesc = jObject.getString("resultDesc");	
			totalcount = Integer.parseInt(jObject.getString("totalCount"));
			recordcount = Integer.parseInt(jObject.getString("recordCount"));
			if("0".equals(result)){
			   JSONArray list = (JSONArray) jObject.get("list");
			   	// Loops over the count the server reports, not over the array's own length.
			   	for(int i=0;i<recordcount;i++)
				{
					JSONObject obj = (JSONObject)list.opt(i);
					String threadId = Helper.checkStringNull(obj.getString("threadId"));
					String studentCode = Helper.checkStringNull(obj.getString("studentCode"));
					String strContact = Helper.checkStringNull(obj.getString("contact"));
					String strSubjectName = Helper.checkStringNull(obj.getString("subjectName"));
					String strBlockName = Helper.checkStringNull(obj.getString("blockName"));
					String phone = Helper.checkStringNull(obj.getString("phone"));
					String mobile = Helper.checkStringNull(obj.getString("mobile"));					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("studentCode", studentCode);
					map.put("contact", strContact);
					map.put("subjectName", strSubjectName);
					map.put("blockName", strBlockName);
					map.put("phone", phone);
					map.put("mobile", mobile);
				    mData.add(map);
				}
			}
           else {
			   super.showTipDialog(mActivity, resultDesc);
			   adapter.notifyDataSetChanged();
			   if(TeacherStatus.NoReviewed.getCode() != Integer.parseInt(result)){
				   Share.saveBooleanByKey(mActivity, "logined", false);
				   Share.saveStringByKey(mActivity, "password", "");
				   app.setLogin(false);
			   }
			   return;
		}	
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Whatever was parsed so far is still shown after a parse error
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// New rows are appended, so this is the index of the first row from this page. For
		// example, 20 rows held plus 10 new gives a size of 30 and a selection of 20.
		int scroolpos = mData.size() - recordcount;
		mActualListView.setSelection(scroolpos);
		// Once the held rows reach the server total, load-more is turned off. For example, 25
		// total and 25 held stops paging. A total of zero turns it off as well.
		if(totalcount > 0){
			if(totalcount <= mData.size()){
				disablePullFromEnd();
				showNoMore();
			}
		}
		else{
			disablePullFromEnd();
			showNoMore();
		}

		}
	
	/**
	 * Builds list rows from mData, reusing row views through ViewHolder tags.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mData.size();
		}
		public Object getItem(int arg0) {
			return arg0;
		}
		public long getItemId(int arg0) {
			return arg0;
		}
		/**
		 * The ok button is tagged with the row's studentCode string and the call button with its
		 * Integer position. onClick reads these tags back, so the tag types must match those
		 * casts.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_teaching_item, null);
				holder.tSubjectName = (TextView) convertView.findViewById(R.id.tSubjectName);
				holder.tStudentCode = (TextView) convertView.findViewById(R.id.tStudentCode);
				holder.tBlockName = (TextView) convertView.findViewById(R.id.tBlockName);
				holder.ok= (Button)convertView.findViewById(R.id.ok);
				holder.call= (Button)convertView.findViewById(R.id.call);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Shown as contact followed by the student code in parentheses.
			String strStudentCode = String.format("%s(%s)", mData.get(position).get("contact"),mData.get(position).get("studentCode"));
			holder.tStudentCode.setText(strStudentCode);
			holder.tSubjectName.setText((String)mData.get(position).get("subjectName"));
			holder.tBlockName.setText((String)mData.get(position).get("blockName"));
			String studentcode = (String) mData.get(position).get("studentCode");
			holder.ok.setTag(studentcode);
	        holder.ok.setOnClickListener(WaitTeachRecordFragment.this);
	        String phone = (String) mData.get(position).get("phone");
	        // Only phone decides whether the call button shows. The value must be non-null, since
	        // isEmpty is called on it.
	        if(phone.isEmpty())
	        {
	        	holder.call.setVisibility(View.GONE);
	        }
	        else
	        {
	        	holder.call.setVisibility(View.VISIBLE);
	        }
	        
	        holder.call.setTag(position);
	        holder.call.setOnClickListener(WaitTeachRecordFragment.this);
	        
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tSubjectName;
		public TextView tStudentCode;
		public TextView tBlockName;
		public Button ok;
		public Button call;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call:
			mSelectedPosition = (Integer)v.getTag();
			super.showAlertDialog(mActivity, (String) getResources().getText(R.string.confirm_call) , AlertCall);
			break;
        case R.id.ok:
			mSelectedStudentcode = (String)v.getTag();
			super.showAlertDialog(mActivity, (String) getResources().getText(R.string.confirm_try_teaching_success) , AlertTryTeachingSucccess);
	        break;
		default:
			break;
		}
	}
	
	@Override
    protected void onPositiveButtonClicked(int positiveCode) {
		 switch(positiveCode){
		 case AlertTryTeachingSucccess:
			 doTeaching(mSelectedStudentcode);
	         break;
		 case AlertCall:
			// Dials the phone of the row saved at tap time, looked up again in the current mData.
			String phone = (String) mData.get(mSelectedPosition).get("phone");
			Helper.dial(phone);
			break;
		 }
	}
	
	/**
	 * Builds a new dialog on each call and stores it in m_pPregressView, which the request
	 * callbacks later dismiss. Cancelling only logs.
	 */
	protected void showProgress() {
		m_pPregressView =  new ProgressView(mActivity, R.string.submitting);
		m_pPregressView.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}
   /**
    * Posts the student's status change with the current common URL parameters. The progress dialog
    * is dismissed on both success and failure, and a failure shows a network-error toast.
    */
   public void doTeaching(String studentcode) {
	   String urlString=super.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorhub.example"));
	   HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "moidfystudentorderstatus");
		params.put("studentcode", studentcode);
		params.put("studentstatusid", "11");
		showProgress();
		HttpUtil.sendPost(urlString, params).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String t) {
            	m_pPregressView.dismiss();
                isSuccess(t);
            }
            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                m_pPregressView.dismiss();
                Toast.makeText(mActivity, R.string.error_network_problem, Toast.LENGTH_LONG).show();
            }
        });
		
	}
   
   
	/**
	 * On resultId "0" it flags the parent page for refresh, shows the server message, empties the
	 * list, resets paging and reloads. Any other result clears the saved login and asks the user
	 * to sign in again.
	 */
	public void isSuccess(String response){
		try {
			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("resultId");
			String resultDesc = jObject.getString("resultDesc");	
			if("0".equals(result)){
              MyApplication.getInstance().setNeedRefreshMy(true);
			  Toast.makeText(mActivity, resultDesc, Toast.LENGTH_SHORT).show();
			  // A new list rather than clear(). The adapter reads the field, so it sees the empty
			  // list at once.
			  mData = new ArrayList<Map<String,Object>>();
			  currPageIndex = 1;
			  adapter.notifyDataSetChanged();
			  getContent(LoadType.Init);
			  // The count is kept as a string, so it is parsed, lowered and stored back. For
			  // example, "3" becomes "2".
			  int TryTeachingCount = Integer.valueOf(app.getTryTeachingCount())-1;
			  app.setTryTeachingCount(""+TryTeachingCount);
			}
            else {
            	
			    Share.saveBooleanByKey(mActivity, "logined", false);
			    Share.saveStringByKey(mActivity, "password", "");
			    app.setLogin(false);
			    needReLogin();
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
