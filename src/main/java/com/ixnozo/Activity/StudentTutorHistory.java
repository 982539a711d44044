/*
 * Shows a student's tutoring order history as an expandable list, where each order from the server
 * is a group and each trace record becomes a child of every group whose studentCode matches it,
 * ignoring case. getContent posts a paged request and its success callback resets or advances the
 * page counter, clearing both lists unless loading more, before showData parses the JSON into
 * mGroupData and mChildData. showData then refreshes the adapter, puts the total in the title,
 * turns off pulling from the end once all orders are held, and expands every group. A child whose
 * canSetComment is "1" gets a comment button that opens an edit dialog, and confirming it posts
 * the new text through modifyComment.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Helper;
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

// 学员处查看面授历史记录

public class StudentTutorHistory extends FragmentActivityBase implements View.OnClickListener{
	/**
	 * Pull-to-refresh wrapper; mActualListView is the ExpandableListView it wraps, obtained
	 * through getRefreshableView in initPullToRefresh.
	 */
	private PullToRefreshExpandableListView mPullRefreshListView;
	private ExpandableListView mActualListView;
	private MyExpandableAdapter mExpandableAdapter;
	/**
	 * One map per order from listOrder, shown as a group row; both lists are read directly by the
	 * adapter, so they must change only before notifyDataSetChanged is called.
	 */
	private List<Map<String, Object>> mGroupData;
	/**
	 * One map per trace from listTrace; these are not split per group but matched to groups by
	 * studentCode each time the adapter asks.
	 */
	private List<Map<String, Object>> mChildData;
	private String username, password;
	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.studenttutorhistory);
        super.initGesture();
        
        app = MyApplication.getInstance();
        
        mGroupData = new ArrayList<Map<String, Object>>();
        mChildData = new ArrayList<Map<String, Object>>();
        
        // Must run before the adapter is set, because it is what assigns mActualListView.
        initPullToRefresh();
		
	    mExpandableAdapter = new MyExpandableAdapter(this);
	    mActualListView.setAdapter(mExpandableAdapter);
	    
	    getContent(LoadType.Init);
	}

	private void enablePullFromEnd() {
		// BOTH lets the user pull from the end to load the next page as well as pull from the
		// start to refresh.
		mPullRefreshListView.setMode(Mode.BOTH);
	}
	
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START); 
	}
	
	private void initPullToRefresh() {
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshExpandableListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Pulling from the end is switched back on here because showData may have turned
				// it off after reaching the last page.
				getContent(LoadType.PULL_TO_REFRESH);
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				getContent(LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ExpandableListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ExpandableListView> refreshView, State state, Mode direction) {
	        	// Only the pulling state updates the last-updated label, so it reflects the time
	        	// just before the user releases.
	        	if(state == State.PULL_TO_REFRESH) {
	        		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
	        	}
	        	
				// The pull label follows the direction being pulled, showing the refresh text at
				// the top and the load-more text at the bottom.
				if (PullToRefreshBase.Mode.PULL_FROM_END == direction)
				{
					final String szLabel = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(szLabel);
				}
				else if(PullToRefreshBase.Mode.PULL_FROM_START == direction)
				{
					final String szLabel = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(szLabel);
				}
			}
		});
	}
	
	@Override
	protected void retry(){
		// Retry restarts from page 1 as a fresh Init load, which also clears the lists on success.
		getContent(LoadType.Init);
	}
	
	private void getContent(final LoadType type){
		final int pageIndex;
		
		// Refresh and Init both ask for page 1. currPageIndex is reset only once that page
		// arrives.
		if (LoadType.PULL_TO_REFRESH == type){
			pageIndex = 1;
		}
		else if (LoadType.PULL_TO_LOADMORE == type){
			// Uses the counter the success callback advanced, e.g. after Init has loaded page 1
			// the counter is 2, so load-more asks for page 2.
			pageIndex = currPageIndex;
		}
		else {
			pageIndex = 1;
		}
		
		// Common request parameters are appended by the base class to the fixed endpoint; the
		// command and page travel in the POST body.
		String url = super.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutoring.example"));
		
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("command", "myorderasstudent");
        
        map.put("page", pageIndex);
        
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class){
            @Override
            public void onSuccess(String responseInfo) {
    			findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
    			
    			hideIndicator();
    			// Counts pages already received, so the next load-more asks for the following
    			// page. After a refresh or Init loads page 1 this becomes 2; each later successful
    			// load-more then moves it up by one.
    			if (type != LoadType.PULL_TO_LOADMORE){
    				currPageIndex = 1;
    			}
    			currPageIndex++;
    			
                // Refresh and Init clear both lists, and do so before showData adds the new
                // page. Load-more appends to what is already held.
                if (type != LoadType.PULL_TO_LOADMORE){
                    mGroupData.clear();
                    mChildData.clear();
                }
                
                setLastUpdateTime();  
                mPullRefreshListView.onRefreshComplete();  
    			// The spinner is stopped before parsing, so a parse error does not leave the list
    			// stuck in its refreshing state.
    			showData(responseInfo, type);
            }
            
            @Override
            public void onFailure(String error){
            	super.onFailure(error);
            	
            	// A failed refresh keeps the list already shown and only raises a dialog, while a
            	// failed Init or load-more switches to the retry screen.
            	if (LoadType.PULL_TO_REFRESH == type){
            		showErrorTipDialog(R.string.error_network_problem);
            	}
            	else 
            	{
			    	showErrorWithRetry();
			    }
                
                // Called on every failure too, otherwise the pull header would keep spinning.
                mPullRefreshListView.onRefreshComplete();  
            }
        });
	}

	@Override
	protected void showData(String html, LoadType type) {
		String szTeacherName="", strTeacherCode="", strStatusName ="", strCreatedOn="", strSubjectName, strThreadId, strStudentCode, strComment, strCommentMaxLen, strCanSetComment;
		int totalCount=0, dateCount=0;
		
		try {
			JSONObject lJsonObj = new JSONObject(html);
			
			String resultId = lJsonObj.getString("resultId");
			// Any resultId other than "0" is treated as a lost session: the stored login flag and
			// password are cleared, re-login is requested and the screen closes without showing
			// data.
			if(!"0".equals(resultId)) {
                Share.saveBooleanByKey(getApplicationContext(), "logined", false);
                Share.saveStringByKey(getApplicationContext(), "password", "");
    			app.setLogin(false);
    			needReLogin();
    			finish();
    			return;
			}

			JSONArray listOrder = (JSONArray) lJsonObj.get("listOrder");
			// totalCount is the number of orders across all pages; recordCount is how many this
			// page holds and drives the loop below instead of listOrder's length.
			totalCount = Integer.parseInt(lJsonObj.getString("totalCount"));
			dateCount = Integer.parseInt(lJsonObj.getString("recordCount"));
			
			for(int i=0;i<dateCount;i++) {
				JSONObject lJsonTeacherInfo = (JSONObject) listOrder.opt(i);

				strThreadId = lJsonTeacherInfo.getString("threadId");
				strThreadId = Helper.checkStringNull(strThreadId);
				
				strStudentCode = lJsonTeacherInfo.getString("studentCode");
				strStudentCode = Helper.checkStringNull(strStudentCode);

				strStatusName = lJsonTeacherInfo.getString("statusName");
				strStatusName = Helper.checkStringNull(strStatusName);

				strSubjectName = lJsonTeacherInfo.getString("subjectName");
				strSubjectName = Helper.checkStringNull(strSubjectName);

				strCreatedOn = lJsonTeacherInfo.getString("createdOn");
				strCreatedOn = Helper.checkStringNull(strCreatedOn);
				
				Map<String, Object> a = new HashMap<String, Object>();
				
				a.put("threadId", strThreadId);
				a.put("studentCode", strStudentCode);
				a.put("subjectName", strSubjectName);
				a.put("statusName", strStatusName);
				a.put("createdOn", strCreatedOn);
				
				mGroupData.add(a);
			}
			
			// Trace records use the array's own length; their studentCode decides which group they
			// appear under.
			JSONArray listTrace = (JSONArray) lJsonObj.get("listTrace");
			dateCount=listTrace.length();
			
			for(int i=0;i<dateCount;i++) {
				JSONObject lJsonTeacherInfo = (JSONObject) listTrace.opt(i);

				strThreadId = lJsonTeacherInfo.getString("threadId");
				strThreadId = Helper.checkStringNull(strThreadId);
				
				strStudentCode = lJsonTeacherInfo.getString("studentCode");
				strStudentCode = Helper.checkStringNull(strStudentCode);
				
				strStatusName = lJsonTeacherInfo.getString("statusName");
				strStatusName = Helper.checkStringNull(strStatusName);
				
				szTeacherName = lJsonTeacherInfo.getString("teacherName");
				szTeacherName = Helper.checkStringNull(szTeacherName);
				
				strTeacherCode = lJsonTeacherInfo.getString("teacherCode");
				strTeacherCode = Helper.checkStringNull(strTeacherCode);
				
				strCreatedOn = lJsonTeacherInfo.getString("createdOn");
				strCreatedOn = Helper.checkStringNull(strCreatedOn);
				
				strComment = lJsonTeacherInfo.getString("comment");
				strComment = Helper.checkStringNull(strComment);
				
				strCommentMaxLen = lJsonTeacherInfo.getString("commentMaxLen");
				strCommentMaxLen = Helper.checkStringNull(strCommentMaxLen);
				
				strCanSetComment = lJsonTeacherInfo.getString("canSetComment");
				strCanSetComment = Helper.checkStringNull(strCanSetComment);
				
				Map<String, Object> b = new HashMap<String, Object>();
				
				b.put("threadId", strThreadId);
				b.put("studentCode", strStudentCode);
				b.put("teacherCode", strTeacherCode);
				b.put("teacherName", szTeacherName);
				b.put("statusName", strStatusName);
				b.put("createdOn", strCreatedOn);
				b.put("comment", strComment);
				b.put("commentMaxLen", strCommentMaxLen);
				b.put("canSetComment", strCanSetComment);
				
				mChildData.add(b);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The lists may already be cleared or partly filled when parsing fails, so the adapter
			// is told to redraw before the error is shown.
			mExpandableAdapter.notifyDataSetChanged();
			if (LoadType.PULL_TO_REFRESH == type) {
				showErrorTipDialog(R.string.error_network_problem);
			} else {
				// On a refresh the old rows stay and only a dialog appears; for other loads the
				// loading and retry views are shown.
				showLoding();
				showErrorWithRetry();
			}
			return;
		}
		
		mExpandableAdapter.notifyDataSetChanged();
		int groupCount = mGroupData.size();
		
		showTotalCount(totalCount);
		
		// When every record has been loaded (or there is none),
		// disable footer pull
		if (totalCount > 0){
			if (totalCount <= groupCount){
				disablePullFromEnd();
				showNoMore();				
			}
		}
		else {
			disablePullFromEnd();
			showNoMore();
		}
		
		// Runs after every successful load so that new groups open as well.
		expandGroup();
	}
	
	private void expandGroup() {
		// Each group index from 0 to the adapter's group count is expanded, so no child row stays
		// hidden.
		for(int i=0;i<mExpandableAdapter.getGroupCount();i++) {
			mActualListView.expandGroup(i);
		}
	}
	
	/**
	 * Returns the first trace whose threadId matches, ignoring case, or null if none does; used by
	 * the comment button to find the text and its limit.
	 */
	private Object getChild(String szThreadID) {
		Object obj = null;
		
		for (Integer i=0; i < mChildData.size(); i++) {
			if (((String) mChildData.get(i).get("threadId")).equalsIgnoreCase(szThreadID)) {
				obj = mChildData.get(i);
				break;
			}
		}
		
		return obj;
	}
	
	private void showTotalCount(int count){
		// Title becomes the screen name followed by the server's total, e.g. "...(25)", not by the
		// number of rows loaded.
		String szTitle = String.format("%s(%d)", getResources().getString(R.string.studenttutorhistory), count);
		
		setCustomTitle(szTitle);
	}
	
	private class MyExpandableAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		
		public MyExpandableAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		// childPosition is the sequence number among the childs of specified group
		public Object getChild(int groupPosition, int childPosition) {
			String strTargStudentCode = (String) mGroupData.get(groupPosition).get("studentCode");
			
			int i, sequenceNumber;
			
			for(i=0,sequenceNumber=0; i<mChildData.size() ; i++) {
				 String strChildStudentCode = (String) mChildData.get(i).get("studentCode");
				
				if (strChildStudentCode.equalsIgnoreCase(strTargStudentCode)) {
					 if (sequenceNumber == childPosition)
						 return mChildData.get(i);
					 sequenceNumber++;
				}
				 
			 }
			
			return null;
		 }
		// Children belong to a group when their studentCode matches the group's
		public int getChildrenCount(int groupPosition) {
			String strTargStudentCode = (String) mGroupData.get(groupPosition).get("studentCode");
			
			int childCount = 0;
			for(int i=0;i<mChildData.size();i++) {
				if (((String)mChildData.get(i).get("studentCode")).equalsIgnoreCase(strTargStudentCode)) {
					childCount++;
				}
			}
			
			return childCount;
		}
		
		public Object getGroup(int groupPosition) {
			return mGroupData.get(groupPosition);
		}
		
		public int getGroupCount() {
            return mGroupData.size();
		}
		
		public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds is false, so the list cannot rely on ids to keep rows
            // apart.
            return 0;
		}
		
		public long getChildId(int groupPosition, int childPosition) {
            return 0;
		}
		
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// A fresh view is inflated on every call; convertView is not reused.
			View v = mInflater.inflate(R.layout.studenttutorhistory_item, null);
			TextView szSubjectName = (TextView) v.findViewById(R.id.tSubjectName);
			TextView szStudentCode = (TextView) v.findViewById(R.id.tStudentCode);
			TextView szStatusName = (TextView) v.findViewById(R.id.tStatusName);
			TextView szCreatedOn = (TextView) v.findViewById(R.id.tCreatedOn);
			
			szStudentCode.setText((String) mGroupData.get(groupPosition).get("studentCode"));	//學員訂單編號
			szSubjectName.setText((String) mGroupData.get(groupPosition).get("subjectName"));
			szStatusName.setText((String) mGroupData.get(groupPosition).get("statusName"));
			szCreatedOn.setText((String) mGroupData.get(groupPosition).get("createdOn"));
			
			return v;
		}
		
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// childPosition is below getChildrenCount for this group, so the scan finds a record.
			Map<String, Object> child = (Map<String, Object>) getChild(groupPosition, childPosition);
			
			View v = mInflater.inflate(R.layout.studenttutorhistory_item_child, null);
			
	
			TextView szTeacherName = (TextView) v.findViewById(R.id.tTeacherName);
			TextView szTeacherCode = (TextView) v.findViewById(R.id.tTeacherCode);
			TextView szStatusName = (TextView) v.findViewById(R.id.tStatusName);
			TextView szCreatedOn = (TextView) v.findViewById(R.id.tCreatedOn);
			
			Button mCommentButton = (Button) v.findViewById(R.id.commentbutton);
			
			TextView szComment = (TextView) v.findViewById(R.id.comment);
			
			szTeacherName.setText( (String) child.get("teacherName")); 	//老師
			szTeacherCode.setText( (String) child.get("teacherCode")); 	//老師編號
			szStatusName.setText( (String) child.get("statusName")); 		//面授狀態
			szCreatedOn.setText( (String) child.get("createdOn")); 		//面授時間
			szComment.setText( (String) child.get("comment")); 				//學員評價
			
			// canSetComment must be a non-null string; only "1" shows the button, which carries
			// the threadId in its tag for onClick.
			if (((String) child.get("canSetComment")).equals("1")) {
				mCommentButton.setTag( (String) child.get("threadId"));
				mCommentButton.setOnClickListener(StudentTutorHistory.this); 
			}
			else {
				mCommentButton.setVisibility(View.GONE); 
			}
			
			return v;
		}
		
		public boolean hasStableIds() {
		 return false;
		}
		
		public boolean isChildSelectable(int arg0, int arg1) {
		 return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.commentbutton:{
				// The tag holds the threadId string set in getChildView; it is parsed to an int
				// for the dialog while the lookup keeps the string.
				String szThreadID = (String) v.getTag();
				int tID = Integer.parseInt(szThreadID);
				
				Map<String, Object> aT = (Map<String, Object>) getChild(szThreadID);
				
				String szCurrent = (String) aT.get("comment");
				String sMax = (String) aT.get("commentMaxLen");
				
				// The server's maximum comment length is passed to the edit dialog as its limit.
				int nMax = Integer.parseInt(sMax);
				
				showEditDialog(this, (String) getResources().getText(R.string.comment), szCurrent, nMax, tID);
			}
			
			break;
			
			default:
				super.onClick(v);
		}
	}
	
	// override the super class
	@Override
	protected void onEditPositiveButtonClicked(int nThreadId, String szNewComment){
		// Called by the base class when the edit dialog is confirmed, with the thread id and text
		// that showEditDialog was given.
		modifyComment(nThreadId, szNewComment);
	}
	
	private void modifyComment(final int threadID, final String szComment) {

		// Here the command travels in the query string, while the thread id and comment go in the
		// POST body.
		String url = super.appendCommonUrlPara(String.format("%s/http/my?command=%s", "https://www.tutoring.example", "setstudentopinion")); 
		
        HashMap<String, Object> map = new HashMap<String, Object>();
        
        map.put("pthreadid", String.valueOf(threadID));
		map.put("pStudentOpinion", szComment);
        
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class){
            @Override
            public void onSuccess(String responseInfo) {
    			try {
					JSONObject lJsonObj = new JSONObject(responseInfo);
					String resultId = lJsonObj.getString("resultId");
					
					// resultId "0" shows the server's description as a tip; any other value shows
					// it in a short toast at the top of the screen.
					if("0".equals(resultId)) {
						showTip(lJsonObj.getString("resultDesc"));
					}
					else {
						String szDesc = lJsonObj.getString("resultDesc");
						
						Toast toast = Toast.makeText(getApplicationContext(), szDesc, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0); 
						toast.show(); 				
					}
					
				} catch (JSONException e) {
					// A malformed reply is only logged, so the user sees no message.
					e.printStackTrace();
				}
            }
            
        });
	}
}
