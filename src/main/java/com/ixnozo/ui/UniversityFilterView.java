/*
 * Shows a popup list of local universities fetched from the server and sends the tapped one to the
 * caller's Handler. makeView must run first, because it inflates the list and creates
 * universityAdapter, which the reply handler refreshes. getFilterCondition sends a request until
 * one reply has been accepted. The reply is parsed from a JSON object's list array into mData, and
 * the adapter reads that list directly. A tap sends a Message whose obj is the chosen
 * UniversityInfo and whose what is 5.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversityFilterView {
	private Context mContext;

	private View universityFilterView;
	private ListView filterList;
	private UniversityAdapter universityAdapter;
	/**
	 * Set to true as soon as a reply is accepted, before it is parsed. A JSON error or an outside
	 * call to setDataGetted clears it again. While it is true, getFilterCondition sends nothing.
	 */
	private boolean isDataGetted = false;
	private Handler mHandler;

	/**
	 * Filled by the reply handler and read directly by UniversityAdapter, so rows change only
	 * after notifyDataSetChanged.
	 */
	private List<UniversityInfo> mData = new ArrayList<UniversityInfo>();

	/**
	 * itemCode holds localUniversityId and goes into the row tag; itemDescriptor holds
	 * localUniversityName and is the text shown.
	 */
	public class UniversityInfo {
		public String itemCode;
		public String itemDescriptor;
	}

	public UniversityFilterView(Context context, Handler printHandle) {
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
	 * Inflates only once and then reuses the same View. The height passed on uses integer
	 * division, so 800 gives 480 and 801 also gives 480.
	 */
	public View makeView(int popupHeight) {
		if (universityFilterView == null) {
			this.getViewFromXml(popupHeight * 3 / 5);
		}

		return universityFilterView;
	}

	/**
	 * A failed request leaves the flag false, so calling this again retries.
	 */
	public void getFilterCondition() {
		if (isDataGetted())
			return;

		getContent();
	}

	private void getViewFromXml(int popupHeight) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		universityFilterView = inflater.inflate(R.layout.teacher_filter_view,
				null);
		filterList = (ListView) universityFilterView
				.findViewById(R.id.filter_list);

		universityAdapter = new UniversityAdapter();

		filterList.setAdapter(universityAdapter);

		filterList.setOnItemClickListener(itemClickListener);
	}

	private void getContent() {
		String urlCountries = String.format("%s/http/localuniversitylist",
				"https://www.tutoring.example");
		urlCountries = Helper.appendCommonUrlPara(urlCountries, mContext);
		doGetContent(urlCountries);
	}

	protected void doGetContent(String loginUrl) {

		HashMap<String, String> paras = new HashMap<String, String>();
		HttpUtil.sendPost(loginUrl, paras).execute(
				new DataCallBack<String>(mContext, String.class) {

					@Override
					public void onSuccess(String t) {

						// The flag is checked when the reply arrives, so of two overlapping
						// requests only the first reply is applied. The clear removes rows kept
						// from an earlier partial parse.
						if (isDataGetted == false) {
							setDataGetted(true);
							mData.clear();
							doShowData(t);
						}
					}

					@Override
					public void onFailure(String strMsg) {
						// Only a message is shown. The flag and the rows are unchanged, so the
						// next getFilterCondition retries.
						Toast.makeText(mContext, R.string.get_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Expects a JSON object with a list array. Each entry needs both localUniversityId and
	 * localUniversityName; a missing key stops the loop and keeps the entries added before it.
	 */
	protected void doShowData(String jsonObj) {
		try {
			JSONObject jobj;
			jobj = new JSONObject(jsonObj);
			JSONArray jUniversityList = (JSONArray) jobj.get("list");
			JSONObject jSchedule;
			String localUniversityId, localUniversityName;

			for (int nCnt = 0; nCnt < jUniversityList.length(); nCnt++) {
				jSchedule = (JSONObject) jUniversityList.opt(nCnt);
				localUniversityId = jSchedule.getString("localUniversityId");
				localUniversityName = jSchedule
						.getString("localUniversityName");

				UniversityInfo universityInfo = new UniversityInfo();
				universityInfo.itemCode = localUniversityId;
				universityInfo.itemDescriptor = localUniversityName;
				mData.add(universityInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			setDataGetted(false);
		}

		// Runs even after a parse error, which clears the flag so that the next open fetches the
		// list again. makeView must have run first, since it creates universityAdapter.
		universityAdapter.notifyDataSetChanged();
	}

	private class UniversityAdapter extends BaseAdapter {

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
			// Returns the position; the university id is carried in the row tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_item, null);
			}

			// The tag is set again on each bind, so a recycled row never keeps an earlier row's
			// id.
			convertView.setTag(mData.get(position).itemCode);

			TextView txt = (TextView) convertView
					.findViewById(R.id.filter_item_txt);
			txt.setText(mData.get(position).itemDescriptor);

			return convertView;
		}

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			UniversityInfo universityInfo = (UniversityInfo) universityAdapter
					.getItem(position);

			Message msg = new Message();
			msg.obj = universityInfo;
			// The Handler receives the tapped UniversityInfo with what 5, which lets it tell this
			// message apart from others it handles.
			msg.what = 5;
			mHandler.sendMessage(msg);
		}
	};
}
