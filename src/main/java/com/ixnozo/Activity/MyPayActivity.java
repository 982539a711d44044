/*
 * Shows the signed-in user's unpaid items in a pull-to-refresh list and lets each payable row
 * start an Alipay payment. getContent posts a "getunpaid" request for one page, and its success
 * callback hands the JSON to showData. showData resets or extends mData, advances currPageIndex
 * and decides whether pulling from the list end stays enabled. MyAdapter binds the mData rows, and
 * each pay button's tag carries its row's threadId through onClick to goPay. goPay fetches a pay
 * order string, doGoPay runs PayTask on a worker thread, and mAlipayHandler gets the result back
 * on the main thread, reloading from page 1 after a success.
 */
package com.ixnozo.Activity;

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
import android.view.Window;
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
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Define.TeacherStatus;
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

public class MyPayActivity extends FragmentActivityBase implements OnClickListener {


	private MyApplication app;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    public ProgressView m_pPregressView;
    /**
     * Taken from canPayByAlipayApp in the latest list response; getView reads it for every row, so
     * together with each row's validAmount it decides whether pay buttons appear.
     */
    private boolean mCanPayByAlipayApp=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_pay);
		initPullToRefresh();
		super.initGesture();
		app = MyApplication.getInstance();
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		this.getContent(LoadType.Init);
	}
	
	/**
	 * Mode.BOTH also allows pulling up from the list end, which onPullUpToRefresh turns into a
	 * load-more request.
	 */
	private void enablePullFromEnd(){
		mPullRefreshListView.setMode(Mode.BOTH);
	}
	
	/**
	 * Leaves only pull-down refresh; showData switches to this once every record is loaded, so no
	 * further page is requested.
	 */
	private void disablePullFromEnd(){
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView=mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_REFRESH);
				// Load-more is enabled as soon as the refresh request is sent; showData may switch
				// it off again when the response shows that all records fit, so the final mode
				// follows the server's counts.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				// The last-updated label is refreshed only while the gesture is in the pull state.
				if (state==State.PULL_TO_REFRESH){
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}

				// The pull label follows the gesture direction: pulling up from the end shows the
				// load-more wording, and pulling down from the start shows the refresh wording.
				if (Mode.PULL_FROM_END == direction) {
					String label = getResources().getString(R.string.pulluptorefresh);
					// Update the LoadingLayout label
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				} else if (Mode.PULL_FROM_START == direction) {
					String label = getResources().getString(R.string.pulldowntorefresh);
					// Update the LoadingLayout label
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
			}
		});
	}
	
    
    /**
     * Init and pull-to-refresh request page 1, while load-more requests currPageIndex. Init and
     * refresh both reset currPageIndex to 1.
     */
    private void getContent(final LoadType type){
    	// Any other load type falls back to page 1 without touching currPageIndex.
    	int curPage=1;
		if(LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			currPageIndex = 1;			
			curPage=currPageIndex;
		} 
		else if (LoadType.PULL_TO_LOADMORE==type){
			curPage=currPageIndex;
		}
		
    	String urlTemp    = String.format("%s/http/my", "https://www.app.example");
    	String url 		  = appendCommonUrlPara(urlTemp);
    	AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		RequestParams params = new RequestParams();
		addAuthPara(params);
		// Both requests in this class go to the same /http/my endpoint and are told apart by the
		// command parameter; this one asks for the unpaid items of page curPage.
		params.put("command", "getunpaid");
		params.put("page",curPage);
		client.post(Host.route(url), params, new AsyncHttpResponseHandler() {
    		@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = new String(responseBody);
				// The wrapper is made visible and onRefreshComplete ends the pull header's loading
				// state before showData runs, whatever the response then contains.
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				showData(responseString, type);

			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				httpRequestfailed(MyPayActivity.this, R.id.lListViewWrapper, "CacheMyPay", type);
				// The refresh gesture must be completed on failure too, otherwise the pull header
				// keeps showing its loading state.
				mPullRefreshListView.onRefreshComplete();
			}
			
		});
	}
	
	@Override
	protected void showData(String responseString, LoadType loadType) {
		// Both counts stay 0 if parsing fails before they are read, so the list falls through to
		// the no-more branch below.
		int totalCount=0,recordCount=0;
		try {
			JSONObject rootObject = new JSONObject(responseString);
			String resultId = rootObject.getString("resultId");
			String resultDesc = rootObject.getString("resultDesc");
			totalCount=Integer.parseInt(rootObject.getString("totalCount"));
			recordCount=Integer.parseInt(rootObject.getString("recordCount"));
			
			mCanPayByAlipayApp=Helper.checkStringNull(rootObject.getString("canPayByAlipayApp")).equals("1");
			
			// Any resultId other than "0" is an error; the method returns before touching the
			// list, the page counter or the pull mode, so they stay as they were.
			if (!"0".equals(resultId)){
				// A NoReviewed code only shows the server's message and keeps the login.
				if(TeacherStatus.NoReviewed.getCode() == Integer.parseInt(resultId)){
					showTipDialog(MyPayActivity.this, resultDesc);
				}
				else{
					// Every other error code is treated as a lost session: the saved login flag
					// and password are cleared and the app is marked logged out before the message
					// is shown.
					Share.saveBooleanByKey(getApplicationContext(), "logined", false);
					Share.saveStringByKey(getApplicationContext(), "password", "");
					app.setLogin(false);

					showTipDialog(MyPayActivity.this, resultDesc);
				}


				
				return;
			}

			// The page counter advances only on a successful response, so the next load-more asks
			// for the page after the one just received; after Init it becomes 2.
			this.currPageIndex++;
			// Init and refresh replace the list, while load-more appends to it.
			if (loadType == LoadType.PULL_TO_REFRESH || loadType == LoadType.Init)
				mData.clear();
			JSONArray pay = (JSONArray) rootObject.get("list");
			// recordCount sets how many entries of the list array are read.
			for (int i=0;i<recordCount;i++){
				JSONObject payItem = (JSONObject) pay.opt(i);
				String threadId	= Helper.checkStringNull(payItem.getString("threadId"));
				String studentCode=Helper.checkStringNull(payItem.getString("studentCode"));
				String subjectName=Helper.checkStringNull(payItem.getString("subjectName"));
				String blockName=Helper.checkStringNull(payItem.getString("blockName"));
				String amount=Helper.checkStringNull(payItem.getString("amount"));
				String canPay=Helper.checkStringNull(payItem.getString("validAmount"));

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("threadId",threadId);
				item.put("studentCode",studentCode);
				item.put("subjectName", subjectName);
				item.put("blockName", blockName);
				item.put("amount", amount);
				item.put("validAmount",canPay);
				mData.add(item);
			}

		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The adapter is attached again after every response and then notified, so the rows follow
		// mData as it now stands.
		mActualListView.setAdapter(adapter);
	    adapter.notifyDataSetChanged();	    
	    int count=mData.size();
	    // Scrolls to the first row of the newest page: with 20 rows shown and a page of 10
	    // appended, count is 30 and the selection is 30-10=20; after a refresh of 10 rows it is 0.
	    mActualListView.setSelection(count-recordCount);
	    showTotalCount(totalCount);
	    // Load-more is switched off when the loaded rows reach totalCount, or when nothing is
	    // owed; with totalCount 25, pulling up stays possible at 20 rows and ends at 25.
	    if (totalCount>0){
	    	if (totalCount<=count){
		    	disablePullFromEnd();
		    	showNoMore();
		    }
	    }
	    else{
	    	disablePullFromEnd();
	    	showNoMore();
	    }
	    
	    mActualListView.setOnItemClickListener(new OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
    	    }
    	});
	}
	
	private void showTotalCount(int totalCount){
		// The title is the to-be-paid label followed by the total in brackets, e.g. label(25).
		String tip=String.format("%s(%d)", getResources().getString(R.string.tobepaidtitle),totalCount);
		 setCustomTitle(tip);
	}
	
	/**
	 * Holds the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tSubjectName; /* 科目 */
		public TextView tStudentCode; /* 学员号 */
		public TextView tBlockName;     /* 时段 */
		public TextView tAmount;  /* 金额 */
		public Button buttonGoPay; /*  去付*/
	}

	/**
	 * Reads mData directly, so it shows whatever showData last built; getItem and getItemId both
	 * return the position rather than the row map.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_pay_item, null);
				
				holder.tSubjectName    =(TextView)convertView.findViewById(R.id.tSubjectName);
				holder.tStudentCode=(TextView)convertView.findViewById(R.id.tStudentCode);
				holder.tBlockName     =(TextView)convertView.findViewById(R.id.tBlockName);
				holder.tAmount =(TextView)convertView.findViewById(R.id.tAmount);
				holder.buttonGoPay = (Button)convertView.findViewById(R.id.gopay);
				  
				convertView.setTag(holder);
			} else {
				// A recycled row keeps the holder it was given when first inflated.
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tStudentCode.setText((String) mData.get(position).get("studentCode"));
			holder.tSubjectName.setText((String) mData.get(position).get("subjectName"));
			holder.tBlockName.setText((String) mData.get(position).get("blockName"));
			
			String tip;
			// The amount is shown with the currency unit string appended, e.g. "50" followed by
			// the unit.
			tip=String.format("%s%s",(String) mData.get(position).get("amount"),getResources().getString(R.string.moneyunit));
			holder.tAmount.setText(tip);
			
			boolean canPay=((String)mData.get(position).get("validAmount")).equals("1");

			// The pay button shows only when the server allows app payment and this row's
			// validAmount is "1"; otherwise it is hidden, so a recycled row never keeps a button
			// from an earlier row.
			if (mCanPayByAlipayApp&&canPay){
				holder.buttonGoPay.setVisibility(View.VISIBLE);
				String threadId=(String) mData.get(position).get("threadId");
				// All pay buttons share the activity as listener, so this tag is the only thing
				// telling onClick which row was tapped; it is rewritten on every bind because rows
				// are recycled.
				holder.buttonGoPay.setTag(threadId);
				holder.buttonGoPay.setOnClickListener(MyPayActivity.this);
			}
			else{
				holder.buttonGoPay.setVisibility(View.GONE);
			}


			return convertView;
		}


	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.back:{
			finish();
			break;
		}
		case R.id.gopay:{
			// Reads back the threadId that getView put on the button.
			String threadId=(String) v.getTag();
			goPay(threadId);
			break;
		}
		default:
			break;
		}
	}
	
	protected void showProgress() {
		// A new progress view is made on each call and kept in m_pPregressView so goPay's
		// callbacks can dismiss it; cancelling only logs and leaves the request running.
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			@Override
			public void onCancel(ProgressView progress) {
				Log.i("progress", "cancel");
			}
		});

		m_pPregressView.show();
	}
	
	private void goPay(String threadId){
    	String negUrl=String.format("%s/http/my", "https://www.app.example");
    	String url=appendCommonUrlPara(negUrl);
		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		RequestParams params = new RequestParams();
		// Same endpoint as the list, with command getpayorder and the tapped row's threadId.
		params.put("command", "getpayorder");
		addAuthPara(params);
		params.put("threadId",threadId);
		// The progress view is shown before posting and is dismissed in both the success and the
		// failure callback.
		showProgress();
		client.post(Host.route(url), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				m_pPregressView.dismiss();
				String responseString = new String(responseBody);
				doGoPay(responseString);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				m_pPregressView.dismiss();
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});
	}
	
	/**
	 * Message code that ties the pay thread's result to the case handled in mAlipayHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;


	/**
	支付后回到客户端，刷新为已支付的订单
	*/
	private void onPaidSuccessfully(){
		// The reload uses LoadType.Init, so page 1 is fetched again and mData is replaced when the
		// response arrives.
		MyApplication.getInstance().setNeedRefreshMy(true);
		this.getContent(LoadType.Init);
	}

	/**
	 * Created as a field, so it binds to the main thread's looper when the activity is
	 * constructed; handleMessage therefore runs on the UI thread and can show dialogs and toasts.
	 */
	private Handler mAlipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					// msg.obj is the raw string returned by PayTask.pay, which PayResult parses to
					// read the status.
					PayResult payResult = new PayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();
					// resultStatus 为“9000”代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						MyApplication.getInstance().setNeedRefreshMy(true);

						String      message = getResources().getString(R.string.PaidSuccessfully);
						MyPayActivity.this.showTipDialog(MyPayActivity.this, message);
						MyPayActivity.this.onPaidSuccessfully();
					} else {
						// "8000"代表支付结果还在等待确认
						if (TextUtils.equals(resultStatus, "8000")) {
							String      message = getResources().getString(R.string.CheckingPaymentResult);
							Toast.makeText(MyPayActivity.this, message, Toast.LENGTH_SHORT).show();

						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							String      message = getResources().getString(R.string.FailedToPay);
							MyPayActivity.this.showTipDialog(MyPayActivity.this, message);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};


	private void doGoPay(String responseString){
		try {
			JSONObject rootObject = new JSONObject(responseString);
			String resultId  = rootObject.getString("resultId");
			// Only resultId "0" carries a payOrderString; any other value, or a JSON error, ends
			// in the FailedToPay toast without starting the pay flow.
			if ("0".equals(resultId)){
				hideIndicator();
				final String payOrderString=rootObject.getString("payOrderString");
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(MyPayActivity.this);
						// 调用支付接口，获取支付结果
						String result = alipay.pay(payOrderString, true);

						// The worker thread must not touch views, so the result goes to
						// mAlipayHandler tagged with SDK_PAY_FLAG.
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mAlipayHandler.sendMessage(msg);
					}
				};
				// 在子线程中调用支付接口
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
			else{
				hideIndicator();
				Toast.makeText(this, R.string.FailedToPay, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.FailedToPay, Toast.LENGTH_LONG).show();
		}
		
		
	}

    @Override
    protected void retry(){
		getContent(LoadType.Init);
	}

}
