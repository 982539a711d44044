/*
 * Shows a pull-to-refresh list of student orders fetched from the server or, for a web tab, a
 * WebView that is sent a session key. refreshData stores the tab's settings. initData then runs
 * once, only after onActivityCreated has run and the fragment is visible. It then shows a login
 * prompt, renders preloaded JSON, or starts a request. getContent posts the query; on success
 * initUi builds the list for the server-chosen style, and showData parses the JSON into mData maps
 * that MyAdapter binds. mRequestReturned allows one request at a time, and the minStudentId
 * preference carries the highest id seen between requests.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.MyTutorShowListActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.StudentDetailsActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.event.StudentListRefreshEvent;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.ui.SubjectFilterView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for mActivity, mRootView, mLayoutInflater, currPageIndex,
 * mIsVisibleToUser, mFirstAppear and the show, hide and error helpers used below. Clicks on the
 * subject button and the filter overlay arrive in onClick.
 */
public class StudentFragmentItem extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onActivityCreated; initData does nothing until this flag and visibility are both
     * true.
     */
    private boolean mActivityCreate;
    private Bundle bundle;
    private LinearLayout filterContainer;
    MyAdapter adapter;
    private int loadResourceId;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    /**
     * Rows shown by MyAdapter, one map per entry, keyed by the names written in showData. Init and
     * pull-to-refresh replace the rows, and load-more appends to them.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    private String mQuery;
    private boolean mShowOnlyMy = false;
    private boolean mFromPush = false;
    /**
     * mStyle picks the list and item layouts, and 2 selects the blackboard variants. setStyle
     * falls back to mDefaultStyle when a response has no styleId, and mStyleChanged makes initUi
     * rebuild the list.
     */
    private int mDefaultStyle = 1;
    private int mStyle = 2;
    private boolean mStyleChanged = false;
    /**
     * When true and the stored logined flag is false, initData shows the login panel instead of
     * loading anything.
     */
    private boolean mNeedLogin;
    private boolean mUiInited = false;
    /**
     * Stays at -1 until a response has been parsed, so setUserVisibleHint only retitles once a
     * real count exists.
     */
    private int totalCount = -1;
    private String mName;
    /**
     * Tab index. Tab 0 shows the subject button and sends no extra parameter; any other tab sends
     * mQuery as one name and value pair.
     */
    private int mPosition;
    private ViewFlipper popupWindow;
    private SubjectFilterView subjectFilterView;
    /**
     * Web-tab settings: when mIsWebVIew is set, initData loads mUrl in a WebView instead of the
     * list. mUrl's host also limits which links get the session key and which origins get location
     * access.
     */
    private boolean mIsWebVIew = false;
    private WebView mWebView = null;
    private String mUrl = "";
    protected String mUrlParameter = "";
    /**
     * Preloaded response text; when it is non-empty, initData renders it without a request.
     * mIsInitData keeps initData to a single run.
     */
    private String mInitData;
    private boolean mIsInitData;
    public BadgeView badgeView = null;

    /**
     * False while a getContent request is outstanding. getContent returns at once while it is
     * false, so overlapping pulls are dropped; both callbacks set it back to true.
     */
    private boolean mRequestReturned = true;

    /**
     * Cleared while showData runs and set again at its end; while it is false, a further showData
     * call returns without rendering.
     */
    private boolean mDataRendered = true;

    public StudentFragmentItem() {
    }


    /**
     * Child views of one list row, stored as the row's tag so that a recycled row skips the
     * findViewById lookups.
     */
    public final class ViewHolder {
        public LinearLayout feed;
        public TextView feedTitle;
        public LinearLayout content;
        public TextView studentCode;
        public TextView subjectName;
        public TextView fastBlockName;
        public TextView salary;
        public TextView status;
        public TextView publishDate;
        public ImageView imageNewOrder;
        public TextView viewedCount;
        public TextView appointmentCount;
        public TextView otherRequirement;
        public ImageView subjectIcon;
        public LinearLayout layoutOtherRequirement;
        public View badgeView;
    }

    /**
     * Binds mData to rows. typeId decides whether a row shows a feed banner or an order card.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows mData directly, so any change to mData must be followed by
            // notifyDataSetChanged.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; the click handler reads mData
            // by index instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflates the item layout that geItemView picks for the current mStyle.
                convertView = mInflater.inflate(geItemView(),
                        null);
                holder.content = (LinearLayout) convertView
                        .findViewById(R.id.content);
                holder.feed = (LinearLayout) convertView.findViewById(R.id.feed);
                holder.feedTitle = (TextView) convertView.findViewById(R.id.feedTitle);
                holder.studentCode = (TextView) convertView
                        .findViewById(R.id.studentcode);
                holder.subjectName = (TextView) convertView
                        .findViewById(R.id.subjectname);
                holder.fastBlockName = (TextView) convertView
                        .findViewById(R.id.fastblockname);
                holder.salary = (TextView) convertView.findViewById(R.id.salary);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.publishDate = (TextView) convertView
                        .findViewById(R.id.publishdate);
                holder.imageNewOrder = (ImageView) convertView
                        .findViewById(R.id.imageNewOrder);
                holder.viewedCount = (TextView) convertView
                        .findViewById(R.id.viewedCount);
                holder.appointmentCount = (TextView) convertView
                        .findViewById(R.id.appointmentCount);

                holder.layoutOtherRequirement = (LinearLayout) convertView
                        .findViewById(R.id.layoutOtherRequirement);
                holder.otherRequirement = (TextView) convertView
                        .findViewById(R.id.otherRequirement);
                holder.subjectIcon =  (ImageView) convertView
                        .findViewById(R.id.subjectIcon);
                // This badge is a plain View whose background is later recoloured by status.
                holder.badgeView = convertView.findViewById(R.id.badge_view);;
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            // A typeId equal to the Feed code hides the order card and shows only the feed title;
            // every other typeId shows the order fields. typeId is stored as an Integer in
            // showData, so the cast unboxes it.
            if ((Integer)(mData.get(position).get("typeId")) == Define.EnumItemType.Feed.getCode()) {
                holder.content.setVisibility(View.GONE);
                holder.feed.setVisibility(View.VISIBLE);
                String feedTitle = (String)(mData.get(position).get("feedTitle"));
                holder.feedTitle.setText(feedTitle);
            }
            else {
                holder.content.setVisibility(View.VISIBLE);
                holder.feed.setVisibility(View.GONE);

                holder.subjectName.setText((String)(mData.get(position).get("subjectName")));
                holder.fastBlockName.setText((String)(mData.get(position).get("addressForList")));
                holder.studentCode.setText((String)(mData.get(position).get("studentCode")));
                holder.salary.setText((String)(mData.get(position).get("salary")));
                holder.status.setText((String)(mData.get(position).get("statusName")));
                holder.publishDate.setText((String)mData.get(position).get("publishDate"));

                // The flag comes from the response's beNewOrder field, stored under bNewOrder. The
                // string "1" shows the new-order image; any other value hides it.
                if (mData.get(position).get("bNewOrder").equals("1") == true) {
                    holder.imageNewOrder.setVisibility(View.VISIBLE);
                } else {
                    holder.imageNewOrder.setVisibility(View.GONE);
                }

                holder.viewedCount.setText((String)mData.get(position).get("viewedCount"));
                holder.appointmentCount.setText((String)mData.get(position).get("appointmentCount"));
                String otherRequirement = (String)mData.get(position).get("otherRequirement");
                // A missing or empty requirement hides its whole row instead of showing a blank
                // label.
                if(otherRequirement == null || otherRequirement.equals("")){
                    holder.layoutOtherRequirement.setVisibility(View.GONE);
                }else{
                    holder.layoutOtherRequirement.setVisibility(View.VISIBLE);
                    holder.otherRequirement.setText(otherRequirement);
                }
                String urlSubject = (String)mData.get(position).get("urlSubject");
                if(urlSubject == null || urlSubject.equals("")){
                    holder.subjectIcon.setVisibility(View.GONE);
                }else{
                    holder.subjectIcon.setVisibility(View.VISIBLE);
                    // Picasso loads the subject icon asynchronously into the recycled ImageView.
                    Picasso.with(holder.subjectIcon.getContext())
                           .load(urlSubject)
                           .into(holder.subjectIcon);
                }
                String statusBackgroudColor = (String)mData.get(position).get("statusBackgroudColor");
                if(statusBackgroudColor == null || statusBackgroudColor.equals("")){
                    holder.badgeView.setVisibility(View.GONE);
                }else{
                    // The response gives the colour without a leading hash, so one is added before
                    // parsing. For example, "ff0000" becomes "#ff0000", which Color.parseColor
                    // reads as opaque red.
                    statusBackgroudColor = "#"+statusBackgroudColor;
                    int color = Color.parseColor(statusBackgroudColor);
                    holder.badgeView.setVisibility(View.VISIBLE);
                    // The cast needs the badge background to be a GradientDrawable, that is, a
                    // shape drawable; its fill is recoloured in place.
                    GradientDrawable drawable = (GradientDrawable) holder.badgeView.getBackground();
                    drawable.setColor(color);
                }
            }
            return convertView;
        }
    }

    /**
     * Calls demo on the list. After 625 ms it starts a pull-to-refresh request and allows pulling
     * from the end again, unless a request is still pending by then.
     */
    @Override
    public void autoRefresh() {
        if (mPullRefreshListView == null) {
            return;
        }
        mPullRefreshListView.demo();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mRequestReturned) {
                    getContent(Define.LoadType.PULL_TO_REFRESH);
                    enablePullFromEnd();
                }
            }
        }, 625);
    }

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.fragment_student_item, null);
    }
    /**
     * Marks the activity as ready and tries initData, which still waits for the fragment to be
     * visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }
    @Override
    protected void initData() {
        super.initData();
        // Runs at most once per instance, and only when the activity exists and the page is
        // visible. mIsInitData is set first, so later calls skip the block.
        if(mActivityCreate && mIsVisibleToUser && !mIsInitData) {
            mIsInitData = true;
            initCondition();
            bundle = getArguments();
            boolean logined = Share.getBooleanByKey(mActivity, "logined");
            subBtn = (Button) mRootView.findViewById(R.id.btn_subject);
            subBtn.setOnClickListener(this);
            popupWindow = (ViewFlipper) mRootView.findViewById(R.id.filter_popup_window);
            filterContainer = (LinearLayout) mRootView.findViewById(R.id.filter_container);
            filterContainer.setOnClickListener(this);
            // Passes the full display height so that the filter view can size itself.
            int height = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            // The filter reports the chosen subject through mHandler. Its view goes into the
            // flipper at slot INDEX_SUBJECT and is shown there.
            subjectFilterView = new SubjectFilterView(mActivity, mHandler);
            subjectFilterView.getFilterCondition();
            popupWindow.addView(subjectFilterView.makeView(height), INDEX_SUBJECT);
            popupWindow.setDisplayedChild(INDEX_SUBJECT);
            mRootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens LoginActivity with menuId 0 in the extras.
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("menuId", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });


            // A tab that needs a login, seen by a logged-out user, shows the login panel and a
            // title formatted with a count of 0 instead of loading.
            if (mNeedLogin && !logined) {
                mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
                mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.VISIBLE);
                String sFormat = getResources().getString(R.string.studentordercount);
                String title = String.format(sFormat, 0);
                // The title goes to the activity when this fragment stands alone, and to the
                // parent StudentFragment otherwise.
                if (getParentFragment() == null) {
                    mActivity.setCustomTitle(title);
                } else {
                    ((StudentFragment) getParentFragment()).setCustomTitle(title);
                }
            } else {
                mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);

                // With preloaded JSON, the UI is built and filled at once, following the same
                // steps as getContent's success path. That includes advancing currPageIndex and
                // caching the text under "StudentList".
                if (this.mInitData != null && ! TextUtils.isEmpty(this.mInitData)) {
                    refreshAllTypeTitle();
                    initUi();
                    mPullRefreshListView.onRefreshComplete();
                    mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                    hideIndicator();
                    currPageIndex++;
                    setLastUpdateTime();
                    DbHelper.addCache(mActivity, "StudentList", mInitData);
                    showData(mInitData, Define.LoadType.Init);
                }
                else {
                    // A web tab fetches a session key and then loads the page; a list tab starts
                    // the first page request.
                    if (mIsWebVIew) {
                        getSeesionkey();
                    } else {
                        getContent(Define.LoadType.Init);
                        refreshAllTypeTitle();
                    }
                }
            }
        }
    }


    /**
     * Stores the tab's settings for initData to use later and updates only the subject button
     * right away. For any tab other than 0, query must look like "k=v", because getContent splits
     * it on '=' to send parameter k with value v.
     */
    public void refreshData(int position, String name, String query, boolean mNeedLogin, String initData, boolean isWebVIew, String url) {
        this.mPosition = position;
        this.mName =name;
        this.mQuery = query;
        this.mNeedLogin = mNeedLogin;
        this.mInitData = initData;
        this.mIsWebVIew = isWebVIew;
        this.mUrl = url;
        refreshAllTypeTitle();
    }

    private void refreshAllTypeTitle() {
        // The subject button appears only on tab 0.
        if (0 == mPosition) {
            showView(subBtn);
        } else {
            dissmissView(subBtn);
        }
    }

    /**
     * Records visibility for initData's check. When the page is shown again after a response, it
     * re-applies the title with the last totalCount.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            mIsVisibleToUser = true;
            if (totalCount != -1) {
                String sFormat = getResources().getString(R.string.studentordercount);
                String title = String.format(sFormat, totalCount);
                if (getParentFragment() == null) {
                    mActivity.setCustomTitle(title);
                } else {
                    ((StudentFragment) getParentFragment()).setCustomTitle(title);
                }
            }
        } else {
            mIsVisibleToUser = false;
        }
    }

    @Override
    public void retry() {
        // Reloads from page one, clearing the current rows.
        getContent(Define.LoadType.Init);
    }

    private void initCondition() {
        // Reads the "showonlymy" preference, which getContent sends as showonlymy=1 or 0.
        mShowOnlyMy = Share.getBooleanByKey(mActivity, "showonlymy");
    }

    /**
     * Consumes the application-wide bundle: whenever one is present it is cleared, so a push flag
     * triggers at most one refresh.
     */
    private boolean fromPush() {
        MyApplication app = MyApplication.getInstance();
        Bundle bundle = app.getBundle();
        if (bundle != null) {
            app.setBundle(null);
            if (true == bundle.getBoolean("fromPush")) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onResume() {
        mFromPush = fromPush();
        // When a push opened the app and this fragment has already appeared before, it forces a
        // refresh by ending any running refresh and starting a new one.
        if (mFirstAppear ==false && mFromPush == true) {
            mFromPush = false;
            mPullRefreshListView.onRefreshComplete();
            mPullRefreshListView.setRefreshing(true);
        }
        super.onResume();
    }

	/**
	 * Forces a visible refresh when the user taps this fragment's own tab, by ending any running
	 * refresh and starting a new one.
	 */
	public void clickSelfTab() {
		mPullRefreshListView.onRefreshComplete();
		mPullRefreshListView.setRefreshing(true);
	}

    /**
     * Reads styleId from the response; if it is missing or the text is not JSON, mStyle stays at
     * mDefaultStyle. Any change from the previous value sets mStyleChanged. For example, a
     * previous style of 2 with no styleId now gives 1 and counts as a change.
     */
    private void setStyle(String result) {
        int styleBackup = mStyle;
        mStyle = mDefaultStyle;
        try {
            JSONObject resultPara = new JSONObject(result);
            mStyle = resultPara.getInt("styleId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (styleBackup != mStyle) {
            mStyleChanged = true;
        }
    }

    /**
     * Builds and posts one list request. On success it rebuilds the UI if needed, replaces or
     * appends rows via showData, and advances currPageIndex; on failure it shows an error suited
     * to the load type.
     */
    private void getContent(final Define.LoadType type) {

        if (mRequestReturned == false) {
            return;
        }
        mRequestReturned = false;

        // Init empties the list at once, so stale rows are not shown while the first page loads.
        if (Define.LoadType.Init == type) {
            mData.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGInfos",
                Context.MODE_PRIVATE);
        // Load-more always sends minId 0; other loads send the highest id stored by
        // SaveMinStudentId.
        String minStudentId_s = "0";

        if (Define.LoadType.PULL_TO_LOADMORE != type) {
            minStudentId_s = prefs.getString("minStudentId", "0");
        }
        // Refresh and Init restart at page 1. Load-more asks for currPageIndex, which each success
        // advances: after the first page it is 2, and after a load-more it becomes 3.
        int index = 1;
        if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
            currPageIndex = 1;
            index = 1;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
            index = currPageIndex;
        }


        final int orderByCommand = 3;
        // When the launching intent has extras, subjectid is reassigned from its subjectId entry
        // on every request, replacing any subject picked in the filter.
        Bundle extras =mActivity.getIntent().getExtras();
        if (null != extras) {
           subjectid = extras.getString("subjectId");
            extras.getString("districtId");

        }


        String url = String.format("%s/http/studentlist?orderby=%d&page=%d&minId=%s&subjectId=%s&showonlymy=%s", "https://www.tutoring.example", orderByCommand, index, minStudentId_s,subjectid, mShowOnlyMy ? "1" : "0");
        // The base class appends the parameters shared by all requests.
        url = super.appendCommonUrlPara(url);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // Only tabs other than 0 send mQuery, split on '=' into one parameter name and value.
        if (0 != mPosition ) {
            String [] arr = mQuery.split("=");
            params.put(arr[0], arr[1]);
        }
        params.put("InsertFeed", true);
        HttpUtil.sendPost(url, params).execute(
                new DataCallBack<String>(getContext(),String.class) {

                    @Override
                    public void onSuccess(String result) {
                        // A successful pull-to-refresh posts a StudentListRefreshEvent to the
                        // activity. Any success clears the application's red-dot flag.
                        if (Define.LoadType.PULL_TO_REFRESH == type) {
                            mActivity.onEvent(new StudentListRefreshEvent(1));
                        }
                        MyApplication.getInstance().setShowRedDot(false);
                        setStyle(result);
                        Log.i("ttt", result);

                        // initUi runs before mPullRefreshListView is touched, because the list
                        // view is first looked up there on the first response.
                        initUi();
                        mPullRefreshListView.onRefreshComplete();
                        mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.webViewBody).setVisibility(View.GONE);
                        hideIndicator();
                        currPageIndex++;
                        // Refresh and Init replace the old rows, while load-more keeps them and
                        // appends.
                        if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
                            mData.clear();
                        }
                        setLastUpdateTime();
                        // The raw response text is cached under "StudentList".
                        DbHelper.addCache(mActivity, "StudentList", result);
                        // showData needs getResources for the title, which needs the fragment to
                        // be attached.
                        if (isAdded()) {
                            showData(result, type);
                        }
                        // Released only after rendering, so no new request starts while rows are
                        // being added.
                        mRequestReturned = true;
                    }

                    @Override
                    public void onFailure(String error) {
                        // initUi still runs so the list view exists for onRefreshComplete. Pull
                        // failures show a dialog, while an Init failure shows the retry screen,
                        // whose retry calls getContent(Init).
                        super.onFailure(error);
                        initUi();
                        if (Define.LoadType.PULL_TO_REFRESH == type) {
                            showErrorTipDialog(R.string.error_network_problem);
                        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
                            showErrorTipDialog(R.string.error_network_problem);
                        } else {
                            showErrorWithRetry();
                        }
                        mPullRefreshListView.onRefreshComplete();
                        mRequestReturned = true;
                    }
                }
        );
    }

    /**
     * Parses the response into mData rows, then scrolls, retitles and sets the pull modes. It is
     * called by getContent's success path and by initData with preloaded JSON.
     */
    @Override
    protected void showData(String result, Define.LoadType type) {
        if (mDataRendered == false) {
            return;
        }
        mDataRendered = false;

        int sum = 0;
        String tipText = "";

        try {
            // A missing field in the top-level object or in a row throws JSONException. Rows added
            // before that point stay in mData, and the rest of the method still runs.
            JSONObject res = new JSONObject(result);
            // 广告位
            JSONObject appAdObj = (JSONObject) res.get("appAd");
            boolean enable = appAdObj.getBoolean("enable");
            String sspAppId = appAdObj.getString("sspAppId");
            String sspAdUnitId = appAdObj.getString("sspAdUnitId");

            tipText = res.getString("tip");
            JSONObject teacherDataStatus = (JSONObject) res.get("teacherDataStatus");
            JSONArray data = (JSONArray) res.get("list");
            // maxId is handed to SaveMinStudentId, and the counts arrive as strings that are
            // parsed to int.
            SaveMinStudentId(res.getString("maxId"));
            totalCount = Integer.parseInt(res.getString("recordCount"));
            int newRecordCount = Integer.parseInt(res.getString("newRecordCount"));
            sum = data.length();
            for (int i = 0; i < sum; i++) {
                JSONObject temp = (JSONObject) data.opt(i);
                int typeId = temp.getInt("typeId");
                String studentCode = temp.getString("studentCode");
                studentCode = Helper.checkStringNull(studentCode);
                String subjectName = temp.getString("subjectName");
                subjectName = Helper.checkStringNull(subjectName);
                String fastBlockName = temp.getString("blockName");
                fastBlockName = Helper.checkStringNull(fastBlockName);
                String addressForList = temp.getString("addressForList");
                addressForList = Helper.checkStringNull(addressForList);
                String salary = temp.getString("salary");
                salary = Helper.checkStringNull(salary);
                String status = temp.getString("statusName");
                status = Helper.checkStringNull(status);
                String  publishDate = temp.getString("publishDate");
                publishDate = Helper.checkStringNull(publishDate);
                String newOrder = temp.getString("beNewOrder");
                newOrder = Helper.checkStringNull(newOrder);
                String viewedCount =  temp.getString("viewedCount");
                viewedCount = Helper.checkStringNull(viewedCount);
                String appointmentCount =  temp.getString("appointmentCount");
                appointmentCount = Helper.checkStringNull(appointmentCount);
                String otherRequirement =  temp.getString("otherRequirement");
                otherRequirement = Helper.checkStringNull(otherRequirement);

                String feedTitle =  temp.getString("feedTitle");
                feedTitle = Helper.checkStringNull(feedTitle);
                String urlSubject = temp.getString("urlSubject");
                urlSubject = Helper.checkStringNull(urlSubject);
                String statusBackgroudColor = temp.getString("statusBackgroudColor");
                statusBackgroudColor = Helper.checkStringNull(statusBackgroudColor);

                Map<String, Object> maps = new HashMap<String, Object>();
                // These keys are the ones MyAdapter and the click handler read, and typeId is
                // boxed as an Integer.
                maps.put("typeId", typeId);
                maps.put("studentCode", studentCode);
                maps.put("subjectName", subjectName);
                maps.put("fastBlockName", fastBlockName);
                maps.put("addressForList", addressForList);
                maps.put("salary", salary);
                maps.put("statusName", status);
                maps.put("publishDate", publishDate);
                maps.put("bNewOrder", newOrder);
                maps.put("viewedCount", viewedCount);
                maps.put("appointmentCount", appointmentCount);
                maps.put("otherRequirement", otherRequirement);
                maps.put("feedTitle", feedTitle);
                maps.put("urlSubject", urlSubject);
                maps.put("statusBackgroudColor", statusBackgroudColor);

                mData.add(maps);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The list is notified before the selection is set, so the new rows exist when it scrolls.
        adapter.notifyDataSetChanged();

        // Scrolls to the first row of this batch. For example, 20 rows already held plus 10 new
        // gives 30 in total and selection 20. After a refresh, mData holds only the new rows, so
        // the selection is 0.
        int totalLength = mData.size();

        if (Define.LoadType.PULL_TO_LOADMORE == type) {
            mActualListView.setSelection(totalLength - sum );

        }
        else {
            mActualListView.setSelection(totalLength - sum);
        }

        showTotalCount(totalCount, tipText, sum, type);

        // While totalCount exceeds the rows held, pulling up stays enabled; for example, 45 in
        // total with 30 held keeps load-more on. Otherwise load-more is turned off. Once at least
        // two pages have loaded (currPageIndex above 2), the activity also shows its no-more
        // notice.
        if (totalCount > 0) {
            if (totalCount > totalLength){
                enablePullFromEnd();
            } else {
                disablePullFromEnd();
                if (currPageIndex > 2) {
                    ((FragmentActivityBase) getActivity()).showNoMore();
                }
            }
        } else {
            disablePullFromEnd();
            if (currPageIndex > 2) {
                ((FragmentActivityBase) getActivity()).showNoMore();
            }
        }

        // The listener is set again on every render and always reads the current mData.
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // List positions run one ahead of mData, so one is subtracted: position 1 maps to
                // mData[0]. Feed rows open MyTutorShowListActivity, and order rows open
                // StudentDetailsActivity with their studentCode.
                int index = position - 1;
                if ((Integer)mData.get(index).get("typeId") == Define.EnumItemType.Feed.getCode()) {
                    Intent intent = new Intent(getActivity(),MyTutorShowListActivity.class);
                    startActivity(intent);
                }
                else {
                    String studentCode = (String) mData.get(index).get("studentCode");
                    Intent intent = new Intent(getActivity(), StudentDetailsActivity.class);
                    intent.putExtra("studentCode", studentCode);
                    startActivity(intent);
                }

            }
        });
        mDataRendered = true;
    }

    /**
     * The tip banner animates only on pull-to-refresh with a positive total. The title always
     * shows totalCount through the studentordercount format, and a parent StudentFragment also
     * gets modifyToolbar.
     */
    private void showTotalCount(int totalCount, String tipText, int sum, Define.LoadType type) {
        if (totalCount > 0) {
            if (Define.LoadType.PULL_TO_REFRESH == type) {
                showNewOrderAnim(tipText);
            }
        }
        String sFormat = getResources().getString(R.string.studentordercount);
        String title = String.format(sFormat, totalCount);
        if (getParentFragment() == null) {
            mActivity.setCustomTitle(title);
        } else {
            ((StudentFragment) getParentFragment()).setCustomTitle(title);
            ((StudentFragment) getParentFragment()).modifyToolbar();
        }
    }

    /**
     * Slides the tip banner 100 px down into place over 1 s. After 1 s, splashhandler runs
     * revertAni to slide it back up.
     */
    private void showNewOrderAnim(String tipText) {
        // 显示新订单条数
        LinearLayout showNewOrderCount = (LinearLayout)mRootView.findViewById(R.id.showNewOrderCount);
        TextView newOrderCount = (TextView) mRootView.findViewById(R.id.newordercount);
        newOrderCount.setText(tipText);
        showNewOrderCount.setVisibility(View.VISIBLE);

        TranslateAnimation animation = new TranslateAnimation(0, 0, -100, 0);
        animation.setDuration(1000);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(false);
        showNewOrderCount.startAnimation(animation);
        Handler splashhandler = new Handler();

        splashhandler.postDelayed(new splashhandler(), 1000);
    }

    /**
     * Moves the banner up by its own measured height over 1.8 s. fillAfter keeps it at the end
     * position, so it ends above its spot while its visibility stays VISIBLE.
     */
    private void revertAni() {
        LinearLayout showNewOrderCount = (LinearLayout)mRootView.findViewById(R.id.showNewOrderCount);
        showNewOrderCount.setVisibility(View.VISIBLE);
        int height = showNewOrderCount.getHeight();
        height =height*(-1);

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);
        animation.setDuration(1800);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);;
        showNewOrderCount.startAnimation(animation);
    }

    /**
     * Posted by showNewOrderAnim to start the slide-out once the slide-in has finished.
     */
    class splashhandler implements Runnable {
        @Override
        public void run() {
            LinearLayout showNewOrderCount = (LinearLayout) mRootView.findViewById(R.id.showNewOrderCount);
            revertAni();
        }
    }

    /**
     * Keeps the largest id seen: the stored value is replaced only by a greater one. For example,
     * a stored 120 with maxId 118 leaves 120. commit writes the change synchronously before the
     * next request reads it.
     */
    private void SaveMinStudentId(String maxStudentId) {
        SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGInfos",
                Context.MODE_PRIVATE);
        String minStudentId_s = "0";
        minStudentId_s = prefs.getString("minStudentId", "0");
        int nminStudentId = Integer.parseInt(minStudentId_s);
        int nmaxStudentId = Integer.parseInt(maxStudentId);
        if (nmaxStudentId > nminStudentId) {
            prefs.edit().putString("minStudentId", maxStudentId).commit();
        }
    }


    // Private Methods
    private void initUi() {
        // The adapter is created once. On the first call, or after a style change, the list is
        // looked up again, its listeners are wired and the adapter is set again, so rows use the
        // new layout.
        if (!mUiInited){
            adapter = new MyAdapter(mActivity);
        }

        if (!mUiInited || true == mStyleChanged) {
            loadResourceId = getMainView();
            initPullToRefresh();
            mActualListView.setAdapter(adapter);
        }
        mUiInited = true;
    }

    /**
     * BOTH allows pull-down refresh and pull-up load-more.
     */
    private void enablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * PULL_FROM_START allows only pull-down refresh, used when no more rows remain.
     */
    private void disablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Caches the list and its inner ListView and wires the refresh and label listeners; initUi
     * calls it again after a style change.
     */
    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // A refresh starts only when no request is pending. Load-more goes straight to
                // getContent, whose own guard drops it.
                if (mRequestReturned) {
                    getContent(Define.LoadType.PULL_TO_REFRESH);
                    enablePullFromEnd();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                getContent(Define.LoadType.PULL_TO_LOADMORE);
            }
        });

        mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Skips label updates once the fragment has no context, since getResources would
                // fail.
                if (isDetached() || getContext() == null) {
                    return;
                }

                // Refreshes the last-updated label as a pull begins. The pull label then follows
                // the direction: pull-up text when pulling from the end, pull-down text when
                // pulling from the start.
                if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
                    String label = getReadbleLastUpdatedTime();
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                }

                if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
                    String label = getResources().getString(R.string.pulluptorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);

                } else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
                    String label = getResources().getString(R.string.pulldowntorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                }
            }
        });
    }

    /**
     * For a logged-in user, fetches a session key and city and then loads the page with them; only
     * resultId "0" proceeds to the page. A logged-out user loads the page with an empty key.
     */
    protected void getSeesionkey() {
        boolean logined = Share.getBooleanByKey(getContext(), "logined");
        if (logined){
            String url = String.format("%s/http/my", "https://www.tutoring.example");
            url = super.appendCommonUrlPara(url);
            HashMap<String, Object> params = new HashMap<>();
            params.put("command", "getsessionkey");
            HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(getContext(), String.class) {

                @Override
                public void onSuccess(String data) {

                    try {
                        JSONObject result = new JSONObject(data);
                        if ("0".equals(result.getString("resultId"))) {
                            hideIndicator();
                            String sessionKey = result.getString("sessionKey");
                            int cityId = result.getInt("cityId");
                            loadWebView(sessionKey, cityId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    showErrorWithRetry();
                }
            });
        } else {
            loadWebView("", 0);
        }

    }

    /**
     * Swaps the list for the web view and posts a form body "sessionKey=<key>" to mUrl.
     */
    protected void loadWebView(final String seesionkey, int cityId) {
        mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.GONE);
        mRootView.findViewById(R.id.webViewBody).setVisibility(View.VISIBLE);

        mWebView = (WebView) mRootView.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mUrlParameter = "sessionKey=" + seesionkey;
        mWebView.postUrl(mUrl, mUrlParameter.getBytes());
        mWebView.setWebChromeClient(new MyWebChromeClient(mActivity) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // The loading indicator stays until the page reports full progress.
                if (newProgress == 100) {
                    hideIndicator();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,  GeolocationPermissions.Callback callback) {
                // Grants location only to an origin on the same host as mUrl, for this request
                // only. The false argument means the grant is not remembered.
                callback.invoke(origin, isSameHostAsPage(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with other schemes open in a matching app if one exists. They always
                // return true, so the WebView never tries to load them itself.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                // Links on mUrl's host are posted again with the session key, so each page within
                // that host receives it. Links to other hosts return false and load normally
                // without the key.
                if (isSameHostAsPage(url)) {
                    mUrlParameter = "sessionKey=" + seesionkey;
                    view.postUrl(url, mUrlParameter.getBytes());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Compares hosts ignoring letter case, so hosts that differ only in case match. A null url, a
     * null mUrl or a string with no host gives false.
     */
    private boolean isSameHostAsPage(String url) {
        if (url == null || mUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String pageHost = Uri.parse(mUrl).getHost();
        return host != null && pageHost != null && host.equalsIgnoreCase(pageHost);
    }

    /**
     * Style 2 uses the blackboard list layout; style 1 and any other value use the plain one.
     */
    private int getMainView(){
        if(1 == mStyle) {
            return R.layout.studentlist;
        } else if (2 == mStyle) {
            return R.layout.studentlist_blackboard;
        } else {
            return R.layout.studentlist;
        }
    }
    /**
     * Row layouts follow the same rule as getMainView: style 2 gives blackboard rows, and every
     * other style gives plain rows.
     */
    private int geItemView(){
        if(mStyle == 2) {
            return R.layout.studentlistitem_blackboard;
        } else {
            return R.layout.studentlistitem;
        }
    }
    /**
     * Assigned in initData; refreshAllTypeTitle and mHandler both use it.
     */
    private Button subBtn;
    /**
     * Slot of the subject filter inside the flipper.
     */
    private final int INDEX_SUBJECT = 0;
    /**
     * Sent as the subjectId parameter of each list request.
     */
    String subjectid = "";
    /**
     * Receives the subject picked in SubjectFilterView, with msg.obj carrying an ItemInfo. It
     * stores the item's code and shows its label on the button in the selected colour. For the
     * no-preference entry it shows the plain subject label in black. It then hides the filter and
     * reloads from page one.
     */
    private Handler mHandler = new Handler(){
        String descriptor;
        @Override
        public void handleMessage(Message msg) {
            SubjectFilterView.ItemInfo itemInfo = (SubjectFilterView.ItemInfo) msg.obj;
            subjectid = itemInfo.itemCode;
            descriptor = itemInfo.itemDescriptor;
            subBtn.setTextColor(ContextCompat.getColor(mActivity, R.color.green_title_selected));
            if (descriptor.equals(getString(R.string.nopreference))) {
                descriptor = getString(R.string.subject);
                subBtn.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
            }
            subBtn.setText(descriptor);
            dissmissView(filterContainer);
            getContent(Define.LoadType.Init);
        }
    };

    /**
     * The subject button opens the filter overlay, and tapping the overlay closes it; the base
     * class handles the click first.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_subject:
                showView(filterContainer);
                break;
            case R.id.filter_container:
                if (filterContainer.getVisibility() == View.VISIBLE) {
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
    public TextView text;
    public ImageView icon;
    public TextView view;
}
