/*
 * Shows a student's tutoring orders as an expandable list. Each order is a group, and its children
 * are the trace entries whose studentCode matches it. Loading starts once the activity is created
 * and the fragment is visible, and pages are fetched by POST using a page number kept in
 * currPageIndex. Pull-down reloads page 1 and pull-up asks for the next page. showData parses each
 * reply into mGroupData and mChildData, and the inner adapter reads those lists on every call. A
 * child's comment button opens an edit dialog, and the confirmed text is posted back to the
 * server.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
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

public class PleaseTutorRecordFragment extends BaseFragment implements
		View.OnClickListener {

	private MyApplication app;
	private String username;
	private String password;
	/**
	 * One map per order, appended page by page; adapter group positions index straight into this
	 * list.
	 */
	private List<Map<String, Object>> mGroupData;
	/**
	 * Flat list of trace maps for all orders; a group's children are found by scanning for a
	 * matching studentCode, not stored under the group.
	 */
	private List<Map<String, Object>> mChildData;
	private MyExpandableAdapter mExpandableAdapter;

	private PullToRefreshExpandableListView mPullRefreshListView;
	private ExpandableListView mActualListView;

	/**
	 * Together with mIsInitData, gates initData so it runs at most once, and only after
	 * onActivityCreated has set this flag.
	 */
	private boolean mActivityCreate;
	private boolean mIsInitData;

	@Override
	public View initView() {
		return mLayoutInflater
				.inflate(R.layout.studenttutorhistory, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		// Any earlier call to initData returned at its guard, so this call starts the first load
		// if the fragment is already visible.
		initData();
	}

	@Override
	protected void initData() {
		super.initData();
		// Skips the load until the activity exists and the fragment is visible, and skips every
		// call after the first successful pass.
		if (!mActivityCreate || !mIsVisibleToUser || mIsInitData) {
			return;
		}
		mIsInitData = true;
		app = MyApplication.getInstance();


		// Both lists exist before the adapter is attached, so getGroupCount and getChildrenCount
		// never see null.
		mGroupData = new ArrayList<Map<String, Object>>();
		mChildData = new ArrayList<Map<String, Object>>();

		// Must run before setAdapter, because it is what assigns mActualListView.
		initPullToRefresh();

		mExpandableAdapter = new MyExpandableAdapter(mActivity);
		mActualListView.setAdapter(mExpandableAdapter);
		this.getContent(Define.LoadType.Init);
	}

	private void enablePullFromEnd() {
		// BOTH allows pulling up to load more; disablePullFromEnd drops back to pull-down only
		// once every row is loaded.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshExpandableListView) mRootView
				.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						getContent(Define.LoadType.PULL_TO_REFRESH);
						// A fresh reload turns pull-up back on, since showData may have disabled
						// it after the last page.
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						getContent(Define.LoadType.PULL_TO_LOADMORE);
					}
				});

		mPullRefreshListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ExpandableListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ExpandableListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						// The last-updated label is refreshed as soon as a pull begins.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
							mPullRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadbleLastUpdatedTime());
						}
						// The pull label text depends on direction, so one loading layout serves
						// both ends.
						if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
							String pulluptorefreshStr = getResources().getString(R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulluptorefreshStr);
						} else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
							String pulldowntorefreshStr = getResources().getString(R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulldowntorefreshStr);
						}
					}
				});
	}

	@Override
	protected void retry() {
		// Retry always restarts from page 1.
		getContent(Define.LoadType.Init);
	}

	private void getContent(final Define.LoadType type) {
		// Init and refresh request page 1; load-more requests currPageIndex, which onSuccess
		// advances after each page, so after a successful init (index 1 then incremented to 2) the
		// first pull-up asks for page 2.
		int reqPage = 1;
		if (Define.LoadType.PULL_TO_REFRESH == type) {
			reqPage = 1;
		} else if (Define.LoadType.PULL_TO_LOADMORE == type) {

			reqPage = this.currPageIndex;
		} else {
			reqPage = 1;
		}

		String url = String.format("%s/http/my", "https://www.tutoring.example");
		// Adds the shared query parameters from the base fragment.
		url = super.appendCommonUrlPara(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "myorderasstudent");
		params.put("page", reqPage);

		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(getContext(), String.class) {

			@Override
			public void onSuccess(String result) {
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(
						View.VISIBLE);
				hideIndicator();
				// Old rows and the page index are reset only after a page-1 load succeeds, so a
				// failed refresh keeps the current list.
				if (type != Define.LoadType.PULL_TO_LOADMORE) {
					currPageIndex = 1;
					mGroupData.clear();
					mChildData.clear();
				}
				// After a page-1 load this leaves the index at 2; after a load-more it moves one
				// past the page just fetched.
				currPageIndex++;
				setLastUpdateTime();
				// The pull spinner is stopped before parsing, so a parse error in showData does
				// not leave it running.
				mPullRefreshListView.onRefreshComplete();
				showData(result, type);
			}

			@Override
			public void onFailure(String strMsg) {
				super.onFailure(strMsg);
				// A failed pull-down keeps the list and shows a dialog; a failed init or load-more
				// switches to the retry view instead.
				if (Define.LoadType.PULL_TO_REFRESH==type ) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					showErrorWithRetry();
				}

				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void showData(String result, Define.LoadType type) {
		int totalCount = 0;
		try {
			JSONObject object = new JSONObject(result);
			String resultId = object.getString("resultId");
			// Any non-zero resultId is treated as a lost session. The stored login flag and
			// password are cleared, the app is marked logged out, and the user is asked to log in
			// again; the lists are not changed by this reply.
			if (!"0".equals(resultId)) {
				Share.saveBooleanByKey(mActivity, "logined", false);
				Share.saveStringByKey(mActivity, "password", "");
				app.setLogin(false);

				needReLogin();
				mExpandableAdapter.notifyDataSetChanged();
				return;
			}
			// <!-- 获取订单 -->
			JSONArray jsonArray = (JSONArray) object.get("listOrder");
			// totalCount is compared below with the number of groups loaded so far to decide
			// whether more pages exist.
			totalCount = Integer.parseInt(object.getString("totalCount"));

			// The order loop is bounded by the server's recordCount field, not by the array's own
			// length.
			int n = Integer.parseInt(object.getString("recordCount"));

			for (int i = 0; i < n; i++) {
				JSONObject jsonobject = (JSONObject) jsonArray.opt(i);

				String threadId = Helper.checkStringNull(jsonobject.getString("threadId"));
				String studentCode = Helper.checkStringNull(jsonobject.getString("studentCode"));
				String statusName = Helper.checkStringNull(jsonobject.getString("statusName"));
				String subjectName = Helper.checkStringNull(jsonobject.getString("subjectName"));
				String createdOn = Helper.checkStringNull(jsonobject.getString("createdOn"));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId", threadId);
				map.put("studentCode", studentCode);
				map.put("subjectName", subjectName);
				map.put("statusName", statusName);
				map.put("createdOn", createdOn);
				this.mGroupData.add(map);

			}

			// Every trace in the reply is appended to mChildData; matching to orders happens later
			// in the adapter.
			JSONArray jsonArrayTrace = (JSONArray) object.get("listTrace");
			int recordCount = jsonArrayTrace.length();
			for (int j = 0; j < recordCount; j++) {
				JSONObject jsonobjectTrace = (JSONObject) jsonArrayTrace.opt(j);
				String threadId = Helper.checkStringNull(jsonobjectTrace.getString("threadId"));
				String studentCode = Helper.checkStringNull(jsonobjectTrace.getString("studentCode"));
				String statusName = Helper.checkStringNull(jsonobjectTrace.getString("statusName"));
				String teacherName = Helper.checkStringNull(jsonobjectTrace.getString("teacherName"));
				String teacherCode = Helper.checkStringNull(jsonobjectTrace.getString("teacherCode"));
				String createdOn = Helper.checkStringNull(jsonobjectTrace.getString("createdOn"));
				String comment = Helper.checkStringNull(jsonobjectTrace.getString("comment"));
				String commentMaxLen = Helper.checkStringNull(jsonobjectTrace.getString("commentMaxLen"));
				String canSetComment = Helper.checkStringNull(jsonobjectTrace.getString("canSetComment"));


				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId", threadId);
				map.put("studentCode", studentCode);
				map.put("teacherCode", teacherCode);
				map.put("teacherName", teacherName);
				map.put("statusName", statusName);
				map.put("createdOn", createdOn);
				map.put("comment", comment);
				map.put("commentMaxLen", commentMaxLen);
				map.put("canSetComment", canSetComment);
				this.mChildData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mExpandableAdapter.notifyDataSetChanged();
			if (Define.LoadType.PULL_TO_REFRESH == type) {
				showErrorTipDialog(R.string.error_network_problem);
			} else {
				showLoding();
				showErrorWithRetry();
			}
			return;
		}
		mExpandableAdapter.notifyDataSetChanged();

		// For example, with totalCount 25 and pages of 10, 10 and 5, loadedCount goes 10, 20, 25,
		// and only the third page stops pull-up and shows the no-more notice. A totalCount of 0 or
		// less stops it at once.
		int loadedCount = mGroupData.size();
		if (totalCount > 0) {
			if (totalCount <= loadedCount) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
		// Every group is expanded so the trace rows are visible without tapping.
		expandGroup();
	}

	// 展开列表
	private void expandGroup() {
		for (int i = 0; i < mExpandableAdapter.getGroupCount(); i++) {
			mActualListView.expandGroup(i);
		}
	}

	/**
	 * Holds no data of its own and reads the fragment's lists directly; each getGroupView and
	 * getChildView call inflates a new view instead of reusing convertView.
	 */
	private class MyExpandableAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;

		public MyExpandableAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			Map<String, Object> groupMap = (Map<String, Object>) getGroup(groupPosition);

			String studentCodeGroup = (String) groupMap.get("studentCode");

			// lastId counts matches seen so far. For example, with child studentCodes A, B, A, a
			// and group code A, childPosition 2 skips the first and third entries (lastId 0 to 1
			// to 2) and returns the fourth, because matching ignores case.
			int lastId = 0;
			for (int i = 0; i < mChildData.size(); i++) {
				Map<String, Object> childMap = mChildData
						.get(i);

				String studentCodeChild = (String) childMap.get("studentCode");

				if (studentCodeChild.equalsIgnoreCase(studentCodeGroup)) {
					if (lastId == childPosition) {
						return mChildData.get(i);
					} else {
						lastId++;
					}
				}
			}

			// Reached when the group has fewer matching traces than childPosition + 1.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are all 0; hasStableIds returns false, so the list does not depend on them.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, Object> map = (Map<String, Object>) getChild(
					groupPosition, childPosition);

			convertView = mInflater.inflate(
					R.layout.studenttutorhistory_item_child, null);

			TextView tTeacherName = (TextView) convertView
					.findViewById(R.id.tTeacherName);
			TextView tTeacherCode = (TextView) convertView
					.findViewById(R.id.tTeacherCode);
			TextView tStatusName = (TextView) convertView
					.findViewById(R.id.tStatusName);
			TextView tCreatedOn = (TextView) convertView
					.findViewById(R.id.tCreatedOn);
			Button button = (Button) convertView
					.findViewById(R.id.commentbutton);
			TextView tComment = (TextView) convertView
					.findViewById(R.id.comment);

			tTeacherName.setText((String) map.get("teacherName"));
			tTeacherCode.setText((String) map.get("teacherCode"));
			tStatusName.setText((String) map.get("statusName"));
			tCreatedOn.setText((String) map.get("createdOn"));
			tComment.setText((String) map.get("comment"));

			// Only a "1" shows an active button. The threadId stored in its tag is what onClick
			// later uses to find the trace.
			String canSetComment = (String) map.get("canSetComment");
			if (canSetComment.equals("1")) {
				button.setTag((String) map.get("threadId"));
				button.setOnClickListener(PleaseTutorRecordFragment.this);
			} else {
				button.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Uses the same case-insensitive match as getChild, so positions 0 to count - 1 always
			// resolve to a trace.
			Map<String, Object> groupMap = (Map<String, Object>) getGroup(groupPosition);

			String studentCodeGroup = (String) groupMap.get("studentCode");

			int childCount = 0;
			for (int i = 0; i < mChildData.size(); i++) {
				Map<String, Object> childMap = mChildData
						.get(i);

				String studentCodeChild = (String) childMap.get("studentCode");

				if (studentCodeChild.equalsIgnoreCase(studentCodeGroup)) {
					childCount++;
				}
			}

			return childCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (Object) mGroupData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroupData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.studenttutorhistory_item,
					null);

			TextView tSubjectName = (TextView) convertView
					.findViewById(R.id.tSubjectName);
			TextView tStudentCode = (TextView) convertView
					.findViewById(R.id.tStudentCode);

			TextView tStatusName = (TextView) convertView
					.findViewById(R.id.tStatusName);
			TextView tCreatedOn = (TextView) convertView
					.findViewById(R.id.tCreatedOn);

			tStudentCode.setText((String) mGroupData.get(groupPosition).get(
					"studentCode"));
			tSubjectName.setText((String) mGroupData.get(groupPosition).get(
					"subjectName"));
			tStatusName.setText((String) mGroupData.get(groupPosition).get(
					"statusName"));

			tCreatedOn.setText((String) mGroupData.get(groupPosition).get(
					"createdOn"));

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; only the comment button inside them responds.
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.commentbutton) {
			// The tag is the trace's threadId string. It is parsed to an int for the dialog and
			// kept as a string to look up the trace's current comment and length limit.
			String threadId = (String) v.getTag();
			int threadId_i = Integer.parseInt(threadId);

			// Finds the first trace with this threadId, not necessarily the row whose button was
			// pressed if several share it.
			Map<String, Object> map = (Map<String, Object>) getChild(threadId);
			String comment = (String) map.get("comment");

			int maxLen = Integer
					.parseInt((String) map.get("commentMaxLen"));

			this.showEditDialog(
					mActivity,
					(String) getResources().getText(R.string.comment),
					comment, maxLen, threadId_i);
		}
	}

	// 改评论
	@Override
	protected void onEditPositiveButtonClicked(int threadId, String content) {
		// Empty text shows a prompt and is not posted.
		if (content.equalsIgnoreCase("")) {
			super.showTipDialog(mActivity, getResources().getString(R.string.pleaseinputcontent));
		} else {
			modifyComment(threadId, content);
		}
	}

	// 提交评论修改
	private void modifyComment(int threadId, String opinion) {
		// Here the command travels in the query string, whereas getContent sends it in the POST
		// body.
		String url = String.format("%s/http/my?command=%s", "https://www.tutoring.example",
				"setstudentopinion");
		url = super.appendCommonUrlPara(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("pthreadid", String.valueOf(threadId));
		params.put("pStudentOpinion", opinion);

		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(getContext(), String.class) {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject object = new JSONObject(result);

					String resultId = object.getString("resultId");
					// Success shows the server's description as a tip, and any other resultId
					// shows it in a top toast. The list is not reloaded here, so the displayed
					// comment changes only after the next fetch.
					if ("0".equals(resultId)) {
						showTip(object.getString("resultDesc"));
					} else {
						String msg = object.getString("resultDesc");
						Toast toast = Toast.makeText(mActivity, msg,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String strMsg) {
				super.onFailure(strMsg);
			}
		});

	}

	// 返回一条子信息
	private Object getChild(String threadId) {
		// Linear scan comparing threadId without case; returns the first match, or null when none
		// matches.
		for (int i = 0; i < mChildData.size(); i++) {

			Map<String, Object> map = mChildData.get(i);
			String threadId2 = (String) map.get("threadId");
			if (threadId2.equalsIgnoreCase(threadId)) {
				return mChildData.get(i);
			}
		}
		return null;
	}
}
