/*
 * Shows a teacher's history as a list of entries, each with subject, block, match time and
 * comment, parsed from a JSON string passed in the fragment arguments under "response". On each
 * resume it finds the pull-to-refresh list in the activity's view hierarchy, creates a fresh
 * adapter and an empty backing list, then feeds the argument JSON through showData. showData fills
 * mData, and the inner MyAdapter reads that list directly to draw rows, reusing row views through
 * ViewHolder tags.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetailsHistoryFragment extends Fragment {

	private String TAG = "ThreeFragment";
	MyAdapter adapter;
	/**
	 * Backing rows for the adapter, one map per history entry keyed by subjectName, blockName,
	 * comment and matchTime; it is replaced with an empty list on each onResume, so rows never
	 * pile up across resumes.
	 */
	private List<Map<String, Object>> mData;
	private boolean mFromPush = false;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;

	private int currPageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.teacherdetailshistory, container, false);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Must run before setAdapter because mActualListView is only assigned here; the lookup
		// goes through the activity, so the fragment's view must already be attached, which holds
		// by onResume.
		initPullToRefresh();
		adapter = new MyAdapter(this.getActivity());
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);

		Bundle bundle = getArguments();
		if (bundle != null) {
			String response = bundle.getString("response");
			if (response != null) {
				// The same argument string is parsed again on every resume into the fresh list, so
				// returning to the fragment shows the same rows rather than doubling them.
				showData(response, Define.LoadType.Init);
			}
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.lListViewHistory);
		mActualListView = mPullRefreshListView.getRefreshableView();
	}

	protected void showData(final String response, final Define.LoadType _type) {
		int count = 0;
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A missing or non-array listComment throws into the outer catch, leaving count at 0,
			// so no rows are added and the selection below becomes the list size.
			JSONArray jsonArray = (JSONArray) jsonObject.get("listComment");
			// count is the raw array length, taken before any entry is parsed, so it still
			// includes entries skipped below.
			final int i_count = count = jsonArray.length();
			for (int i = 0; i < i_count; i++) {
				try {
				JSONObject iJsonObject = (JSONObject) jsonArray.opt(i);

				// The value is discarded. Only the read matters: an item without "id" throws and
				// is skipped.
				Helper.checkStringNull(iJsonObject.getString("id"));

				String subjectName = Helper.checkStringNull(iJsonObject
						.getString("subjectName"));

				String blockName = Helper.checkStringNull(iJsonObject
						.getString("blockName"));

				String comment = Helper.checkStringNull(iJsonObject
						.getString("comment"));

				String matchTime = Helper.checkStringNull(iJsonObject
						.getString("matchTime"));

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("subjectName", subjectName);
				item.put("blockName", blockName);
				item.put("comment", comment);
				item.put("matchTime", matchTime);

				mData.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rows are refreshed before the selection is set; with an empty list and 5 parsed entries
		// the selection is 5 - 5 = 0, the first new row.
		adapter.notifyDataSetChanged();

		// 滚动到刷新前第一个位置
		mActualListView.setSelection(mData.size() - count);

		// Total and page size are passed as 0, so the searched-count branch in showTotalCount is
		// not taken from this call.
		showTotalCount(0, 0, count, _type);

		disablePullFromEnd();
	}

	private void showTotalCount(int totalCount, int pageSize, int count,
			Define.LoadType _type) {
		String strFmt = "";
		// The searched-count text is formatted only for a positive total on a load type other than
		// pull-to-refresh.
		if (totalCount > 0 && Define.LoadType.PULL_TO_REFRESH != _type) {
			strFmt = getResources().getString(R.string.studentordersearched);
			strFmt = String.format(strFmt, totalCount);
		}
		strFmt = getResources().getString(R.string.tutorshow);
		strFmt = String.format(strFmt, totalCount);
	}

	private void disablePullFromEnd() {
	}

	private void enablePullFromEnd() {
	}

	/**
	 * Reads the outer mData list and keeps no copy of its own, so notifyDataSetChanged after
	 * changing mData is what makes new rows appear.
	 */
	public class MyAdapter extends BaseAdapter
	{
		Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		//get the total number of items in the list
		public int getCount() {
			return mData.size();
		}

		//return the position itself as the item
		public Object getItem(int position) {

			return position;
		}

		//return the position as the item ID
		public long getItemId(int position) {

			return position;
		}

		//return a view object for each item of the list
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// The row layout is inflated and its four TextViews looked up only for a new row view;
			// a recycled view reuses the ViewHolder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.teacherdeailshistorylistitem,
						null);

				holder.subjectName = (TextView) convertView
						.findViewById(R.id.subjectName);

				holder.blockName = (TextView) convertView
						.findViewById(R.id.blockName);

				holder.matchTime = (TextView) convertView
						.findViewById(R.id.matchTime);

				holder.comment = (TextView) convertView
						.findViewById(R.id.comment);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// All four fields are set on every call, recycled views included, so no text from an
			// earlier row is left behind.
			holder.subjectName.setText((String) mData.get(position).get(
					"subjectName"));

			holder.blockName.setText((String) mData.get(position).get(
					"blockName"));

			holder.matchTime.setText((String) mData.get(position)
					.get("matchTime"));

			holder.comment.setText((String) mData.get(position).get("comment"));

			return convertView;
		}

	}

	/**
	 * Holds a row's four TextViews so a recycled row view can be rebound without searching its
	 * hierarchy again.
	 */
	public final class ViewHolder {
		public TextView subjectName;
		public TextView blockName;
		public TextView matchTime;
		public TextView comment;
	}
}
