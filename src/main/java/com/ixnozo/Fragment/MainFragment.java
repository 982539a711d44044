/*
 * Builds the home screen: a scrollable tab strip over a ViewPager whose tabs come from a
 * home-content POST request. onActivityCreated sets a flag and calls initData, which does one-time
 * setup only when the activity is created and the fragment is visible. If citySelected() is true,
 * setup loads content at once. Otherwise it either asks for fine-location permission through a
 * dialog or starts a location fix whose broadcast fills the GPS fields before loading. A
 * successful response is parsed by showData, which saves share settings and, when no city is
 * stored, the server-detected city into the "SETTINGInfos" preferences. showData then rebuilds the
 * tab list and the adapter.
 */
package com.ixnozo.Fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.baidu.location.BDLocation;
import com.ixnozo.Activity.CityListActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SearchActivity;
import com.ixnozo.Adapter.CommonFragmentAdapter;
import com.ixnozo.common.Define;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements  View.OnClickListener {

    /**
     * Replaced by a new instance on every successful parse; null until the first one, which is why
     * autoRefresh checks it.
     */
    private CommonFragmentAdapter commonFragmentAdapter;
    /**
     * Parallel to tabTitles: showData appends to both in the same order, so index i of each
     * describes the same tab.
     */
    private ArrayList<HashMap<String, Object>> tabItems;
    private List<String> tabTitles;
    private IndicatorViewPager indicatorViewPager;
    private ViewPager viewPager;
    /**
     * Also the prefix of the location broadcast action built in initData ("HomeFragment" +
     * "LocateReceiver").
     */
    private String TAG = "HomeFragment";
    private ScrollIndicatorView vpItems;
    /**
     * True when the stored cityId is missing or "0" at request time; saveCommonInfo then adopts
     * the server's auto-recognized city.
     */
    private boolean mNoCitySelected = false;
    private boolean mActivityCreate;
    /**
     * Set once so the view lookups, listeners and first load run only once; later initData calls
     * only check for a city change.
     */
    private boolean mIsInitData;
    /**
     * Empty until a location broadcast supplies them; sent as-is in every home request, so a load
     * without a fix sends empty strings.
     */
    private String mGpsCityName = "";
    private String mAddressString = "";
    /**
     * Tracks registration so initBroadcast never registers twice and onDestroy only unregisters a
     * registered receiver.
     */
    private boolean mReceiverRegistered;
    /**
     * Cleared at the start of showData and set only after the whole response has been turned into
     * tabs; onSuccess reads it to detect a parse failure.
     */
    private boolean mDataShown;
    /**
     * Forwards the refresh to the visible tab only when it is one of these three fragment types;
     * other tab types and an unloaded pager do nothing.
     */
    @Override
    public void autoRefresh() {
        if ((indicatorViewPager != null)&&(commonFragmentAdapter != null))
        {
            Fragment fg = commonFragmentAdapter.getCurrentFragment();
            if (fg instanceof HomeFragment)
            {
                ((HomeFragment)commonFragmentAdapter.getCurrentFragment()).autoRefresh();
            }
            else if (fg instanceof StudentFragmentItem)
            {
                ((StudentFragmentItem)commonFragmentAdapter.getCurrentFragment()).autoRefresh();
            }
            else if (fg instanceof TeacherListFragment)
            {
                ((TeacherListFragment)commonFragmentAdapter.getCurrentFragment()).autoRefresh();
            }
        }
    }

    @Override
    public View initView() {
        // Inflated with no parent, so the layout's root layout params are not applied against a
        // container here.
        View view = mLayoutInflater.inflate(R.layout.fragment_home, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData returns early until both this flag and mIsVisibleToUser are true, so the first
        // load waits for both conditions.
        mActivityCreate = true;
        initData();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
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
    protected void onPositiveButtonClicked(int requestCode) {
        // Request code 0 matches the location-permission dialog shown in initData; the permission
        // request uses code 9, which onRequestPermissionsResult handles.
        if (requestCode == 0) {
            PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},9);
        }
    }

    @Override
    protected void onNegativeButtonClicked(int requestCode) {
        // Declining loads content without a location, so the GPS fields stay empty and the
        // server's own city detection is used.
        getContent(Define.LoadType.Init);
    }

    @Override
    protected void initData() {
        super.initData();
        if (!mActivityCreate||!mIsVisibleToUser) return;
        if (!mIsInitData) {
            mIsInitData = true;
            // A fragment-specific action name, so this receiver reacts only to the location result
            // it started.
            mLocationBroadcastName = TAG + "LocateReceiver";
            vpItems = (ScrollIndicatorView) mRootView.findViewById(R.id.singleTab_scrollIndicatorView);
            viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
            // Selected tab text is green at size 15.6, unselected gray at 12; the bar below uses
            // the same green at height 4.
            vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(Color.rgb(0x54, 0xbb, 0x22), Color.GRAY).setSize(15.599999f,12));
            vpItems.setScrollBar(new ColorBar(getActivity(), Color.rgb(0x54, 0xbb, 0x22), 4));
            if (citySelected()) {
                getContent(Define.LoadType.Init);
            } else {
                if(!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The dialog's buttons continue the flow: positive requests the permission,
                    // negative loads without location.
                    super.showAlertDialog(getActivity(),(String)getResources().getText(R.string.requestlocatingcity),0);
                }
                else {
                    initBroadcast();
                    startLocation();
                }
            }
            // Content loads asynchronously, so these listeners and the stored city name are set up
            // before any response arrives.
            showCityName();
            initShareClick();
            initSearchClick();
            initSelcectCity();
        } else if (mCityChanged) {
            refreshData();
        }
    }

    /**
     * The progress shown here is dismissed by either the success or failure callback of
     * getContent. The pager jumps to the first tab immediately, before the new adapter replaces
     * the old one.
     */
    protected void refreshData() {
        Log.v(TAG, "city changed detected");
        initSelcectCity();
        showProgress(getResources().getString((R.string.city_change_tip)));
        getContent(Define.LoadType.Init);
        viewPager.setCurrentItem(0);
    }

    /**
     * Refreshes the displayed city name and rebinds the tap handler that opens the city list.
     */
    private void initSelcectCity() {
        showCityName();
        SharedPreferences readConfig = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        TextView rowCity = (TextView) mRootView.findViewById(R.id.currentCityName);
        rowCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSelectCity();
            }
        });
    }

    /**
     * CityListActivity may change the stored city; initData picks that up through mCityChanged.
     */
    protected void goSelectCity() {
        Intent intent = new Intent(mActivity, CityListActivity.class);
        startActivity(intent);
    }

    private void showCityName() {
        SharedPreferences readConfig = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        ((TextView) mRootView.findViewById(R.id.currentCityName)).setText(readConfig.getString("cityName",""));
    }

    protected void initShareClick() {
        TextView imageShare=(TextView)mRootView.findViewById(R.id.imageShare);
        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    protected void initSearchClick() {
        LinearLayout llSearchView=(LinearLayout)mRootView.findViewById(R.id.llSearchView);
        llSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(mActivity, SearchActivity.class);
                startActivity(searchIntent);
            }
        });
    }

    @Override
    public void retry() {
        getContent(Define.LoadType.Init);
    }

    private BroadcastReceiver boradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the action built in initData is acted on; other broadcasts are ignored.
            if (mLocationBroadcastName.equals(action)) {
                BDLocation mBDLocation = MyApplication.getInstance().mBDLocation;
                // The client is stopped after the first result, so one request yields one fix and
                // one content load.
                MyApplication.getInstance().mLocationClient.stop();
                if (mBDLocation != null) {
                    mGpsCityName = mBDLocation.getCity();
                    mAddressString = mBDLocation.getAddrStr();
                }
                // Content loads even when no location arrived, with whatever GPS values were last
                // stored.
                getContent(Define.LoadType.Init);
            }
        }
    };

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        // Registration is skipped when already registered, so calling this again after a
        // permission grant cannot add a second registration.
        filter.addAction(mLocationBroadcastName);
        if (!mReceiverRegistered) {
            mActivity.registerReceiver(boradcastReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    protected void startLocation() {
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9 is the fine-location request made from onPositiveButtonClicked.
        if (requestCode == 9) {
            // An empty result array means the request was interrupted; nothing loads in that case.
            if (grantResults == null || grantResults.length == 0) return;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initBroadcast();
                startLocation();
            } else {
                // The two toasts differ by whether the system would still show a rationale. In
                // both denial cases the page loads without location.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    Toast.makeText(mActivity,getString(R.string.location_permission_tips), Toast.LENGTH_SHORT).show();
                }else
                {
                    Toast.makeText(mActivity, getString(R.string.refuse_location_permission_tips), Toast.LENGTH_SHORT).show();
                }
                getContent(Define.LoadType.Init);
            }
        } else {
            // Forward other permission results to the child tabs
            List<Fragment> frs = getChildFragmentManager().getFragments();
            // Each non-null child receives the same arguments unchanged.
            if (frs != null) {
                for (Fragment f:frs) {
                    if (f == null) continue;
                    f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /**
     * The load type only changes how a failure is reported; success handling is the same for every
     * type.
     */
    private void getContent(final Define.LoadType type) {
        final String strUrl = String.format("%s/http/home","https://www.tutor-site.example");
        SharedPreferences readConfig = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        // A missing cityId defaults to "0", so both cases mark the city as unselected.
        mNoCitySelected = readConfig.getString("cityId", "0").equals("0") ? true : false;
        String url = super.appendCommonUrlPara(strUrl);
        HashMap<String,Object> homeparams  = new HashMap<>();
        homeparams.put("GPSCityName",mGpsCityName);
        homeparams.put("GpsAddressString",mAddressString);
        homeparams.put("ShowPageSize",5);
        homeparams.put("GetAllMediumType",1);
        homeparams.put("PopularSellerCount",10);
        Log.i("ttt", "getContent Main"+url);
        // The POST body carries the GPS city and address plus fixed sizing values.
        HttpUtil.sendPost(url,homeparams)
                .execute(new DataCallBack<String>(getContext(), String.class) {
                    @Override
                    public void onSuccess(String t) {
                        dismissProgress();
                        // showData may fail on malformed JSON; mDataShown then stays false and the
                        // retry view is shown instead of the content.
                        showData(t);
                        if (!mDataShown) {
                            showErrorWithRetry();
                            return;
                        }
                        hideIndicator();
                        mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
                        // Only responses that parsed fully are cached, stored raw under the
                        // "Search" key.
                        DbHelper.addCache(mActivity, "Search", t);
                        setLastUpdateTime();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        super.onFailure(errorMsg);
                        dismissProgress();
                        // Refresh and load-more failures show a dialog over existing content; any
                        // other type, such as Init, has no content yet and gets the full retry
                        // view.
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

    private void insertOneRecentCity(String autoRecognizedCity, String autoRecognizedCityName) {
        // Stored as "id,name", for example "12,Springfield" for cityId 12.
        String cityStr = String.format(""+"%s,%s",autoRecognizedCity,autoRecognizedCityName);
        DbHelper.addCache(mActivity, "RecentCityList", cityStr);
    }

    /**
     * getString throws JSONException when a key is missing, which aborts showData before any tab
     * is built. Each value is committed with its own editor. The share values are also copied into
     * the base-class fields share() uses.
     */
    private void saveCommonInfo(JSONObject t) throws JSONException {
        SharedPreferences editor;
        String autoRecognizedCity = t.getString("autoRecognizedCity");
        String autoRecognizedCityName = t.getString("autoRecognizedCityName");
        String registerUrl = t.getString("registerUrl");
        String shareContent = mShareContent = t.getString("shareContent");
        String shareLogoUrl = mShareLogoUrl = t.getString("shareLogoUrl");
        String shareTitle = mShareTitle = t.getString("shareTitle");
        String shareTargetUrl = mShareTargetUrl = t.getString("shareTargetUrl");
        String domain = t.getString("domain");
        SharedPreferences readConfig = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
        editor = readConfig;
        editor.edit().putString("registerUrl", registerUrl).commit();
        editor.edit().putString("shareContent", shareContent).commit();
        editor.edit().putString("shareLogo", shareLogoUrl).commit();
        editor.edit().putString("shareTitle", shareTitle).commit();
        editor.edit().putString("shareTargetUrl", shareTargetUrl).commit();
        editor.edit().putString("domain", domain).commit();
        // Runs only when no city was stored at request time. The auto city becomes the current
        // city, is added to the recent list, and the flag is cleared so the same fetch is not
        // applied twice.
        if (mNoCitySelected) {
            editor.edit().putString("cityId", autoRecognizedCity).commit();
            editor.edit().putString("cityName", autoRecognizedCityName).commit();
            insertOneRecentCity(autoRecognizedCity, autoRecognizedCityName);
            mNoCitySelected = false;
        }
    }

    /**
     * Tab order is fixed: Home (type 1), nav items (7), all teachers (6), subjects (2),
     * universities (3), nearby (4). For example, 2 usable nav items, 3 subjects and 1 university
     * give 1+2+1+3+1+1 = 9 tabs.
     */
    private void showData(String str) {

        mDataShown = false;
        tabItems =  new ArrayList<>();
        tabTitles = new ArrayList<String>();
        try {
            JSONObject t = new JSONObject(str);
            saveCommonInfo(t);
            HashMap<String, Object> mapHome = new HashMap<String, Object>();
            mapHome.put("ItemCode", "-1");
            mapHome.put("ItemText", mActivity.getResources().getString(R.string.tab_main_home));
            mapHome.put("ItemType", 1);
            tabItems.add(mapHome);
            tabTitles.add(mActivity.getResources().getString(R.string.tab_main_home));
            // A missing listNavItem key throws JSONException, caught below, leaving mDataShown
            // false.
            JSONArray listNavItem = (JSONArray) t.get("listNavItem");

            for (int i = 0; i < listNavItem.length(); i++) {
                JSONObject tempJson = (JSONObject) listNavItem.opt(i);
                String tabName = tempJson.getString("name");
                boolean needLogin = tempJson.getBoolean("needLogin");
                JSONArray list = tempJson.getJSONArray("list");
                String paraValue = "";
                // the last entry's paraValue wins
                for (int j = 0; j < list.length(); j++) {
                    JSONObject tempJson1 = (JSONObject) list.opt(j);
                    paraValue = tempJson1.getString("paraValue");
                }
                // A nav entry is dropped when its list is empty or its last paraValue is empty, so
                // it contributes no tab.
                if (!paraValue.isEmpty()) {
                    HashMap<String, Object> mapHost = new HashMap<String, Object>();
                    mapHost.put("ItemCode", paraValue);
                    mapHost.put("ItemText", tabName);
                    mapHost.put("ItemType", 7);
                    mapHost.put("needLogin", needLogin);
                    tabItems.add(mapHost);
                    tabTitles.add(tabName);
                }
            }
            HashMap<String, Object> mapTeacher = new HashMap<String, Object>();
            mapTeacher.put("ItemCode", "0");
            mapTeacher.put("ItemText", mActivity.getResources().getString(R.string.all_teacher));
            mapTeacher.put("ItemType", 6);
            tabItems.add(mapTeacher);
            tabTitles.add(mActivity.getResources().getString(R.string.all_teacher));
            //Host Subject
            JSONArray listHostSubject = (JSONArray) t.get("listHostSubject");
            for (int i = 0; i < listHostSubject.length(); i++) {
                JSONObject tempJson = (JSONObject) listHostSubject.opt(i);
                String subjectId = tempJson.getString("subjectId");
                String subjectName = tempJson.getString("subjectName");
                HashMap<String, Object> mapHost = new HashMap<String, Object>();
                mapHost.put("ItemCode", subjectId);
                mapHost.put("ItemText", subjectName);
                mapHost.put("ItemType", 2);
                tabItems.add(mapHost);
                tabTitles.add(subjectName);
            }

            JSONArray listHostUniversity = (JSONArray) t.get("listHostUniversity");
            for (int i = 0; i < listHostUniversity.length(); i++) {
                JSONObject tempJson = (JSONObject) listHostUniversity.opt(i);
                String universityId = tempJson.getString("universityId");
                String universityName = tempJson.getString("universityName");
                HashMap<String, Object> mapUniversity = new HashMap<String, Object>();
                mapUniversity.put("ItemCode", universityId);
                mapUniversity.put("ItemText", universityName);
                mapUniversity.put("ItemType", 3);
                tabItems.add(mapUniversity);
                tabTitles.add(universityName);
            }
            HashMap<String, Object> mapNearBy = new HashMap<String, Object>();
            mapNearBy.put("ItemCode", "-2");
            mapNearBy.put("ItemText", mActivity.getResources().getString(R.string.nearbyteacher));
            mapNearBy.put("ItemType", 4);
            tabItems.add(mapNearBy);
            tabTitles.add(mActivity.getResources().getString(R.string.nearbyteacher));
            // A fresh indicator and adapter are built on every successful load, replacing the
            // previous tab set entirely.
            indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
            commonFragmentAdapter = new CommonFragmentAdapter(getChildFragmentManager());
            // The raw response is handed to the adapter before the tab list, so pages created by
            // updateFragmentPage can read it.
            commonFragmentAdapter.setHomeData(str);
            indicatorViewPager.setAdapter(commonFragmentAdapter);
            commonFragmentAdapter.updateFragmentPage(tabItems);
            // Called again because saveCommonInfo may have just stored an auto-recognized city
            // name.
            showCityName();
            mDataShown = true;
        } catch (JSONException e) {
            // Only logged; the unset mDataShown is what tells onSuccess to show the retry view.
            e.printStackTrace();
        }
    }

}
