/*
 * Shows the user's unpaid orders in a pull-to-refresh list and lets them pay one through the
 * Alipay SDK. Loading starts only once the activity is created and the fragment is visible.
 * getContent then posts a "getunpaid" request for one page, and showData parses the JSON reply
 * into mData, which the adapter renders. A row's pay button calls goPay, which fetches a signed
 * order string. doGoPay runs the payment on a background thread, and mAlipayHandler reacts to the
 * result and reloads the list after a success.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Host;
import com.ixnozo.common.PayResult;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.Share;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoPayOrderFragment extends BaseFragment implements OnClickListener {
	
	/**
	 * Replaced by a new dialog on each showProgress call; goPay's success and failure callbacks
	 * both dismiss the current one.
	 */
	public ProgressView m_pPregressView;
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	/**
	 * Set once initData gets past its guard, so later calls return early instead of rebuilding the
	 * list.
	 */
	private boolean mIsInitData;
	/**
	 * Set in onActivityCreated; initData does nothing before this because it needs the root view
	 * and the activity.
	 */
	private boolean mActivityCreate;
	
	/**
	 * Each map holds string values under threadId, studentCode, subjectName, blockName, amount and
	 * validAmount. showData is the only writer and the adapter reads from it.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter adapter ;	
	private MyApplication app;
	/**
	 * Taken from the latest list reply, where "1" means true. It is a single flag that every row's
	 * getView reads.
	 */
	private boolean mCanPayByAlipayApp = false;
	
	/**
	 * Message code used by the payment thread when it posts its result to mAlipayHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	
	@Override
	public View initView() {
		View view = mLayoutInflater.inflate( R.layout.my_pay, null);	
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }
	
	@Override
	protected void initData() {
		super.initData();		
		if( !mActivityCreate 
			|| !mIsVisibleToUser
			|| mIsInitData ) 
			return;
		
		// Set before the asynchronous load starts, so a second call during that load returns at
		// the guard.
		mIsInitData = true;
		//实例化下拉刷新组件 
        initPullToRefresh();
        
        app = MyApplication.getInstance();
        adapter = new MyAdapter(mActivity);
        mData = new ArrayList<Map<String, Object>>();  
        getContent( LoadType.Init );
	}
	
    /**
     * Mode.BOTH allows a pull-up to load more rows. showData switches back to PULL_FROM_START once
     * every record is shown.
     */
    private void enablePullFromEnd() {
    	mPullRefreshListView.setMode(Mode.BOTH); //允许双向模式    	
    }
    
    private void disablePullFromEnd() {
    	mPullRefreshListView.setMode(Mode.PULL_FROM_START); //只允许下拉刷新    	
    }
    
    private void initPullToRefresh() {
    	mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh( PullToRefreshBase<ListView> refreshView) {
				getContent( LoadType.PULL_TO_REFRESH );
				// Pull-up is re-enabled as soon as the refresh starts, because a refreshed list
				// may have more pages again; showData can disable it again when the reply arrives.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh( PullToRefreshBase<ListView> refreshView) {
				getContent( LoadType.PULL_TO_LOADMORE );   					
			}
		});
        
        mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				if( state == State.PULL_TO_REFRESH ) {
					// The "last updated" label is refreshed when a pull begins, so it shows the
					// time of the previous successful load.
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel( getReadbleLastUpdatedTime() );				
				}
				
				String pulllabel;
				if( Mode.PULL_FROM_END == direction ) {
					pulllabel = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulllabel);
				}else if( Mode.PULL_FROM_START == direction ) {
					pulllabel = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulllabel);
				}				
			}
        	
        });
	}
    
 // 获取最新项目
    private void getContent(LoadType type) {
    	// Init empties the list on screen at once and resets the inherited page counter to 1.
    	if (LoadType.Init == type) {
			if (mData != null) {
				mData.clear();
				adapter.notifyDataSetChanged();
			}
			currPageIndex = 1;
    	}

		// Init keeps this default, so Init and pull-to-refresh both request page 1. Load-more
		// requests currPageIndex, which showData raises after each successful page. For example,
		// after Init the counter is 1 and becomes 2 on success; the next load-more requests page 2
		// and leaves the counter at 3.
		int currentPage = 1;

		if (LoadType.PULL_TO_REFRESH == type) {
			currPageIndex = 1;
			currentPage = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			currentPage = currPageIndex;
		}
    	
    	String url = String.format("%s/http/my", "https://www.tutor-site.example" );
    	url = super.appendCommonUrlPara(url);
    	
    	AsyncHttpClient client = super.initAsyncHttpClient( super.getContext() );
    	super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		
		//return json
		/*
		 * {
				resultId:0|other
				resultDesc:描述
				totalCount：总数，如果totalCount<list.length则列表不可向下拉动加载更多列表
				recordCount:本次个数
				canPayByAlipayApp:1|other
				list:[{
					threadId:
					studentCode:
					subjectName:
					blockName:
					amount:
					validAmount:1|other
				}{}]
			}
		 * 
		 * 
		 * */
    	params.put("command", "getunpaid" );
    	params.put("page", currentPage );
    	
    	client.post( Host.route(url), params, new AsyncHttpResponseHandler(){
    		
    		@Override    	
	    	public void onFailure(int statusCode, Header[] headers,
	                byte[] responseBody, Throwable error) {    		
	    		// Failure handling is passed to the base class with the list wrapper, a cache key
	    		// and the load type; the refresh indicator is stopped as well.
	    		httpRequestfailed(mActivity, R.id.lListViewWrapper, "CacheMyPay", type);
	    		mPullRefreshListView.onRefreshComplete();
	    	}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {
				String result = new String(arg2);
				//将显示刷新框区域设为显示
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				
				setLastUpdateTime();
				// The refresh indicator is stopped before parsing, so it ends even if parsing
				// fails.
				mPullRefreshListView.onRefreshComplete();			
				showData( result, type );	
			}    		
    	});  
    }
    
    @Override
    protected void showData( String result, LoadType type ) {
    	int totalCount=0, recordCount=0;
    	try
		{
			// A missing key makes getString throw, which jumps to the catch. Execution then falls
			// through to binding the adapter, so the list keeps the rows it already had.
			JSONObject jObj = new JSONObject(result);
			String resultId = jObj.getString("resultId");
			String resultDesc = jObj.getString("resultDesc");		
			totalCount = Integer.parseInt(jObj.getString("totalCount"));
			recordCount = Integer.parseInt(jObj.getString("recordCount"));
			String canPayByAlipayApp = Helper.checkStringNull( jObj.getString("canPayByAlipayApp") );
			mCanPayByAlipayApp = canPayByAlipayApp.equals("1") ? true : false;
			
			if( "0".equals( resultId ))
			{			
				// The page counter moves forward only when resultId is "0".
				currPageIndex++;
				String threadId, studentCode, amount, subjectName, blockName, validAmount;
				// On refresh, old rows are cleared only after the new page has arrived, so a
				// failed refresh leaves the old list in place.
				if( type == LoadType.PULL_TO_REFRESH ) mData.clear();
				
				JSONArray jList = (JSONArray)jObj.get("list");
				// The loop runs recordCount times, using the count from the reply rather than the
				// array's own length.
				for( int i=0; i<recordCount; i++ )
				{
					JSONObject jItem = (JSONObject)jList.opt(i);			              
					threadId = Helper.checkStringNull( jItem.getString("threadId") );
					studentCode = Helper.checkStringNull( jItem.getString("studentCode") );
					subjectName = Helper.checkStringNull( jItem.getString("subjectName") );
					blockName = Helper.checkStringNull( jItem.getString("blockName") );
					amount = Helper.checkStringNull(jItem.getString("amount"));
					validAmount = Helper.checkStringNull(jItem.getString("validAmount"));
									
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("threadId", threadId );			
					item.put("studentCode", studentCode);
					item.put("subjectName", subjectName);
					item.put("blockName", blockName);
					item.put("amount", amount);
		            item.put("validAmount", validAmount);
					
					mData.add(item);
				}			
			}
			else
			{
				// The NoReviewed code only shows the server message. Any other non-zero code first
				// clears the stored login flag and password and marks the app logged out. Both
				// branches return before the list is bound or paged.
				if( Define.TeacherStatus.NoReviewed.getCode() == Integer.parseInt(resultId) ) {	
					super.showTipDialog( mActivity, resultDesc );
				} 
				else {
					Share.saveBooleanByKey(mActivity, "logined", false);
	            	Share.saveStringByKey(mActivity, "password", "");
	            	app.setLogin(false);
					super.showTipDialog( mActivity, resultDesc );
				}
				return;
			}
		}
		catch(JSONException e)
		{			
			e.printStackTrace();
		}
		
		// The adapter is set again on every load; notifyDataSetChanged then redraws the rows from
		// mData.
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		int count = mData.size();
	    // Scrolls to the first newly added row. Example: with 10 rows shown and 10 more loaded,
	    // count is 20 and the selection is 20 − 10 = 10. After a refresh, 10 − 10 = 0, which is
	    // the top.
	    mActualListView.setSelection( count - recordCount );	

		// Pull-up stays enabled while rows remain on the server. Example: with totalCount 25 and
		// 20 rows shown it stays on; after the last 5 arrive, 25 ≤ 25 turns it off and shows the
		// no-more notice. A totalCount of 0 or less turns it off at once.
		if( totalCount > 0 )
		{
			if( totalCount <= count )
			{
				disablePullFromEnd();			
				showNoMore();
			}
		}
		else
		{
			disablePullFromEnd();		
			showNoMore();
		}
		
		mActualListView.setOnItemClickListener(new OnItemClickListener() {    
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View view,
	                int position, long id) {
	        }                           
	   });
    }
    
    /**
     * Holds a row's child views on the row's tag, so reused rows skip the findViewById lookups.
     */
    private class ViewHolder { 
        public TextView tSubjectName;
        public TextView tStudentCode;
        public TextView tBlockName;
        public TextView tAmount;
        public Button buttonGoPay;
    }
	
	private class MyAdapter extends BaseAdapter {               
	    private LayoutInflater mInflater;
	                    
	    public MyAdapter( Context context ) {  
	        mInflater = LayoutInflater.from(context);  
	    }

	    @Override 
	    public int getCount() {                            
	        return mData.size();  
	    }  

	    @Override 
	    public Object getItem(int position) {                            
	        // Returns the position rather than the map; getView reads mData directly.
	        return position;  
	    }  

	    @Override 
	    public long getItemId(int position) {                            
	        return position;  
	    }  
	                    
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) {  
	        ViewHolder holder=null;  
	        // A view is inflated only when there is no recycled row to reuse.
	        if (convertView == null) {                              
	            holder=new ViewHolder();                    
	             
	        	convertView = mInflater.inflate(R.layout.my_pay_item, null);                    
	            holder.tSubjectName = (TextView)convertView.findViewById(R.id.tSubjectName);
	            holder.tStudentCode = (TextView)convertView.findViewById(R.id.tStudentCode);
	            holder.tBlockName = (TextView)convertView.findViewById(R.id.tBlockName);
	            holder.tAmount = (TextView)convertView.findViewById(R.id.tAmount);
	            holder.buttonGoPay = (Button)convertView.findViewById(R.id.gopay);

	            convertView.setTag(holder);
	        }else {   
	            holder = (ViewHolder)convertView.getTag();  
	        }  
	        
	        holder.tStudentCode.setText( (String)mData.get(position).get("studentCode"));
	        holder.tSubjectName.setText( (String)mData.get(position).get("subjectName"));
	        holder.tBlockName.setText( (String)mData.get(position).get("blockName"));
	        // The amount is followed by the localized currency unit string, for example "120"
	        // followed by the unit.
	        String amountStr = String.format( "%s%s",
	        								  (String)mData.get(position).get("amount"),
	        								  getResources().getString(R.string.moneyunit));
	        holder.tAmount.setText( amountStr);
	        boolean bIsValid = ((String)mData.get(position).get("validAmount")).equals("1") ? true : false;
	        
	        // Visibility is set in both branches because a recycled row may still show the
	        // previous row's button. The threadId tag is what onClick later reads.
	        if( mCanPayByAlipayApp && bIsValid )
	        {
	        	holder.buttonGoPay.setVisibility(View.VISIBLE);
	        	String threadId = (String)mData.get(position).get("threadId");
	        	holder.buttonGoPay.setTag( threadId  );
	        	holder.buttonGoPay.setOnClickListener( NoPayOrderFragment.this );
	        }
	        else
	        {
	        	holder.buttonGoPay.setVisibility(View.GONE);
	        }
	        return convertView;  
	    }                                                  
	}


	@Override
	public void onClick(View v) {
		// Clicks from every row's pay button arrive here, and the button's id decides the action.
		if( v.getId() == R.id.gopay )
		{
			goPay( (String)v.getTag() );
		}		
	}	
	
	/**
	 * Cancelling only logs a message; the pending pay-order request still runs and later dismisses
	 * the dialog.
	 */
	protected void showProgress() {
		m_pPregressView = new ProgressView( mActivity, R.string.submitting );
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            @Override
            public void onCancel( ProgressView progressView) {
                Log.i("progress", "cancel");
            }
        });
		m_pPregressView.show();
	}
	
	//获取支付
	private void goPay( String threadId )
	{
		// Posts "getpayorder" for the given threadId. The progress dialog is shown before the post
		// and dismissed in both the success and failure callbacks.
		String strurl = String.format( "%s/http/my", "https://www.tutor-site.example");
		strurl = super.appendCommonUrlPara(strurl);
		
		AsyncHttpClient client = super.initAsyncHttpClient( super.getContext() );
		super.addLanguageParameter(client);
		 
		RequestParams params = new RequestParams();
		params.put("command", "getpayorder");
		super.addAuthPara(params);
		params.put("threadId", threadId);
		
		showProgress();		
		
		client.post( Host.route(strurl), params, new AsyncHttpResponseHandler() {
						
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {
				m_pPregressView.dismiss();
				String result = new String(arg2);
				doGoPay(result);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				m_pPregressView.dismiss();
				Toast.makeText(mActivity, R.string.error_network_problem, Toast.LENGTH_LONG).show();				
			}

			@Override
			public void onRetry( int retryNo ) {				
			}			
		});		 
	}
	
	/**
	 * Raises the application's refresh flag and reloads the list from page 1, so the paid order is
	 * no longer listed.
	 */
	private void onPaidSuccessfully()
	{
		MyApplication.getInstance().setNeedRefreshMy(true);
		getContent( LoadType.Init );
	}
	
	/**
	 * When resultId is "0", the signed payOrderString is handed to PayTask on a new thread. The
	 * payment result returns as a Message to mAlipayHandler, which handles it on the thread whose
	 * looper it was created with. Any other resultId, or a JSON error, shows the payment-failed
	 * toast.
	 */
	private void doGoPay(String result)
	{
		JSONObject jObj;
		try
		{
			jObj = new JSONObject(result);
			
			if( "0".equals( jObj.getString("resultId")))
			{
				hideIndicator();
				
				final String payOrderString = jObj.getString("payOrderString");
				
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(mActivity);
						// 调用支付接口，获取支付结果
						String result = alipay.pay(payOrderString, true);

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mAlipayHandler.sendMessage(msg);
					}
				};

				// 必须异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();	
			}
			else
			{
				hideIndicator();
				Toast.makeText(mActivity, R.string.FailedToPay, Toast.LENGTH_LONG).show();
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(mActivity, R.string.FailedToPay, Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * On a success status, the refresh flag is set here and again inside onPaidSuccessfully, and
	 * the list is reloaded. The pending status only shows a toast and does not reload. Every other
	 * status shows the failure dialog.
	 */
	private Handler mAlipayHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if ( TextUtils.equals(resultInfo, "9000") ) {					
					MyApplication.getInstance().setNeedRefreshMy(true);					
					String message = getResources().getString(R.string.PaidSuccessfully);	
					showTipDialog( mActivity, message);
					onPaidSuccessfully();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultInfo, "8000")) {
						
						String message = getResources().getString(R.string.CheckingPaymentResult);						
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
					} else {
						String message = getResources().getString(R.string.FailedToPay);						
						showTipDialog( mActivity, message);
					}
				}
				break;
			}
			
			}
		}
	};

	/**
	 * A retry after a failed load starts again from page 1, using the same path as the first load.
	 */
	@Override
	protected void retry() {
		getContent( LoadType.Init );
	}
}
