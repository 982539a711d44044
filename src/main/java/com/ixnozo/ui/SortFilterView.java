/*
 * Shows a popup list of sort options fetched from the server and forwards the tapped option to the
 * caller's Handler. makeView must run first, because it inflates the list and creates the adapter
 * that the reply handler later refreshes. getFilterCondition then sends the request, but only
 * until one reply has been accepted. The reply fills mData, and SortAdapter reads that list
 * directly. A tap sends a Message whose obj is the chosen SortInfo and whose what is 6.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.ixnozo.entity.SortJson;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.GsonUtil;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SortFilterView {
	private Context mContext;

	private View sortFilerView;
	private ListView filterList;
	private SortAdapter sortAdapter;
	/**
	 * Set to true as soon as a reply is accepted, before it is parsed. Only a parse error or an
	 * outside call to setDataGetted clears it again. While it is true, getFilterCondition sends
	 * nothing.
	 */
	private boolean isDataGetted = false;
	private Handler mHandler;

	/**
	 * The reply handler fills this list and SortAdapter reads it directly, so new rows appear once
	 * notifyDataSetChanged is called.
	 */
	private List<SortInfo> mData = new ArrayList<SortInfo>();

	/**
	 * One row of the list: id is stored as the row view's tag, name is the text shown, and the
	 * whole object becomes the Message payload when the row is tapped.
	 */
	public class SortInfo {
		public int id;
		public String name;
	}

	public SortFilterView(Context context, Handler printHandle) {
		mContext = context;
		mHandler = printHandle;
	}

	public boolean isDataGetted() {
		return isDataGetted;
	}

	public void setDataGetted(boolean isDataGetted) {
		this.isDataGetted = isDataGetted;
	}

	/**
	 * Inflates only on the first call and then returns the same View each time. The value passed
	 * on is three fifths of the height with integer division, so 1000 gives 600 and 1001 also
	 * gives 600.
	 */
	public View makeView(int popupHeight) {
		if (sortFilerView == null) {
			this.getViewFromXml(popupHeight * 3 / 5);
		}

		return sortFilerView;
	}

	/**
	 * After a failed request the flag is still false, so calling this again sends a new request.
	 */
	public void getFilterCondition() {
		if (isDataGetted())
			return;

		getContent();
	}

	private void getViewFromXml(int popupHeight) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sortFilerView = inflater.inflate(R.layout.teacher_filter_view, null);
		filterList = (ListView) sortFilerView.findViewById(R.id.filter_list);

		sortAdapter = new SortAdapter();

		filterList.setAdapter(sortAdapter);

		filterList.setOnItemClickListener(itemClickListener);
	}

	private void getContent() {
		String loginUrl = String.format("%s/http/SellerOrderByList",
				"https://www.tutoring.example");
		loginUrl = Helper.appendCommonUrlPara(loginUrl, mContext);
		doGetContent(loginUrl);
	}

	protected void doGetContent(String loginUrl) {

		HashMap<String, String> paras = new HashMap<String, String>();
		HttpUtil.sendPost(loginUrl, paras).execute(
				new DataCallBack<String>(mContext, String.class) {

					@Override
					public void onSuccess(String t) {

						// The flag is checked when the reply arrives. If getFilterCondition ran
						// twice before any answer, only the first reply is applied. The clear
						// removes rows left over from an earlier partial parse.
						if (isDataGetted == false) {
							setDataGetted(true);
							mData.clear();
							doShowData(t);
						}
					}

					@Override
					public void onFailure(String strMsg) {
						// The flag and mData are left untouched, so the old rows stay on screen
						// and the next getFilterCondition retries.
						Toast.makeText(mContext, R.string.get_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	protected void doShowData(String jsonObj) {
		try {
			// The reply must be a JSON array whose elements map onto SortJson; the raw Iterator
			// below needs a cast for each element.
			List<SortJson> ret = GsonUtil.jsonToArrayList(jsonObj,
					SortJson.class);
			Iterator it = ret.iterator();
			while (it.hasNext()) {
				SortJson sortJson = (SortJson) it.next();
				SortInfo info = new SortInfo();
				info.id = sortJson.getid();
				info.name = sortJson.getname();
				mData.add(info);
			}
		} catch (Exception e) {
			// Any exception ends up here, not only a JSON error.
			e.printStackTrace();
			Log.d("lylog", " e" + e.getMessage());
			setDataGetted(false);
		}

		// Runs even after a parse error, keeping any entries added before it; the error clears
		// the flag, so the next open fetches the list again. makeView must have run first, since sortAdapter is created
		// there.
		sortAdapter.notifyDataSetChanged();
	}

	private class SortAdapter extends BaseAdapter {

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
			// Returns the position, not the server id; the id is carried in the row's tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_item, null);
			}

			// The tag is set again on every bind, so a recycled row never keeps an earlier row's
			// id.
			convertView.setTag(mData.get(position).id);

			TextView txt = (TextView) convertView
					.findViewById(R.id.filter_item_txt);
			txt.setText(mData.get(position).name);

			return convertView;
		}

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			SortInfo sortInfo = (SortInfo) sortAdapter.getItem(position);

			Message msg = new Message();
			msg.obj = sortInfo;
			// The Handler receives the tapped SortInfo with what 6, which lets it tell this
			// message apart from others it handles.
			msg.what = 6;
			mHandler.sendMessage(msg);

		}
	};
}
