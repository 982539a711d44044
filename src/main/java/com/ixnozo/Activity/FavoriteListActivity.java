/*
 * Shows the user's favorite teachers in a pull-to-refresh list, fetched page by page by POST
 * requests. getContent picks the page from currPageIndex, and its callback hands the JSON reply to
 * showData, which appends rows to mData for MyAdapter to render. Tapping a row, or choosing the
 * context menu's view entry, opens TeacherDetailsActivity with that row's teacherCode. The
 * cancel-favorite entry posts to a separate endpoint and reloads from page one once the server
 * accepts it. Pulling from the bottom is switched off once every favorite is loaded and switched
 * back on by a pull-down.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListActivity extends FragmentActivityBase {
	@Override
	public void retry() {
		getContent(LoadType.Init);
	}

	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	MyAdapter adapter;
	public ProgressView m_pPregressView;
	/**
	 * Item ids for the row context menu: MENU_CLEAR opens the teacher's details, MENU_EDIT cancels
	 * the favorite, and MENU_DELETE has no action.
	 */
	protected static final int MENU_CLEAR = Menu.FIRST;
	protected static final int MENU_EDIT = Menu.FIRST + 1;
	protected static final int MENU_DELETE = Menu.FIRST + 2;
	/**
	 * Index into mData of the row last long-pressed, already one less than the list position; it
	 * is read when a context menu item is chosen.
	 */
	protected int longClickPosition = 0;
	private String tag = "FavoriteListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favoritelist);
		initPullToRefresh();
		initGesture();
		// The adapter and mData must exist before getContent runs, because the initial load clears
		// mData and notifies the adapter.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent(LoadType.Init);
	}

	// 允许从底部上拉
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	//禁止从底部上拉
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						getContent(LoadType.PULL_TO_REFRESH);

						// A pull-down reloads page one, after which pulling from the bottom is
						// allowed again, since showData may have turned it off once all rows were
						// loaded.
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
							State state, Mode mode) {

						// While the header is being pulled, its label shows the last update time.
						if (state == State.PULL_TO_REFRESH) {
							mPullRefreshListView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(getReadbleLastUpdatedTime());

						}

						// The pull label text depends on which end of the list is being pulled.
						if (Mode.PULL_FROM_END == mode) {
							String mLabelPullUpToRefresh = getResources()
									.getString(R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(mLabelPullUpToRefresh);

						} else if (Mode.PULL_FROM_START == mode) {
							String mLabelPullDownToRefresh = getResources()
									.getString(R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(mLabelPullDownToRefresh);
						}
					}

				});

	}

	private void getContent(final LoadType type) {

		int pageToLoad = 1;

		// Init and pull-down start over by clearing rows at once and resetting currPageIndex to 1,
		// so page 1 is requested; load-more requests currPageIndex as it stands.
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {

			mData.clear();
			adapter.notifyDataSetChanged();

			currPageIndex = 1;
			pageToLoad = currPageIndex;

		} else if (LoadType.PULL_TO_LOADMORE == type) {

			pageToLoad = currPageIndex;

		}

		HashMap<String, Object> params = null;

		String api = appendCommonUrlPara(String.format("%s/http/my", "https://www.app.example"));
		params = new HashMap<String, Object>();
		params.put("command", "getfavoritelist");
		// The page number is sent as a string; for example, after page 1 has succeeded
		// currPageIndex is 2, so a pull-up asks for page 2.
		params.put("page", String.valueOf(pageToLoad));

		HttpUtil.sendPost(api, params).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String data) {
						findViewById(R.id.lListViewWrapper).setVisibility(
								View.VISIBLE);

						hideIndicator();
						// The index advances only on success, so a failed load-more asks for the
						// same page again. Trace: Init requests page 1 and leaves the index at 2;
						// a pull-up requests 2 and leaves 3.
						currPageIndex = currPageIndex + 1;
						if (type == LoadType.PULL_TO_REFRESH) {
							// Clearing again here makes the refreshed page replace whatever mData
							// holds when the reply arrives.
							mData.clear();
						}
						setLastUpdateTime();
						// Ends the spinner of the pull gesture before the new rows are shown.
						mPullRefreshListView.onRefreshComplete();

						showData(data, type);

					}

					@Override
					public void onFailure(String data) {
						super.onFailure(data);

						// On failure the page index is not advanced, and the pull spinner is still
						// stopped.
						httpRequestfailed(FavoriteListActivity.this,
								R.id.lListViewWrapper, "FavoriteList", type);
						mPullRefreshListView.onRefreshComplete();
					}

				});

	}

	@Override
	protected void showData(String results, LoadType type) {

		// Both stay 0 if parsing fails before they are set.
		int resultRecords = 0;
		int resultTotal = 0;
		Log.v(tag, results);
		try {

			JSONObject jsonObj = new JSONObject(results);

			JSONArray jsonObjs = (JSONArray) jsonObj.get("list");
			// totalCount is the number of favorites overall and recordCount the number in this
			// reply; both arrive as strings.
			resultTotal = Integer.parseInt(jsonObj.getString("totalCount"));
			resultRecords = Integer.parseInt(jsonObj.getString("recordCount"));

			// The loop runs recordCount times. Each row's four fields go under the same keys that
			// MyAdapter and the click handlers read.
			for (int i = 0; i < resultRecords; i++) {
				JSONObject list = (JSONObject) jsonObjs.opt(i);

				String threadId = Helper.checkStringNull(list
						.getString("threadId"));
				String  teacherCode = Helper.checkStringNull(list
						.getString("teacherCode"));

				String teacherName = Helper.checkStringNull(list
						.getString("teacherName"));

				String createdOn = Helper.checkStringNull(list
						.getString("createdOn"));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId",threadId);
				map.put("teacherCode",teacherCode);
				map.put("teacherName", teacherName);
				map.put("createdOn", createdOn);

				mData.add(map);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse error during the first load, showLoding runs before the shared failure
			// handler; the early return leaves the list untouched.
			if (LoadType.Init == type) {
				showLoding();
			}
			httpRequestfailed(FavoriteListActivity.this,
					R.id.lListViewWrapper, "FavoriteList", type);
			return;
		}

		// The adapter is set again after every page.
		mActualListView.setAdapter(adapter);
		if (resultRecords > 0) {
			adapter.notifyDataSetChanged();
		}

		// Scrolls to the first newly added row: with 20 rows held and 10 added, the size is 30 and
		// the selection is 30 - 10 = 20; on the first page this is 0.
		int resultRecordsCurr = mData.size();
		mActualListView.setSelection(resultRecordsCurr - resultRecords);
		showTotalCount(resultTotal);

		// Pull-up is turned off and the end notice is shown when totalCount is at most the rows
		// held, or when the total is 0 or less. For example, a total of 25 with 25 held turns it
		// off, while 20 held keeps it on.
		if (resultTotal > 0) {
			if (resultTotal <= resultRecordsCurr) {
				this.disablePullFromEnd();
				this.showNoMore();
			}

		} else {
			this.disablePullFromEnd();
			this.showNoMore();
		}

		// Listeners are attached again after every page. The list position is one more than the
		// mData index, so position 1 maps to mData[0].
		mActualListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String teacherCode = (String) mData.get(position - 1).get("teacherCode");
				Intent detailIntent = new Intent(FavoriteListActivity.this,
						TeacherDetailsActivity.class);
				detailIntent.putExtra("teacherCode", teacherCode);
				startActivity(detailIntent);
			}
		});

		mActualListView
				.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						// Only MENU_CLEAR and MENU_EDIT are added, so MENU_DELETE never appears.
						menu.setHeaderTitle(R.string.operation);
						menu.add(0, MENU_CLEAR, 0, R.string.view);
						menu.add(0, MENU_EDIT, 1, R.string.cancelfavorite);

					}
				});

		mActualListView
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returning true consumes the long press; the chosen menu item is handled
						// later in onContextItemSelected, which uses longClickPosition.
						mActualListView.showContextMenu();

						longClickPosition = position - 1;

						return true;
					}
				});

	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Looks up the long-pressed row's teacherCode before dispatching on the chosen item.
		String selectId = (String) mData.get(longClickPosition).get(
				"teacherCode");
		switch (item.getItemId()) {

		case MENU_CLEAR:

			Intent detailIntent = new Intent(FavoriteListActivity.this,
					TeacherDetailsActivity.class);
			detailIntent.putExtra("teacherCode", selectId);
			startActivity(detailIntent);
			// Viewing returns true at once; the other cases fall through to the superclass call.
			return true;
		case MENU_EDIT:

			// Cancelling runs asynchronously; the list reloads only after the server answers.
			cancelFavorite(selectId);

			break;

		case MENU_DELETE:

			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);

	}

	/**
	 * Renders mData directly, so every change to mData needs a following notifyDataSetChanged to
	 * appear.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and their three TextViews cached in a holder; recycled rows
			// reuse the holder stored in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.favoritelistitem, null);

				holder.teacherCode = (TextView) convertView
						.findViewById(R.id.teachercode);

				holder.teacherName = (TextView) convertView
						.findViewById(R.id.teachername);
				holder.createdOn = (TextView) convertView
						.findViewById(R.id.createdon);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.teacherCode.setText((String) mData.get(position).get(
					"teacherCode"));
			holder.teacherName.setText((String) mData.get(position).get(
					"teacherName"));

			holder.createdOn.setText((String) mData.get(
					position).get("createdOn"));

			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView teacherCode;
		public TextView teacherName;
		public TextView createdOn;
	}

	private void showTotalCount(int totalCount) {

		// The title is the favorites label followed by the total in parentheses, for example
		// label(12).
		String titleFormat = String.format("%s(%d)",
				getResources().getString(R.string.favoritelist),
				totalCount);
		setCustomTitle(titleFormat);
	}

	protected void showProgress() {
		// Each call creates a new ProgressView, and the field points at the latest one so the
		// request callbacks can dismiss it. Cancelling it only logs; the request keeps running.
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView progress) {
				Log.i("progress", "cancel");
			}
		});

		m_pPregressView.show();
	}

	private void cancelFavorite(final String teacherCode) {

		HashMap<String, Object> params = null;

		String api = appendCommonUrlPara(String.format("%s/http/Favorite", "https://www.app.example"));

		
		params = new HashMap<String, Object>();
		params.put("command", "cancel");
		params.put("TeacherCode", teacherCode);

		showProgress();
		HttpUtil.sendPost(api, params).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String data) {
						m_pPregressView.dismiss();
						try {

							JSONObject jObject = new JSONObject(data);
							String recode = jObject.getString("resultId");
							String resultDesc = jObject
									.getString("resultDesc");

							// A resultId of "0" means success: the list reloads from page one and
							// resultDesc is shown in a dialog. Any other id shows resultDesc as a
							// toast and leaves the list as it is.
							if ("0".equals(recode)) {

								getContent(LoadType.Init);
								showTipDialog(FavoriteListActivity.this,
										resultDesc);
							} else {
								Toast.makeText(getApplication(),
										resultDesc, Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {

							// If the reply cannot be parsed, the failure tip is shown and the list
							// is reloaded anyway so that it reflects the server.
							e.printStackTrace();
							showTipDialog(FavoriteListActivity.this,
									getResources().getString(R.string.cancelfavoritefailure));
							getContent(LoadType.Init);

						}

					}

					@Override
					public void onFailure(String data) {
						super.onFailure(data);
						// A request failure only shows the tip; the list is not reloaded.
						m_pPregressView.dismiss();

						Resources res = getResources();
						String errorMsgTip = res
								.getString(R.string.cancelfavoritefailure);
						showTipDialog(FavoriteListActivity.this, errorMsgTip);

					}

				});

	}

	public static void main(String[] args) {
	}

}
