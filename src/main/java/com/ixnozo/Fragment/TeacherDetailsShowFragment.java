/*
 * Loads a teacher's list of media items by POST and shows each as a row with a thumbnail. Each
 * reply whose resultId is "0" is cached under the teacher code. When the request fails or the
 * reply is not valid JSON, the cached copy for that teacher is shown instead. Loading waits until
 * the activity exists and the page is visible, and runs once. Tapping a thumbnail opens
 * TutorShowActivity with every item and the tapped position. The map rows in mData and the beans
 * in tutorShowBeans are built in the same loop, so index i in one matches index i in the other.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TutorShowActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.TutorShowBean;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetailsShowFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set before the request starts, so later calls to initData, for example on a visibility
	 * change, do not look up the views or fetch again.
	 */
	private boolean mIsInitData;
	private boolean mActivityCreate;

	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private List<Map<String, Object>> mData;
	private LinearLayout llNoDataView;

	private List<TutorShowBean> tutorShowBeans;

	@Override
	public View initView() {
		View view = mLayoutInflater.inflate(R.layout.teacherdetailsshow, null);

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
		// initData is called from onActivityCreated and may also be called when visibility
		// changes. The three flags let only the first call where both the activity exists and the
		// page is visible do the work.
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
			/**
			 * get actual list view
			 */
			mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.lListView);
			mActualListView = mPullRefreshListView.getRefreshableView();
			llNoDataView=(LinearLayout)getActivity().findViewById(R.id.llNoDataView);
			getContent();
		}
	}
	
	@Override
	protected void retry() {
		getContent();
	}

	private void getContent() {

		Bundle args = getArguments();
		if (args != null) {
			final String teacherCode = args.getString("teacherId");

			// The "teacherId" argument is placed into the query as given; appendCommonUrlPara then
			// adds the shared parameters.
			String url = String.format("%s/http/teacherdetails?teacherCode=%s", "https://www.tutorapp.example", teacherCode);
			url = super.appendCommonUrlPara(url);

			HashMap<String, Object> paras = new HashMap<>();
			paras.put("GetAllMediumType", 1);
			paras.put("command", 4);

			HttpUtil.sendPost(url, paras).execute(new DataCallBack<String>(getContext(), String.class) {
				@Override
				public void onSuccess(String response) {
					mRootView.findViewById(R.id.ll_teacher_details_show).setVisibility(View.VISIBLE);
					hideIndicator();
					try {
						JSONObject obj = new JSONObject(response);
						String resultId = obj.getString("resultId");
						// Only replies with resultId "0" are shown and cached, so the cache holds
						// only replies that passed this check.
						if ("0".equals(resultId)) {
							showData(response);

							//缓存
							DbHelper.addCache(getActivity(), teacherCode, response);
						} else {
							// Any other resultId only shows resultDesc as a tip and leaves the
							// current list as it is.
							String resultDesc = obj.getString("resultDesc");
							showTip(resultDesc);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						String cacheContent = DbHelper.getCache(getActivity(), teacherCode);
						if (cacheContent != null) {
							showData(cacheContent);
						} else {
							showLoding();
							showErrorWithRetry();
						}
					}
				}

				@Override
				public void onFailure(String response) {
					super.onFailure(response);
					// On network failure the content container is shown only when a cached reply
					// exists.
					String cacheContent = DbHelper.getCache(getActivity(), teacherCode);
					if (cacheContent != null) {
						mRootView.findViewById(R.id.ll_teacher_details_show).setVisibility(View.VISIBLE);
						hideIndicator();
						showData(cacheContent);
					} else {
						showErrorWithRetry();
					}
				}
			});
		}

	}

	protected void Show(int resId, String text) {
		TextView textView = ((TextView) getActivity().findViewById(resId));
		textView.setText(text);
	}

	private void showData(String data) {

		// Each call builds new mData and tutorShowBeans lists and a new adapter. The adapter reads
		// mData when it draws, so it is attached first and notified after parsing.
		if (data != null) {
			MyAdapter listAdapter = new MyAdapter(getActivity());
			mData = new ArrayList<Map<String, Object>>();
			tutorShowBeans = new ArrayList<>();
			mActualListView.setAdapter(listAdapter);
			JSONObject obj;
			try {
				obj = new JSONObject(data);
				// A missing or non-array "listShow" throws here. Both lists then stay empty, and
				// the no-data view is shown below.
				JSONArray dataJson = (JSONArray) obj.get("listShow");
				int length = dataJson.length();
				for (int i = 0; i < length; i++) {
					JSONObject jObject = (JSONObject) dataJson.opt(i);

					String id = Helper.checkStringNull(jObject.getString("id"));
					String mediumTypeId = Helper.checkStringNull(jObject.getString("mediumTypeId"));
					String description = Helper.checkStringNull(jObject.getString("description"));
					String publishedOn = Helper.checkStringNull(jObject.getString("publishedOn"));
					String urlThumbnail = Helper.checkStringNull(jObject.getString("urlThumbnail"));
					String url = Helper.checkStringNull(jObject.getString("url"));

					Map<String, Object> item = new HashMap<>();
					item.put("id", id);
					item.put("mediumTypeId", mediumTypeId);
					item.put("description", description);
					item.put("publishedOn", publishedOn);
					item.put("thumbPath", urlThumbnail);
					item.put("url", url);

					// The bean is added at the same index as its row in mData; onClick depends on
					// this to send the tapped position with the bean list.
					tutorShowBeans.add(new TutorShowBean(id,Integer.parseInt(mediumTypeId)));

					mData.add(item);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			listAdapter.notifyDataSetChanged();
		}

		// When data is null, mData keeps whatever an earlier call built. With no rows, the
		// empty-state view replaces the list.
		if (mData==null || mData.size()==0) {
			llNoDataView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
		} else {
			llNoDataView.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the fragment's mData directly, so its count and rows follow the lists the latest
	 * showData call filled.
	 */
	public class MyAdapter extends BaseAdapter {
		/**
		 * 上下文
		 */
		Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			if (context == null) {
				mContext = null;
				mInflater = null;
			} else {
				mContext = context;
				mInflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Rows are reused: the holder is stored as the view's tag on first inflation and read
			// back for recycled views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.teacherdeailstutorshowlistitem, null);

				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.publishedOn = (TextView) convertView.findViewById(R.id.publishedOn);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String description = (String) mData.get(position).get("description");
			String publishedOn = (String) mData.get(position).get("publishedOn");
			String path = (String) mData.get(position).get("url");

			holder.description.setText(description);
			holder.publishedOn.setText(publishedOn);

			// The fragment handles clicks for every thumbnail.
			holder.photo.setOnClickListener(TeacherDetailsShowFragment.this);

			Map<String, Object> mapTemp = mData.get(position);
			String mediumType = Helper.checkStringNull((String) mapTemp.get("mediumTypeId"));
			int mediumTypeId = Integer.parseInt(mediumType);

			// the position is read back in onClick to open the matching item
			holder.photo.setTag(position);

			// Photo, audio and video all use the thumbnail path. Any other medium type leaves url
			// as the empty string.
			String url = "";
			if (Define.MeduimType.Photo.getCode() == mediumTypeId) {
				url = (String) mapTemp.get("thumbPath");
			} else if (Define.MeduimType.Audio.getCode() == mediumTypeId) {
				url = (String) mapTemp.get("thumbPath");
			} else if (Define.MeduimType.Vidoe.getCode() == mediumTypeId) {
				url = (String) mapTemp.get("thumbPath");
			}
			Picasso.with(mContext).load(url).into(holder.photo);

			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
		public ImageView photo;
		public Button buttonGoPay;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo) {
			// The position set in getView picks the starting item, and the whole bean list is sent
			// so the next screen can move between items.
			Integer position = (Integer) v.getTag();

			Intent intent = new Intent(getActivity(), TutorShowActivity.class);
			Bundle args = new Bundle();


			args.putSerializable("tutorShowBeans", (Serializable) tutorShowBeans);
			intent.putExtras(args);
			intent.putExtra("currentItem", position);
			startActivity(intent);
		}
	}
}
