/*
 * Two-pane filter. The left list holds subject categories, fetched once. Tapping a category
 * fetches its subjects into the right list, and tapping a subject sends that ItemInfo to the
 * Handler with what 4. One SubjectAdapter class serves both lists: becomeParentAdapter marks the
 * left one so it draws a selection highlight, while the right one shows icons loaded through
 * Picasso. requestType and subjectRequestSeq are written when a request is sent and read in the
 * reply callback, which uses them to choose the list to fill. makeView must run before any reply
 * arrives, since the reply code uses primaryAdapter and secondaryList.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnozo.Activity.R;
import com.ixnozo.common.Helper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SubjectFilterView implements AdapterView.OnItemClickListener {
	private Context mContext;
	private Handler mHandler;

	private View subjectView;
	private ListView primaryList;
	private ListView secondaryList;
	private SubjectAdapter primaryAdapter;
	private SubjectAdapter secondaryAdapter;
	/**
	 * The two values requestType can hold; it stays -1 until the first request is sent.
	 */
	private static final int REQUEST_TYPE_CATEGORY = 1;
	private static final int REQUEST_TYPE_SUBJECT_LIST = 2;
	/**
	 * These are the same list objects the adapters hold, so adding or clearing here changes what
	 * is shown after a notify.
	 */
	private List<ItemInfo> primaryData = new ArrayList<ItemInfo>();
	private List<ItemInfo> secondaryData = new ArrayList<ItemInfo>();
	private int requestType = -1;
	/**
	 * Incremented for each subject request and captured by that request's callback. For example,
	 * tapping category A and then B raises it to 2, so A's reply, which captured 1, is dropped.
	 */
	private int subjectRequestSeq = 0;
	private boolean isDataGetted = false;

	/**
	 * itemCode holds a category typeId or a subjectId, and itemDescriptor holds the text shown.
	 * urlSubject is filled only for subjects and stays null for categories.
	 */
	public class ItemInfo {
		public String itemCode;
		public String itemDescriptor;
		public String urlSubject;
	}

	public SubjectFilterView(Context context, Handler printHandle) {
		mContext = context;
		mHandler = printHandle;
	}

	public View makeView(int popupHeight) {
		if (subjectView == null) {
			this.getViewFromXml(popupHeight * 3 / 5);
		}

		return subjectView;
	}

	public void getFilterCondition() {
		if (isDataGetted)
			return;

		getCategory();
	}

	private void getViewFromXml(int popupHeight) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subjectView = inflater.inflate(
				R.layout.teacher_secondary_filter_view, null);
		primaryList = (ListView) subjectView
				.findViewById(R.id.primary_filter_list);
		secondaryList = (ListView) subjectView
				.findViewById(R.id.secondary_filter_list);

		// Both lists are set to wrap their content height, whatever the inflated layout declared.
		ViewGroup.LayoutParams linearParams = primaryList
				.getLayoutParams();
		linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		linearParams = secondaryList
				.getLayoutParams();
		linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Only the category adapter exists at this point. The subject adapter is created when the
		// first subject reply arrives.
		primaryAdapter = new SubjectAdapter(primaryData);
		primaryList.setAdapter(primaryAdapter);

		// Both lists share one listener, and onItemClick tells them apart by the list's view id.
		primaryList.setOnItemClickListener(this);
		secondaryList.setOnItemClickListener(this);
	}

	private void getCategory() {
		requestType = REQUEST_TYPE_CATEGORY;

		String urlGetCategory = String.format("%s/http/subjectcategory",
				"https://www.tutoring.example");
		urlGetCategory = Helper.appendCommonUrlPara(urlGetCategory, mContext);
		doGetContent(urlGetCategory);
	}

	private void getSubjectList(ItemInfo itemInfo) {
		requestType = REQUEST_TYPE_SUBJECT_LIST;
		subjectRequestSeq++;

		String categoryId = itemInfo.itemCode;
		// The right list is emptied at once, so the previous category's subjects disappear while
		// the new request runs. There is nothing to notify until the first subject reply has
		// created the adapter.
		secondaryData.clear();
		if (secondaryAdapter != null) {
			secondaryAdapter.notifyDataSetChanged();
		}

		// The category's itemCode is put into the query as typeid.
		String urlGetSubjectList = String.format(
				"%s/http/subjectlist?typeid=%s", "https://www.tutoring.example",
				categoryId);
		urlGetSubjectList = Helper.appendCommonUrlPara(urlGetSubjectList,
				mContext);
		doGetContent(urlGetSubjectList);
	}

	protected void doGetContent(String loginUrl) {

		HashMap<String, String> paras = new HashMap<String, String>();
		// Taken at send time, so the callback can compare it against the counter's value when the
		// reply arrives.
		final int requestSeq = subjectRequestSeq;
		HttpUtil.sendPost(loginUrl, paras).execute(
				new DataCallBack<String>(mContext, String.class) {

					@Override
					public void onSuccess(String t) {

						// requestType is read when the reply arrives, so it reflects the latest
						// request sent, not necessarily the one answered. Category replies are
						// applied only once; subject replies are applied only for the latest
						// subject request.
						if (requestType == REQUEST_TYPE_CATEGORY) {
							if (isDataGetted == false) {
								isDataGetted = true;
								primaryData.clear();
								showCategory(t);
							}
						} else if (requestSeq == subjectRequestSeq) {
							showSubjectList(t);
						}
					}

					@Override
					public void onFailure(String strMsg) {
						// Both lists keep their content. The category flag stays false, so the
						// next getFilterCondition asks for categories again.
						Toast.makeText(mContext, R.string.get_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showCategory(String t) {
		try {
			JSONObject jObj = new JSONObject(t);
			JSONArray jArr = (JSONArray) jObj.get("list");
			JSONObject jSubObj;
			// Each entry needs typeId and typeName; a missing one ends parsing there and keeps
			// earlier entries, and clears the flag so that the next open fetches the list again.
			for (int nCntArr = 0; nCntArr < jArr.length(); nCntArr++) {
				jSubObj = (JSONObject) jArr.opt(nCntArr);
				String typeId = jSubObj.getString("typeId");
				String typeName = jSubObj.getString("typeName");

				ItemInfo itemInfo = new ItemInfo();
				itemInfo.itemCode = typeId;
				itemInfo.itemDescriptor = typeName;
				primaryData.add(itemInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isDataGetted = false;
		}

		primaryAdapter.notifyDataSetChanged();
		// Only sets a flag and does not refresh the list; category rows take the parent style the
		// next time getView runs for them.
		primaryAdapter.becomeParentAdapter();
	}

	/**
	 * Appends to secondaryData, which getSubjectList has already cleared. Each entry needs
	 * subjectId, subjectName and urlSubject; a missing key stops parsing and keeps the earlier
	 * entries. No flag is set, because subjects are fetched again on every category tap.
	 */
	private void showSubjectList(String t) {

		try {
			JSONObject jObj = new JSONObject(t);
			JSONArray jArr = (JSONArray) jObj.get("list");
			JSONObject jSubObj;
			String urlSubject, subjectId, subjectName;
			for (int nCntArr = 0; nCntArr < jArr.length(); nCntArr++) {
				jSubObj = (JSONObject) jArr.opt(nCntArr);
				subjectId = jSubObj.getString("subjectId");
				subjectName = jSubObj.getString("subjectName");
				urlSubject = jSubObj.getString("urlSubject");
				ItemInfo itemInfo = new ItemInfo();
				itemInfo.itemCode = subjectId;
				itemInfo.itemDescriptor = subjectName;
				itemInfo.urlSubject = urlSubject;
				secondaryData.add(itemInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Created on the first subject reply around the shared secondaryData list, so every later
		// reply only needs a notify.
		if (secondaryAdapter == null) {
			secondaryAdapter = new SubjectAdapter(secondaryData);
			secondaryList.setAdapter(secondaryAdapter);
		}
		secondaryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ItemInfo itemInfo = null;
		switch (parent.getId()) {
		case R.id.primary_filter_list:
			itemInfo = (ItemInfo) primaryAdapter.getItem(position);
			// Recorded before the fetch, and setSelectedPosition redraws the list, so the tapped
			// category is highlighted at once.
			primaryAdapter.setSelectedPosition(position);
			getSubjectList(itemInfo);
			break;
		case R.id.secondary_filter_list:
			// The subject list can only have rows after showSubjectList has created this adapter,
			// so it is not null here.
			itemInfo = (ItemInfo) secondaryAdapter.getItem(position);
			String typeName = mContext.getResources().getString(
					R.string.nopreference);

			Message msg = new Message();
			msg.obj = itemInfo;
			// The Handler receives the tapped subject's ItemInfo with what 4.
			msg.what = 4;
			mHandler.sendMessage(msg);

			break;
		}

	}

	private class SubjectAdapter extends BaseAdapter {
		private List<ItemInfo> mData;
		/**
		 * -1 means nothing is selected. getSelectedData needs a real position set first, because
		 * ArrayList.get(-1) throws.
		 */
		private int selectedPosition = -1;
		private boolean isParentAdapter = false;

		/**
		 * Keeps the caller's list rather than a copy, so changes the owner makes become visible
		 * after a notify.
		 */
		public SubjectAdapter(List<ItemInfo> mData) {
			this.mData = mData;
		}

		public void becomeParentAdapter() {
			isParentAdapter = true;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

		public ItemInfo getSelectedData() {
			return mData.get(selectedPosition);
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
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_item, null);
			}

			ImageView iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);// 图片
			TextView tv_index = (TextView) convertView
					.findViewById(R.id.tv_index);
			// The icon and the index are hidden first on every bind, because a recycled view may
			// still show them from another row; each branch below turns back on what it needs.
			iv_icon.setVisibility(View.GONE);
			tv_index.setVisibility(View.GONE);

			// The selected category row gets a white background and shows the index; other
			// category rows use the popup background; subject rows are transparent and show an
			// icon.
			if (selectedPosition == position && isParentAdapter) {
				convertView.setBackgroundResource(R.color.white);
				tv_index.setVisibility(View.VISIBLE);
			} else if (isParentAdapter) {
				// 原样
				convertView.setBackgroundResource(R.color.popupwindowbg);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);// 完全透明.

				// With no URL, any pending load for this recycled ImageView is cancelled and its
				// image cleared, so it neither shows nor later receives an earlier row's icon.
				if (!TextUtils.isEmpty(mData.get(position).urlSubject)) {
					Picasso.with(mContext).load(mData.get(position).urlSubject)
							.into(iv_icon);
				} else {
					Picasso.with(mContext).cancelRequest(iv_icon);
					iv_icon.setImageDrawable(null);
				}
				iv_icon.setVisibility(View.VISIBLE);// 显示子目录的图片
			}
			// The tag carries the category or subject code of the row being bound.
			convertView.setTag(mData.get(position).itemCode);

			TextView txt = (TextView) convertView
					.findViewById(R.id.filter_item_txt);
			txt.setText(mData.get(position).itemDescriptor);

			return convertView;
		}
	}
}
