/*
 * Shows a paged list of teachers loaded from a server, and lets the user narrow it with filter
 * tabs, a nearby/distance mode and a popup of recent search conditions. All query state lives in
 * one TeacherFilterStruct. Filter views post MSG_FILTER_* messages to mHandler, which edits the
 * struct, relabels the tab and then either asks for a location fix or calls getContent. getContent
 * writes the page index into the struct, saves the struct to the recent-condition history, builds
 * a URL from it and posts; showData turns the JSON reply into maps in mData, which MyAdapter
 * draws. For distance order, a broadcast named after this class brings the fix back, and
 * updateWithNewLocation stores the coordinates and reloads.
 */
package com.ixnozo.Fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDLocation;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.LocationChangedEvent;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Adapter.ExtendedPropertyAdapter;
import com.ixnozo.Adapter.TeacherAdapter;
import com.ixnozo.Adapter.ToolbarBean;
import com.ixnozo.common.Define;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.Helper;
import com.ixnozo.common.JsonSerializationUtil;
import com.ixnozo.common.TeacherFilterStruct;
import com.ixnozo.db.DbHelper;
import com.ixnozo.entity.ExtendedPropertyInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.ui.DistrictionFilterView;
import com.ixnozo.ui.GenderFilterView;
import com.ixnozo.ui.IdentityFilterView;
import com.ixnozo.ui.ScreenUtils;
import com.ixnozo.ui.SortFilterView;
import com.ixnozo.ui.SubjectFilterView;
import com.ixnozo.ui.UniversityFilterView;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.SelectorText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class TeacherListFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Used as the log tag and, with "LocateReceiver" appended in initData, as the broadcast action
     * this fragment registers for and hands to MyApplication.startLocate, so the receiver and the
     * locate request agree on one name.
     */
    private String TAG = TeacherListFragment.class.getSimpleName();
    /**
     * Starts at 1. getContent resets it to 1 for Init and pull-down and adds 1 for pull-up.
     * onFailure takes the 1 back after a failed pull-up, so the next pull-up asks for the same
     * page again. mHandler also resets it on every filter change.
     */
    private int currPageIndex = 1;// 数据页数标识
    /**
     * One map per teacher row, keyed by the names showData puts (teacherCode, urlPhoto, toolbar
     * and so on). MyAdapter and the row click handler read this field on each call instead of
     * keeping their own reference, so showData may replace the list object.
     */
    private List<Map<String, Object>> mData;// list数据
    private PullToRefreshListView mPullRefreshListView;// 检索结果
    /**
     * The ListView wrapped by mPullRefreshListView. Rows are set and selected here, while pull
     * modes and refresh completion go through the wrapper.
     */
    private ListView mActualListView;
    private MyAdapter adapter;
    private Bundle bundle;
    /**
     * Static, so newInstance writes one value shared by every instance of this fragment; the
     * latest newInstance call decides it.
     */
    private static int titleType;

    /**
     * Recreated each time the history popup opens; updateHistoryWindow notifies whichever adapter
     * was created last.
     */
    private AdapterPhone mAdapterHistory; // 检索历史记录列表

    private LinearLayout subjectContainer, identityContainer,
            universityContainer, locationContainer, genderContainer, sortContainer, filterContainer;
    private SubjectFilterView subjectFilterView;

    private IdentityFilterView identityFilterView;

    private DistrictionFilterView districtionFilterView;

    private UniversityFilterView universityFilterView;
    private SortFilterView sortFilterView;
    /**
     * Values of Message.what that the filter views send to mHandler. Each case there casts msg.obj
     * to a different payload class, so a code and its payload type must match.
     */
    public static final int MSG_FILTER_GENDER = 1;
    public static final int MSG_FILTER_INDENTITY = 2;
    public static final int MSG_FILTER_DISTRICTION = 3;
    public static final int MSG_FILTER_SUBJECT = 4;
    public static final int MSG_FILTER_UNIVERISITY = 5;
    public static final int MSG_FILTER_SORT = 6;

    /**
     * Child positions in the popupWindow flipper. initSearchTeacherUI adds the views in this order
     * and onClick flips by these numbers, so changing one side alone shows the wrong filter page.
     */
    private final int INDEX_SUBJECT = 0;
    private final int INDEX_GENDER = 1;
    private final int INDEX_IDENTITY = 2;
    private final int INDEX_DISTRICTION = 3;
    private final int INDEX_UNIVERISITY = 4;
    private final int INDEX_SORT = 5;

    /**
     * A ViewFlipper holding the six filter pages; setDisplayedChild shows one of them at a time.
     */
    private ViewFlipper popupWindow;
    private SelectorText subjectSelector, universitySelector, identitySelector,
            locationSelector, genderSelector, sortSelector;

    private TextView nearby; // 最近检索按钮

    /**
     * The single live query. mHandler, history selection, extended-property clicks and location
     * updates all write to it, and getContent serializes it into the request URL. A history pick
     * can swap in a different object through setTeacherFilterStruct.
     */
    private TeacherFilterStruct teacherFilterStruct;

    /**
     * Set by every filter message. The next showData then starts a new mData list before adding
     * rows and clears the flag, so rows from the old filter are not mixed with the new results.
     */
    private boolean isFilterTeacher; // 是否重新检索gridview

    /**
     * Set in onActivityCreated. Together with the base visibility flag and mIsInitData, it decides
     * when initData may run its one-time setup.
     */
    private boolean mActivityCreate;

    /**
     * Turned true at the start of the setup block, so later initData calls skip that block.
     */
    private boolean mIsInitData;

    /**
     * Recent query conditions, newest first, holding at most Define.CACHE_RECENT_CONDITION_MAX
     * entries. The list is mirrored in the DbHelper cache under "RecentCondtionList" each time it
     * changes.
     */
    private ArrayList<TeacherFilterStruct> mRecentSearchConditionlist;

    /**
     * Assigned only when the extended-property reply arrives for an open history popup, and stays
     * null until then.
     */
    private GridView mGridviewExtendedProperty = null;

    /**
     * 处理各筛选视图选中后的消息，更新筛选条件并重新检索
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every filter choice starts again from a fresh first page: the flag makes showData
            // build a new list, and paging returns to 1.
            isFilterTeacher = true;
            currPageIndex = 1;
            // A choice whose descriptor equals this "no preference" text keeps its code in the
            // struct but stores an empty name, and the tab falls back to its category label. For
            // example, picking it under gender stores the code sent, sets sexName to "" and shows
            // the sex label.
            String noPreference = mActivity.getResources().getString(R.string.nopreference);
            switch (msg.what) {
                case MSG_FILTER_GENDER: {
                    GenderFilterView.GenderInfo genderInfo = (GenderFilterView.GenderInfo) msg.obj;
                    teacherFilterStruct.setSex(genderInfo.genderCode);
                    String genderName = genderInfo.genderDescriptor;
                    teacherFilterStruct.setSexName(genderName);
                    if (genderName.equals(noPreference)) {
                        genderName = getString(R.string.sex);
                        teacherFilterStruct.setSexName("");
                    }
                    genderSelector.setSelectText(genderName);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                case MSG_FILTER_INDENTITY: {
                    IdentityFilterView.IndentityInfo identityInfo = (IdentityFilterView.IndentityInfo) msg.obj;
                    teacherFilterStruct.setPositionId(identityInfo.itemCode);
                    String identityName = identityInfo.itemDescriptor;
                    teacherFilterStruct.setPositionName(identityName);
                    if (identityName.equals(noPreference)) {
                        identityName = getString(R.string.identity);
                        teacherFilterStruct.setPositionName("");
                    }
                    identitySelector.setSelectText(identityName);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                case MSG_FILTER_DISTRICTION: {
                    DistrictionFilterView.DistrictionInfo districtionInfo = (DistrictionFilterView.DistrictionInfo) msg.obj;
                    teacherFilterStruct.setDistrictId(districtionInfo.itemCode);
                    String locationName = districtionInfo.itemDescriptor;
                    String locationCode = districtionInfo.itemCode;
                    // Location codes take three paths. "-1" is nearby: it switches to distance
                    // order and resets the district and block ids to "0" and their names to "".
                    // "0" shows the district label. Any other code is a district or a block,
                    // depending on msg.arg1.
                    if (locationCode.equals("-1")) {
                        // 附近：按距离排序并清空区域条件
                        locationName = getString(R.string.nearby);
                        teacherFilterStruct.orderBy = Define.TeacherOrderBy.Distance.getCode();
                        teacherFilterStruct.isBlockSetted = false;
                        teacherFilterStruct.setDistrictId("0");
                        teacherFilterStruct.setDistrictName("");
                        teacherFilterStruct.setBlockId("0");
                        teacherFilterStruct.setBlockName("");
                    } else {
                        // Any location other than nearby forces RecentSuccessCount order,
                        // replacing a sort chosen earlier on the sort tab.
                        teacherFilterStruct.orderBy = Define.TeacherOrderBy.RecentSuccessCount.getCode();
                        if (locationCode.equals("0")) {
                            locationName = getString(R.string.distriction);
                        }
                        // arg1 为 BLOCK_NOT_SETTED 时按区筛选，否则按板块筛选
                        if (msg.arg1 == DistrictionFilterView.BLOCK_NOT_SETTED) {
                            // For a district, the id set above is kept with its name, and any block
                            // condition is cleared.
                            teacherFilterStruct.isBlockSetted = false;
                            teacherFilterStruct.setDistrictName(locationCode.equals("0") ? "" : locationName);
                            teacherFilterStruct.setBlockId("0");
                            teacherFilterStruct.setBlockName("");
                        } else {
                            // A block replaces the district: the district id set just above is
                            // reset to "0", so only the block id filters the query. For example,
                            // block code "12" ends with districtId "0", blockId "12" and
                            // isBlockSetted true.
                            teacherFilterStruct.isBlockSetted = true;
                            teacherFilterStruct.setDistrictId("0");
                            teacherFilterStruct.setDistrictName("");
                            teacherFilterStruct.setBlockId(locationCode);
                            teacherFilterStruct.setBlockName(locationName);
                        }
                    }
                    locationSelector.setSelectText(locationName);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                case MSG_FILTER_SUBJECT: {
                    SubjectFilterView.ItemInfo subjectInfo = (SubjectFilterView.ItemInfo) msg.obj;
                    teacherFilterStruct.setSubjectid(subjectInfo.itemCode);
                    String subjectName = subjectInfo.itemDescriptor;
                    teacherFilterStruct.setSubjectName(subjectName);
                    if (subjectName.equals(noPreference)) {
                        subjectName = getString(R.string.subject);
                        teacherFilterStruct.setSubjectName("");
                    }
                    subjectSelector.setSelectText(subjectName);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                case MSG_FILTER_UNIVERISITY: {
                    UniversityFilterView.UniversityInfo universityInfo = (UniversityFilterView.UniversityInfo) msg.obj;
                    teacherFilterStruct.setUniversityId(universityInfo.itemCode);
                    String universityName = universityInfo.itemDescriptor;
                    teacherFilterStruct.setUniversityName(universityName);
                    if (universityName.equals(noPreference)) {
                        universityName = getString(R.string.university);
                        teacherFilterStruct.setUniversityName("");
                    }
                    universitySelector.setSelectText(universityName);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                case MSG_FILTER_SORT: {
                    SortFilterView.SortInfo sortInfo = (SortFilterView.SortInfo) msg.obj;
                    // Only orderBy changes here. If the chosen id equals the distance code, the
                    // code below asks for a location before loading.
                    teacherFilterStruct.setOrderBy(sortInfo.id);
                    sortSelector.setSelectText(sortInfo.name);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                }
                default:
                    break;
            }
            // The progress indicator covers both paths below; it is dismissed by a successful
            // reply in getContent, which in the distance path comes only after the location
            // broadcast.
            showProgress(getResources().getString(R.string.city_change_tip));
            // Distance order needs current coordinates, so loading waits for the location
            // broadcast, whose handler calls getContent. initBroadcast registers at most once,
            // while startLocation requests a new fix on every call.
            if (Define.TeacherOrderBy.Distance.getCode() == teacherFilterStruct.orderBy) {
                initBroadcast();
                startLocation();
            } else {
                getContent(LoadType.Init);
            }
            filterContainer.setVisibility(View.GONE);
        }
    };

    /**
     * The type number decides which keys go into the arguments, and it is also stored in the
     * static titleType. Types other than 2 to 7 leave the bundle empty. initData later hands this
     * bundle to TeacherFilterStruct.init.
     */
    public static TeacherListFragment newInstance(String myTitle,
                                                  String titleId, int type) {
        TeacherListFragment fragment = new TeacherListFragment();
        titleType = type;
        Bundle arguments = new Bundle();
        if (type == 2) {
            // 根据科目ID初始化数据
            arguments.putString("subjectId", titleId);
            arguments.putString("subjectName", myTitle);
        } else if (type == 3) {
            // 根据学校ID初始化数据
            arguments.putString("universityId", titleId);
            arguments.putString("universityName", myTitle);

        } else if (type == 4) {
            // 根据当前定位初始化数据
            arguments.putInt("orderBy", Define.TeacherOrderBy.Distance.getCode());

        } else if (type == 5) {
            // 根据身份id初始化数据
            arguments.putString("positionId", titleId);
            arguments.putString("positionName", myTitle);
            arguments.putInt("orderBy", Define.TeacherOrderBy.RecentSuccessCount.getCode());

        } else if (type == 6) {
            // 根据推荐进行检索
            arguments.putString("subjectId", titleId);
        } else if (type == 7) {
            // 根据工作类型id初始化数据
            arguments.putString("serviceModeId", titleId);
            // Type 7 puts its title under "subjectName", next to "serviceModeId".
            arguments.putString("subjectName", myTitle);
        }
        fragment.setArguments(arguments);
        return fragment;

    }

    /**
     * Lets a host receive the server's total record count. When a delegate is set, showData calls
     * it after each parsed reply.
     */
    public interface TeacherListFragmentDelegate {
        public void showTotalCount(int totalCount);
    }

    private TeacherListFragmentDelegate mDelegate;

    public void setTeacherListFragmentDelegate(
            TeacherListFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Reloads from page 1 with the list cleared first, the same way as the initial load.
     */
    @Override
    public void retry() {
        getContent(LoadType.Init);
    }

    /**
     * Inflated without a parent view, so the root layout parameters are not resolved against a
     * container here.
     */
    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.teacherlist, null);
    }

    /**
     * initData needs both this flag and visibility. Calling it here covers a fragment that was
     * already visible when its activity finished creating.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    /**
     * The guard makes setup run once per instance, and only when the activity exists and the page
     * is visible. A call made before both conditions hold does nothing.
     */
    @Override
    protected void initData() {
        super.initData();
        if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
            mIsInitData = true;
            bundle = getArguments();
            mData = new ArrayList<>();
            // The action name must be set before any initBroadcast or startLocation call, because
            // both use it.
            mLocationBroadcastName = TAG + "LocateReceiver";
            initGesture();
            initPullToRefresh();
            nearby = (TextView) mRootView.findViewById(R.id.nearby);
            nearby.setOnClickListener(this);
            // MyAdapter reads mData through the field on every call, so the list assigned on the
            // next line is the one it draws.
            adapter = new MyAdapter(mActivity);
            mData = new ArrayList<Map<String, Object>>();
            mActualListView.setAdapter(adapter);
            mRecentSearchConditionlist = new ArrayList<TeacherFilterStruct>();

            // Order matters here. The selectors are found before initTeacherFilterStruct writes
            // their labels, and the saved history is loaded before the first getContent inserts
            // the current condition into it.
            initSearchTeacherUI();
            initRecentCondtions();
            initTeacherFilterStruct();
            RelativeLayout allTitleView = (RelativeLayout) mRootView.findViewById(R.id.reTopTitleView);
            allTitleView.setVisibility(View.GONE);
            // The title bar stays hidden unless the arguments carry is_from_teacher_list_activity
            // set to true.
            boolean isFromTeacherListActivity = getArguments().getBoolean("is_from_teacher_list_activity", false);
            if (isFromTeacherListActivity) {
                allTitleView.setVisibility(View.VISIBLE);
            }
            // mIsInitData was set just above, so this test holds and the first load always starts
            // here.
            if (mIsInitData || isFromTeacherListActivity) {
                // In distance order the first load needs a fix. Without fine-location permission
                // the code asks for it with request code 10, and onRequestPermissionsResult then
                // either locates or falls back to a plain load.
                if (Define.TeacherOrderBy.Distance.getCode() == teacherFilterStruct.orderBy) {
                    if (!PermissionUtils.hasSelfPermission(mActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                    } else {
                        initBroadcast();
                        startLocation();
                    }
                } else {
                    getContent(LoadType.Init);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Unregisters only when initBroadcast registered the receiver, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            mActivity.unregisterReceiver(boradcastReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the five non-sort filter tabs to their category labels and unchosen state, hides the
     * panel and clears the query through resetAll. The sort tab's text and chosen state are left
     * unchanged; only its background is reset.
     */
    private void resetTeacherFilterView() {
        subjectSelector.setText(R.string.subject);
        genderSelector.setText(R.string.sex);
        identitySelector.setText(R.string.identity);
        universitySelector.setText(R.string.university);
        locationSelector.setText(R.string.distriction);
        genderSelector.setChoosed(false);
        subjectSelector.setChoosed(false);
        identitySelector.setChoosed(false);
        locationSelector.setChoosed(false);
        universitySelector.setChoosed(false);
        filterContainer.setVisibility(View.GONE);
        identityContainer
                .setBackgroundResource(R.drawable.filter_normal);
        subjectContainer
                .setBackgroundResource(R.drawable.filter_normal);
        genderContainer
                .setBackgroundResource(R.drawable.filter_normal);
        locationContainer
                .setBackgroundResource(R.drawable.filter_normal);
        universityContainer
                .setBackgroundResource(R.drawable.filter_normal);
        sortContainer.setBackgroundResource(R.drawable.filter_normal);

        teacherFilterStruct.resetAll();
    }

    /**
     * BOTH allows both pull-down refresh and pull-up load-more. PULL_FROM_START allows refresh
     * only, and is used once every record is loaded.
     */
    private void enablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void disablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Pull-down reloads page 1 and turns pull-up back on, and pull-up asks for the next page. The
     * pull-event listener only updates the labels shown while dragging.
     */
    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) mRootView
                .findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView
                .setOnRefreshListener(new OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pull-up may have been turned off after the last page. showData turns it
                        // off again if the fresh reply shows that everything is loaded.
                        getContent(LoadType.PULL_TO_REFRESH);
                        enablePullFromEnd();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        getContent(LoadType.PULL_TO_LOADMORE);
                    }
                });
        mPullRefreshListView
                .setOnPullEventListener(new OnPullEventListener<ListView>() {
                    @Override
                    public void onPullEvent(
                            PullToRefreshBase<ListView> refreshView,
                            State state, PullToRefreshBase.Mode direction) {
                        // 下拉到顶部的时候,显示上次刷新时间
                        if (state == State.PULL_TO_REFRESH) {
                            mPullRefreshListView.getLoadingLayoutProxy()
                                    .setLastUpdatedLabel(getReadbleLastUpdatedTime());
                        }
                        // The pull label follows the drag direction: pulling from the end shows
                        // the pull-up text, and pulling from the start shows the pull-down text.
                        if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
                            String label = mActivity.getResources().getString(R.string.pulluptorefresh);
                            mPullRefreshListView.getLoadingLayoutProxy()
                                    .setPullLabel(label);
                        } else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
                            String label = mActivity.getResources().getString(R.string.pulldowntorefresh);
                            mPullRefreshListView.getLoadingLayoutProxy()
                                    .setPullLabel(label);
                        }

                    }
                });
    }

    /**
     * 自动刷新
     */
    @Override
    public void autoRefresh() {
        // Does nothing before initPullToRefresh has run. Otherwise it calls demo on the wrapper
        // and, 425 ms later, runs the same refresh as a manual pull-down.
        if (mPullRefreshListView == null) {
            return;
        }
        mPullRefreshListView.demo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getContent(LoadType.PULL_TO_REFRESH);
                enablePullFromEnd();
            }
        }, 425);
    }

    /*************************************************************************************
     * Area 初始化
     *************************************************************************************/
    /**
     * 初始化搜索教师UI
     */
    private void initSearchTeacherUI() {
        // The full display height is passed to every filter view's makeView.
        int height = mActivity.getWindowManager()
                .getDefaultDisplay().getHeight();
        subjectSelector = (SelectorText) mRootView
                .findViewById(R.id.test_subject_selector);
        identitySelector = (SelectorText) mRootView
                .findViewById(R.id.test_identity_selector);
        universitySelector = (SelectorText) mRootView
                .findViewById(R.id.test_university_selector);
        locationSelector = (SelectorText) mRootView
                .findViewById(R.id.test_location_selector);
        genderSelector = (SelectorText) mRootView
                .findViewById(R.id.test_gender_selector);
        sortSelector = (SelectorText)mRootView.findViewById(R.id.test_sort_selector);

        popupWindow = (ViewFlipper) mRootView
                .findViewById(R.id.filter_popup_window);

        filterContainer = (LinearLayout) mRootView
                .findViewById(R.id.filter_container);
        subjectContainer = (LinearLayout) mRootView
                .findViewById(R.id.test_subject_containter);
        identityContainer = (LinearLayout) mRootView
                .findViewById(R.id.test_identity_containter);
        universityContainer = (LinearLayout) mRootView
                .findViewById(R.id.test_university_containter);
        locationContainer = (LinearLayout) mRootView
                .findViewById(R.id.test_location_containter);

        genderContainer = (LinearLayout) mRootView
                .findViewById(R.id.test_gender_containter);
        sortContainer = (LinearLayout) mRootView.findViewById(R.id.test_sort_containter);

        subjectContainer.setOnClickListener(this);
        locationContainer.setOnClickListener(this);
        identityContainer.setOnClickListener(this);
        universityContainer.setOnClickListener(this);
        genderContainer.setOnClickListener(this);
        sortContainer.setOnClickListener(this);

        // Each filter view gets mHandler so that its choice comes back as a MSG_FILTER_* message,
        // and each is added at its INDEX_* position. The gender view is the only one not kept in a
        // field.
        subjectFilterView = new SubjectFilterView(mActivity, mHandler);
        View popView = subjectFilterView.makeView(height);
        popupWindow.addView(popView, INDEX_SUBJECT);

        GenderFilterView genderFilterView = new GenderFilterView(mActivity,
                mHandler);
        popupWindow.addView(genderFilterView.makeView(height), INDEX_GENDER);

        identityFilterView = new IdentityFilterView(mActivity, mHandler);
        popupWindow.addView(identityFilterView.makeView(height), INDEX_IDENTITY);

        districtionFilterView = new DistrictionFilterView(mActivity, mHandler);
        popupWindow.addView(districtionFilterView.makeView(height), INDEX_DISTRICTION);

        universityFilterView = new UniversityFilterView(mActivity, mHandler);
        popupWindow.addView(universityFilterView.makeView(height), INDEX_UNIVERISITY);

        sortFilterView = new SortFilterView(mActivity,mHandler);
        popupWindow.addView(sortFilterView.makeView(height),INDEX_SORT);

        // The flipper starts on the subject page; onClick switches pages before showing the panel.
        popupWindow.setDisplayedChild(INDEX_SUBJECT);
    }

    /**
     * 监听返回按钮和搜索教师按钮
     */
    @Override
    public void onClick(View v) {
        // Each filter tab acts as a toggle. Tapping an unchosen tab shows its page, marks only
        // that tab chosen with the checked background and opens filterContainer; tapping the
        // chosen tab closes the panel. Five of the six branches also call getFilterCondition on
        // their filter view; the gender branch does not.
        switch (v.getId()) {

            // The delete control of a history row carries its row index as a tag, set in
            // AdapterPhone.getView. Tapping the control in the third row removes index 2, rewrites
            // the cache and refreshes the open popup.
            case R.id.imageShare:
                int id = (Integer) v.getTag();
                deleteOneSearchCondition(id);
                updateHistoryWindow();
                break;
            // The nearby view opens the recent-condition popup anchored below it.
            case R.id.nearby:
                createSearchConditionHistoryWindow();
                break;

            case R.id.test_location_containter:
                if (!locationSelector.isChoosed()) {
                    popupWindow.setDisplayedChild(INDEX_DISTRICTION);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    sortSelector.setChoosed(false);
                    locationSelector.setChoosed(true);
                    universitySelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    districtionFilterView.getFilterCondition();
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_checked);
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    locationSelector.setChoosed(false);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.test_gender_containter:
                if (!genderSelector.isChoosed()) {
                    popupWindow.setDisplayedChild(INDEX_GENDER);
                    genderSelector.setChoosed(true);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(false);
                    sortSelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_checked);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    genderSelector.setChoosed(false);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_identity_containter:
                if (!identitySelector.isChoosed()) {
                    popupWindow.setDisplayedChild(INDEX_IDENTITY);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(true);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(false);
                    sortSelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    identityFilterView.getFilterCondition();
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_checked);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    identitySelector.setChoosed(false);
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_subject_containter:
                if (!subjectSelector.isChoosed()) {
                    popupWindow.setDisplayedChild(INDEX_SUBJECT);

                    identitySelector.setChoosed(false);
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_normal);

                    universitySelector.setChoosed(false);
                    sortSelector.setChoosed(false);
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_normal);

                    subjectSelector.setChoosed(true);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_checked);

                    genderSelector.setChoosed(false);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_normal);

                    locationSelector.setChoosed(false);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_normal);

                    sortContainer.setBackgroundResource(R.drawable.filter_normal);

                    filterContainer.setVisibility(View.VISIBLE);
                    subjectFilterView.getFilterCondition();

                } else {
                    subjectSelector.setChoosed(false);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_university_containter:
                if (!universitySelector.isChoosed()) {
                    popupWindow.setDisplayedChild(INDEX_UNIVERISITY);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(true);
                    sortSelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    universityFilterView.getFilterCondition();
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_checked);
                    subjectContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    genderContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    locationContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    identityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    universitySelector.setChoosed(false);
                    universityContainer
                            .setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.test_sort_containter:
                if(!sortSelector.isChoosed()){
                    popupWindow.setDisplayedChild(INDEX_SORT);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(false);
                    sortSelector.setChoosed(true);

                    filterContainer.setVisibility(View.VISIBLE);
                    sortFilterView.getFilterCondition();

                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                    sortContainer.setBackgroundResource(R.drawable.filter_checked);
                }else{
                    sortSelector.setChoosed(false);
                    sortContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }

                break;

            // The back view closes the host activity.
            case R.id.back:
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * 通过历史记录补全筛选条件
     */
    private void initTeacherFilterStructByHisotry() {
        // 初始化科目选择
        String subjectName = teacherFilterStruct.getSubjectName();
        // Relabels the tabs from a struct picked from history. Unlike initTeacherFilterStruct,
        // empty or null names fall back to the category labels, so no label from the previous
        // query remains. A district name wins over a block name, and distance order shows the
        // nearby label over both. The gender and sort tabs are not relabelled.
        if (subjectName != null && !subjectName.equals("")) {
            subjectSelector.setSelectText(subjectName);
        } else {
            subjectSelector.setSelectText(getString(R.string.subject));
        }
        // 初始化位置选择
        String districtName = teacherFilterStruct.getDistrictName();
        String blockName = teacherFilterStruct.getBlockName();
        if (districtName != null && !districtName.equals("")) {
            locationSelector.setSelectText(districtName);
        } else if (blockName != null && !blockName.equals("")) {
            locationSelector.setSelectText(blockName);
        } else {
            locationSelector.setSelectText(getString(R.string.distriction));
        }
        // 初始化身份选择
        String positionName = teacherFilterStruct.getPositionName();
        if (positionName != null && !positionName.equals("")) {
            identitySelector.setSelectText(positionName);
        } else {
            identitySelector.setSelectText(getString(R.string.identity));
        }
        // 初始化学校选择
        String universityName = teacherFilterStruct.getUniversityName();
        if (universityName != null && !universityName.equals("")) {
            universitySelector.setSelectText(universityName);
        } else {
            universitySelector.setSelectText(getString(R.string.universityName));
        }
        // 按距离排序时位置栏显示附近
        if (teacherFilterStruct.orderBy == Define.TeacherOrderBy.Distance.getCode()) {
            String orderByName = mActivity.getResources().getString(R.string.nearby);
            locationSelector.setSelectText(orderByName);
        }
    }

    /**
     * 获取筛选条件的初始化内容
     */
    private void initTeacherFilterStruct() {
        // The struct is built from the arguments only the first time; after that the existing
        // object is kept and only its names are copied to the tabs. Unlike the history path, an
        // empty name leaves the tab's current text in place.
        if (teacherFilterStruct == null) {
            teacherFilterStruct = new TeacherFilterStruct();
            Log.e("Alex", "bundle===" + bundle);
            teacherFilterStruct.init(mActivity, bundle);
        }

        // 初始化科目选择
        String subjectName = teacherFilterStruct.getSubjectName();
        if (subjectName != null && !subjectName.equals("")) {
            subjectSelector.setSelectText(subjectName);
        }
        // 初始化身份选择
        String positionName = teacherFilterStruct.getPositionName();
        if (positionName != null && !positionName.equals("")) {
            identitySelector.setSelectText(positionName);
        }
        // 初始化学校选择
        String universityName = teacherFilterStruct.getUniversityName();
        if (universityName != null && !universityName.equals("")) {
            universitySelector.setSelectText(universityName);
        }
        // 初始化位置选择
        String districtName = teacherFilterStruct.getDistrictName();
        if (districtName != null && !districtName.equals("")) {
            locationSelector.setSelectText(districtName);
        } else {
            String blockName = teacherFilterStruct.getBlockName();
            if (blockName != null && !blockName.equals("")) {
                locationSelector.setSelectText(blockName);
            }
        }
        // 按距离排序时位置栏显示附近
        if (teacherFilterStruct.orderBy == Define.TeacherOrderBy.Distance.getCode()) {
            String orderByName = mActivity.getResources().getString(R.string.nearby);
            locationSelector.setSelectText(orderByName);
        }

        // 重新设定地址栏的城市id
        teacherFilterStruct.resetCityId(mActivity);

    }

    /**
     * 删除历史记录中的一条数据
     *
     * @param id 需要删除的ID
     */
    private void deleteOneSearchCondition(int id) {
        // Removes by index, because remove receives an int. The cache is then rebuilt from the
        // whole list with each entry preceded by the separator, so entries A and B are saved as
        // separator, A, separator, B, and an empty list is saved as "".
        mRecentSearchConditionlist.remove(id);
        // 更新数据到数据库中
        String strToSave = "";
        for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
            strToSave += "____&&&____"
                    + JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(i));
        }

        DbHelper.addCache(mActivity, "RecentCondtionList", strToSave);
    }

    /**
     * 插入一条历史记录数据
     *
     * @param teacherFilterStruct 需要插入的数据
     */
    private void insertOneSearchCondition(TeacherFilterStruct teacherFilterStruct) {
        // A condition with an empty title is not stored, and the cache is left untouched.
        // Otherwise a JSON round trip makes candidate a separate copy, so later edits to the live
        // struct, such as the next page index, do not change the saved entry. If parsing throws, a
        // default struct is stored instead.
        String title = teacherFilterStruct.getTitle();
        String strToSave = "";
        if (title.equals("")) {
            return;
        } else {
            TeacherFilterStruct candidate = new TeacherFilterStruct();
            String currItem = JsonSerializationUtil.toJSON(teacherFilterStruct);
            try {
                candidate = JsonSerializationUtil.parseObject(currItem,
                        TeacherFilterStruct.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every entry whose JSON equals the current one is dropped. The i-- keeps the loop
            // from skipping the element that moves into the removed slot.
            for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
                String history = JsonSerializationUtil
                        .toJSON(mRecentSearchConditionlist.get(i));
                if (history.equals(currItem)) {
                    mRecentSearchConditionlist.remove(i);
                    i--;
                }
            }
            // The copy goes to the front, and the list is then trimmed from the end. With a
            // maximum of 5 and [A,B,C,D,E], inserting C gives [C,A,B,D,E]; inserting a new F gives
            // [F,A,B,C,D] once E is dropped.
            mRecentSearchConditionlist.add(0, candidate);
        }
        int maxQueryHistory = Define.CACHE_RECENT_CONDITION_MAX;
        while (mRecentSearchConditionlist.size() > maxQueryHistory) {
            mRecentSearchConditionlist
                    .remove(mRecentSearchConditionlist.size() - 1);
        }
        // Entries are written newest first, each preceded by the separator, which is the format
        // initRecentCondtions splits.
        for (int i = 0, count = 0; i < mRecentSearchConditionlist.size()
                && count < maxQueryHistory; i++, count++) {
            String currItem = JsonSerializationUtil
                    .toJSON(mRecentSearchConditionlist.get(i));
            Log.v(TAG, currItem);
            strToSave += "____&&&____" + currItem;
        }

        Log.d(TAG, "write" + strToSave);
        // 更新数据到数据库中
        DbHelper.addCache(mActivity, "RecentCondtionList", strToSave);
    }

    /**
     * 初始化从数据库中取出的历史数据记录
     */
    private void initRecentCondtions() {

        // Rebuilds the history list in stored order, which is newest first. Every saved string
        // begins with the separator, so split yields an empty first piece. A piece is kept only
        // when parsing returns a non-null object without throwing.
        String strSaved = DbHelper.getCache(mActivity, "RecentCondtionList");
        Log.d(TAG, "read:" + strSaved);
        if (strSaved != null && "" != strSaved) {
            String[] splitedStr = strSaved.split("____&&&____");
            for (int i = 0; i < splitedStr.length; i++) {
                String item = splitedStr[i];
                TeacherFilterStruct candidate = null;
                try {
                    candidate = JsonSerializationUtil.parseObject(item,
                            TeacherFilterStruct.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (candidate != null) {
                    mRecentSearchConditionlist.add(candidate);
                }

            }
        }

    }

    /*************************************************************************************
     * Area End
     *************************************************************************************/

    /*************************************************************************************
     * Area Data
     *************************************************************************************/
    private void getContent(LoadType type) {
        // Builds and sends one page request from the current struct. Init empties the visible list
        // at once, pull-down keeps the old rows until the reply arrives, and pull-up appends. Each
        // call also records the struct in the history, so even a load-more moves its condition to
        // the front.
        if (mData == null) {
            mData = new ArrayList<Map<String, Object>>();
        }
        if (LoadType.Init == type) {
            mData.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
            currPageIndex = 1;
        } else if (LoadType.PULL_TO_LOADMORE == type) {
            currPageIndex++;
        }
        // 重新设置分页
        teacherFilterStruct.currPageIndex = currPageIndex;
        // 重新设定地址栏的地址id
        teacherFilterStruct.resetCityId(mActivity);

        // 插入历史记录
        insertOneSearchCondition(teacherFilterStruct);
        // The query travels in the URL, made from toUrlString plus the base class's common
        // parameters; the POST body map is empty.
        String data = teacherFilterStruct.toUrlString();
        Log.i("Alex", "url111===" + data);
        String url = super.appendCommonUrlPara(data);
        Log.i("Alex", "url222===" + url);
        Log.i("ttt", url);

        String location = teacherFilterStruct.getLatitude() + "-"
                + teacherFilterStruct.getLongitude();

        // The callback reads the captured type to decide how to merge the reply. On success, the
        // raw JSON is also saved under "TeacherList".
        HttpUtil.sendPost(url, new HashMap<String, Object>()).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String response) {
                dismissProgress();
                mPullRefreshListView.onRefreshComplete();
                Log.i("Alex", "data===" + response);
                mRootView.findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                // For Init and pull-down the rows are cleared again when the reply arrives, so a
                // pull-down reply replaces page 1 instead of extending it.
                if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type)
                    mData.clear();
                showData(response, type);
                setLastUpdateTime();
                DbHelper.addCache(mActivity, "TeacherList", response);
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                // Pull-down and pull-up failures keep the current rows and show a dialog, and a
                // failed pull-up also rolls back the page number. A failed Init has no rows to
                // keep and shows the retry view instead; retry() reloads page 1.
                if (LoadType.PULL_TO_REFRESH == type)
                    showErrorTipDialog(R.string.error_network_problem);
                else if (LoadType.PULL_TO_LOADMORE == type) {
                    currPageIndex--;
                    showErrorTipDialog(R.string.error_network_problem);
                } else
                    showErrorWithRetry();
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Parses a reply with Gson, appends one map per teacher to mData, then scrolls, updates the
     * counts and decides whether pull-up stays on. A null reply, or one without a list, throws
     * inside the try and leaves count at 0 with mData unchanged. recordCount then falls back to 0,
     * which turns pull-up off and shows the no-more state.
     */
    @Override
    protected void showData(String data, LoadType type) {
        Gson gson = new Gson();
        TeacherAdapter teacher = gson.fromJson(data, TeacherAdapter.class);

        int count = 0;
        try {
            count = teacher.list.length;
            // A filter change swaps in a new list instead of clearing the old one. MyAdapter reads
            // the field, so the notify below shows the new list.
            if (isFilterTeacher) {
                isFilterTeacher = false;
                mData = new ArrayList<Map<String, Object>>();
            }
            for (int i = 0; i < count; i++) {

                String teachercode = Helper.checkStringNull(teacher.list[i].teacherCode);
                String successcount = Helper.checkStringNull(teacher.list[i].successCount);
                String recenttutor = Helper.checkStringNull(teacher.list[i].recentSuccessCount);
                String sexname = Helper.checkStringNull(teacher.list[i].sexName);
                String sexid = Helper.checkStringNull(teacher.list[i].sexId);
                String universityname = Helper.checkStringNull(teacher.list[i].universityName);
                String subjectname = Helper.checkStringNull(teacher.list[i].subjectName);
                String publictitle = Helper.checkStringNull(teacher.list[i].publicTitle);
                String fastblockname = Helper.checkStringNull(teacher.list[i].fastBlockName);
                String distance = Helper.checkStringNull(teacher.list[i].distance);
                String salary = Helper.checkStringNull(teacher.list[i].salary);
                String positionName = Helper.checkStringNull(teacher.list[i].positionName);

                // hasPhoto is used as sent: "1" picks urlOfPhoto, and any other value picks
                // urlOfDefaultPhoto.
                String hasPhoto = teacher.list[i].hasPhoto;
                String urlPhoto = "";
                if (hasPhoto.equals("1")) {
                    urlPhoto = teacher.list[i].urlOfPhoto;
                } else {
                    urlPhoto = teacher.list[i].urlOfDefaultPhoto;
                }

                // The tag array is stored as it is under "toolbar" and drawn by buildToolbar.
                ToolbarBean[] bean = teacher.list[i].listTag;


                Map<String, Object> map = new HashMap<String, Object>();
                map.put("teacherCode", teachercode);
                map.put("successCount", successcount);
                map.put("recentSuccessCount", recenttutor);
                map.put("sexId", sexid);
                map.put("sexName", sexname);
                map.put("universityName", universityname);
                map.put("subjectName", subjectname);
                map.put("publicTitle", publictitle);
                map.put("fastBlockName", fastblockname);
                map.put("distance", distance);
                map.put("salary", salary);
                map.put("positionName", positionName);
                map.put("hasPhoto", hasPhoto);
                map.put("urlPhoto", urlPhoto);
                map.put("toolbar", bean);

                mData.add(map);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After notifying, the list scrolls to the first row of this batch. With 20 rows already
        // shown and 10 new ones, size is 30 and the selection is 30 - 10 = 20; after Init or a
        // filter change it is 0.
        adapter.notifyDataSetChanged();
        int selection = mData.size();
        mActualListView.setSelection(selection - count);

        // A recordCount that is missing or cannot be parsed leaves 0, which is treated as an empty
        // result.
        int intRecordCount = 0;
        try {
            intRecordCount = Integer
                    .parseInt(teacher.recordCount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The "you are in" toast appears only on an initial load in distance order, and only if a
        // fix supplied an address.
        if (Define.LoadType.Init == type && Define.TeacherOrderBy.Distance.getCode() == teacherFilterStruct.orderBy) {
            showYourLocation();
        }
        showTotalCount(intRecordCount);
        if (null != mDelegate) {
            mDelegate.showTotalCount(intRecordCount);
        }
        // Pull-up stays on while the server total exceeds the loaded rows. With 45 records and 40
        // loaded it stays on; once 45 are loaded it is turned off and the no-more state is shown.
        // A total of 0 turns it off as well.
        if (intRecordCount > 0) {
            Log.i("Jordan", "total count is " + intRecordCount
                    + ",loaded count is " + selection);
            if (intRecordCount > selection)
                enablePullFromEnd();
            else {
                disablePullFromEnd();
                showNoMore();
            }
        } else {
            disablePullFromEnd();
            showNoMore();
        }
        // The click listener is set again on every reply. The clicked position minus one indexes
        // mData, and that row's teacherCode is passed to TeacherDetailsActivity.
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String teacherCode = (String) mData.get(position - 1).get("teacherCode");
                Intent intentDetail = new Intent(mActivity,
                        TeacherDetailsActivity.class);
                intentDetail.putExtra("teacherCode", teacherCode);
                startActivity(intentDetail);
            }
        });
    }

    /**
     * mYourLocation stays empty until updateWithNewLocation gets a fix with an address, so no
     * toast is shown before that.
     */
    private void showYourLocation() {
        if (!mYourLocation.equals("")) {
            ScreenUtils.showDefaultToast(String.format(mActivity.getResources()
                    .getString(R.string.youarein), mYourLocation));
        }

    }

    /**
     * Puts the total into the title through the base class's setCustomTitle, formatted with the
     * tutorteachercount string.
     */
    private void showTotalCount(int totalCount) {
        setCustomTitle(String.format(mActivity.getResources().getString(R.string.tutorteachercount), totalCount));
    }
    /*************************************************************************************
     * Area End
     *************************************************************************************/

    public class MyAdapter extends BaseAdapter {

        /**
         * MyAdapter draws the mData rows, keeping one ViewHolder per inflated row as the view's
         * tag. getItem and getItemId both return the position, so row data is read from mData
         * directly.
         */
        private LayoutInflater mInflater;

        private Context mContext;

        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when the list has no view to reuse. A reused view keeps its
            // old contents, so each field below must be set for every position.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.teacherlistitem, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.publicTitle = (TextView) convertView
                        .findViewById(R.id.publictitle);
                holder.teacherCode = (TextView) convertView
                        .findViewById(R.id.teachercode);
                holder.recentTutor = (TextView) convertView
                        .findViewById(R.id.recenttutor);
                holder.successCount = (TextView) convertView
                        .findViewById(R.id.successcount);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.sexName = (TextView) convertView.findViewById(R.id.sexname);
                holder.universityName = (TextView) convertView
                        .findViewById(R.id.universityname);
                holder.subjectName = (TextView) convertView
                        .findViewById(R.id.subjectname);
                holder.fastBlockName = (TextView) convertView
                        .findViewById(R.id.fastblockname);
                holder.salary = (TextView) convertView.findViewById(R.id.salary);
                holder.positionName = (TextView) convertView
                        .findViewById(R.id.positionname);
                holder.toolbar = (FlexboxLayout) convertView
                        .findViewById(R.id.toolbar);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String sexid = (String) mData.get(position).get("sexId");
            String urlphoto = (String) mData.get(position).get("urlPhoto");
            // With a URL, Picasso loads it into the reused ImageView. Without one, any Picasso
            // request still pending for that view is cancelled first, so an image meant for the
            // row it showed before cannot replace the placeholder from getTerminateImage.
            if (!urlphoto.equals("")) {
                Picasso.with(mContext).load(urlphoto).into(holder.photo);
            } else {
                int teacherImageId = getTerminateImage(sexid);
                Picasso.with(mContext).cancelRequest(holder.photo);
                holder.photo.setImageResource(teacherImageId);
            }
            holder.publicTitle.setText((String) mData.get(position).get(
                    "publicTitle"));
            holder.teacherCode.setText((String) mData.get(position).get(
                    "teacherCode"));
            String recentSuccessCount = (String) mData.get(position).get(
                    "recentSuccessCount");
            // An empty recentSuccessCount shows only the no-recent text. Otherwise the label is
            // shown with the count, prefixed by the space string resource.
            if (recentSuccessCount.equals("")) {
                holder.recentTutor.setVisibility(View.VISIBLE);
                holder.successCount.setVisibility(View.GONE);
                holder.count.setVisibility(View.GONE);
                holder.recentTutor.setText(R.string.recent_no_tutor);
            } else {
                holder.recentTutor.setVisibility(View.VISIBLE);
                holder.successCount.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);
                holder.recentTutor.setText(R.string.recenttutor);
                String countStr = String.format("%s%s", getResources().getString(R.string.space), recentSuccessCount);
                holder.successCount.setText(countStr);
            }
            holder.sexName.setText((String) mData.get(position).get("sexName"));
            // Only sex ids "1" and "2" set a color; for any other id the TextView keeps the color
            // left by whichever row last used it.
            if (sexid.equals("1")) {
                holder.sexName.setTextColor(mActivity.getResources().getColor(
                        R.color.list_item_male));
            } else if (sexid.equals("2")) {
                holder.sexName.setTextColor(mActivity.getResources().getColor(
                        R.color.list_item_female));
            }

            holder.universityName.setText((String) mData.get(position).get(
                    "universityName"));
            holder.subjectName
                    .setText((String) mData.get(position).get("subjectName"));

            String fastBlockName = (String) mData.get(position).get(
                    "fastBlockName");
            String distance = (String) mData.get(position).get("distance");
            // In distance order the location column shows the distance text instead of the block
            // name.
            fastBlockName = getLocation(fastBlockName, distance);
            holder.fastBlockName.setText(fastBlockName);
            holder.salary.setText((String) mData.get(position).get("salary"));
            holder.positionName.setText((String) mData.get(position).get(
                    "positionName"));

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // 200 dp are taken off the screen width. On a 1080-px screen at density 3 that leaves
            // 1080 − 600 = 480 px.
            holder.salary.setMaxWidth(screenWidth - getPixels(TypedValue.COMPLEX_UNIT_DIP, 200));
            holder.code = (String) mData.get(position).get("publicTitle");
            //展示标签
            ToolbarBean[] toolbars = (ToolbarBean[]) mData.get(position).get("toolbar");
            buildToolbar(holder.toolbar, toolbars);
            return convertView;
        }

        /**
         * Removes the previous row's tags first, then adds one 12sp TextView per tag. The margins
         * are given in raw pixels (20 left, 10 top, 5 bottom), and the FlexboxLayout wraps the
         * tags.
         */
        private void buildToolbar(FlexboxLayout toolbar, ToolbarBean[] beans) {
            toolbar.removeAllViews();
            for (int i = 0; i < beans.length; i++) {
                String tagName = beans[i].tagName;
                TextView tagView = new TextView(getContext());
                tagView.setGravity(Gravity.CENTER_HORIZONTAL);
                tagView.setText(tagName);
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                tagView.setBackground(getResources().getDrawable(R.drawable.shape_rectangle));
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(20, 10, 0, 5);
                tagView.setLayoutParams(lp);
                toolbar.addView(tagView);
            }
        }

        /**
         * Reads the current struct, so changing the order changes what every redrawn row shows.
         */
        private String getLocation(String fastBlockName, String distance) {
            if (Define.TeacherOrderBy.Distance.getCode() == teacherFilterStruct.orderBy) {
                return distance;
            } else {
                return fastBlockName;
            }
        }

        /**
         * Starts a background download of path into the image view; the path is passed as the task
         * parameter.
         */
        private void asyncloadImage(ImageView imageView, String path) {
            new AsyncImageTask(path, imageView).execute(new String[]{path});
        }

        /**
         * Downloads the image in the background to a file in a "cache" folder on external storage.
         * On the main thread it then decodes that file through MediaStore and sets it on the view.
         * A null Uri, a missing view or a failed decode leaves the view as it was.
         */
        private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

            private ImageView iv_header;

            /**
             * Only the view is kept; the path used is the one passed to execute.
             */
            public AsyncImageTask(String path, ImageView iv_header) {
                this.iv_header = iv_header;
            }

            /**
             * Any failure during the download yields null instead of reaching the main thread.
             */
            @Override
            protected Uri doInBackground(String... params) {
                try {
                    return getImageURI(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Uri result) {
                super.onPostExecute(result);
                Bitmap bitmap = null;
                if (iv_header != null && result != null) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(
                                mActivity.getContentResolver(), result);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        iv_header.setImageBitmap(bitmap);
                    }
                }
            }

            protected Uri getImageURI(String path) throws Exception {
                // The name keeps its leading slash: ".../img/a.jpg" gives "/a.jpg", which File
                // resolves to cache/a.jpg. URLs that end in the same last segment share one cache
                // file.
                String fileName = path.substring(path.lastIndexOf("/"));
                File cacheDir = new File(
                        Environment.getExternalStorageDirectory(), "cache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File cacheFile = new File(cacheDir, fileName);
                URL url = new URL(path);
                // 下载图片
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Connect timeout of 5000 ms. Only an HTTP 200 reply is saved; any other code
                // returns null.
                conn.setConnectTimeout(5000);
                // 默认为get
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // 从服务器获得一个输入流
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inStream = conn.getInputStream();
                    FileOutputStream fs = new FileOutputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((len = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, len);
                    }
                    inStream.close();
                    fs.close();
                    return Uri.fromFile(cacheFile);
                } else
                    return null;

            }
        }

    }

    /**
     * Holds one row's child views so that getView does not look them up again.
     */
    public final class ViewHolder {
        public ImageView photo;
        public TextView publicTitle;
        public TextView teacherCode;
        public TextView recentTutor;
        public TextView successCount;
        public TextView count;
        public TextView sexName;
        public TextView universityName;
        public TextView subjectName;
        public TextView fastBlockName;
        public TextView salary;
        public TextView positionName;
        public String code;
        public String urlPhoto;
        public Button viewBtn;
        public FlexboxLayout toolbar;
    }

    /**
     * Converts a size in the given unit to whole pixels using the system resources' display
     * metrics, truncating toward zero. For example, 200 dp at density 2.625 gives 525.
     */
    public int getPixels(int unit, float size) {
        Resources r = Resources.getSystem();
        float px = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        return (int) px;
    }

    /*************************************************************************************
     * Area2 百度地图
     *************************************************************************************/
    // 百度地图相关
    private String mStrLat = "";
    /**
     * Coordinates of the last fix, as decimal strings, copied into the struct by
     * updateWithNewLocation.
     */
    private String mStrLon = "";
    /**
     * Address text from the last fix that had one; shown by showYourLocation.
     */
    private String mYourLocation = "";

    /**
     * True from initBroadcast until onDestroy, which keeps the receiver registered at most once.
     */
    private boolean mReceiverRegistered;

    /**
     * Registers boradcastReceiver for this fragment's action once; it is unregistered in onDestroy.
     */
    private void initBroadcast() {
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(mLocationBroadcastName);
        mActivity.registerReceiver(boradcastReceiver, iFilter);
    }

    /**
     * Asks the application to locate and broadcast the result under this fragment's action. Each
     * call starts a new request, even when the receiver is already registered.
     */
    protected void startLocation() {
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    /**
     * Handles a LocationChangedEvent the same way as the broadcast receiver: it reads the fix
     * stored on MyApplication, then stops the location client.
     */
    public void onEvent(LocationChangedEvent event) {
        updateWithNewLocation(MyApplication.getInstance().mBDLocation);
        MyApplication.getInstance().mLocationClient.stop();
        Log.i("ttt", "LocationChangedEvent");
    }

    private BroadcastReceiver boradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to this fragment's own action, and reads the fix from MyApplication
            // rather than from the Intent.
            if (mLocationBroadcastName.equals(action)) {
                updateWithNewLocation(MyApplication.getInstance().mBDLocation);
                // 停止定位
                MyApplication.getInstance().mLocationClient.stop();
                Log.i("ttt", "LocationChangedEvent");
            }
        }
    };

    /**
     * 输出显示location位置信息
     */
    private void updateWithNewLocation(BDLocation location) {
        // A null fix shows an error and sends no request. Otherwise the coordinates are stored and
        // saved, distance order is forced and page 1 is loaded with them. The address is kept only
        // when getLocType returns 161; otherwise an empty address is saved.
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            mStrLat = String.valueOf(lat);
            mStrLon = String.valueOf(lon);
            String myLoc = "";
            if (location.getLocType() == 161) {
                myLoc = location.getAddrStr();
                mYourLocation = myLoc;
            }
            saveLocation(location, myLoc);
            location.getCity();

            // Distance order is set here as well, so a fix always produces a distance-ordered
            // query, even if the order changed while locating.
            teacherFilterStruct.orderBy = Define.TeacherOrderBy.Distance.getCode();
            teacherFilterStruct.setLatitude(mStrLat);
            teacherFilterStruct.setLongitude(mStrLon);
            getContent(LoadType.Init);
        } else {
            super.showCustomError(mActivity.getResources().getString(R.string.cannotgetlocation));

        }
    }

    /**
     * 保存位置信息
     */
    private void saveLocation(BDLocation location, String yourLocation) {
        // Keeps the last fix in the "SETTINGInfos" preferences under lastLon, lastLat and
        // yourLocation; yourLocation is empty when the fix had no address.
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // Each value is committed separately.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                "SETTINGInfos", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("lastLon", String.valueOf(lon))
                .commit();
        sharedPreferences.edit().putString("lastLat", String.valueOf(lat))
                .commit();
        sharedPreferences.edit().putString("yourLocation", yourLocation)
                .commit();
    }

    /*************************************************************************************
     * Area 2 End
     *************************************************************************************/

    /**
     * 创建检索历史弹出窗口
     *
     * @return PopupWindow,搜搜历史列表
     */
    public PopupWindow createSearchConditionHistoryWindow() {

        // Builds the recent-condition popup below the nearby view. It holds a list of saved
        // conditions, each selectable or deletable, plus an extended-property grid that
        // getFilterCondition fills later.
        View view = LayoutInflater.from(mActivity).inflate(
                R.layout.searchcondition_history_teacher, null);
        final PopupWindow pop = new PopupWindow(view,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pop.setContentView(view);
        pop.setFocusable(true);
        pop.setTouchable(true);
        // A background drawable is set so that outside touches can dismiss the popup. The
        // interceptor below also dismisses on ACTION_OUTSIDE, and returns false so the touch still
        // reaches other handlers.
        pop.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
        // 设置点击窗口外边窗口消失
        pop.setOutsideTouchable(true);
        pop.showAsDropDown(mRootView.findViewById(R.id.nearby), 0, 0);
        pop.setAnimationStyle(R.style.pop_anim);
        pop.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pop.dismiss();
                }
                return false;
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.historylist);
        // A new adapter is made for each popup. mAdapterHistory points at the latest one, which
        // updateHistoryWindow refreshes after a delete.
        mAdapterHistory = new AdapterPhone(mActivity);
        listView.setAdapter(mAdapterHistory);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen history object itself becomes the live struct. getContent then
                // re-inserts it: the entry with equal JSON, which is this same object, is removed,
                // and a fresh copy is put at the front.
                if (pop.isShowing()) {
                    TeacherFilterStruct tfs = mRecentSearchConditionlist
                            .get(position);
                    setTeacherFilterStruct(tfs);
                    initTeacherFilterStructByHisotry();
                    filterContainer.setVisibility(View.GONE);
                    getContent(Define.LoadType.Init);
                    pop.dismiss();
                }
            }
        });
        // The menu key closes the popup; returning false lets the list handle the key as well.
        listView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                }
                return false;
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();// 销毁弹出框
            }
        });
        // The grid is filled after the popup is already showing, once the extended-property reply
        // arrives.
        getFilterCondition(view, pop);
        return pop;
    }

    public TeacherFilterStruct getTeacherFilterStruct() {
        return teacherFilterStruct;
    }

    /**
     * Replaces the live query object. Callers must relabel the tabs themselves, as the history
     * click does with initTeacherFilterStructByHisotry.
     */
    public void setTeacherFilterStruct(
            TeacherFilterStruct teacherFilterStruct) {
        this.teacherFilterStruct = teacherFilterStruct;
    }

    /**
     * 通过接口获取扩展属性筛选项
     */
    private void getFilterCondition(final View view, final PopupWindow pop) {

        // Posts with InsertNoPreference set to true and, on success, fills the popup's grid.
        // Tapping an item stores its id and name in the struct, reloads (or locates first in
        // distance order) and closes the popup. A failed request leaves the grid without an
        // adapter.
        String url = super.appendCommonUrlPara(String.format(
                "%s/http/ExtendedProperty", "https://www.tutoring.example"));
        HashMap<String, Object> map = new HashMap<>();
        map.put("InsertNoPreference", true);
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String response) {

                final ExtendedPropertyInfo commonInfo = new Gson().fromJson(response, ExtendedPropertyInfo.class);
                ExtendedPropertyAdapter adapter = new ExtendedPropertyAdapter(mActivity);
                adapter.mList = commonInfo.list;
                mGridviewExtendedProperty = (GridView) view
                        .findViewById(R.id.GridViewExtendedProperty);
                mGridviewExtendedProperty.setAdapter(adapter);

                mGridviewExtendedProperty
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // The tapped position indexes commonInfo.list directly, which
                                // matches the adapter's rows because mList was set to that same
                                // array.
                                int propertyId = commonInfo.list[position].id;
                                String name = commonInfo.list[position].name;
                                teacherFilterStruct
                                        .setExtendedTechnologyProperty(String
                                                .valueOf(propertyId));
                                teacherFilterStruct
                                        .setExtendedTechnologyPropertyName(name);
                                showLoding();
                                // Distance order needs a fix first, the same choice mHandler makes
                                // after a filter message.
                                if (Define.TeacherOrderBy.Distance.getCode() == teacherFilterStruct.orderBy) {
                                    initBroadcast();
                                    startLocation();
                                } else {
                                    getContent(Define.LoadType.Init);
                                }
                                pop.dismiss();
                            }

                        });
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);

            }
        });
    }

    /**
     * AdapterPhone lists the recent conditions by title. Each row's delete control carries its
     * position and sends clicks to the fragment's onClick, which removes that entry.
     */
    public class AdapterPhone extends BaseAdapter {
        private LayoutInflater mInflater;

        public AdapterPhone(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mRecentSearchConditionlist.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CustomerPhoneViewHolder holder = null;
            if (convertView == null) {

                holder = new CustomerPhoneViewHolder();
                convertView = mInflater.inflate(
                        R.layout.searchcondition_history_teacher_item, null);

                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder.delete = (TextView) convertView
                        .findViewById(R.id.imageShare);
                convertView.setTag(holder);

            } else {

                holder = (CustomerPhoneViewHolder) convertView.getTag();

            }
            holder.itemname.setText(mRecentSearchConditionlist.get(position).getTitle());
            // The tag is set on every bind, because a reused row can stand for a different
            // position.
            holder.delete.setTag(position);
            holder.delete.setOnClickListener(TeacherListFragment.this);
            return convertView;
        }
    }

    public final class CustomerPhoneViewHolder {
        public TextView itemname;
        public TextView delete;
    }

    /**
     * Reached only from a history row's delete control, which exists only after
     * createSearchConditionHistoryWindow has set mAdapterHistory.
     */
    public void updateHistoryWindow() {
        mAdapterHistory.notifyDataSetChanged();
    }


    /**
     * Request code 10 matches the request made in initData. When permission is granted, the code
     * locates as initData would have. When it is denied, a tip is shown and page 1 is loaded
     * without a fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)//同意权限
            {
                initBroadcast();
                startLocation();
            } else {//未同意权限
                // After a denial, shouldShowRequestPermissionRationale returning false means the
                // system will not ask again, so the location_permission_tips text is shown instead
                // of the refusal text.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(mActivity, getString(R.string.location_permission_tips), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.refuse_location_permission_tips), Toast.LENGTH_SHORT).show();
                }
                // The struct still holds distance order here, so the query goes out without fresh
                // coordinates from this fragment.
                getContent(LoadType.Init);
            }
        }
    }

}
