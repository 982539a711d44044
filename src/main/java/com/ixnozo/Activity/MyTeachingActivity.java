/*
 * Shows a paged list of try-teaching records fetched by POST from the server inside a
 * pull-to-refresh list. onCreate wires up the list and adapter and asks for the first page. Pulls
 * and retry go through getContent, whose success callback advances the page counter and passes the
 * JSON to showData, which appends rows to mData and turns off pull-from-end once the server total
 * is reached. Each row's ok and call buttons go through onClick to a confirmation dialog.
 * onPositiveButtonClicked then either posts a status change through doTeaching or dials the row's
 * stored phone, with the selection fields carrying the chosen row between the click and the
 * answer.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Define.TeacherStatus;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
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

/**
 * The activity is the single click listener for the back button and for every row button, and row
 * buttons are told apart by their view id and tag.
 */
public class MyTeachingActivity extends FragmentActivityBase implements View.OnClickListener {
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    /**
     * One map per record, keyed by the JSON field names; the adapter reads this field on every
     * call, so replacing the list, as isSuccess does, takes effect on the next notify.
     */
    private List<Map<String, Object>> mData;
    private MyAdapter adapter;
    private MyApplication app;
    private String username;
    private String password; // 密码
    /**
     * Row index saved when a call button is clicked and read when the dialog is confirmed, so it
     * indexes whatever mData holds at that moment.
     */
    private int mSelectedPosition;
    /**
     * Student code taken from the ok button's tag and held until the dialog is confirmed.
     */
    private String mSelectedStudentcode;
    public ProgressView m_pPregressView;

    /**
     * Dialog ids passed to showAlertDialog and handed back to onPositiveButtonClicked to tell the
     * two confirmations apart.
     */
    private final int AlertTryTeachingSucccess = 0;
    private final int AlertCall = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_teaching);

        // Must run before the adapter is set, because it is what assigns mActualListView.
        initPullToRefresh();
        super.initGesture();

        app = MyApplication.getInstance();

        adapter = new MyAdapter(this);
        // Creating the list after the adapter works because the adapter only reads mData when the
        // list asks for a count or a view.
        mData = new ArrayList<Map<String, Object>>();
        mActualListView.setAdapter(adapter);

        this.getContent(LoadType.Init);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
    }

    private void enablePullFromEnd() {
        // BOTH allows pulling up to load the next page as well as pulling down to refresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void disablePullFromEnd() {
        // Start-only mode removes the load-more gesture once every record is shown.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);

        mPullRefreshListView.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A refresh restarts paging, so load-more is switched back on in case an
                        // earlier page turned it off.
                        getContent(LoadType.PULL_TO_REFRESH);
                        enablePullFromEnd();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        getContent(LoadType.PULL_TO_LOADMORE);
                    }
                });

        mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The label is set as the pull starts, so it shows the time stored by
                // setLastUpdateTime on the last successful load.
                if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
                    // Update the LastUpdatedLabel
                    mPullRefreshListView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel(getReadbleLastUpdatedTime());
                }

                // The pull label follows the direction: one text for pulling from the end (load
                // more), another for pulling from the start (refresh).
                if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
                    String text = getResources()
                            .getString(R.string.pulluptorefresh);

                    mPullRefreshListView.getLoadingLayoutProxy()
                            .setPullLabel(text);
                } else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
                    String text = getResources()
                            .getString(R.string.pulldowntorefresh);

                    mPullRefreshListView.getLoadingLayoutProxy()
                            .setPullLabel(text);
                }
            }
        });

        // This inner ListView is the one that takes the adapter and the scroll selection.
        mActualListView = mPullRefreshListView.getRefreshableView();
    }

    @Override
    protected void retry() {
        this.getContent(LoadType.Init);
    }

    /**
     * PULL_TO_REFRESH and Init both rewind currPageIndex to 1 and ask for page 1, and
     * load-more asks for whatever page is current. onSuccess advances the index after every
     * successful load.
     */
    private void getContent(final LoadType type) {
        int nextPageIndex;
        if (LoadType.PULL_TO_REFRESH == type) {
            currPageIndex = 1;
            nextPageIndex = 1;
        } else if(LoadType.PULL_TO_LOADMORE == type) {
            nextPageIndex = currPageIndex;
        } else {
            currPageIndex = 1;
            nextPageIndex = 1;
        }

        // The list request and the status change in doTeaching share this endpoint, and the
        // command parameter picks the operation.
        String url = appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorsite.example"));

        Map params = new HashMap<String, Object>();
        params.put("command", "gettryteaching");
        // Example: after pages 1 and 2 load, currPageIndex is 3, so the next load-more asks for
        // page 3.
        params.put("page", nextPageIndex);

        HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String arg0) {
                findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                // The index moves on before parsing, so even a response with a nonzero resultId
                // counts as a loaded page.
                currPageIndex++;

                // Only a refresh clears old rows here; an Init load expects mData to be empty
                // already, as it is after onCreate or isSuccess.
                if( type == LoadType.PULL_TO_REFRESH ) {
                    mData.clear();
                }
                MyTeachingActivity.this.setLastUpdateTime();
                // The refresh animation is ended in both callbacks; otherwise the header would
                // keep spinning.
                mPullRefreshListView.onRefreshComplete();

                showData(arg0, type);
            }

            @Override
            public void onFailure(String arg0) {// 错误响应码
                super.onFailure(arg0);

                // get data from cache
                httpRequestfailed(MyTeachingActivity.this, R.id.lListViewWrapper, "CacheMyTryTeaching", type);

                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void showData(String json, LoadType type) {
        int recordCount = 0;
        int totalCount = 0;

        try {
            JSONObject root = new JSONObject(json);

            String resultId = root.getString("resultId");
            String resultDesc = root.getString("resultDesc");
            totalCount = Integer.parseInt(root.getString("totalCount"));
            recordCount = Integer.parseInt(root.getString("recordCount"));
            if ("0".equals(resultId)) {
                JSONArray listArray = (JSONArray) root.get("list");
                // The loop bound is recordCount from the response, not the array length; for
                // example, recordCount 10 reads entries 0 to 9.
                for (int i = 0 ; i < recordCount; i++) {
                    JSONObject obj = (JSONObject) listArray.opt(i);
                    // Every field is read with getString, so a record without one of these keys
                    // throws and leaves the rows added before it in mData.
                    String threadId = Helper.checkStringNull(obj.getString("threadId"));
                    String studentCode = Helper.checkStringNull(obj.getString("studentCode"));
                    String contact = Helper.checkStringNull(obj.getString("contact"));
                    String subjectName = Helper.checkStringNull(obj.getString("subjectName"));
                    String blockName = Helper.checkStringNull(obj.getString("blockName"));
                    String phone = Helper.checkStringNull(obj.getString("phone"));
                    String mobile = Helper.checkStringNull(obj.getString("mobile"));

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("threadId", threadId);
                    map.put("studentCode", studentCode);
                    map.put("contact", contact);
                    map.put("subjectName", subjectName);
                    map.put("blockName", blockName);
                    map.put("phone", phone);
                    map.put("mobile", mobile);

                    mData.add(map);
                }

            } else {
                super.showTipDialog(this, resultDesc);
                adapter.notifyDataSetChanged();
                // Any nonzero resultId except the NoReviewed code drops the stored login. The
                // early return also skips the paging below.
                if (TeacherStatus.NoReviewed.getCode() != Integer.parseInt(resultId)) {
                    Share.saveBooleanByKey(this.getApplicationContext(), "logined", false);
                    Share.saveStringByKey(this.getApplicationContext(), "password", "");
                    app.setLogin(false);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		// The adapter is set again and then notified, so the list redraws from the updated mData.
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		int totalRecord = mData.size();
		// Scrolls to the first row of the page just added: 20 rows after adding 10 selects row 10,
		// and the first page of 10 selects row 0.
		mActualListView.setSelection(totalRecord - recordCount);
		
		// The title shows the server's total, not the number of rows loaded so far.
		showTotalCount(totalCount);
		
		// Pull-from-end stays on only while the total exceeds the loaded rows; for example, a
		// total of 25 with 20 loaded keeps it, but 25 loaded turns it off, and so does a total of
		// zero.
		if(totalCount > 0) {
		    if (totalCount <= totalRecord) {
		        disablePullFromEnd();
		        showNoMore();
		    } 
		} else {
			disablePullFromEnd();
	        showNoMore();
		}
    }

    /**
     * getItem returns the position rather than the row map, and callers look rows up in mData
     * directly.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A view is inflated only when none is recycled, and its child views are cached in a
            // ViewHolder tag so reused views skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.my_teaching_item,
                        null);

                holder.tSubjectName = (TextView) convertView.findViewById(R.id.tSubjectName);
                holder.tStudentCode = (TextView) convertView.findViewById(R.id.tStudentCode);

                holder.tBlockName = (TextView) convertView.findViewById(R.id.tBlockName);
                holder.ok = (Button) convertView.findViewById(R.id.ok);
                holder.call = (Button) convertView.findViewById(R.id.call);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows the contact followed by the student code in parentheses.
            String tmp = String.format("%s(%s)", mData.get(position).get("contact"), mData.get(position).get("studentCode"));
            holder.tStudentCode.setText(tmp);
            holder.tSubjectName.setText((String)mData.get(position).get("subjectName"));
            holder.tBlockName.setText((String)mData.get(position).get("blockName"));

            String tag = (String)mData.get(position).get("studentCode");
            // The ok tag holds the student code as a String and the call tag holds the position as
            // an Integer; onClick casts them back to those same types.
            holder.ok.setTag(tag);
            holder.ok.setOnClickListener(MyTeachingActivity.this);

            holder.call.setTag(position);
            holder.call.setOnClickListener(MyTeachingActivity.this);

            return convertView;
        }
    }

    private class ViewHolder {
        public TextView tSubjectName;
        public TextView tStudentCode;
        public TextView tBlockName;
        public Button ok;
        public Button call;
    }

    private void showTotalCount(int count) {
        // Builds the title as the list label followed by the count in parentheses, for example
        // "label(25)".
        String title = String.format("%s(%d)", getResources().getString(R.string.tryteachinglist), count);
        super.setCustomTitle(title);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ok:
                mSelectedStudentcode = (String)arg0.getTag();
                CharSequence tip1 = getResources().getText(R.string.confirm_try_teaching_success);
                showAlertDialog(this, (String) tip1, AlertTryTeachingSucccess);
                break;
            case R.id.call:
                // The Integer position set in getView, used to look the row up again when the
                // dialog is confirmed.
                mSelectedPosition = (Integer)arg0.getTag();
                CharSequence tip2 = getResources().getText(R.string.confirm_call);
                showAlertDialog(this, (String) tip2, AlertCall);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPositiveButtonClicked(int whichButton) {
        switch (whichButton) {
            case AlertTryTeachingSucccess:
                doTeaching(mSelectedStudentcode);
                break;
            case AlertCall:
                // Dials the "phone" field of the row saved when its call button was clicked.
                Helper.dial((String)mData.get(mSelectedPosition).get("phone"));
                break;

            default:
                break;
        }
    }


    /**
     * Each call creates a new ProgressView and stores it in the field that doTeaching's callbacks
     * dismiss.
     */
    protected void showProgress() {
        m_pPregressView = new ProgressView(this, R.string.submitting);
        m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        m_pPregressView.show();
    }
    /**
     * Posts a status change for the given student code, sending status id "11", and passes the
     * reply to isSuccess.
     */
    public void doTeaching(String key) {
        String url = super.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorsite.example"));

        Map params = new HashMap<String, Object>();
        params.put("command", "moidfystudentorderstatus");
        params.put("studentcode", key); // 订单号
        params.put("studentstatusid", "11"); // 状态

        // The progress view is shown before the request, so it exists when either callback
        // dismisses it.
        this.showProgress();
        HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String arg0) {
                m_pPregressView.dismiss();
                isSuccess(arg0);
            }

            @Override
            public void onFailure(String arg0) {
                super.onFailure(arg0);

                m_pPregressView.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    public void isSuccess(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String resultId = root.getString("resultId");
            String resultDesc = root.getString("resultDesc");

            if ("0".equals(resultId)) {
                MyApplication.getInstance().setNeedRefreshMy(true);
                Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
                // The list is swapped for an empty one before an Init reload, because Init does
                // not clear rows itself.
                mData = new ArrayList<Map<String, Object>>();
                adapter.notifyDataSetChanged();
                getContent(LoadType.Init);

                // update count
                String count = app.getTryTeachingCount();
                // The count is kept as a string and lowered by one for the completed record; for
                // example, "5" becomes "4".
                int iCount = Integer.valueOf(count) - 1;
                app.setTryTeachingCount("" + iCount);
            } else {
                // clear saved login
                Share.saveBooleanByKey(this.getApplicationContext(), "logined", false);
                // Here every nonzero result clears the stored login, with no NoReviewed exception
                // as in showData.
                Share.saveStringByKey(this.getApplicationContext(), "password", "");
                app.setLogin(false);
                needReLogin();

                // Closes the screen after needReLogin, since the login state it depended on has
                // been cleared.
                this.finish();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the progress view was already dismissed in onSuccess.
            e.printStackTrace();
        }
    }
}
