/*
 * Shows a student list split into tabs, one per navigation item returned by the server. Once the
 * host activity exists and the fragment is visible, initData posts a list request, and showData
 * turns the reply into tab maps and hands the raw reply to StudentFragmentAdapter to build the
 * pages. The chosen tab index is saved to preferences in onStop and restored after each load.
 * Teachers and users who are not logged in get a right-side drawer whose "show only mine" checkbox
 * is stored under "showonlymy" and sent with the next request. Share text and links come from the
 * last reply.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.Adapter.StudentFragmentAdapter;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.event.StudentListRefreshEvent;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentFragment extends BaseFragment {

    /**
     * Also used to form the location broadcast name in initData.
     */
    private String TAG = "HomeFragment";
    private IndicatorViewPager indicatorViewPager;
    private ScrollIndicatorView vpItems;
    private ViewPager viewPager;
    private StudentFragmentAdapter studentFragmentAdapter;
    private ArrayList<HashMap<String, Object>> tabItems;
    /**
     * Loaded from the "showonlymy" preference in initCondition and sent as showonlymy=1 or 0.
     */
    private boolean mShowOnlyMy = false;                        //只显示我的，仅对老师有效
    private String latlonStr = null;                            //导师所在经纬度
    private int mRadius = 0;                                    //可授课范围
    /**
     * Cleared just before the code calls setChecked, so the checkbox listener skips its user-click
     * handling once; the listener sets it back to true on every call.
     */
    private boolean mManualCheckOnlyShowMy = true;              //手工点击了只显示我的复选框
    private boolean mCanOnlyShowMy = false;                     //可以显示我的
    private String mSubjectFilledDesc = "";                     //不能只显示我的时的提示

    /**
     * Set in showData: the tab count and the two record counts from the reply.
     */
    int currItemCount = 0;
    int totalCount = 0;
    int newRecordCount = 0;

    /**
     * Set in onActivityCreated; initData needs this flag and mIsVisibleToUser to both be true.
     */
    private boolean mActivityCreate;
    /**
     * Keeps the first-time setup in initData from running more than once.
     */
    private boolean mIsInitData;
    private DrawerLayout drawerLayout;
    private List<Map<String, Object>> mData;                    //本地数据

    @Override
    public void autoRefresh() { //自动刷新当前页
        // The adapter is null until the first successful load, so nothing is refreshed before
        // that.
        if (studentFragmentAdapter == null) return;
        // Assumes every page the adapter returns is a StudentFragmentItem.
        StudentFragmentItem studentFragmentItem = (StudentFragmentItem) studentFragmentAdapter.getCurrentFragment();
        studentFragmentItem.autoRefresh();
    }

    @Override
    public View initView() {
        View view = mLayoutInflater.inflate(R.layout.fragment_student_list, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag must be set before initData, or the first setup would be skipped even when
        // visible.
        mActivityCreate = true;
        initData();
        initShareClick();
    }

    @Override
    protected void initData() {
        super.initData();
        // On the first qualifying call this builds the views and loads data; later calls only
        // reload when mCityChanged is set.
        if (mActivityCreate && mIsVisibleToUser) {
            if (!mIsInitData) {
                mIsInitData = true;
                // Created here because getContent clears it for Init loads.
                mData = new ArrayList<>();
                initCondition();
                // Evaluates to "HomeFragmentLocateReceiver" and is passed to startLocate in
                // startLocation.
                mLocationBroadcastName = TAG + "LocateReceiver";
                vpItems = (ScrollIndicatorView) mRootView.findViewById(R.id.singleTab_scrollIndicatorView);
                viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
                // Selected tab text is green at size 15.6, the others gray at 12; the slide bar
                // below is green and 4 units thick.
                vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(0xff54bb22, Color.GRAY).setSize(15.599999f, 12));
                vpItems.setScrollBar(new ColorBar(mActivity, 0xff54bb22, 4));

                getContent(Define.LoadType.Init);
                mActivity.onEvent(new StudentListRefreshEvent(1));
                initDrawer();
            } else {
                if (mCityChanged) {
                    refreshData();
                }
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // viewPager stays null until initData has run, so nothing is saved before then; commit
        // writes synchronously.
        if (null != viewPager) {
            int currentItem = viewPager.getCurrentItem();
            mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).edit().putInt("tabItemIndex", currentItem).commit();
        }
    }

    protected void SetTabtemIndex() {
        SharedPreferences shared = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        int currItem = shared.getInt("tabItemIndex", 0);
        // Index 0 is the pager's default, so only a positive index inside the current tab count is
        // applied; a saved 3 with only 2 tabs is ignored.
        if (currItem > 0 && null != tabItems && currItem < tabItems.size()) {
            viewPager.setCurrentItem(currItem);
        }
    }

    protected void refreshData() {
        // Reloads from page 1, moves the pager back to the first tab, and re-reads the preference
        // and drawer setup after a city change.
        showProgress(getResources().getString(R.string.city_change_tip));
        Log.v(TAG, "city changed detected");
        getContent(Define.LoadType.Init);
        viewPager.setCurrentItem(0);
        initCondition();
        initDrawer();
    }

    private void initCondition() {
        mShowOnlyMy = Share.getBooleanByKey(mActivity, "showonlymy");
    }

    @Override
    public void retry() {
        getContent(Define.LoadType.Init);
    }

    /**
     * 开始定位
     */
    protected void startLocation() {
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    private void getContent(Define.LoadType type) {

        // An Init load starts from an empty local list.
        if (Define.LoadType.Init == type) {
            mData.clear();
        }
        SharedPreferences shared = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        // The stored lower bound defaults to "0", and load-more always sends "0".
        String minStudentId = shared.getString("minStudentId", "0");
        if (Define.LoadType.PULL_TO_LOADMORE == type) {
            minStudentId = "0";
        }
        int currPageIndex = 1;
        // Refresh and Init reset the shared page counter to 1, and load-more reads it back; any
        // other load type requests page 1.
        if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
            currPageIndex = 1;
            this.currPageIndex = currPageIndex;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
            currPageIndex = this.currPageIndex;
        }

        Bundle bundle = mActivity.getIntent().getExtras();
        if (bundle != null) {
            bundle.getString("subjectId");
            bundle.getString("districtId");
        }
        // Example: page 1, minId "0" and only-mine off give
        // .../http/studentlist?orderby=3&page=1&minId=0&showonlymy=0 before the common parameters
        // are appended.
        String url = String.format("%s/http/studentlist?orderby=%d&page=%d&minId=%s&showonlymy=%s", "https://www.tutorsite.example", 3, currPageIndex, minStudentId, mShowOnlyMy ? "1" : "0");
        url = super.appendCommonUrlPara(url);
        // Both flags go in the POST body.
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("InsertFeed", true);
        obj.put("GetNearbyFromApp", true);

        HttpUtil.sendPost(url, obj).execute(new DataCallBack<String>(getContext(), String.class) {

            @Override
            public void onSuccess(String responseEntity) {
                // Shows the list wrappers before building tabs, then caches the raw reply under
                // "Student" and records the update time.
                dismissProgress();
                mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
                hideIndicator();
                showData(responseEntity);
                DbHelper.addCache(mActivity, "Student", responseEntity);
                setLastUpdateTime();
            }

            @Override
            public void onFailure(String errorMsg) {
                dismissProgress();
                super.onFailure(errorMsg);
                // Pull-to-refresh and load-more failures show a dialog; Init and other types show
                // the retry view, whose retry reloads with Init.
                if (Define.LoadType.PULL_TO_REFRESH == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else {
                    showErrorWithRetry();
                }
            }
        });
    }

    /**
     * 展示数据
     *
     * @param responseData
     */
    private void showData(String responseData) {
        // Rebuilt from scratch on every reply. A missing key throws JSONException and skips
        // everything after it, including the adapter and share fields.
        tabItems = new ArrayList<HashMap<String, Object>>();
        try {
            JSONObject resultJson = new JSONObject(responseData);
            JSONObject tearcherDataStatus = (JSONObject) resultJson.get("teacherDataStatus");
            latlonStr = tearcherDataStatus.getString("latlon");
            mRadius = tearcherDataStatus.getInt("radius");

            JSONArray navView = (JSONArray) resultJson.get("listNavItem");
            for (int i = 0; i < navView.length(); i++) {
                JSONObject cityObj = (JSONObject) navView.opt(i);
                String name = cityObj.getString("name");
                String query = cityObj.getString("query");
                boolean needLogin = cityObj.getBoolean("needLogin");
                boolean isWebView = cityObj.getBoolean("isWebView");
                String urlNearbyStudent = cityObj.getString("urlNearbyStudent");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("name", name);
                map.put("query", query);
                map.put("needLogin", needLogin);
                // Stored under "isWebview" (lowercase v), so readers of tabItems must use that
                // key.
                map.put("isWebview", isWebView);
                map.put("urlNearbyStudent", urlNearbyStudent);
                tabItems.add(map);
            }

            // A new adapter and indicator pager are created on each load and given both the raw
            // reply and the tab list.
            studentFragmentAdapter = new StudentFragmentAdapter(getChildFragmentManager());
            studentFragmentAdapter.setHomeData(responseData);
            indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
            indicatorViewPager.setAdapter(studentFragmentAdapter);
            studentFragmentAdapter.updateFragmentPage(tabItems);

            // Runs after tabItems is filled, because the saved index is checked against its size.
            SetTabtemIndex();
            resetCheckbox(tearcherDataStatus);

            // The counts arrive as strings and are parsed to int.
            totalCount = Integer.parseInt(resultJson.getString("recordCount"));
            newRecordCount = Integer.parseInt(resultJson.getString("newRecordCount"));
            currItemCount = navView.length();
            mShareTitle = resultJson.getString("shareTitle");
            mShareContent = resultJson.getString("shareContent");
            mShareTargetUrl = resultJson.getString("shareTargetUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDrawer() {
        ImageView title = (ImageView) mRootView.findViewById(R.id.iv_menu);
        // Only a logged-in user's stored "usertype", parsed as an int, can turn the drawer off.
        boolean controlDraw = true; //非登录用户默认老师
        boolean logined = Share.getBooleanByKey(mActivity, "logined");
        if (logined) {
            String userType = Share.getStringByKey(mActivity, "usertype");
            controlDraw = MyApplication.getInstance().isTeacher(Integer.parseInt(userType));
        }

        if (controlDraw) {
            title.setVisibility(View.VISIBLE);
            drawerLayout = (DrawerLayout) mRootView.findViewById(R.id.drawer_layout);
            Button btn_setttingradius = (Button) mRootView.findViewById(R.id.btn_setttingradius);
            Button modifyresume = (Button) mRootView.findViewById(R.id.btn_modifyresume);
            // Opens or closes the right drawer, depending on its current state.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
            });


            btn_setttingradius.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            modifyresume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login is checked at click time, not when the button is bound.
                    boolean logined = Share.getBooleanByKey(mActivity, "logined");
                    if (!logined) {
                        showTipDialog(mActivity, getResources().getString(R.string.pleaselogin));
                    } else {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getModifyResumeUrl(mActivity));
                        startActivity(intent);
                    }

                }
            });


            final CheckBox cb = (CheckBox) mRootView.findViewById(R.id.cb_radioButtonOnlyMe);
            // This handling runs only for user clicks. Not logged in shows a login tip and flips
            // the box back. If only-mine is allowed, the choice is saved, the list reloads from
            // page 1 and the drawer closes. Otherwise a check is undone and mSubjectFilledDesc is
            // shown.
            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (true == mManualCheckOnlyShowMy) {
                        if (!Share.getBooleanByKey(mActivity, "logined")) {
                            showTipDialog(mActivity, getResources().getString(R.string.pleaselogin));
                            cb.setChecked(!isChecked);
                        } else {
                            if (mCanOnlyShowMy) {
                                mShowOnlyMy = isChecked;
                                Share.saveBooleanByKey(mActivity, "showonlymy", isChecked);
                                getContent(Define.LoadType.Init);
                                drawerLayout.closeDrawer(Gravity.RIGHT);
                            } else {
                                if (true == isChecked) {
                                    cb.setChecked(!isChecked);
                                }

                                showTipDialog(mActivity, mSubjectFilledDesc);
                            }
                        }
                    }

                    // Re-armed after every change, so the next change counts as a user click.
                    mManualCheckOnlyShowMy = true;
                }
            });
        } else {
            title.setVisibility(View.GONE);
        }


    }


    /**
     * Shows the only-mine area and the resume button to teachers and users who are not logged in.
     * It then syncs the checkbox with the server's subjectFilled flag and the stored preference.
     */
    private void resetCheckbox(JSONObject teacherDataStatus) {
        final CheckBox cb = (CheckBox) mRootView.findViewById(R.id.cb_radioButtonOnlyMe);
        ViewGroup layout = (ViewGroup) mRootView.findViewById(R.id.onlyshowmywrapper);
        Button btn_setttingradius = (Button) mRootView.findViewById(R.id.btn_setttingradius);
        Button modifyresume = (Button) mRootView.findViewById(R.id.btn_modifyresume);
        boolean logined = Share.getBooleanByKey(mActivity, "logined");
        boolean showlayout = true;
        if (logined) {
            String userType = Share.getStringByKey(mActivity, "usertype");
            showlayout = MyApplication.getInstance().isTeacher(Integer.parseInt(userType));
        } else {
            showlayout = true;
        }
        if (showlayout) {
            layout.setVisibility(View.VISIBLE);
            modifyresume.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
            modifyresume.setVisibility(View.GONE);
        }

        boolean subjectfill = false;
        // If either key is missing, subjectfill stays false, which turns off only-mine, and
        // mSubjectFilledDesc keeps its previous text.
        try {
            subjectfill = teacherDataStatus.getBoolean("subjectFilled");
            mSubjectFilledDesc = teacherDataStatus.getString("subjectFilledDesc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCanOnlyShowMy = subjectfill;

        // Not filled clears a checked box; filled checks the box when the preference is on. Both
        // changes first clear the manual flag, so the listener neither saves nor reloads.
        if (!subjectfill) {
            if (cb.isChecked()) {
                mManualCheckOnlyShowMy = false;
                cb.setChecked(false);
            }
        } else {
            if (Share.getBooleanByKey(mActivity, "showonlymy") && !cb.isChecked()) {
                mManualCheckOnlyShowMy = false;
                cb.setChecked(true);
            }
        }
    }

    protected void initShareClick() {
        // Binds the share button, which uses the getters below for its title, text and link.
        TextView tvShare = (TextView) mRootView.findViewById(R.id.imageShare);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    @Override
    protected String getShareTitle() {
        // Returns the title from the last reply, which stays empty if the reply gave none.
        return mShareTitle.equals("") ? "" : mShareTitle;
    }

    public String getShareContent() {
        // An empty value falls back to the site address.
        return mShareContent.equals("") ? "https://www.tutorsite.example" : mShareContent;
    }

    @Override
    protected String getShareTargetUrl() {
        // An empty value falls back to the site address.
        return mShareTargetUrl.equals("") ? "https://www.tutorsite.example" : mShareTargetUrl;
    }


    public void modifyToolbar() {

    }

}
