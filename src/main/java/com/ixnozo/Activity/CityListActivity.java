/*
 * Lets the user pick a city from a server-supplied list, then saves the choice in the
 * "SETTINGInfos" preferences and finishes with RESULT_OK. onCreate loads the saved city, restores
 * recent cities from the DbHelper cache and posts to the city list endpoint. showData turns the
 * reply into mAllCityList, whose first four rows are placeholders that ListAdapter draws as the
 * search row, located city, recent cities and hot cities, followed by letter-grouped cities. Once
 * the list is shown, location permission is requested or location is started, and the broadcast on
 * mLocationBroadcastName triggers a second post that refreshes the auto-recognized city in row 1.
 * Every pick path runs selectCity and then closeSelf, which records recent cities and flags the
 * change on MyApplication.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDLocation;
import com.ixnozo.common.Define;
import com.ixnozo.common.StringUtil;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.NetWorkUtils;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.CitiesLayout;
import com.ixnozo.widget.ExpandableEditText;
import com.ixnozo.widget.ListViewNested;
import com.ixnozo.widget.MyGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends FragmentActivityBase{

	/**
	 * Also the prefix of the location broadcast action built in onCreate, so the receiver reacts
	 * only to the action made for this screen.
	 */
	private String TAG = "CityListActivity";
	/**
	 * Shared by all getView calls for row 1 and reassigned each time that row is drawn.
	 */
	ListAdapter.TopViewHolder topViewHolder;
	private String lngCityName = "...";
	ListAdapter.HotCityViewHolder cityViewHolder;
	/**
	 * Rebuilt by each ListAdapter constructor; besides letters it holds the keys "*", "0" and "#"
	 * mapped to rows 1 to 3, so the side index can jump to the located, recent and hot rows.
	 */
	private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置  
	private BaseAdapter adapter;
	private HotCityAdapter hotCityAdapter;
	private SearchCityAdapter searchCityAdapter;
	private ListViewNested personList; //显示所有城市列表
	private ListViewNested searchList; //搜索列表
	private TextView tvSearch;
	private ExpandableEditText eetSearch;

	private TextView overlay; // 对话框首字母textview  
	private MyLetterListView letterListView; // A-Z listview  
	/**
	 * Indexed by list row, not by letter: only rows where a letter group starts, plus rows 1 to 3,
	 * are filled and the rest stay null.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母  
	private Handler handler;
	/**
	 * A Runnable posted on the main-thread handler, not a separate thread.
	 */
	private OverlayThread overlayThread; // 隐藏首字母对话框  
	/** 所有数据 */
	private ArrayList<City> mAllCityList, mHotCitylist,mSearchCitylist,mRecentCitylist;

	/**
	 * Id saved before this screen opened; cityChanged compares each pick against it.
	 */
	private String m_OldCityId;
	private String m_OldCityName="";
	/**
	 * Set by showData and again by the GPS reply; row 1 shows the matching name and autoClose
	 * saves this city.
	 */
	private String m_AutoRecognizedCityId="";
	private String m_AutoRecognizedCityName="";
	private String m_AutoRecognizedSiteName="";
	private String m_AutoRecognizedRegisterUrl="";
	private String m_Selected;

	/**
	 * Filled from the list reply and written to preferences by the four-argument selectCity.
	 */
	private String m_ShareContent = "";
	private String m_ShareLogo = "";
	private String m_ShareTitle = "";
	private String m_DefaultDomain = "";
	private String m_ShareTargetUrl = "";

	/**
	 * Filled by the location receiver and sent to the server as GPSCityName.
	 */
	private String mGpsCityName = "";
	private String mAddressString ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, hence this order.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_city_list);

		// mLocationBroadcastName comes from the base class; it must be set before initBroadcast
		// registers for it and startLocation passes it on.
		mLocationBroadcastName=TAG+"LocateReceiver";

		// Sets the title and m_OldCityId, which cityChanged needs before any pick can reach
		// closeSelf.
		loadSetting();

		personList = (ListViewNested) findViewById(R.id.citylist);
		searchList = (ListViewNested) findViewById(R.id.lvn_city);

		tvSearch = (TextView) findViewById(R.id.tv_search);
		eetSearch = (ExpandableEditText) findViewById(R.id.et_search);

		// The lists exist before initRecentCityList and the async list reply fill them.
		mAllCityList = new ArrayList<City>();
		mHotCitylist = new ArrayList<City>();
		mSearchCitylist = new ArrayList<City>();
		mRecentCitylist = new ArrayList<City>();

		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		// Created on the main thread, so the overlay hide task posted to it runs on the UI thread.
		handler = new Handler();
		overlayThread = new OverlayThread();

		tvSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchCity();
			}
		});

		// Clearing the field, or leaving only spaces, swaps the search panel back for the full
		// list; typing alone does not search, that needs the search button.
		eetSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchCity = eetSearch.getText().toString();
				if(searchCity==null || "".equals(searchCity.trim())){
					findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
					findViewById(R.id.rl_list).setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The overlay window must exist before any letter touch and is removed again in onDestroy.
		initOverlay();

		// Recent cities must be loaded before the adapter draws row 2, which reads
		// mRecentCitylist.
		initRecentCityList();
		getContent();//填充城市列表


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 22 is the request code passed in showData.
		if (requestCode == 22) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Registering first means the location reply broadcast cannot arrive before a
				// receiver is listening.
				initBroadcast();
				startLocation();
			} else {
				//如果用户选择了不再提醒，就提醒打开APP的设置界面设置权限
				if (!ActivityCompat.shouldShowRequestPermissionRationale(CityListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					showTip(getString(R.string.location_permission_tips));
				} else {
					showTip(getString(R.string.refuse_location_permission_tips));
				}
			}
		}
	}

	/**
	 * Trims the keyword; an empty keyword or no network shows a tip and sends nothing.
	 */
	private void searchCity() {
		String searchCity = eetSearch.getText().toString().trim();
		if(StringUtil.isEmpty(searchCity)){
			showTip("请输入搜索关键字");
			return;
		}

		if (!NetWorkUtils.isNetConnected(this)) {
			showTip("网络无连接，请检查");
			return;
		}


		String api = "http/citylist";
		String url = String.format("%s/%s", "https://www.tutorsite.example", api);
		url = appendCommonUrlPara(url);

		// The "autocomplete" command with CityName asks the same endpoint for matching cities
		// only.
		HashMap<String, Object> find = new HashMap<>();
		find.put("command", "autocomplete");
		find.put("CityName",searchCity);
		HttpUtil.sendPost(url,find).execute(new DataCallBack<String>(this,String.class) {
			@Override
			public void onSuccess(final String str) {

				// Old results are cleared before parsing, so a reply that fails to parse leaves
				// the search panel empty.
				mSearchCitylist.clear();
				if (searchCityAdapter != null) searchCityAdapter.notifyDataSetChanged();
				try {
					JSONObject ojb = new JSONObject(str);
					JSONArray rows = (JSONArray) ojb.get("list");

					// With no results the tip is shown and the full list stays visible. Results of
					// an earlier search are cleared from their panel.
					if (rows.length() == 0) {
						showTip("无搜索结果");
					}else {
						findViewById(R.id.citywrapper).setVisibility(View.GONE);
						findViewById(R.id.rl_list).setVisibility(View.VISIBLE);
						City tempCity = new City("","","-","","","");

						for (int i = 0; i < rows.length(); i++) {
							JSONObject obj = (JSONObject) rows.opt(i);
							// A missing key throws JSONException, which ends the loop; the catch
							// only logs it, so the new adapter is not installed.
							String cityId = obj.getString("cityId");//Id
							String cityName = obj.getString("cityName");//名称
							String siteName = obj.getString("siteName");
							String registerUrl = obj.getString("registerUrl");//注册地址
							String pinyiFirstLetter = obj.getString("firstLetter");// Letter
							String isHot = obj.getString("isHot");

							City c = new City(cityId,cityName,pinyiFirstLetter,siteName,registerUrl,isHot);
							mSearchCitylist.add(c);
						}

						// A fresh adapter is set for each search; its click listener maps the row
						// position straight into mSearchCitylist.
						searchCityAdapter = new SearchCityAdapter(CityListActivity.this);
						searchList.setAdapter(searchCityAdapter);
						searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override public void onItemClick(AdapterView<?> arg0, View view,
								int position, long id) {
								City c = mSearchCitylist.get(position);
								// The two-argument selectCity writes only cityId and cityName, so
								// the other saved keys keep their earlier values.
								selectCity(c.id,c.name);
								closeSelf(c.id,c.name);
							}
						});

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				super.onFailure(errorMessage);
				// retry() reloads the full list through getContent, not the search.
				showErrorWithRetry();
			}
		});
	}

	private boolean mReceiverRegistered;

	private void initBroadcast(){
		// Both the permission result and showData call this, and onDestroy unregisters only when
		// the flag is set, so the receiver is registered at most once.
		if (mReceiverRegistered) return;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mLocationBroadcastName);
		registerReceiver(boradcastReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	@Override
	protected void onDestroy() {
		if (mReceiverRegistered) {
			unregisterReceiver(boradcastReceiver);
		}
		// Drops a pending hide task, then removes the overlay that was added straight to the
		// WindowManager, which would otherwise leak its window when the activity goes away.
		handler.removeCallbacks(overlayThread);
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(overlay);
		super.onDestroy();
	}

	protected void startLocation() {
		// Passes the action name the receiver is registered for.
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}

	/**
	 * Builds a space-separated string of "id,name" pairs with the new city first, skips any older
	 * entry with the same id and caps the total at MAX_COUNT_CITY_HISTORY. With a cap of 3,
	 * recents [B, C, D] and a pick of A: B and C are added (InsertCount 1, then 2), D fails 2 < 2,
	 * giving "A B C". Only the cache is updated; mRecentCitylist in memory stays as loaded.
	 */
	private void insertOneRecentCity(String cityId,String cityName){
		String recentCityList = "",TempCityList = "";
		TempCityList+=String.format("%s,%s", cityId,cityName);
		int HistoryCount = Define.MAX_COUNT_CITY_HISTORY;
		int InsertCount =0;
		City c;
		for(int i =0;i<mRecentCitylist.size();i++) {
			if(InsertCount < HistoryCount -1) {
				c = mRecentCitylist.get(i);
				if (!cityId.equals(c.id)) {
					TempCityList += " " + String.format("%s,%s", c.id, c.name);
					InsertCount++;
				}
			}
		}
		recentCityList = TempCityList;
		// Read back by initRecentCityList on the next visit.
		DbHelper.addCache(this, "RecentCityList", recentCityList);// 缓存最近访问城市
	}

	private void initRecentCityList(){

		String myRecentCityList = DbHelper.getCache(this, "RecentCityList");// 读取最近访问城市
		if(myRecentCityList==null || "" == myRecentCityList) return;
		// Splits entries on spaces, then each entry on a comma; entries with fewer than two parts
		// are skipped. Site and register fields stay empty, so a recent city is saved without
		// them.
		String[] recentCityArr = myRecentCityList.split(" ");
		String[] Current;
		City c;
		for(int i = 0;i < recentCityArr.length;i++) {
			Current = recentCityArr[i].split(",");
			if(Current.length >= 2) {
				c = new City(Current[0], Current[1], "-","","","");
				mRecentCitylist.add(c);
			}
		}
	}

	protected void getContent() {
		String api = "http/citylist";
		String url = String.format("%s/%s", "https://www.tutorsite.example", api);
		url = appendCommonUrlPara(url);

		// An empty request body returns the full list together with hot cities, share data and the
		// auto-recognized city.
		HashMap<String, Object> find = new HashMap<>();
		HttpUtil.sendPost(url,find).execute(new DataCallBack<String>(this,String.class) {
			@Override
			public void onSuccess(final String str) {
				findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// The raw reply is cached before parsing.
				DbHelper.addCache(CityListActivity.this, "CityList", str);// 缓存页面
				showData(str);
			}

			@Override
			public void onFailure(String errorMessage) {
				super.onFailure(errorMessage);
				showErrorWithRetry();
			}
		});
	}

	protected void getSearchContent() {
		String api = "http/citylist";
		String url = String.format("%s/%s", "https://www.tutorsite.example", api);
		url = appendCommonUrlPara(url);

		HashMap<String, Object> find = new HashMap<>();
		// The "gps" command sends the located city name and the reply carries only the recognized
		// city id and name.
		find.put("command", "gps");
		find.put("GPSCityName",mGpsCityName);
		HttpUtil.sendPost(url,find).execute(new DataCallBack<String>(this,String.class) {
			@Override
			public void onSuccess(final String str) {
				try {
					JSONObject obj = new JSONObject(str);
					m_AutoRecognizedCityId = obj.getString("autoRecognizedCity");
					m_AutoRecognizedCityName = obj.getString("autoRecognizedCityName");
					// adapter is already built here, because location only starts at the end of a
					// successful showData; redrawing shows the new name in row 1.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				super.onFailure(errorMessage);
				showErrorWithRetry();
			}
		});
	}

	private void showData(final String str) {
		try {
			JSONObject obj = new JSONObject(str);
			// hotList fills mHotCitylist, drawn as buttons in row 3.
			JSONArray rows = (JSONArray) obj.get("hotList");
			mAllCityList.clear();
			mHotCitylist.clear();
			// Four placeholder rows fill positions 0 to 3 for the search, located, recent and hot
			// rows, so real cities from "list" start at position 4 and list indices match row
			// positions.
			City tempCity = new City("","","-","","","");
			mAllCityList.add(tempCity);
			tempCity = new City("","","-","","","");
			mAllCityList.add(tempCity);
			tempCity = new City("","","-","","","");
			mAllCityList.add(tempCity);
			tempCity = new City("","","-","","","");
			mAllCityList.add(tempCity);
			for(int i=0;i<rows.length();i++) {
				JSONObject row = (JSONObject) rows.opt(i);
				String cityId = row.getString("cityId");//Id
				String cityName = row.getString("cityName");//名称
				String siteName = row.getString("siteName");
				String registerUrl = row.getString("registerUrl");//注册地址
				String pinyiFirstLetter = row.getString("firstLetter");// Letter
				String isHot = row.getString("isHot");
				City c = new City(cityId,cityName,pinyiFirstLetter,siteName,registerUrl,isHot);
				mHotCitylist.add(c);
			}

			// The adapter opens a new letter group whenever firstLetter differs from the previous
			// row, so the server's order decides the headers: letters A, A, B at positions 4 to 6
			// give headers at 4 and 6.
			JSONArray citylist = (JSONArray) obj.get("list");
			for(int i=0;i<citylist.length();i++) {
				JSONObject row = (JSONObject) citylist.opt(i);
				String cityId = row.getString("cityId");//Id
				String cityName = row.getString("cityName");//名称
				String siteName = row.getString("siteName");
				String registerUrl = row.getString("registerUrl");//注册地址
				String pinyiFirstLetter = row.getString("firstLetter");// Letter
				String isHot = row.getString("isHot");
				City c = new City(cityId,cityName,pinyiFirstLetter,siteName,registerUrl,isHot);
				mAllCityList.add(c);
			}
			// Built after both lists are filled, because the constructor indexes mAllCityList.
			adapter = new ListAdapter(this);
			m_AutoRecognizedCityId = obj.getString("autoRecognizedCity");
			m_AutoRecognizedCityName = obj.getString("autoRecognizedCityName");
			m_ShareContent = obj.getString("shareContent");
			m_ShareLogo = obj.getString("shareLogoUrl");
			m_ShareTitle = obj.getString("shareTitle");
			m_ShareTargetUrl  = obj.getString("shareTargetUrl");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ListViewNested personList = (ListViewNested) findViewById(R.id.citylist);
		personList.setAdapter(adapter);
		personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Row 0 is the hidden search row and row 2 holds recent cities whose buttons
				// handle their own taps, so both are ignored.
				if (!(arg2 == 0 || 2 == arg2)) {
					//选择了一个城市之后，要做什么？保存设置，并结束画面。
					City city = null;
					if (1 != arg2) {
						city = mAllCityList.get(arg2);
					} else {
						// Row 1 looks the located city up in the full list to get its site and
						// register URL.
						city = getCityById(m_AutoRecognizedCityId);
					}
					String cityId,cityName,siteName,registerUrl;
					if (city != null) {
						cityId = city.id;
						cityName = city.name;
						siteName = city.siteName;
						registerUrl = city.registerUrl;
					} else {
						// When the located id is not in the list, its id and name are saved with
						// empty site and register values.
						cityId = m_AutoRecognizedCityId;
						cityName = m_AutoRecognizedCityName;
						siteName = "";
						registerUrl = "";
					}
					selectCity(cityId, cityName,siteName,registerUrl);
					closeSelf(cityId, cityName);
				}
			}
		});

		// When the caller passes ifInit, the title changes and after 3000 ms the located city is
		// picked automatically.
		if (ifInit()) {
			resetTitle(getResources().getString(R.string.selectcityautomatically));
			autoClose(3000);
		}

		// Location starts only with fine-location permission; otherwise the request's answer
		// arrives in onRequestPermissionsResult under code 22.
		if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			PermissionUtils.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 22);
		} else {
			initBroadcast();
			startLocation();
		}

	}

	/**
	 * Linear scan returning the first row with that id, or null. An empty id returns the
	 * placeholder at position 0, since placeholders carry empty ids.
	 */
	private City getCityById(String currentId) {
		for (int i = 0; i < mAllCityList.size(); i++) {
			if (mAllCityList.get(i).id.equals(currentId)) {
				return mAllCityList.get(i);
			}
		}
		return null;
	}

	// 重新设置title
	private void resetTitle(String str) {
		super.setCustomTitle(str);
	}

	private void loadSetting() {
		SharedPreferences mySharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		// "255" is returned when nothing is saved yet; m_OldCityId keeps whichever id was read for
		// cityChanged.
		String cityId = mySharedPreferences.getString("cityId", "255");
		String cityName = m_OldCityName = mySharedPreferences.getString("cityName", "");
		m_OldCityId = cityId;
		m_Selected = cityId;
		// The title names the current city, or asks to choose one when no name is saved.
		if (cityName.equals("")) {
			setCustomTitle(R.string.select_city);
		} else {
			setCustomTitle(getResources().getText(R.string.current_city) + "-" + m_OldCityName);
		}

	}

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.citylist_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable or touchable, so the letter overlay never takes touches away from the list
		// underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlay, lp);
	}

	/**
	 * False when there are no extras or no ifInit key, since Bundle.getBoolean defaults to false.
	 */
	private Boolean ifInit() {
		Boolean ifInit = false;;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			ifInit = b.getBoolean("ifInit");
		}
		return ifInit;
	}

	/**
	 * 自动关闭
	 * @param second 延迟毫秒数
	 */

	public void autoClose(long second){
		// Runs on a background scheduled thread, not the main thread. It uses whatever
		// auto-recognized city is known when it fires, including empty values if location has not
		// answered yet. Once the screen is closing (a city picked, or back) it does nothing.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName,m_AutoRecognizedSiteName,m_AutoRecognizedRegisterUrl);
				closeSelf(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
			}
		};

		// Each call creates its own single-thread scheduler, which runs the task once after the
		// given milliseconds.
		Executors.newSingleThreadScheduledExecutor().schedule(task, second,  TimeUnit.MILLISECONDS);
	}

	/**
	 * 加载异常,重试
	 */
	@Override
	public void retry() {
		getContent();
	}

	private void selectCity(String cityId, String cityName,String siteName,String registerUrl) {
		SharedPreferences mySharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		// Each key is committed on its own with a blocking commit; the share fields saved come
		// from the last list reply.
		mySharedPreferences.edit().putString("cityId", cityId).commit();
		mySharedPreferences.edit().putString("cityName", cityName).commit();
		mySharedPreferences.edit().putString("siteName", siteName).commit();
		mySharedPreferences.edit().putString("registerUrl", registerUrl).commit();
		mySharedPreferences.edit().putString("shareContent", m_ShareContent).commit();
		mySharedPreferences.edit().putString("shareLogo", m_ShareLogo).commit();
		mySharedPreferences.edit().putString("shareTitle", m_ShareTitle).commit();
		mySharedPreferences.edit().putString("shareTargetUrl", m_ShareTargetUrl).commit();
		mySharedPreferences.edit().putString("defaultDomain", m_DefaultDomain).commit();
	}

	private void selectCity(String cityId, String cityName) {
		SharedPreferences mySharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		mySharedPreferences.edit().putString("cityId", cityId).commit();
		mySharedPreferences.edit().putString("cityName", cityName).commit();
	}

	/**
	 * True when the old id is "0" or differs from the pick: old "12" with pick "12" gives false,
	 * old "0" gives true whatever is picked.
	 */
	protected Boolean cityChanged(String selectedCity) {
		Boolean cityChanged = false;
		if (m_OldCityId.equals("0")) {
			cityChanged = true;
		} else if (!m_OldCityId.equals(selectedCity)) {
			cityChanged = true;
		}
		return cityChanged;
	}

	private void closeSelf(String cityId, String cityName) {
		// A city is recorded as recent when it changed, or when no recents exist yet so the first
		// visit is kept.
		Boolean cityChanged = cityChanged(cityId);

		//记录最近访问城市
		if(cityChanged)
			insertOneRecentCity(cityId,cityName);
		else if(mRecentCitylist.size()==0)
			insertOneRecentCity(cityId,cityName);

		MyApplication application = MyApplication.getInstance();
		application.setCityChanged(cityChanged);
		application.setLastTimeCityChanged(new Date());
		// The result carries no extras; the choice lives only in SETTINGInfos and on
		// MyApplication.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	// 回退键以及提示对话框
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) { //回退
			// Back first closes an open search panel; only otherwise does it finish, without
			// setting a result. Returning true consumes the key in both cases.
			if(findViewById(R.id.rl_list).isShown()) {
				findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.rl_list).setVisibility(View.GONE);
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class LetterListViewListener implements
	MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no group in the list are ignored.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				personList.setSelection(position);
				// sections is indexed by row, so "*" shows the string in sections[1] and a letter
				// shows itself.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Removing before posting restarts the 1.5 second hide timer on each new touch.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	public void hotCityInit() {

	}

	public class ListAdapter extends BaseAdapter {
		/**
		 * getItemViewType returns values 0 to 4, which must stay below this count.
		 */
		final int VIEW_TYPE = 5;

		private Context mContext;
		private LayoutInflater inflater;
		private List<City> list;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
			// Shares mAllCityList rather than copying it.
			list = mAllCityList;
			// Replaces the activity's index and sections, so the side bar follows the newest
			// adapter.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];
			alphaIndexer.put("*", 1);
			alphaIndexer.put("0", 2);
			alphaIndexer.put("#", 3);
			sections[1] = getResources().getString(R.string.locatingcity);
			sections[2] = getResources().getString(R.string.recent);
			sections[3] = getResources().getString(R.string.hotcity);
			// With "-" on rows 0 to 3, "A" on rows 4 and 5 and "B" on row 6, the loop maps "-" to
			// 0, "A" to 4 and "B" to 6, and fills sections[4] and sections[6].
			for (int i = 0; i < list.size(); i++) {

				// 得到字母首字母
				String currentStr = list.get(i).pinyiFirstLetter;
				String previewStr = (i - 1) >= 0 ? list.get(i - 1).pinyiFirstLetter
						: " ";
				if (!previewStr.equals(currentStr)) {
					String name = list.get(i).pinyiFirstLetter;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}


		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Makes one button for a recent or hot city; a tap saves all four fields and closes the
		 * screen.
		 */
		private TextView createTextView(final City city) {
			TextView tv = new TextView(mContext);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setBackgroundResource(R.drawable.bg_city_selector);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(Gravity.CENTER);

			tv.setText(city.name);
			final String id = city.id;
			tv.setTag(id);

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String cityId,cityName,siteName,registerUrl;
					cityId = city.id;
					cityName = city.name;
					siteName = city.siteName;
					registerUrl = city.registerUrl;
					selectCity(cityId, cityName,siteName,registerUrl);
					closeSelf(cityId, cityName);
				}
			});

			return tv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			if (1 == viewType) {// 定位城市
				if (convertView == null) {
					topViewHolder = new TopViewHolder();
					convertView = inflater.inflate(R.layout.frist_list_item,
							null);
					topViewHolder.alpha = (TextView) convertView
							.findViewById(R.id.alpha);
					topViewHolder.name = (TextView) convertView
							.findViewById(R.id.lng_city);
					convertView.setTag(topViewHolder);
				} else {
					topViewHolder = (TopViewHolder) convertView.getTag();
				}
				// 定位城市始终加在ListView顶部
				topViewHolder.name.setText(m_AutoRecognizedCityName);
				topViewHolder.alpha.setVisibility(View.VISIBLE);
				topViewHolder.alpha.setText(R.string.locatingcity);

			} else if (3 == viewType) { // 最近访问城市
				// Buttons are added only when the view is first inflated; a recycled view keeps
				// the ones it already has.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.city_hotlist, null);

					TextView alphaTv = (TextView) convertView
							.findViewById(R.id.alpha);
					alphaTv.setText(R.string.cityvisitedrecently);
					alphaTv.setVisibility(View.VISIBLE);
					CitiesLayout container = (CitiesLayout) convertView
							.findViewById(R.id.city_container);

					int count = mRecentCitylist.size();
					for (int i = 0; i < count; i++) {
						container.addView(createTextView(mRecentCitylist.get(i)));
					}


				}
			} else if (4 == viewType) {// 热门城市
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.city_hotlist, null);

					TextView alphaTv = (TextView) convertView
							.findViewById(R.id.alpha);
					alphaTv.setText(R.string.hotcity);
					alphaTv.setVisibility(View.VISIBLE);
					CitiesLayout container = (CitiesLayout) convertView
							.findViewById(R.id.city_container);

					int count = mHotCitylist.size();
					for (int i = 0; i < count; i++) {
						container.addView(createTextView(mHotCitylist.get(i)));
					}
					hotCityAdapter = new HotCityAdapter(mContext);
				}
			} else if (2 == viewType) {// 搜索
				// The search row is always hidden; searching uses the separate field above the
				// list.
				ShViewHolder holder;
				if (convertView == null) {
					holder = new ShViewHolder();
					convertView = inflater.inflate(
							R.layout.citylist_search_item, null);
					holder.editText = (EditText) convertView
							.findViewById(R.id.sh);
					convertView.setTag(holder);
					convertView.setVisibility(View.GONE);
				} else {
					holder = (ShViewHolder) convertView.getTag();
				}
				convertView.setVisibility(View.GONE);
				holder.editText.setVisibility(View.GONE);
			} else if(0 == viewType) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.citylist_item, null);
					holder = new ViewHolder();
					holder.alpha = (TextView) convertView
							.findViewById(R.id.alpha);

					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.name.setTag(position);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				if(position >=1 ) {
					holder.name.setText(list.get(position).getName());
					// 当前拼音首字母
					String currentStr = list.get(position).pinyiFirstLetter;
					// 前面拼音首字母
					String previewStr = (position - 1) >= 0 ? list
							.get(position - 1).pinyiFirstLetter : " ";
					// A header shows when the letter differs from the row above; a "#" group is
					// labeled with the hot city string.
					if (!previewStr.equals(currentStr)) {
						holder.alpha.setVisibility(View.VISIBLE);
						if(currentStr.equals("#"))currentStr = getResources().getString(R.string.hotcity);
						holder.alpha.setText(currentStr);
					} else {
						holder.alpha.setVisibility(View.GONE);
					}
				}

			}

			return convertView;
		}

		// 拥有相同布局的
		@Override
		public int getItemViewType(int position) {
			// Rows 0 to 3 each get their own type, and every later row is a plain city row of type
			// 0.
			if (0 == position) // 搜索
				return 2;

			if (1 == position) // 定位城市
				return 1;

			if (2 == position) // 最近访问城市
				return 3;

			if (3 == position) // 热门城市
				return 4;

			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

		// 顶部定位城市
		private class TopViewHolder {
			TextView alpha, name;
		}

		// 热门城市
		private class HotCityViewHolder {
			TextView alpha;
			MyGridView gridview;
		}

		// 字母索引和城市
		private class ViewHolder {
			TextView alpha;
			TextView name;

		}

		// 搜索
		private class ShViewHolder {
			EditText editText;
		}
	}



	public class SearchCityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchCityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mSearchCitylist.size();
		}

		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderSearchCity holder = null;
			if (convertView == null) {
				holder = new ViewHolderSearchCity();
				convertView = mInflater.inflate(R.layout.search_city_item,null);
				holder.itemname = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSearchCity) convertView.getTag();
			}
			// Reads mSearchCitylist directly, so it shows whatever the last search stored.
			holder.itemname.setText(mSearchCitylist.get(position).name);
			return convertView;
		}
	}

	public final class ViewHolderSearchCity {
		public TextView itemname;
	}

	public class HotCityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public HotCityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mHotCitylist.size();
		}

		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderHotCity holder = null;
			if (convertView == null) {
				holder = new ViewHolderHotCity();
				convertView = mInflater.inflate(R.layout.hotcityitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.HotCityItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderHotCity) convertView.getTag();
			}

			// Reads mHotCitylist directly, filled by the last showData.
			holder.itemname.setText(mHotCitylist.get(position).name);
			return convertView;
		}
	}

	public final class ViewHolderHotCity {
		public TextView itemname;
	}

	private BroadcastReceiver boradcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();

			if(mLocationBroadcastName.equals(action)) {
				// The location is read from the application object and the client is stopped, so
				// each start gives one reply.
				BDLocation location = MyApplication.getInstance().mBDLocation;
				MyApplication.getInstance().mLocationClient.stop();
				// With no location the previous mGpsCityName, empty at first, is still sent.
				if (location != null) {
					mGpsCityName = location.getCity();
					mAddressString = location.getAddrStr();
				}
				getSearchContent();
			}
		}
	};
}
