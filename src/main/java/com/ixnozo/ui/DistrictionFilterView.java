/*
 * Two-level location picker for a filter popup. On first use it fetches districts into the left
 * list, with a local nearby entry on top, and tapping a district fetches its blocks into the right
 * list. Both fetches go through doGetContent, whose callback reads the requestType field to decide
 * how to parse the reply. Choices reach the owning Handler as messages with what 3 and the chosen
 * DistrictionInfo as obj. makeView must run before any fetch completes, since the parsers notify
 * adapters and lists created there.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.graphics.Color;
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

public class DistrictionFilterView {

	private Context mContext;

	private View districtionView;
	private ListView primaryList;
	private ListView secondaryList;
	private DistrictionAdapter primaryAdapter;
	private DistrictionAdapter secondaryAdapter;
	private Handler mHandler;

	/**
	 * True once a district reply is accepted; it stops refetching and double filling, and a parse
	 * failure clears it so the next getFilterCondition retries.
	 */
	private boolean isDataGetted = false;

	private List<DistrictionInfo> primaryData = new ArrayList<>();
	private List<DistrictionInfo> secondaryData = new ArrayList<>();
	public class DistrictionInfo {
		public String itemCode;
		public String itemDescriptor;
	}
	private static final int REQUEST_TYPE_CATEGORY = 1;
	private static final int REQUEST_TYPE_DISTRCTION_LIST = 2;
	/**
	 * Kind of the most recent request; the shared callback reads it when the reply arrives, not
	 * when the request was sent.
	 */
	private int requestType = -1;
	/**
	 * URL of the latest block request; block replies for any other URL are ignored, so a slow
	 * reply for an earlier district cannot fill the list.
	 */
	private String lastDistrictionUrl;
	
	public static final int BLOCK_SETTED = 16;
	public static final int BLOCK_NOT_SETTED = 17;

	public DistrictionFilterView(Context context, Handler handler) {
		this.mContext = context;
		mHandler = handler;
	}

	public boolean isDataGetted() {
		return isDataGetted;
	}

	public void setDataGetted(boolean isDataGetted) {
		this.isDataGetted = isDataGetted;
	}

	/**
	 * The view is inflated only on the first call, and later calls return the cached view; the
	 * width passed on is three fifths of contentWidth, so 1080 gives 648.
	 */
	public View makeView(int contentWidth) {
		if (districtionView == null) {
			int width = contentWidth * 3 / 5;
			getViewFromXml(width);
		}

		return districtionView;
	}

	public void getFilterCondition() {
		if (isDataGetted) {
			return;
		}
		getCategory();
	}

	private void getViewFromXml(int measureWidth) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		districtionView = inflater.inflate(R.layout.teacher_secondary_filter_view, null);

		primaryList = (ListView) districtionView.findViewById(R.id.primary_filter_list);
		secondaryList = (ListView) districtionView.findViewById(R.id.secondary_filter_list);

		ViewGroup.LayoutParams param = primaryList.getLayoutParams();
		param.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		param = secondaryList.getLayoutParams();
		param.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Only the primary adapter is created here; the secondary one is created when the first
		// block list arrives.
		primaryAdapter = new DistrictionAdapter(primaryData);
		primaryList.setAdapter(primaryAdapter);
		// Both lists share one listener, which tells them apart by view id.
		primaryList.setOnItemClickListener(itemClickListener);
		secondaryList.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			int id = adapterView.getId();
			DistrictionInfo info;
			String nopreference = mContext.getResources().getString(R.string.nopreference);
			
			if (id == R.id.primary_filter_list) {
				info = (DistrictionInfo)primaryAdapter.getItem(position);
				String districtCode = info.itemCode;

				// Code -1 is the local nearby entry; it and code 0 are reported at once with arg1
				// BLOCK_NOT_SETTED and fetch no blocks.
				if(districtCode.equals("-1") || districtCode.equals("0"))
				{
					Message message = new Message();
					message.obj = info;
					message.what = 3;
					message.arg1 = BLOCK_NOT_SETTED;
					mHandler.sendMessage(message);
				}else{
					// The district is marked selected before its blocks load, since the
					// no-preference block row reads it back.
					primaryAdapter.setSelectedPosition(position);
					getDistrictionList(info);
				}
			} else if (id == R.id.secondary_filter_list) {
				info = (DistrictionInfo)secondaryAdapter.getItem(position);
				Message message = new Message();

				// A block named with the localized no-preference text stands for the whole
				// district, so the selected district is sent with arg1 BLOCK_NOT_SETTED. Any other
				// block is sent with arg2 BLOCK_SETTED and arg1 left at 0, so the handler must
				// check both arguments.
				if (info.itemDescriptor.equals(nopreference))
				{
					info = primaryAdapter.getSelectedData();
					message.arg1 = BLOCK_NOT_SETTED;
				}
				else{
					message.arg2 = BLOCK_SETTED;
				}
				
				message.obj = info;
				message.what = 3;
				mHandler.sendMessage(message);
			}
		}
	};

	private void getCategory() {
		requestType = REQUEST_TYPE_CATEGORY;
		String url = String.format("%s/http/districtlist", "https://www.tutoring-service.example");

		url = Helper.appendCommonUrlPara(url, this.mContext);
		doGetContent(url);
	}


	// POST content
	private void getDistrictionList(DistrictionInfo info) {
		requestType = REQUEST_TYPE_DISTRCTION_LIST;
		String url = String.format("%s/http/blocklist?districtid=%s", "https://www.tutoring-service.example", info.itemCode);

		url = Helper.appendCommonUrlPara(url, this.mContext);
		// Old blocks are cleared and the list refreshed at once, so the previous district's blocks
		// do not show while new ones load.
		this.secondaryData.clear();
		if (this.secondaryAdapter != null) {
			this.secondaryAdapter.notifyDataSetChanged();
		}
		
		lastDistrictionUrl = url;
		doGetContent(url);
	}


	protected void doGetContent(final String mUrl) {
		// Sent with an empty parameter map, so HttpUtil attaches the stored credentials.
		HttpUtil
				.sendPost(mUrl, new HashMap<String, Object>())
				.execute(new DataCallBack<String>(this.mContext, String.class) {

					@Override
					public void onSuccess(String json) {
						String result;
						result = new String(json);

						if (requestType == REQUEST_TYPE_CATEGORY) {
							// A district reply that arrives after one was already accepted is
							// ignored, so districts are never appended twice.
							if (!isDataGetted) {
								isDataGetted = true;
								primaryData.clear();
								showCategory(result);
							}
						} else if (mUrl.equals(lastDistrictionUrl)) {
							secondaryData.clear();
							showDistrictionList(result);
						}
					}

					@Override
					public void onFailure(String result) {
						// Any failure, including an empty reply, only shows a toast, and the lists
						// keep their contents.
						Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showCategory(String result) {
		try {
			String nearby = mContext.getResources().getString(R.string.nearby);
			// The nearby entry is added before parsing, so it stays first and remains even when
			// the reply cannot be parsed.
			DistrictionInfo info0 = new DistrictionInfo();
			info0.itemCode = "-1";
			info0.itemDescriptor = nearby;
			primaryData.add(info0);
			
			JSONObject json = new JSONObject(result);
			JSONArray categories = (JSONArray) json.get("list");
			for (int loop = 0; loop < categories.length(); loop++) {
				JSONObject category = (JSONObject) categories.opt(loop);
				
				String districtId = category.getString("districtId");
				String districtName = category.getString("districtName");
				DistrictionInfo info = new DistrictionInfo();
				info.itemCode = districtId;
				info.itemDescriptor = districtName;
				primaryData.add(info);
			}
		} catch (JSONException e) {
			// Rows read before a parse error stay in the list, and the adapter is still refreshed
			// below.
			e.printStackTrace();
			isDataGetted = false;
		}

		primaryAdapter.notifyDataSetChanged();
		// Marking the district adapter as parent turns on its selection highlighting.
		primaryAdapter.becomeParentAdapter();
	}

	private void showDistrictionList(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONArray categories = (JSONArray) json.get("list");

			for (int loop = 0; loop < categories.length(); loop++) {
				JSONObject category = (JSONObject) categories.opt(loop);
				
				String blockId = category.getString("blockId");
				String blockName = category.getString("blockName");
				DistrictionInfo info = new DistrictionInfo();
				info.itemCode = blockId;
				info.itemDescriptor = blockName;
				secondaryData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Creates the secondary adapter over the shared secondaryData list, which later fetches
		// clear and refill in place.
		if (this.secondaryAdapter == null) {
			this.secondaryAdapter = new DistrictionAdapter(secondaryData);
			this.secondaryList.setAdapter(this.secondaryAdapter);
		}
		this.secondaryAdapter.notifyDataSetChanged();
	}

	private class DistrictionAdapter extends BaseAdapter {
		private List<DistrictionInfo> mData;
		/**
		 * -1 means nothing is selected; getSelectedData must not be called until a position is
		 * set.
		 */
		private int selectedPosition = -1;
		private boolean isParentAdapter = false;

		public DistrictionAdapter(List<DistrictionInfo> data) {
			mData = data;
		}

		public void becomeParentAdapter() {
			isParentAdapter = true;
		}

		public DistrictionInfo getSelectedData() {
			return mData.get(selectedPosition);
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_item, null);
			}

			TextView indexView = (TextView) convertView.findViewById(R.id.tv_index);
			// Reset on every row because convert views are reused; only the selected district row
			// shows the index view on white, other district rows use the popup background, and
			// block rows stay transparent.
			indexView.setVisibility(View.GONE);
			if (selectedPosition == position && isParentAdapter) {
				convertView.setBackgroundResource(R.color.white);
				indexView.setVisibility(View.VISIBLE);
			} else if (isParentAdapter) {
				convertView.setBackgroundResource(R.color.popupwindowbg);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			convertView.setTag(mData.get(position).itemCode);

			TextView headTextView = (TextView) convertView.findViewById(R.id.filter_item_txt);
			headTextView.setText(mData.get(position).itemDescriptor);

			return convertView;
		}
	}
}
