/*
 * Shows the signed-in user's media items (photos, audio and video) as a paged pull-to-refresh
 * list, and lets the user add, re-describe and delete items through server requests. getContent
 * asks for a page, and showData appends the parsed rows to mData and, in the same order, to
 * tutorShowBeans, so one row index addresses both. A pull from the top reloads page one, and a
 * pull from the bottom asks for currPageIndex. Every change that succeeds (upload, edit, delete)
 * reloads from page one. mMenuIndex and mFilePath carry the chosen media source across the
 * permission prompt and the camera or picker activity.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.TutorShowBean;
import com.ixnozo.common.UploadUtil;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 多媒体(老师风采)
public class MyTutorShowListActivity extends FragmentActivityBase implements View.OnClickListener, ActionSheet.ActionSheetListener
{
	/**
	 * Starts over from page one, clearing the rows already shown before the request goes out.
	 */
	@Override
	public void retry()
	{
		getContent(Define.LoadType.Init);
	}
	
	/**
	 * The plain ListView inside the pull-to-refresh wrapper. The adapter, selection, context menu
	 * and long-click handling all attach to it, not to the wrapper.
	 */
	private ListView mActualListView;
	
	private PullToRefreshListView mPullRefreshListView;
	
	MyAdapter adapter;
	
	public ProgressView m_pPregressView;
	
	/**
	 * Upload size limit in bytes, taken from each list response. It stays 0 until a page has
	 * loaded, and uploadPhoto skips the size check while it is 0.
	 */
	protected int mMaxTutorShowVideoLength = 0;
	
	/**
	 * Builds rows from mData. It holds no data of its own, so mData must be assigned before the
	 * list first asks for a count.
	 */
	public class MyAdapter extends BaseAdapter
	{
		
		Context mContext;
		
		public MyAdapter(Context context)
		{
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		
		private LayoutInflater mInflater;
		
		@Override
		public int getCount()
		{
			return mData.size();
		}
		
		@Override
		public Object getItem(int arg0)
		{
			// Returns the position, not the row map. Code that needs row data reads mData
			// directly.
			return arg0;
		}
		
		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			
			// Inflates a row only when no recycled view is offered. The found children are cached
			// in a ViewHolder stored as the view's tag, so later calls skip findViewById.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mytutorshowlistitem, null);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.publishedOn = (TextView)convertView.findViewById(R.id.publishedOn);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				holder.buttonGoPay = (Button)convertView.findViewById(R.id.gopay);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			String showId = (String)mData.get(position).get("id");
			holder.description.setText((String)mData.get(position).get("description"));
			holder.publishedOn.setText((String)mData.get(position).get("publishedOn"));
			holder.status.setText((String)mData.get(position).get("status"));
			// The position is stored as a string tag. onClick parses it back to an index into
			// mData and tutorShowBeans.
			holder.photo.setTag(String.valueOf(position));
			holder.photo.setOnClickListener(MyTutorShowListActivity.this);
			
			Map<String, Object> map = mData.get(position);
            // The media type picks the thumbnail: photo and audio use thumbPath, video uses
            // thumbPathWithPlay, and any other type leaves it empty. Integer.parseInt throws if
            // the stored type is not numeric.
            int type = Integer.parseInt(Helper.checkStringNull((String)map.get("mediumTypeId")));
            String photo = "";
            if(Define.MeduimType.Photo.getCode() == type){
            	photo = (String)map.get("thumbPath");
            }else if(Define.MeduimType.Audio.getCode() == type)
            	photo = (String)map.get("thumbPath");
            else if(Define.MeduimType.Vidoe.getCode() == type)
            	photo = (String)map.get("thumbPathWithPlay");
            
            if(!photo.equals(""))
            	Picasso.with(mContext).load(photo).into(holder.photo);
            else
            {
            	// With no thumbnail, any pending load for this recycled view is cancelled and the
            	// image cleared. Otherwise the previous row's picture could stay, or a late
            	// download could land in the wrong row.
            	Picasso.with(mContext).cancelRequest(holder.photo);
            	holder.photo.setImageDrawable(null);
            }
			
			// The edit button carries its row position the same way as the thumbnail.
			holder.buttonGoPay.setTag(String.valueOf(position));
			holder.buttonGoPay.setOnClickListener(MyTutorShowListActivity.this);
			
			return convertView;
		}
	}
	
	public final class ViewHolder
	{
		public TextView description;
		
		public TextView publishedOn;
		
		public TextView status;
		
		public ImageView photo;
		
		public Button buttonGoPay;
	}
	
	/**
	 * One map per item, with string values under the JSON field names. It is kept index for index
	 * with tutorShowBeans, so both lists are always cleared and appended together.
	 */
	private List<Map<String, Object>> mData;
	
	/**
	 * Passed whole to the viewer screen, where a row's position serves as the starting index.
	 */
	private List<TutorShowBean> tutorShowBeans = new ArrayList<TutorShowBean>();
	
	private String TAG = "MyTutorShowListActivity";
	
	private boolean mFromPush = false;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mytutorshowlist);
		
		this.initPullToRefresh();
		
		this.initPhoto();
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		
		getContent(Define.LoadType.Init);
		
	}
	
	/**
	 * Reads and consumes a one-shot bundle held by the application. The bundle is cleared whenever
	 * one is present, so a second call returns false until something sets a new bundle.
	 */
	private boolean fromPush()
	{
		MyApplication mApp = MyApplication.getInstance();
		Bundle bundle = mApp.getBundle();
		
		if(null != bundle)
		{
			mApp.setBundle(null);
			if(true == bundle.getBoolean("fromPush"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onResume()
	{
		// The push flag is consumed on every resume, including the first, where it is not acted on
		// because onCreate already loads.
		mFromPush = fromPush();
		if(!this.mFirstAppear)
		{
			if(mFromPush)
			{
				mFromPush = false;
				// Ends any refresh in progress first, because setRefreshing is ignored while the
				// list is already refreshing. Starting a refresh this way runs the pull-down
				// listener, which reloads page one.
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setRefreshing(true);
			}
		}
		super.onResume();
	}
	
	private void enablePullFromEnd()
	{
		// BOTH lets a pull from the bottom trigger load-more. showData switches between the two
		// modes by comparing rows held with the server total.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}
	
	private void disablePullFromEnd()
	{
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh()
	{
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				getContent(Define.LoadType.PULL_TO_REFRESH);
				// A refresh may follow a state where every row had loaded, so load-more is turned
				// back on. showData turns it off again if the fresh page already holds everything.
				enablePullFromEnd();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				getContent(Define.LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
		{
			
			@SuppressWarnings("deprecation")
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> maintainableRefreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction)
			{
				// Refreshes the last-updated text each time a pull begins.
				if(state == PullToRefreshBase.State.PULL_TO_REFRESH)
				{
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				
				// The pull label follows the pull direction, so the bottom pull shows the
				// load-more wording.
				if(PullToRefreshBase.Mode.PULL_FROM_END == direction)
				{
					String label = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
				else if(PullToRefreshBase.Mode.PULL_FROM_START == direction)
				{
					String label = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
			}
		});
		
	}
	
	private void getContent(final Define.LoadType type)
	{
		this.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		// Init empties the list at once. A pull-down keeps the old rows on screen until its page
		// arrives and onSuccess clears them.
		if(Define.LoadType.Init == type)
		{
			mData.clear();
			tutorShowBeans.clear();
			adapter.notifyDataSetChanged();
		}
		
		int pageIndex = 1;
		// Paging rule: Init and pull-down always request page 1. Load-more requests currPageIndex,
		// which each success raises by one. For example, Init asks for page 1 and leaves the
		// counter at 2, the next load-more asks for page 2 and leaves it at 3. A pull-down resets
		// the counter only once its page arrives, so a failed one leaves load-more where it was.
		if(Define.LoadType.Init == type)
			currPageIndex = 1;
		else if(Define.LoadType.PULL_TO_LOADMORE == type)
			pageIndex = currPageIndex;
		
		// The page number goes in the query string. GetAllMediumType=1 is sent in the POST body
		// for every list request.
		String strPara = String.format("%s/http/show?command=%s&page=%d", "https://www.tutorshow.example", "list",
				pageIndex);
		strPara = this.appendCommonUrlPara(strPara);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("GetAllMediumType", 1);
		
		HttpUtil.sendPost(strPara, params).execute(new DataCallBack<String>(MyTutorShowListActivity.this, String.class)
		{
			@Override
			public void onSuccess(String response)
			{
				// Stops the pull spinner and shows the list wrapper before the data is parsed.
				mPullRefreshListView.onRefreshComplete();
				MyTutorShowListActivity.this.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				if(Define.LoadType.PULL_TO_REFRESH == type)
					currPageIndex = 1;
				currPageIndex++;
				
				// Cleared here because showData only appends. A load-more keeps the existing rows
				// and adds to them.
				if(Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type)
				{
					mData.clear();
					tutorShowBeans.clear();
				}
				setLastUpdateTime();
				showData(response, type);
			}
			
			@Override
			public void onFailure(String response)
			{
				super.onFailure(response);
				// A failed pull only shows a dialog, so the rows already loaded stay. A failed
				// Init has nothing to show, so it gets the retry screen, which calls retry.
				if(Define.LoadType.PULL_TO_REFRESH == type)
				{
					showErrorTipDialog(R.string.error_network_problem);
				}
				else if(Define.LoadType.PULL_TO_LOADMORE == type)
				{	
					showErrorTipDialog(R.string.error_network_problem);
				}else{
					showErrorWithRetry();
				}
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Parses the page, appends each item to both lists, then updates the title, scroll position
	 * and pull mode. A JSONException stops parsing; rows added before it stay in the lists, and
	 * the rest of the method still runs.
	 */
	@Override
	protected void showData(String response, Define.LoadType type)
	{
		int totalCount = 0;
		int loadCount = 0;
		
		try
		{
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonItemInfos = (JSONArray)jsonObject.get("list");
			totalCount = Integer.parseInt(jsonObject.getString("totalCount"));
			// Every page refreshes the upload limit, so the latest response wins.
			mMaxTutorShowVideoLength = Integer.parseInt(jsonObject.getString("maxTutorShowVideoLength"));
			loadCount = jsonItemInfos.length();
			
			for(int i = 0; i < loadCount; i++)
			{
				JSONObject tmpObject = (JSONObject)jsonItemInfos.opt(i);
				
				String id = Helper.checkStringNull(tmpObject.getString("id"));
				String description = Helper.checkStringNull(tmpObject.getString("description"));
				String publishedOn = Helper.checkStringNull(tmpObject.getString("publishedOn"));
				String thumbPath = Helper.checkStringNull(tmpObject.getString("thumbPath"));
				String thumbPathWithPlay = Helper.checkStringNull(tmpObject.getString("thumbPathWithPlay"));
				String status = Helper.checkStringNull(tmpObject.getString("status"));
				String url = Helper.checkStringNull(tmpObject.getString("url"));
				String mediumTypeId = Helper.checkStringNull(tmpObject.getString("mediumTypeId"));
				
				Map<String, Object> mapInfo = new HashMap<String, Object>();
				mapInfo.put("id", id);
				mapInfo.put("mediumTypeId", mediumTypeId);
				mapInfo.put("description", description);
				mapInfo.put("publishedOn", publishedOn);
				mapInfo.put("thumbPath", thumbPath);
				mapInfo.put("thumbPathWithPlay", thumbPathWithPlay);
				mapInfo.put("status", status);
				mapInfo.put("url", url);
				
				TutorShowBean bean = new TutorShowBean(id, Integer.parseInt(mediumTypeId));
				this.tutorShowBeans.add(bean);
				
				mData.add(mapInfo);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		adapter.notifyDataSetChanged();
		int passedCount = mData.size();
		
		// Scrolls to the first row of this page. For example, with 20 rows held and 10 loaded,
		// passedCount is 30 and selection moves to index 20. After Init it is 0.
		int nScrollPositon = passedCount - loadCount;
		mActualListView.setSelection(nScrollPositon);
		
		showTotalCount(totalCount, 0, loadCount, type);
		
		// Load-more stays on while the server total exceeds the rows held. For example, a total of
		// 25 with 20 held enables it, and 25 held disables it.
		if(totalCount > 0)
		{
			if(totalCount > passedCount)
			{
				enablePullFromEnd();
			}
			else
			{
				disablePullFromEnd();
				// currPageIndex is already raised by onSuccess, so after a first page it is 2 and
				// the no-more notice is skipped. It shows only once a further page has loaded,
				// such as after load-more of page 2, when the counter is 3.
				if(currPageIndex > 2)
				{
					
					showNoMore();
				}
			}
		}
		else
		{
			disablePullFromEnd();
			if(currPageIndex > 2)
			{
				
				showNoMore();
			}
		}
		
		// These listeners are set again on every load. The delete item uses id 2, which
		// onContextItemSelected matches.
		mActualListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menu.setHeaderTitle(R.string.operation);
				menu.add(0, 2, 1, R.string.delete);
			}
		});
		
		mActualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				mActualListView.showContextMenu();
				// the pull-to-refresh header occupies the first list position
				longClickPosition = position - 1;
				return true;
			}
		});
	}
	
	/**
	 * Index into mData of the row last long-pressed, set before the delete menu item can be
	 * chosen.
	 */
	protected int longClickPosition = 0;
	
	/**
	 * The action-sheet button index, kept so doMenu can act after an asynchronous permission
	 * result.
	 */
	protected int mMenuIndex = 0;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Uses the row recorded by the long-click. The item id is read for every menu choice, but
		// only id 2 acts on it.
		String showId = (String)mData.get(this.longClickPosition).get("id");
		switch (item.getItemId())
		{
			case 2:
				deleteShow(showId);
				break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void showTotalCount(final int totalCount, final int currentOffset, final int loadCount,
			final Define.LoadType type)
	{
		String strTitle = "";
		
		if(totalCount > 0)
		{
			
			if(Define.LoadType.PULL_TO_REFRESH != type)
			{
				String strHeaderText = String.format(this.getResources().getString(R.string.studentordersearched),
						totalCount);
			}
			
		}
		
		// The title is set on every load, including a total of 0, which shows as "(0)".
		strTitle = this.getResources().getString(R.string.tutorshow) + String.format("(%d)", totalCount);
		setCustomTitle(strTitle);
	}
	
	public static void main(String[] argv)
	{
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				this.finish();
				break;
			case R.id.photo:
			{
				
				// The tag is the row position set in getView. The viewer opens at that index of
				// tutorShowBeans.
				String position = (String)v.getTag();
				int pos = Integer.parseInt(position);
				openShow(pos);
			}
				break;
			case R.id.gopay:
			{
				String position = (String)v.getTag();
				String showId = (String)mData.get(Integer.parseInt(position)).get("id");
				String desc = (String)mData.get(Integer.parseInt(position)).get("description");
				// The item id must be numeric. It travels as the edit dialog's request code and
				// comes back in onEditPositiveButtonClicked, so "57" returns as 57.
				int pPosition = Integer.parseInt(showId);
				
				String content = (String)this.getResources().getText(R.string.inputdescription);
				
				this.showEditDialog(MyTutorShowListActivity.this, content, desc, 100, pPosition);
				
			}
				break;
		}
	}
	
	/**
	 * requestCode here is the item id chosen in onClick, not an activity request code.
	 */
	@Override
	protected void onEditPositiveButtonClicked(int requestCode, String content)
	{
		modifyDesc(requestCode, content);
	}
	
	private void openShow(int position)
	{
		
		Intent intent = new Intent(MyTutorShowListActivity.this, TutorShowActivity.class);
		Bundle bundle = new Bundle();
		// The cast holds because the field is an ArrayList, which is Serializable, so the whole
		// list goes into the intent.
		bundle.putSerializable("tutorShowBeans", (Serializable)this.tutorShowBeans);
		intent.putExtras(bundle);
		intent.putExtra("currentItem", position);
		startActivity(intent);
	}
	
	/**
	 * These four codes route picker and camera results to onGetPhoto. Any other code goes to the
	 * superclass.
	 */
	protected static final int REQUEST_CODE_TAKE_PHOTO = 3;
	
	protected static final int REQUEST_CODE_FROM_GALLARY = 4;
	
	protected static final int REQUEST_CODE_FROM_AUDIO = 5;
	
	protected static final int REQUEST_CODE_FROM_VIDEO = 6;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_TAKE_PHOTO || requestCode == REQUEST_CODE_FROM_GALLARY
				|| requestCode == REQUEST_CODE_FROM_AUDIO || requestCode == REQUEST_CODE_FROM_VIDEO)
		{
			// A cancelled or failed pick is ignored without a message.
			if(resultCode == RESULT_OK)
			{
				onGetPhoto(requestCode, resultCode, data);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sends the new description for the item whose id arrived as requestCode. resultId "0" means
	 * success and reloads from page one; any other value shows the server's text as a top toast.
	 */
	private void modifyDesc(int requestCode, String content)
	{
		String strPara = String.format("%s/http/show?command=%s", "https://www.tutorshow.example", "update");
		strPara = this.appendCommonUrlPara(strPara);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", String.valueOf(requestCode));
		params.put("description", content);
		
		this.showProgress(this.getResources().getString(R.string.submitting));
		HttpUtil.sendPost(strPara, params).execute(new DataCallBack<String>(MyTutorShowListActivity.this, String.class)
		{
			@Override
			public void onSuccess(String response)
			{
				// The progress view is dismissed before parsing, so a JSON error still clears it.
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					String resultId = jsonObject.getString("resultId");
					
					if("0".equals(resultId))
					{
						showTip(jsonObject.getString("resultDesc"));
						getContent(Define.LoadType.Init);
					}
					else
					{
						Toast toast = Toast
								.makeText(getApplicationContext(), jsonObject.getString("resultDesc"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String response)
			{
				super.onFailure(response);
				
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				showErrorTipDialog(R.string.error_network_problem);
			}
		});
		
	}
	
	/**
	 * Deletes by item id. On resultId "0", onShowDeleted flags the app for refresh and reloads
	 * before the tip appears.
	 */
	private void deleteShow(String id)
	{
		String strPara = String.format("%s/http/show?command=%s", "https://www.tutorshow.example", "delete");
		strPara = this.appendCommonUrlPara(strPara);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		
		this.showProgress(this.getResources().getString(R.string.submitting));
		HttpUtil.sendPost(strPara, params).execute(new DataCallBack<String>(MyTutorShowListActivity.this, String.class)
		{
			@Override
			public void onSuccess(String response)
			{
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					String resultId = jsonObject.getString("resultId");
					
					if("0".equals(resultId))
					{
						onShowDeleted();
						showTip(jsonObject.getString("resultDesc"));
					}
					else
					{
						Toast toast = Toast
								.makeText(getApplicationContext(), jsonObject.getString("resultDesc"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String response)
			{
				super.onFailure(response);
				
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				showErrorTipDialog(R.string.error_network_problem);
			}
		});
		
	}
	
	
	@Override
	protected void showProgress(String message)
	{
		// Each call makes a new ProgressView and keeps it in the field, so the request callbacks
		// dismiss the most recent one. Cancelling only logs; the request keeps running.
		m_pPregressView = new ProgressView(this, message);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener()
		{
			@Override
			public void onCancel(ProgressView dialog)
			{
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}
	
	// 添加图片
	protected void initPhoto()
	{
		
		ImageView buttonNewMessage = (ImageView)findViewById(R.id.addshow);
		buttonNewMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showActionSheet();
				// The theme is set after the sheet is requested to show.
				MyTutorShowListActivity.this.setTheme(R.style.ActionSheetStyleiOS7);
			}
		});
		
	}
	
	protected void showActionSheet()
	{
		String strTitle = getResources().getString(R.string.fromgallary);
		String strVideo = getResources().getString(R.string.video);
		String strAudo = getResources().getString(R.string.audio);
		String strCancel = getResources().getString(R.string.cancel);
		// Button order fixes the indices seen in onOtherButtonClick and doMenu: gallery is 0,
		// video is 1 and audio is 2.
		ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(strCancel)
				.setOtherButtonTitles(strTitle, strVideo, strAudo).setCancelableOnTouchOutside(true)
				.setListener(this).show();
	}
	
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel)
	{
	}
	
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index)
	{
		// Stored before any permission request, because the grant arrives later in
		// onRequestPermissionsResult, which calls doMenu with this index.
		mMenuIndex = index;
		if(3 == index)
		{
			if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.CAMERA)) {
				// Request code 24 marks a camera request and 23 a storage request.
				// onRequestPermissionsResult uses them to pick its branch.
				PermissionUtils.requestPermission(this, new String[] {Manifest.permission.CAMERA}, 24);
			} else {
				doMenu();
			}
		}
		else
		{
			// From API 33 the system never grants this permission, and ACTION_GET_CONTENT needs none.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
					&& !PermissionUtils.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionUtils.requestPermission(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
			} else {
				doMenu();
			}
		}
	}
	
	private void doMenu() {
		// Indices 0 to 2 open a content picker for images, video or audio, each with its own
		// request code. Index 3 starts the camera.
		if (0 == mMenuIndex || 1 == mMenuIndex || 2 == mMenuIndex) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			int intentRequestCode = 0;
			
			if(mMenuIndex == 0)
			{
				intent.setType("image/*");
				intentRequestCode = REQUEST_CODE_FROM_GALLARY;
			}
			else if(1 == mMenuIndex)
			{
				intent.setType("video/*");
				intentRequestCode = REQUEST_CODE_FROM_VIDEO;
			}
			else if(2 == mMenuIndex)
			{
				intent.setType("audio/*");
				intentRequestCode = REQUEST_CODE_FROM_AUDIO;
			}
			
			startActivityForResult(intent, intentRequestCode);
		} else if (3 == mMenuIndex) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The capture path is kept in mFilePath, because the camera result carries no path
			// back. onGetPhoto uploads from it.
			mFilePath = getFileName();
			File imgFile = new File(mFilePath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted means the stored choice proceeds. Denied shows one of two toasts, depending on
		// whether the system would still show a rationale.
		if (requestCode == 23) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doMenu();
			} else {
				// The refusal toast needs a rationale for both storage permissions; otherwise the
				// general storage tip shows.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
						&& ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 24) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doMenu();
			} else {
				// For the camera, no rationale leads to the general tip, and a rationale leads to
				// the refusal toast.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					Toast.makeText(this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Set in doMenu before the camera starts, and read when its result arrives.
	 */
	private String mFilePath;
	/**
	 * The camera result uploads the file at mFilePath. A picker result is turned into a file path
	 * by UploadUtil.getPath and uploaded.
	 */
	protected void onGetPhoto(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_TAKE_PHOTO)
		{
			if(Activity.RESULT_OK == resultCode)
			{
				uploadPhoto(mFilePath);
			}
		}
		else if(requestCode == REQUEST_CODE_FROM_GALLARY || requestCode == REQUEST_CODE_FROM_VIDEO
				|| requestCode == REQUEST_CODE_FROM_AUDIO)
		{
			
			if(resultCode == RESULT_OK)
			{
				if(data != null)
				{
					Uri uri = data.getData();
					if(uri != null)
					{
						try
						{
							// Any exception in this block, from decoding the URI or resolving the
							// path, is printed and nothing is uploaded.
							MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
							
							String path = UploadUtil.getPath(this, uri);
							uploadPhoto(path);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						Bundle extras = data.getExtras();
						if(extras != null)
						{
							Bitmap photo = extras.getParcelable("data");
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the application as needing a refresh elsewhere, then reloads this list from page one.
	 */
	private void onShowDeleted()
	{
		MyApplication mApp = MyApplication.getInstance();
		mApp.setNeedRefreshMy(true);
		this.getContent(Define.LoadType.Init);
	}
	
	private void onUploadPhoto()
	{
		MyApplication mApp = MyApplication.getInstance();
		mApp.setNeedRefreshMy(true);
	}
	
	/**
	 * Posts the file under profile_picture. A missing or empty file still sends the request, just
	 * without the file. A file over the limit stops before any progress is shown: with a limit of
	 * 10485760 bytes the tip shows 10, since the division by 1024*1024 truncates.
	 */
	private void uploadPhoto(String filePath)
	{
		String strPara = String.format("%s/http/show?command=%s", "https://www.tutorshow.example", "upload");
		strPara = this.appendCommonUrlPara(strPara);
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		File fileTmp = new File(filePath);
		
		if(fileTmp.exists() && fileTmp.length() > 0)
		{
			if(mMaxTutorShowVideoLength > 0 && fileTmp.length() > mMaxTutorShowVideoLength)
			{
				
				this.showTip(String.format(
						this.getResources().getString(R.string.filesizecannotgreatthen), mMaxTutorShowVideoLength/(1024*1024)));
				return;
			}
			params.put("profile_picture", fileTmp);
		}
		
		this.showProgress(this.getResources().getString(R.string.submitting));
		HttpUtil.sendPost(strPara, params).execute(new DataCallBack<String>(MyTutorShowListActivity.this, String.class)
		{
			@Override
			public void onSuccess(String response)
			{
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					String resultId = jsonObject.getString("resultId");
					
					if("0".equals(resultId))
					{
						// Success reloads page one and flags the application for refresh. Any
						// other resultId only shows the server's message.
						showTip(jsonObject.getString("resultDesc"));
						getContent(Define.LoadType.Init);
						onUploadPhoto();
					}
					else
					{
						Toast toast = Toast
								.makeText(getApplicationContext(), jsonObject.getString("resultDesc"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String response)
			{
				super.onFailure(response);
				
				if(m_pPregressView != null)
					m_pPregressView.dismiss();
				showErrorTipDialog(R.string.error_network_problem);
			}
		});
		
	}
	
}
