/*
 * Builds and refreshes a home screen from one JSON payload that feeds banners, subject grids,
 * popular teachers, news tickers, showcase items and customer phone lists. Setup runs once through
 * initData after the activity exists and the page is visible. It looks up views and wires click
 * handlers, then dispatch either renders preset data passed in through refreshData, or starts a
 * location request whose broadcast leads to getContent posting to the home endpoint. showData
 * parses the response into list fields that the inner adapters and click handlers read by position
 * at draw or click time, so new data takes effect once those fields are replaced and the grids are
 * rebound. Fully parsed responses are cached under "Search", and a failed initial load falls back
 * to that cache; share texts and an auto-recognized city are saved to the SETTINGInfos preferences
 * while parsing.
 */
package com.ixnozo.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixnozo.Activity.AppointmentTeacherVoiceActivity;
import com.ixnozo.Activity.FavoriteListActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SubjectListActivity;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Activity.TeacherListActivity;
import com.ixnozo.Activity.TutorShowActivity;
import com.ixnozo.Activity.WebRegisterActivity;
import com.ixnozo.Adapter.SubjectCategoryAdapter;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.common.TutorShowBean;
import com.ixnozo.db.DbHelper;
import com.ixnozo.entity.AdInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.ui.ShowAdapter;
import com.ixnozo.widget.AdBannerView;
import com.ixnozo.widget.FlingTextView;
import com.ixnozo.widget.HorizontalListView;
import com.ixnozo.widget.MyLiLinearLayout;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Besides logging, TAG is the prefix of the location broadcast action built in initData, so
	 * the receiver only reacts to broadcasts carrying that exact name.
	 */
	private String TAG = "HomeFragment";
	/**
	 * Message code handed to the banner through setClickFlag; mAdHandler compares msg.what against
	 * it to tell banner taps apart from other messages.
	 */
	private static final int AD_ONCLICK = 68;

	/**
	 * The phone-list popup last built by createWindow; the customer-phone click handler uses it to
	 * dismiss the popup when it is showing, or builds a new one when it is not.
	 */
	private PopupWindow popWindow;
	/**
	 * Set in onActivityCreated; one of the three conditions initData checks before doing its
	 * one-time setup.
	 */
	private boolean mActivityCreate;
	private int screenWidth;

	private GridView gridviewSubjectCategory = null;
	private GridView gridviewHotSubject = null;
	private GridView gridviewHotUniversity = null;
	private GridView gridviewExtendedProperty = null;

	private HorizontalListView hlv_popular_teacher;
	private LinearLayout ll_popular_teacher;

	/**
	 * True when the stored cityId is "0". getContent and dispatch refresh it before parsing,
	 * because saveCommonInfo reads it to decide whether to store the server's auto-recognized
	 * city, and resets it to false once it has.
	 */
	private boolean mNoCitySelected = false;
	/**
	 * Filled from the location result in boradcastReceiver and sent as GPSCityName; it stays an
	 * empty string when no location object was available.
	 */
	private String mGpsCityName="";
	/**
	 * Sent as GpsAddressString; like mGpsCityName it keeps its previous value when the location
	 * object is null.
	 */
	private String mAddressString="";

	private SubjectCategoryAdapter subjectCategoryAdapter;
	private HotSubjectAdapter hotSubjectAdapter;
	private HotUniversityAdapter hotUniversityAdapter;
	private ExtendedPropertyAdapter extendedPropertyAdapter;
	/**
	 * Rows built by getPhonesByList, each holding "itemvalue" (the number) and "customer" (the
	 * label). Both phone adapters and all three dial handlers index into it by position.
	 */
	private List<Map<String, Object>> mPhoneList;
	/**
	 * Row data for the showcase list; built in initShow in step with tutorShowBeans, so index i in
	 * one matches index i in the other.
	 */
	private List<Map<String, Object>> mDataShow;
	/**
	 * Passed whole to TutorShowActivity together with the tapped index, both from the showcase
	 * list and from onClick.
	 */
	private List<TutorShowBean> tutorShowBeans;
	private AdapterPhone mAdapter;
	private AdapterPhoneBottom mAdapterBottom;

	/**
	 * The number most recently handed to Helper.dial by any of the phone handlers.
	 */
	private String mCallPhoneNumber;

	/**
	 * Replaced with new lists at the start of each showData call. The adapters' getCount and
	 * getView read these fields directly rather than keeping their own copy, so they follow
	 * whichever list the field holds when the view is drawn.
	 */
	private ArrayList<HashMap<String, Object>> subjectCategoryList;
	private ArrayList<HashMap<String, Object>> hotSubjectList;
	private ArrayList<HashMap<String, Object>> hotUniversityList;
	private ArrayList<HashMap<String, Object>> extendedPropertyList;
	private ArrayList<HashMap<String, Object>> adList;
	/**
	 * Teacher entries keyed by publicTitle, shortTitle, urlThumbnail and teacherCode;
	 * showPopularTeacher and both popular-teacher click handlers look entries up by index.
	 */
	public ArrayList<HashMap<String, Object>> popularTeacherList;
	private AdBannerView mAdBannerView = null;
	/**
	 * Rebuilt by initAd in the same order as adList, so the banner index carried in a click
	 * message selects the matching link.
	 */
	private ArrayList<AdInfo> mAdInfoList = new ArrayList<AdInfo>();

	private FlingTextView mFlingTextViewAnnouncement = null;
	private FlingTextView mFlingTextViewComment = null;

	/**
	 * The appointment button; onResume hands it to the activity's startFlick and keeps the
	 * returned animation so onPause can cancel it.
	 */
	private ViewGroup mLayoutAppointment = null;
	private Animation mAlphaAnimation = null;

	/**
	 * Handles banner taps: for an AD_ONCLICK message it resolves the banner index to its link and
	 * opens it with ACTION_VIEW, letting the system choose which app shows the URI.
	 */
	private Handler mAdHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == AD_ONCLICK)
			{
				// msg.obj carries the index of the clicked banner
				String advLink = mAdInfoList.get(Integer.parseInt(msg.obj.toString())).getAdvLink();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(advLink));
				startActivity(intent);
			}
		}
	};


	private ScrollView mScrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;

	/**
	 * JSON supplied through refreshData. When it is non-empty and a city is selected, dispatch
	 * renders it directly instead of locating and fetching.
	 */
	private String mInitData;

	/**
	 * Set on the first complete pass through initData, so the view lookups, handler wiring and
	 * first load happen at most once per fragment instance.
	 */
	private boolean mIsInitData;

	/**
	 * Records that initBroadcast registered the receiver, so onDestroy only unregisters it when it
	 * was actually registered.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Cleared at the start of showData and set only after every section parsed without a
	 * JSONException; getContent's success path reads it to decide between accepting the response
	 * and treating it as a failure.
	 */
	private boolean mDataShown;

	public View initView() {
		// Inflates the main layout with no parent view; the ids looked up elsewhere in this class
		// belong to this layout.
		View view = mLayoutInflater.inflate(R.layout.main, null);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}
	protected void initData() {
		super.initData();
		// All three conditions must hold. For example, activity created but page not visible
		// returns early without marking anything, while a second call after a full run returns at
		// once because mIsInitData is already true.
		if(!mActivityCreate || !mIsVisibleToUser || mIsInitData){
			return;
		}
		mIsInitData = true;
		// Gives the action name "HomeFragmentLocateReceiver", which initBroadcast filters on and
		// startLocation passes along, so it must be set before dispatch can take the location
		// path.
		mLocationBroadcastName = TAG + "LocateReceiver";

		// Screen width in pixels; showPopularTeacher derives each teacher card's width from it.
		screenWidth = this.mActivity.getWindowManager().getDefaultDisplay().getWidth();

		mLayoutAppointment = (ViewGroup) mRootView.findViewById(R.id.appointmentteacherbutton);

		disableAutoScrollToBottom();

		// Both phone adapters are created before any data arrives, so showPhoneAtBottom and
		// createWindow can bind them as soon as showData fills mPhoneList.
		mAdapter = new AdapterPhone(mActivity);
		mAdapterBottom = new AdapterPhoneBottom(mActivity);

		gridviewSubjectCategory = (GridView)mRootView.findViewById(R.id.GridViewSubjectCategory);
		gridviewHotSubject = (GridView)mRootView.findViewById(R.id.GridViewHotSubject);
		gridviewHotUniversity = (GridView)mRootView.findViewById(R.id.GridViewHotUniversity);
		gridviewExtendedProperty = (GridView)mRootView.findViewById(R.id.GridViewExtendedProperty);
		hlv_popular_teacher = (HorizontalListView) mRootView.findViewById(R.id.hlv_popular_teacher);
		ll_popular_teacher = (LinearLayout) mRootView.findViewById(R.id.ll_popular_teacher);
		// Must run before dispatch, because both dispatch and getContent call onRefreshComplete on
		// mPullRefreshScrollView, which is assigned here.
		initPullToRefresh();

		// The item click handlers read the list fields when the click happens, so they can be
		// wired now, before showData has built any lists.
		setClickHandler();
		setPopularTeacherItemClickHandler();
		setHotSubjectItemClickHandler();
		setHotUniversityItemClickHandler();
		setExtendedPropertyItemClickHandler();

		initAppointmentTeacher();
		initFavoriteTeacher();
		initNearbyTeacher();
		initForeignTeacher();
		initTeacherCountClick();
		initRegisterAsTeacherButton();

		// Runs last, because rendering relies on the views, adapters and pull-to-refresh widget
		// set up above.
		dispatch();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	@Override
	public void onResume()
	{
		// Restarts both tickers and the appointment flicker, undoing the stops done in onPause;
		// the null checks cover a resume before any data has built the tickers.
		super.onResume();
		if (mFlingTextViewAnnouncement != null)
		{
			mFlingTextViewAnnouncement.restartNotice();
		}
		if (mFlingTextViewComment != null)
		{
			mFlingTextViewComment.restartNotice();
		}
		if (mLayoutAppointment != null)
		{
			mAlphaAnimation = mActivity.startFlick(mLayoutAppointment);
		}
	}
	/**
	 * Returns mShareTitle as it is; an empty title stays empty, unlike the content and target-URL
	 * getters below, which fall back to the site's home address.
	 */
	protected String getShareTitle()
	{
		if (!this.mShareTitle.equals(""))
		{
			return this.mShareTitle;
		}
		return "";
	}
	protected String getShareContent()
	{
		if (!this.mShareContent.equals(""))
		{
			return this.mShareContent;
		}
		return "https://www.home-tutor.example";
	}
	protected String getShareTargetUrl()
	{
		if (!this.mShareTargetUrl.equals(""))
		{
			return this.mShareTargetUrl;
		}
		return "https://www.home-tutor.example";
	}
	@Override
	public void retry()
	{
		Log.i("ttt", "retry");
		getContent(Define.LoadType.Init);
	}

	private void initPullToRefresh()
	{
		mPullRefreshScrollView = ((PullToRefreshScrollView)mRootView.findViewById(R.id.pull_refresh_scrollview));

		ILoadingLayout loadingLayoutProxy = mPullRefreshScrollView.getLoadingLayoutProxy();
		loadingLayoutProxy.setRefreshingLabel(getResources().getString(R.string.getting));

		// A user pull loads with PULL_TO_REFRESH; if that fails, getContent shows a network error
		// dialog and keeps the content already on screen.
		this.mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getContent(Define.LoadType.PULL_TO_REFRESH);
			}

		});
		this.mPullRefreshScrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>(){

			@Override
			public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				// Updates the last-updated label each time the pull reaches the PULL_TO_REFRESH
				// state, so the label is current while the user drags.
				if(state == PullToRefreshBase.State.PULL_TO_REFRESH){
					mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
			}

		});

		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}
	@Override
	public void autoRefresh()
	{
		if (mPullRefreshScrollView == null)
		{
			return;
		}
		mPullRefreshScrollView.demo();

		Handler handler = new Handler();
		Runnable runnable = new Runnable(){

			@Override
			public void run()
			{
				getContent(Define.LoadType.PULL_TO_REFRESH);
			}

		};
		handler.postDelayed(runnable, 625);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo) {
			int item = (Integer) v.getTag();
			Intent intent = new Intent(mActivity, TutorShowActivity.class);
			Bundle bundle = new Bundle();
			// tutorShowBeans is an ArrayList once initShow has run, and ArrayList is Serializable,
			// so the cast holds after the first data load.
			bundle.putSerializable("tutorShowBeans", (Serializable) tutorShowBeans);
			intent.putExtras(bundle);
			intent.putExtra("currentItem", item);
			startActivity(intent);
		}
	}
	/**
	 * Stops the scroll container from jumping to a child that takes focus, such as a list filled
	 * in after layout.
	 */
	private void disableAutoScrollToBottom()
	{
		PullToRefreshScrollView pullToRefreshScrollView = (PullToRefreshScrollView)mRootView.findViewById(R.id.pull_refresh_scrollview);

		// The container takes focus before its children so it is not scrolled to a focused child
		pullToRefreshScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		pullToRefreshScrollView.setFocusable(true);
		pullToRefreshScrollView.setFocusableInTouchMode(true);
		pullToRefreshScrollView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Moves focus back to the container on every touch; returning false lets the touch
				// continue to the scroll handling.
				v.requestFocusFromTouch();
				return false;
			}

		});
	}
	public void onPause()
	{
		super.onPause();

		if (mFlingTextViewAnnouncement != null)
		{
			mFlingTextViewAnnouncement.stopNotice();
		}
		if (mFlingTextViewComment != null)
		{
			mFlingTextViewComment.stopNotice();
		}
		if (mAlphaAnimation != null)
		{
			mAlphaAnimation.cancel();
		}
	}
	private void initAd()
	{
		View viewAd = mRootView.findViewById(R.id.fl_news_center);
		mAdBannerView = (AdBannerView)mRootView.findViewById(R.id.page_banner_view);
		mAdBannerView.stopPlay();

		// Cleared before refilling so the list holds exactly the current ads in adList order,
		// which the click index in mAdHandler relies on.
		mAdInfoList.clear();
		int count = adList.size();
		if (count > 0)
		{
			viewAd.setVisibility(View.VISIBLE);

			for (int i=0; i<count; i++)
			{
				String link = (String) adList.get(i).get("linkUrl");
				String imageUrl = (String) adList.get(i).get("imageUrl");

				AdInfo info = new AdInfo();
				info.setAdvImg(imageUrl);
				info.setAdvLink(link);
				info.setAdvDesc("");
				mAdInfoList.add(info);

				mAdBannerView.clearCache(imageUrl);
			}
			// Tells the banner which message code to post, matching the check in mAdHandler.
			mAdBannerView.setClickFlag(AD_ONCLICK);
			mAdBannerView.init(this.mAdHandler, mAdInfoList);
		}
		else
		{
			viewAd.setVisibility(View.GONE);
		}
	}
	/**
	 * Chooses between two paths. With a selected city and preset data, it renders mInitData,
	 * caches it and ends any refresh in progress. Otherwise it registers the location receiver and
	 * starts locating, and the receiver later calls getContent.
	 */
	private void dispatch() {
		if (citySelected() && !TextUtils.isEmpty(mInitData)) {
			hotSubjectAdapter = new HotSubjectAdapter(mActivity);
			hotUniversityAdapter = new HotUniversityAdapter(mActivity);
			extendedPropertyAdapter = new ExtendedPropertyAdapter(mActivity);
			subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
			SharedPreferences sp = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
			String cityId = sp.getString("cityId", "0");
			// Refreshed before showData, because saveCommonInfo reads this flag while parsing.
			mNoCitySelected = cityId.equals("0");

			View v = mRootView.findViewById(R.id.wrapperMain);
			v.setVisibility(View.VISIBLE);

			hideIndicator();

			showData(mInitData);

			// Stored under "Search", the same key getContent's failure path reads, so this data
			// can stand in for a later failed load.
			DbHelper.addCache(mActivity, "Search", mInitData);
			this.mPullRefreshScrollView.onRefreshComplete();
			setLastUpdateTime();
		} else {
			initBroadcast();
			startLocation();
		}
	}

	/**
	 * Only stores the string. mInitData is read solely in dispatch, which runs inside the one-time
	 * initData, so the data must be set before that setup completes to have any effect.
	 */
	public void refreshData(String initData) {
		mInitData = initData;
	}

	private void initBroadcast()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mLocationBroadcastName);
		mActivity.registerReceiver(boradcastReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	@Override
	public void onDestroy()
	{
		if (mReceiverRegistered)
		{
			mActivity.unregisterReceiver(boradcastReceiver);
			mReceiverRegistered = false;
		}
		super.onDestroy();
	}


	/**
	 * On the location action, it reads the application's last location, stops the location client
	 * so only one result is used per request, stores city and address when the location is
	 * non-null, and then loads content with LoadType.Init.
	 */
	private BroadcastReceiver boradcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (mLocationBroadcastName.equals(action))
			{
				BDLocation bdLocation = MyApplication.getInstance().mBDLocation;
				MyApplication.getInstance().mLocationClient.stop();

				if (bdLocation != null)
				{
					mGpsCityName=bdLocation.getCity();
					mAddressString=bdLocation.getAddrStr();
				}
				Log.i("ttt", "location changed");
				// This call is the first network load on the location path of dispatch.
				getContent(Define.LoadType.Init);
			}
		}
	};
	protected void startLocation()
	{
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}
	private void initTeacherCountClick()
	{
		LinearLayout linearLayout = (LinearLayout)mRootView.findViewById(R.id.linearLayoutTeacherCount);
		linearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goTeacherList();
			}

		});
	}
	private void goTeacherList() {

		Intent intent = new Intent(mActivity, TeacherListActivity.class);
		startActivity(intent);
	}
	protected void initAppointmentTeacher()
	{
		LinearLayout linearLayoutAppointmentTeacher = (LinearLayout)mRootView.findViewById(R.id.appointmentteacherbutton);
		linearLayoutAppointmentTeacher.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AppointmentTeacherVoiceActivity.class);
				startActivity(intent);
			}

		});
	}
	protected void initNearbyTeacher()
	{
			LinearLayout linearLayoutNearbyTeacher = (LinearLayout)mRootView.findViewById(R.id.nearby);
			linearLayoutNearbyTeacher.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mActivity, TeacherListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("orderBy", Define.TeacherOrderBy.Distance.getCode());
					intent.putExtras(bundle);
					startActivity(intent);
				}

			});
	}
	protected void initAnnouncement(String strAnnouncement)
	{
		JSONArray listAnnouncement=null;
		List<String> list=new ArrayList<String>();
		String strTemp;
		int iNumberOfAnnouncement;

		try
		{
			JSONObject jsonMessage = new JSONObject(strAnnouncement);
			listAnnouncement=(JSONArray)jsonMessage.get("listAnnouncement");

			for (int index=0;index<listAnnouncement.length();index++)
			{
				JSONObject jsonBean = (JSONObject)listAnnouncement.opt(index);
				strTemp=jsonBean.getString("subject");
				list.add(strTemp);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		iNumberOfAnnouncement=list.size();
		LinearLayout announcement = (LinearLayout)mRootView.findViewById(R.id.announcement);
		LinearLayout announcementWrapper = (LinearLayout)mRootView.findViewById(R.id.announcementwrapper);
		// showData runs on every load, so the previous ticker is stopped and its view removed
		// first; otherwise tickers would pile up in the container.
		if (mFlingTextViewAnnouncement != null)
		{
			mFlingTextViewAnnouncement.stopNotice();
			announcement.removeView(mFlingTextViewAnnouncement.getView());
			mFlingTextViewAnnouncement = null;
		}
		if (iNumberOfAnnouncement > 0)
		{
			announcementWrapper.setVisibility(View.VISIBLE);
			// The list and the number 4000 are passed to FlingTextView unchanged, just as
			// initComment passes them.
			mFlingTextViewAnnouncement = new FlingTextView(mActivity, list, 4000);
			announcement.addView(mFlingTextViewAnnouncement.getView());

			mFlingTextViewAnnouncement.startNotice();
		}
		else
		{
			announcementWrapper.setVisibility(View.GONE);
		}

	}
	protected void initComment(String strAnnouncement)
	{
		JSONArray listComment=null;
		List<String> list=new ArrayList<String>();
		String strTemp;
		int iNumberOfComment;

		try
		{
			JSONObject jsonMessage = new JSONObject(strAnnouncement);
			listComment=(JSONArray)jsonMessage.get("listComment");

			for (int index=0;index<listComment.length();index++)
			{
				JSONObject jsonBean = (JSONObject)listComment.opt(index);
				strTemp=jsonBean.getString("content");
				list.add(strTemp);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		iNumberOfComment=list.size();
		LinearLayout comment = (LinearLayout)mRootView.findViewById(R.id.comment);
		LinearLayout commentWrapper = (LinearLayout)mRootView.findViewById(R.id.commentwrapper);
		// Removes the previous comment ticker so reloads replace it rather than adding another.
		if (mFlingTextViewComment != null)
		{
			mFlingTextViewComment.stopNotice();
			comment.removeView(mFlingTextViewComment.getView());
			mFlingTextViewComment = null;
		}
		if (iNumberOfComment > 0)
		{
			commentWrapper.setVisibility(View.VISIBLE);
			mFlingTextViewComment = new FlingTextView(mActivity, list, 4000);
			comment.addView(mFlingTextViewComment.getView());

			mFlingTextViewComment.startNotice();
		}
		else
		{
			commentWrapper.setVisibility(View.GONE);
		}


	}
	protected void initRegisterAsTeacherButton()
	{
		LinearLayout linearLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayoutRegister);
		if (canShowAccountSystem())
		{
			if (!Share.getBooleanByKey(mActivity, "logined"))
			{
				linearLayout.setVisibility(View.VISIBLE);

				Button button = (Button) mRootView.findViewById(R.id.buttonRegister);
				button.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						register();
					}

				});
			}
			else
			{
				linearLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			linearLayout.setVisibility(View.GONE);
		}
	}

	protected void register()
	{
		Intent intent = new Intent(mActivity, WebRegisterActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private List<Map<String, Object>> getPhonesByList(String customer, JSONArray jsonArrayPhoneList)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int index=0; index<jsonArrayPhoneList.length();index++)
		{
			String phone = (String)jsonArrayPhoneList.opt(index);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemvalue", phone);
			map.put("customer", customer);
			list.add(map);
		}

		return list;
	}
	private void insertOneRecentCity(String cityId, String cityName)
	{
		String recentCity = "";
		recentCity = String.format("%s,%s", cityId, cityName);
		DbHelper.addCache(this.mActivity, "RecentCityList", recentCity);
	}
	/**
	 * Posts to the home endpoint and renders the reply. loadType only affects failures: pull loads
	 * show an error dialog, while an initial load falls back to the cached response, or to a retry
	 * view when nothing is cached.
	 */
	private void getContent(final Define.LoadType loadType) {
		hotSubjectAdapter = new HotSubjectAdapter(mActivity);
		hotUniversityAdapter = new HotUniversityAdapter(mActivity);
		extendedPropertyAdapter = new ExtendedPropertyAdapter(mActivity);
		subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
		String url = String.format("%s/http/home", "https://www.home-tutor.example");
		SharedPreferences sp = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		String cityId = sp.getString("cityId", "0");
		// Refreshed before the request so saveCommonInfo knows whether to adopt the server's
		// auto-recognized city when the reply arrives.
		mNoCitySelected = cityId.equals("0");
		url = super.appendCommonUrlPara(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("GPSCityName", mGpsCityName);
		params.put("GpsAddressString", mAddressString);
		params.put("ShowPageSize", 5);
		params.put("GetAllMediumType", 1);
		params.put("PopularSellerCount", 10);

		Log.i("ttt", "getContent Main" + url);
		HttpUtil.sendPost(url,params).execute(new DataCallBack<String>(getContext(), String.class) {
			@Override
			public void onSuccess(String string) {
				hotSubjectAdapter = new HotSubjectAdapter(mActivity);
				hotUniversityAdapter = new HotUniversityAdapter(mActivity);
				extendedPropertyAdapter = new ExtendedPropertyAdapter(mActivity);
				subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);


				SharedPreferences sp = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				String cityId = sp.getString("cityId", "0");
				mNoCitySelected = cityId.equals("0");

				View v = mRootView.findViewById(R.id.wrapperMain);
				// showData renders and sets mDataShown. For example, a reply missing "listAd"
				// throws inside showData, leaves mDataShown false, and is passed on to onFailure
				// below.
				showData(string);
				if (!mDataShown) {
					onFailure(string);
					return;
				}
				v.setVisibility(View.VISIBLE);

				hideIndicator();

				// Only replies that parsed completely reach the cache, so the fallback in
				// onFailure never stores a reply that failed to parse.
				DbHelper.addCache(mActivity, "Search", string);
				mPullRefreshScrollView.onRefreshComplete();

			}

			@Override
			public void onFailure(String string) {
				super.onFailure(string);
				// Both pull modes keep the current content and show only a network error dialog.
				if (Define.LoadType.PULL_TO_REFRESH == loadType) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (Define.LoadType.PULL_TO_LOADMORE == loadType) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					// A null result means no earlier reply was cached, which leads to the retry
					// view.
					String result = DbHelper.getCache(mActivity, "Search");
					if (result != null) {
						View v = mRootView.findViewById(R.id.wrapperMain);
						v.setVisibility(View.VISIBLE);
						hideIndicator();
						showData(result);
					} else {
						showErrorWithRetry();
					}
				}
				// Runs on every failure path so the pull indicator stops spinning.
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}

	private void saveCommonInfo(JSONObject jsonMessage) throws JSONException
	{
		String autoRecognizedCity = jsonMessage.getString("autoRecognizedCity");
		String autoRecognizedCityName = jsonMessage.getString("autoRecognizedCityName");
		String registerUrl = jsonMessage.getString("registerUrl");

		mShareContent = jsonMessage.getString("shareContent");
		mShareLogoUrl = jsonMessage.getString("shareLogoUrl");
		mShareTitle = jsonMessage.getString("shareTitle");
		mShareTargetUrl = jsonMessage.getString("shareTargetUrl");
		String domain = jsonMessage.getString("domain");

		SharedPreferences sp = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);

		// Each commit is a separate, synchronous preferences write.
		sp.edit().putString("registerUrl", registerUrl).commit();
		sp.edit().putString("shareContent", mShareContent).commit();
		sp.edit().putString("shareLogo", mShareLogoUrl).commit();
		sp.edit().putString("shareTitle", mShareTitle).commit();
		sp.edit().putString("shareTargetUrl", mShareTargetUrl).commit();
		sp.edit().putString("domain", domain).commit();

		// Only when no city was selected are the server's recognized id and name stored and added
		// to the recent-city list; clearing the flag afterwards prevents a second write for the
		// rest of this load.
		if (mNoCitySelected)
		{
			sp.edit().putString("cityId", autoRecognizedCity).commit();
			sp.edit().putString("cityName", autoRecognizedCityName).commit();

			this.insertOneRecentCity(autoRecognizedCity, autoRecognizedCityName);

			mNoCitySelected = false;
		}
	}

	protected void initShowDynamically(String strShow)
	{
	}
	protected void initShowStatically(String strShow)
	{
	}
	protected void initShow(String strShow)
	{
		ListView listViewShow = (ListView)mRootView.findViewById(R.id.list_show);
		ShowAdapter adapter = new ShowAdapter(mActivity);
		mDataShow = new ArrayList<Map<String, Object>>();
		tutorShowBeans = new ArrayList<>();
		try
		{
			JSONObject jsonMessage = new JSONObject(strShow);
			JSONArray listShow = (JSONArray)jsonMessage.get("listShow");
			int iNumOfShow = listShow.length();
			for(int i = 0 ; i < iNumOfShow ; i++)
			{
				JSONObject jsonShow = (JSONObject)listShow.opt(i);

				String id = jsonShow.getString("id");
				id = Helper.checkStringNull(id);

				String description = jsonShow.getString("description");
				description = Helper.checkStringNull(description);

				String publishedOn = jsonShow.getString("publishedOn");
				publishedOn = Helper.checkStringNull(publishedOn);

				String mediumTypeId = jsonShow.getString("mediumTypeId");
				mediumTypeId = Helper.checkStringNull(mediumTypeId);

				String thumbPath = "";
				// mediumTypeId is parsed as an int to choose the thumbnail field: photo and audio
				// use thumbPath, video uses thumbPathWithPlay, and any other type leaves the path
				// empty.
				int mediumType = Integer.parseInt(mediumTypeId);
				if(Define.MeduimType.Photo.getCode() == mediumType)
				{
					thumbPath = jsonShow.getString("thumbPath");
				}
				else if(Define.MeduimType.Audio.getCode() == mediumType)
				{
					thumbPath = jsonShow.getString("thumbPath");
				}
				else if(Define.MeduimType.Vidoe.getCode() == mediumType)
				{
					thumbPath = jsonShow.getString("thumbPathWithPlay");
				}
				thumbPath = Helper.checkStringNull(thumbPath);

				String url = jsonShow.getString("url");
				url = Helper.checkStringNull(url);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("description", description);
				map.put("publishedOn", publishedOn);
				map.put("mediumTypeId", mediumTypeId);
				map.put("thumbPath", thumbPath);
				map.put("url",url);

				TutorShowBean tutorShowBean = new TutorShowBean(id,Integer.parseInt(mediumTypeId));
				tutorShowBeans.add(tutorShowBean);
				mDataShow.add(map);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// The data is put on the adapter before it is attached, and the list height is set after
		// attaching, so the helper works from the new rows.
		adapter.mData = mDataShow;
		listViewShow.setAdapter(adapter);
		Helper.setListViewHeightBasedOnChildren(listViewShow);

		adapter.notifyDataSetChanged();

		listViewShow.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, TutorShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("tutorShowBeans",(Serializable) tutorShowBeans);
				intent.putExtras(bundle);
				intent.putExtra("currentItem",position);
				startActivity(intent);

			}

		});
	}
	protected void initForeignTeacher()
	{
		LinearLayout linearLayoutForeignTeacher = (LinearLayout)mRootView.findViewById(R.id.foreignteacher);
		linearLayoutForeignTeacher.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mActivity, TeacherListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("serviceModeId", "8");
				bundle.putInt("orderBy", Define.TeacherOrderBy.RecentSuccessCount.getCode());
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
	}
	protected void initFavoriteTeacher()
	{
		LinearLayout linearLayoutFavoriteTeacher = (LinearLayout)mRootView.findViewById(R.id.favorite);
		linearLayoutFavoriteTeacher.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mActivity, FavoriteListActivity.class);
				startActivity(intent);
			}

		});
	}

	private void showSubjectCategory()
	{
		this.subjectCategoryAdapter.subjectCategoryList = this.subjectCategoryList;
		gridviewSubjectCategory.setAdapter(this.subjectCategoryAdapter);
	}
	private void showData(String strMessage)
	{
		subjectCategoryList = new ArrayList<HashMap<String, Object>>();
		hotSubjectList = new ArrayList<HashMap<String, Object>>();
		hotUniversityList = new ArrayList<HashMap<String, Object>>();
		extendedPropertyList = new ArrayList<HashMap<String, Object>>();
		adList = new ArrayList<HashMap<String, Object>>();
		popularTeacherList = new ArrayList<HashMap<String, Object>>();
		mDataShown = false;

		try
		{
			JSONObject jsonMessage = new JSONObject(strMessage);
			// Runs first, so a missing common key aborts the whole parse before teacher count,
			// phones or any list is touched.
			saveCommonInfo(jsonMessage);
			String teacherCount = jsonMessage.getString("teacherCount");
			String customer = jsonMessage.getString("customer");

			teacherCount = Helper.checkStringNull(teacherCount);
			// For example, "120" is shown as "120+", while "0" is shown as an empty string rather
			// than "0+".
			if (teacherCount.equals("0"))
			{
				teacherCount = "";
			}
			else
			{
				teacherCount += "+";
			}
			TextView textView = (TextView) mRootView.findViewById(R.id.teachercount);
			textView.setText(teacherCount);

			JSONArray jsonArrayPhoneList = (JSONArray)jsonMessage.get("phones");

			int phoneCount = jsonArrayPhoneList.length();
			// With an empty phones array, mPhoneList and the phone views keep whatever the
			// previous load set.
			if (phoneCount > 0)
			{
				this.mPhoneList = this.getPhonesByList(customer, jsonArrayPhoneList);

				showPhoneAtBottom();

				TextView textViewCustomerPhone = (TextView) mRootView.findViewById(R.id.customerphone);
				// A single number is dialled directly from the label, but only when that number is
				// non-empty; two or more numbers open the popup list instead.
				if (1 == phoneCount)
				{
					String phone = (String)jsonArrayPhoneList.opt(0);
					phone = Helper.checkStringNull(phone);
					textViewCustomerPhone.setText(mActivity.getResources().getString(R.string.customerphone));
					if (!phone.equals(""))
					{
						mCallPhoneNumber = phone;
						textViewCustomerPhone.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								Helper.dial(mCallPhoneNumber);
							}

						});
					}
				}
				else
				{
					textViewCustomerPhone.setText(R.string.customerphone);
					textViewCustomerPhone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Acts as a toggle: a tap dismisses a showing popup, or otherwise
							// builds a new one, which createWindow shows immediately.
							if (popWindow != null) {
								if (popWindow.isShowing()) {
									popWindow.dismiss();
								} else
								{
									popWindow = createWindow();
								}
							} else {
								popWindow = createWindow();
							}
						}
					});
				}
			}

			JSONArray jsonArraySubjectCategoryList = (JSONArray)jsonMessage.get("listSubjectCategory");
			for (int index = 0; index < jsonArraySubjectCategoryList.length(); index++)
			{
				JSONObject jsonBean = (JSONObject)jsonArraySubjectCategoryList.opt(index);
				String typeId = jsonBean.getString("typeId");
				String typeName = jsonBean.getString("typeName");
				String urlIcon = jsonBean.getString("urlIcon");

				HashMap<String, Object> mapSubjectCategory = new HashMap<String, Object>();
				mapSubjectCategory.put("ItemCode", typeId);
				mapSubjectCategory.put("ItemText", typeName);
				mapSubjectCategory.put("urlIcon", urlIcon);

				this.subjectCategoryList.add(mapSubjectCategory);
			}

			JSONArray jsonArrayHotSubjectList = (JSONArray)jsonMessage.get("listHostSubject");
			for (int index = 0; index < jsonArrayHotSubjectList.length(); index++)
			{
				JSONObject jsonBean = (JSONObject)jsonArrayHotSubjectList.opt(index);
				String subjectId = jsonBean.getString("subjectId");
				String subjectName = jsonBean.getString("subjectName");

				HashMap<String, Object> mapHotSubject = new HashMap<String, Object>();
				mapHotSubject.put("ItemCode", subjectId);
				mapHotSubject.put("ItemText", subjectName);
				mapHotSubject.put("ItemImage", R.drawable.searchteacher);

				this.hotSubjectList.add(mapHotSubject);
			}

			JSONArray jsonArrayHotUniversityList = (JSONArray)jsonMessage.get("listHostUniversity");
			for (int index = 0; index < jsonArrayHotUniversityList.length(); index++)
			{
				JSONObject jsonBean = (JSONObject)jsonArrayHotUniversityList.opt(index);
				String universityId = jsonBean.getString("universityId");
				String universityName = jsonBean.getString("universityName");

				HashMap<String, Object> mapHotUniversity = new HashMap<String, Object>();
				mapHotUniversity.put("ItemCode", universityId);
				mapHotUniversity.put("ItemText", universityName);
				mapHotUniversity.put("ItemImage", R.drawable.searchteacher);

				this.hotUniversityList.add(mapHotUniversity);
			}

			JSONArray jsonArrayExtendedPropertyList = (JSONArray)jsonMessage.get("listExtendedProperty");
			for (int index = 0; index < jsonArrayExtendedPropertyList.length(); index++)
			{
				JSONObject jsonBean = (JSONObject)jsonArrayExtendedPropertyList.opt(index);
				String id = jsonBean.getString("id");
				String name = jsonBean.getString("name");

				HashMap<String, Object> mapExtendedProperty = new HashMap<String, Object>();
				mapExtendedProperty.put("ItemCode", id);
				mapExtendedProperty.put("ItemText", name);

				this.extendedPropertyList.add(mapExtendedProperty);
			}

			JSONArray jsonArrayAdList = (JSONArray)jsonMessage.get("listAd");
			for (int index = 0; index < jsonArrayAdList.length(); index++)
			{
				JSONObject jsonBean = (JSONObject)jsonArrayAdList.opt(index);
				String linkUrl = jsonBean.getString("linkUrl");
				String imageUrl = jsonBean.getString("imageUrl");

				HashMap<String, Object> mapAd = new HashMap<String, Object>();
				mapAd.put("linkUrl", linkUrl);
				mapAd.put("imageUrl", imageUrl);

				this.adList.add(mapAd);
			}
			JSONArray jsonArrayTeacherList = (JSONArray) jsonMessage.get("listTeacherInShowWindow");
			for (int i = 0; i < jsonArrayTeacherList.length(); i++)
			{
				JSONObject jsonBean = (JSONObject) jsonArrayTeacherList.opt(i);
				String teacherName = jsonBean.getString("publicTitle");
				String subject = jsonBean.getString("shortTitle");
				String teacherPortrait = jsonBean.getString("urlThumbnail");
				String teacherCode = jsonBean.getString("teacherCode");

				HashMap<String,Object> mapTeacher = new HashMap<String, Object>();
				mapTeacher.put("publicTitle", teacherName);
				mapTeacher.put("shortTitle", subject);
				mapTeacher.put("urlThumbnail", teacherPortrait);
				mapTeacher.put("teacherCode",teacherCode);

				this.popularTeacherList.add(mapTeacher);
			}

			// Evaluated again on each load so the register row reflects the current login flag.
			initRegisterAsTeacherButton();

			initAnnouncement(strMessage);
			initComment(strMessage);
			initShow(strMessage);
			// Reached only after every section, tickers and showcase included, parsed without a
			// JSONException.
			mDataShown = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Placed after the try so the grids and banner are rebound even when parsing stopped
		// partway.
		showSubjectCategory();
		showHotSubject();
		showHotUniversity();
		showExtendedProperty();
		showPopularTeacher();
		initAd();
	}
	private void showHotSubject()
	{
		// The adapter reads hotSubjectList when it draws, so rebinding is enough to show the new
		// list.
		this.gridviewHotSubject.setAdapter(this.hotSubjectAdapter);
	}
	private void showPopularTeacher()
	{
		ll_popular_teacher.removeAllViews();

		View view = null;
		for(int i = 0 ; i < popularTeacherList.size() ; i++)
		{
			view = View.inflate(mActivity, R.layout.popularteacheritem, null);
			ImageView iv_teacher_portrait = (ImageView)view.findViewById(R.id.ItemImage);
			TextView tv_teacher_name = (TextView)view.findViewById(R.id.ItemText);

			MyLiLinearLayout mll_popular_teacher_item = (MyLiLinearLayout) view.findViewById(R.id.mll_popular_teacher_item);

			int itemWidth = (screenWidth + screenWidth/10) / 5;

			mll_popular_teacher_item.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));


			String teacherName = (String)popularTeacherList.get(i).get("shortTitle");
			String teacherPic = (String)popularTeacherList.get(i).get("urlThumbnail");
			if(teacherPic.equals(""))
			{
				iv_teacher_portrait.setImageResource(R.drawable.defaultpicture_male);
			}else
			{
				Picasso.with(mActivity).load(teacherPic).into(iv_teacher_portrait);
			}

			tv_teacher_name.setText(teacherName);
			// The card stores its index so the click listener can map back to the entry in
			// popularTeacherList.
			mll_popular_teacher_item.setIndex(i);
			ll_popular_teacher.addView(view);
			mll_popular_teacher_item.setOnHorizontalScrollViewItemClickListener(new MyLiLinearLayout.OnHorizontalScrollViewItemClickListener() {

				@Override
				public void onHorizontalScrollViewItemClick(int index) {
					// The lookup happens at click time against the current popularTeacherList,
					// which showData may have replaced since this card was built.
					String teacherCode = (String) popularTeacherList.get(index).get("teacherCode");
					Intent intent = new Intent(mActivity, TeacherDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("teacherCode",teacherCode);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}

	}
	private void showHotUniversity()
	{
		this.gridviewHotUniversity.setAdapter(this.hotUniversityAdapter);
	}
	private void showExtendedProperty()
	{
		if (extendedPropertyList.size() > 0)
		{
			mRootView.findViewById(R.id.blockextendedproperty).setVisibility(View.VISIBLE);
			this.gridviewExtendedProperty.setAdapter(this.extendedPropertyAdapter);
		}
		else
		{
			LinearLayout l = (LinearLayout) mRootView.findViewById(R.id.blockextendedproperty);
			l.setVisibility(View.GONE);
		}
	}
	private void setClickHandler()
	{
		gridviewSubjectCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View v, int position, final long id)
			{
				String subjectCategoryId = (String) subjectCategoryList.get(position).get("ItemCode");
				String subjectCategoryName = (String) subjectCategoryList.get(position).get("ItemText");

				Intent intent = new Intent(mActivity, SubjectListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("typeId", subjectCategoryId);
				bundle.putString("typeText", subjectCategoryName);
				bundle.putInt("fromActivity", 1);

				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}
	private void setPopularTeacherItemClickHandler()
	{
		hlv_popular_teacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				String teacherCode = (String) popularTeacherList.get(position).get("teacherCode");
				Intent intent = new Intent(mActivity, TeacherDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("teacherCode",teacherCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	private void setHotSubjectItemClickHandler()
	{
		gridviewHotSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String subjectId = (String) hotSubjectList.get(position).get("ItemCode");
				String subjectName = (String) hotSubjectList.get(position).get("ItemText");

				Intent intent = new Intent(mActivity, TeacherListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("subjectId",subjectId);
				bundle.putString("subjectName",subjectName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	private void setHotUniversityItemClickHandler()
	{
		gridviewHotUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String universityId = (String) hotUniversityList.get(position).get("ItemCode");
				String universityName = (String) hotUniversityList.get(position).get("ItemText");

				Intent intent = new Intent(mActivity, TeacherListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("universityId",universityId);
				bundle.putString("universityName",universityName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	private void setExtendedPropertyItemClickHandler()
	{
		gridviewExtendedProperty.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String itemCode = (String) extendedPropertyList.get(position).get("ItemCode");
				String itemText = (String) extendedPropertyList.get(position).get("ItemText");

				Intent intent = new Intent(mActivity, TeacherListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("extendedTechnologyProperty",itemCode);
				bundle.putString("extendedTechnologyPropertyName",itemText);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	private void showPhoneAtBottom()
	{
		ListView listViewBottomPhone = (ListView) mRootView.findViewById(R.id.list_bottomphone);
		listViewBottomPhone.setAdapter(mAdapterBottom);
		Helper.setListViewHeightBasedOnChildren(listViewBottomPhone);
		listViewBottomPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mCallPhoneNumber = (String) mPhoneList.get(position).get("itemvalue");
				Helper.dial(mCallPhoneNumber);
			}
		});
	}
	/**
	 * Rows for the popup phone list, each showing label and number. getItem returns the position,
	 * because callers read mPhoneList directly.
	 */
	public class AdapterPhone extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public AdapterPhone(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mPhoneList.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomerPhoneViewHolder holder = null;
			int tempid=parent.getId();
			Log.i(TAG,"parentId:"+String.valueOf(tempid));
			// A recycled row already carries its holder in its tag, so only new rows are inflated
			// and looked up.
			if (convertView == null)
			{
				holder=new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem,null);
				holder.itemname= (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			}
			else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			String strValue = (String)mPhoneList.get(position).get("itemvalue");
			String strType = (String)mPhoneList.get(position).get("customer");
			// For example, label "Hotline" and number "555" give "Hotline 555".
			String itemValue=String.format("%s %s", strType, strValue);
			holder.itemname.setText(itemValue);

			return convertView;
		}
	}
	/**
	 * Holder shared by both phone adapters; both item layouts contain a TextView with the id
	 * itemname.
	 */
	public final class CustomerPhoneViewHolder{
		public TextView itemname;
	}
	/**
	 * The same rows as AdapterPhone, drawn with the bottom-list layout.
	 */
	public class AdapterPhoneBottom extends BaseAdapter
	{

		private LayoutInflater mInflater;
		public AdapterPhoneBottom(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mPhoneList.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomerPhoneViewHolder holder = null;
			int tempid=parent.getId();
			Log.i(TAG,"parentId:"+String.valueOf(tempid));
			if (convertView == null)
			{
				holder=new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem_bottom,null);
				holder.itemname= (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			}
			else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			String strType = (String)mPhoneList.get(position).get("customer");
			String strValue = (String)mPhoneList.get(position).get("itemvalue");
			// The label is placed at the front of the format pattern; for example, "Hotline" and
			// "555" give "Hotline 555".
			String itemValue=String.format(strType+" %s", strValue);
			holder.itemname.setText(itemValue);

			return convertView;
		}
	}
	public final class ViewHolder {
		public TextView itemname;
	}

	/**
	 * Grid adapter that shows only the ItemText of each hot subject, reading hotSubjectList at
	 * draw time.
	 */
	public class HotSubjectAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public HotSubjectAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return hotSubjectList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderHotSubject holder = null;

			if (convertView == null) {
				holder = new ViewHolderHotSubject();

				convertView = mInflater.inflate(R.layout.hotsubjectitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.HotSubjectItemText);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderHotSubject) convertView.getTag();
			}

			String subjectName = (String) hotSubjectList.get(position).get("ItemText");

			holder.itemname.setText(subjectName);

			return convertView;
		}

	}
	public final class ViewHolderHotSubject {
		public TextView itemname;
	}
	/**
	 * Grid adapter that shows only the ItemText of each hot university, reading hotUniversityList
	 * at draw time.
	 */
	public class HotUniversityAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public HotUniversityAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return hotUniversityList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderHotUniversity holder = null;

			if (convertView == null) {
				holder = new ViewHolderHotUniversity();

				convertView = mInflater.inflate(R.layout.hotuniversityitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.HotUniversityItemText);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderHotUniversity) convertView.getTag();
			}

			String universityName = (String) hotUniversityList.get(position).get("ItemText");

			holder.itemname.setText(universityName);

			return convertView;
		}

	}
	public final class ViewHolderHotUniversity {
		public TextView itemname;
	}
	/**
	 * Grid adapter that shows only the ItemText of each extended property, reading
	 * extendedPropertyList at draw time.
	 */
	public class ExtendedPropertyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ExtendedPropertyAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return extendedPropertyList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderExtendedProperty holder = null;

			if (convertView == null) {
				holder = new ViewHolderExtendedProperty();

				convertView = mInflater.inflate(R.layout.extendedpropertyitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderExtendedProperty) convertView.getTag();
			}

			String extendedPropertyName = (String) extendedPropertyList.get(position).get("ItemText");

			holder.itemname.setText(extendedPropertyName);

			return convertView;
		}

	}
	public final class ViewHolderExtendedProperty {
		public TextView itemname;
	}
	/**
	 * Builds the customer phone popup and shows it at once as a drop-down below the customerphone
	 * label, then wires its controls: touching outside, the menu key and the cancel button dismiss
	 * it, and tapping a row dismisses it and dials. It returns the popup so the caller can keep it
	 * for the toggle check.
	 */
	public PopupWindow createWindow() {
		View layout = LayoutInflater.from(mActivity).inflate(
				R.layout.customerphonelist, null);

		final PopupWindow pop = new PopupWindow(layout,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pop.setContentView(layout);
		// A background drawable is set because, on older Android versions, a PopupWindow only
		// reacts to outside touches and the back key when it has one.
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAsDropDown(mRootView.findViewById(R.id.customerphone), 0, 0);
		pop.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				return false;
			}
		});

		ListView listView = (ListView) layout.findViewById(R.id.customerphonelist);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> prent, View view,
									int position, long id) {
				// Acts only while the popup is showing, so a tap that arrives after dismissal does
				// not dial.
				if (pop.isShowing()) {
					pop.dismiss();
					mCallPhoneNumber = (String) mPhoneList.get(position).get("itemvalue");
					Helper.dial(mCallPhoneNumber);
				}
			}
		});
		listView.setOnKeyListener(new View.OnKeyListener() {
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

		Button cancelPhoneList = (Button) layout.findViewById(R.id.cancelphonelist);
		cancelPhoneList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		return pop;
	}

}
