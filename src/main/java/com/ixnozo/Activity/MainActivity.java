/*
 * Hosts the main screen: a bottom row of radio-button tabs bound to a ViewPager of fragments, with
 * the tab set chosen by the user mode. On creation it first asks the server for the latest
 * version, and begin() builds the tabs only once that check ends: on a failure, when there is no
 * newer version, or when the user cancels the update dialog. begin() then picks the first tab from
 * a push bundle or saved preferences and sets mReady. Each onResume after that may fetch a
 * new-student count to place a badge over the student tab, and restarts the activity if the user
 * mode has changed since the pages were built. Tab taps, page swipes and programmatic selection
 * all update mPager, mCurrentShowFragmentIndex and the radio group, keeping them in step.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.ixnozo.Adapter.MainVpAdapter;
import com.ixnozo.Fragment.BaseFragment;
import com.ixnozo.Fragment.MainFragment;
import com.ixnozo.Fragment.MyFragment;
import com.ixnozo.Fragment.RecordLessonFragment;
import com.ixnozo.Fragment.StudentFragment;
import com.ixnozo.Fragment.WebWrapperFragment;
import com.ixnozo.common.Define;
import com.ixnozo.common.Define.LoadType;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.common.Helper;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.common.Shortcut;
import com.ixnozo.event.StudentListRefreshEvent;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment的使用注意
 * 
 * 如果Activity异常被杀，再次激活时如果Bundle savedInstanceState不为空，用后台的Fragment，
 * 否则就用到错乱的Fragment
 */
public class MainActivity extends FragmentActivityBase implements
		OnCheckedChangeListener {
	/**
	 * Item id matched in onOptionsItemSelected to open the inherited exit dialog.
	 */
	protected static final int MENU_EXIT = Menu.FIRST;
	protected static final int MENU_MORE = Menu.FIRST + 1;
	/**
	 * Filled from the server's version answer in getServerVerCode. doUpdate compares the code with
	 * the installed one, and url is handed to the download service as the "path" extra.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private String newVerSummary = "";
	private String url = "";
	/**
	 * Copy of the "firstscreenid" setting read in setFirstScreenByRemember: 1 opens tab 0, 2 opens
	 * tab 2, and any other value (default 3) reopens the last saved tab.
	 */
	private int mFirstScreenId = 0;
    private String TAG = "MainActivity";
	
	private ViewPager mPager;// 页卡内容
	private ArrayList<BaseFragment> fragments;

	private boolean firstRun = false;
	
	// RadioGroup
	private RadioGroup mRadioGroup;
	
	/**
	 * Index of the page on screen, updated by checkTabByIndex, onCheckedChanged and
	 * onPageSelected. onResume uses it to restore the page, and the tab click listeners use it to
	 * tell a repeat tap from a switch.
	 */
	private int mCurrentShowFragmentIndex = 0;
	
	/**
	 * Static handle to the live instance, set in initUI and cleared in onDestroy.
	 */
	public static MainActivity gHomeActivity;
	private CustomDialog customDialog;
	private MyApplication app;
	/**
	 * Request code expected back in onActivityResult before a lesson-record web page is opened.
	 */
	private int LESSONRECORD_REQUSER_CODE = 1;
	
	private Animation mScaleInAnimation;
	/**
	 * When false, the next onResume skips the new-record fetch once and then sets it back to true.
	 */
	private boolean mGetNewRecord = true;
	/**
	 * Set once begin() has built the UI. Until then onResume neither restores pages nor fetches
	 * the badge count, because the version check runs first.
	 */
	private boolean mReady = false;
	private View mNewRecordBadge;
	private MainVpAdapter mainVpAdapter;
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Kept so that initFragment2(false) can tell that state was saved; onResume clears it.
		this.outState = outState;
	}
	
	Bundle outState;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//保存firstRun值
		firstRun = Helper.firstRun(MainActivity.this);
		app = MyApplication.getInstance();
		app.doLog("HomeActivity onCreate");
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_main);
	    
	    // With a value of 2, the first onResume skips getNewRecordCount.
	    SharedPreferences settings = getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE);
	    int firstId = settings.getInt("firstscreenid",3);
	    if(2 == firstId){
	    	mGetNewRecord = false;
	    }else {
			mGetNewRecord = true;
		}
	    
	    // 如果是第一次运行，创建快捷方式
	    if(firstRun){
	    	Shortcut.addShortcut(this);
	    }

	    // 获取更新内容
		GetContent();
	}
	
	/**
	 * Builds the tabs and pager, selects the first tab and marks the screen ready. Reached from
	 * each non-update end of the version check: a parse failure, a request failure, no newer
	 * version, or a cancelled update dialog.
	 */
	private void begin(){
		this.initUI();
		this.showFirstScreen(false);
		mReady = true;
	}
	
	/**
	 * Jumps straight to page 1 without animation; the radio button follows through onPageSelected.
	 */
	public void setMyTab(){
		mPager.setCurrentItem(1, false);
	}
	
	// 服务器回来的内容在此处理
	private boolean getServerVerCode(String result) {
		try {
			JSONObject json = new JSONObject(result);			

			// A missing key throws JSONException, which falls through to begin() so the UI still
			// appears. The boolean result is always true.
			newVerCode = json.getInt("versionCode");
			newVerName = json.getString("versionName");
			newVerSummary = json.getString("versionSummary");
			url = json.getString("fileUrl");
			
			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
			begin();
		}
		
		return true;
	}
	
	private void doUpdate(){
		// 现在看是否需要提示更新
		int currentVerCode = Define.getVerCode(this);
		// Only a strictly newer server code prompts. For example, server 12 against installed 11
		// shows the dialog, while 11 against 11 goes straight to begin().
		if (newVerCode > currentVerCode) {
			String title = String.format(getResources().getString(R.string.newversionsumary), newVerName, newVerSummary);
			showAlertDialog(this, title);
		}
		else{
			begin();
		}
	}
	
	/**
	 * 创建警告对话框
	 * 
	 * @param context
	 * @param message
	 */
	protected void showAlertDialog(Context context, String message) {
		// The positive button starts the download service but does not call begin(), so this class
		// builds the tab UI from the dialog only when the user cancels.
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		// 设置对话框消息
		builder.setMessage(message);

		// 设置对话框标题
		builder.setTitle(R.string.title_alert);

		// 设置对话框'积极'按钮
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a connection the dialog stays open, so the user can try again.
						if (checkNetworkState() == false) {
							Toast.makeText(MainActivity.this, R.string.nonethint, Toast.LENGTH_SHORT).show();
							return;
						}
						//验证存储卡读写权限
						if(!PermissionUtils.hasSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
							// Request code 14 is matched in onRequestPermissionsResult, which
							// starts the same download once access is granted.
							PermissionUtils.requestPermission(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
						} else {
							// The dialog is dismissed only once the download actually starts.
							customDialog.dismiss();
							Toast.makeText(MainActivity.this, R.string.startdownload, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(MainActivity.this, DownLoadAPKUtils.class);
							intent.putExtra("path", url);
							MainActivity.this.startService(intent);
						}
					}

				});

		// 设置对话框'消极'按钮
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						begin();
					}
				});

		// 生成最终的对话框
		customDialog = builder.create();
		// 显示对话框
		customDialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request made from the update dialog is handled here.
		if (requestCode == 14) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				customDialog.dismiss();
				Toast.makeText(this, R.string.startdownload, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, DownLoadAPKUtils.class);
				intent.putExtra("path", url);
				this.startService(intent);
			}else {
				// If the system would show a rationale for both storage permissions, the refusal
				// tip is shown; otherwise the other tip is shown.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
				        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				    Toast.makeText(this, getString(R.string.refuse_space_permission_tips),Toast.LENGTH_SHORT).show();
				} else {
				    Toast.makeText(this, getString(R.string.space_permission_tips),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 服务器请求最新版本号
	private void GetContent() {
		// Both callbacks continue startup: success goes through getServerVerCode, and failure goes
		// through begin().
		HttpUtil.sendPost(Helper.appendCommonUrlPara(String.format("%s/http/version","https://www.tutorservice.example"),MainActivity.this), new HashMap<String,String>()).execute(new DataCallBack<String>(MainActivity.this,String.class) {
            @Override
            public void onSuccess(String response) {
                getServerVerCode(response);
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                begin();
            }
        });
	}

	private void initUI() {
		// Order matters: buildAllTabItems fills mRadioGroup, so the group must be looked up first,
		// and initFragment2 needs mAllTabItem already built.
		app.setNewHome(this);
		
		mScaleInAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_in);
		mRadioGroup = (RadioGroup) findViewById(R.id.main_tab);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		mPager = (ViewPager) findViewById(R.id.view_pager);
		
		buildAllTabItems();
		
		initFragment2(false);
		
		gHomeActivity = this;

		// Push is started here only for a logged-in user.
		if (Share.getBooleanByKey(getApplicationContext(), "logined"))
			startPush();

		// The badge view is looked up last, so showBadgeView can only run after initUI.
		mNewRecordBadge = findViewById(R.id.badge_view);
	}
	
	public void showBadgeView(int index){
		if(mainVpAdapter == null) return;
		mNewRecordBadge.setVisibility(View.VISIBLE);
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        // margin is half a tab width because initRadio gives every tab equal weight, so
        // (2*(index+1)-1)*margin is the centre of tab index. With a 1080 px screen and 3 tabs,
        // margin is 180, and index 2 gives 900 px plus 15 dp.
        int margin = outMetrics.widthPixels/(2*mainVpAdapter.getCount());
        int left = UiUtils.d2p(this,15) + (2*(index+1)-1)*margin;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mNewRecordBadge.getLayoutParams();
		lp.setMargins(left, 0, 0, UiUtils.d2p(this,35));
		mNewRecordBadge.setLayoutParams(lp);
	}
	
	public void hideBadgeView(){
		if(mNewRecordBadge != null){
			mNewRecordBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 开始推送功能
	 */
	public void startPush() {
		Helper.startPush(this);
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.setIntent(intent);
		// Reusing this instance for a new launch reruns the first-tab choice; checkTabByIndex
		// ignores it if the pager is not built yet.
		showFirstScreen(false);
	}
	
	@Override
	protected void onDestroy() {
		// An instance started by initFragment2 may already have replaced the static reference, so
		// it is cleared only while it still points here.
		if (gHomeActivity == this) {
			gHomeActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onEvent(StudentListRefreshEvent event) {
		// Only type 1 hides the badge; the type 2 events sent on tab changes have no effect here.
		if(event.getType() == 1){
			hideBadgeView();
		}
	}
	
	// 按照第一页设置选择哪个标签页
	private void showFirstScreen(Boolean cleanFirstScreenRemember) {
		MyApplication app = MyApplication.getInstance();

		// A push bundle overrides the remembered tab: a new student order opens tab 2 and an
		// appointment opens tab 1. Any other push business type leaves the tab unchanged and still
		// skips the remembered choice.
		Bundle bundle = app.getBundle();
		if (bundle != null) {
			app.doLog("setFirstScreen according to push");

			if (true == bundle.getBoolean("fromPush")) {
				app.doLog("true == fromPush");
				int businessType = bundle.getInt("businessType", 0);
				if (Define.PushBusinessType.NewStudentOrder.getCode() == businessType) {
					checkTabByIndex(2);
				} else if (Define.PushBusinessType.Appointment.getCode() == businessType) {
					checkTabByIndex(1);
				}

				return;
			}
		}

		// 首页按照记忆的来设置
		if (!cleanFirstScreenRemember) {
			// Both callers pass false, so the remembered tab applies whenever no push bundle
			// decides.
			setFirstScreenByRemember();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// 保存Tab的信息
	private void saveTabIndex() {
		if (mPager != null) {
			int currIndex = mPager.getCurrentItem();
			// commit writes synchronously, so the index is stored before the call returns.
			getSharedPreferences("SETTINGInfos",MODE_PRIVATE).edit()
					.putInt("homepageTabItemIndex", currIndex).commit();
		}
	}

	// 按照记忆设置第一页首页第一次点击显示的Tab
	private void setFirstScreenByRemember() {
		// The application-wide flag makes the remembered tab apply only once per process, not on
		// every new intent.
		if (!app.isTabSelected()) {
			// 让主页显示首页
			int selectedTabIndex = 0;
			SharedPreferences settings = getSharedPreferences(
					"SETTINGInfos", MODE_PRIVATE);
			mFirstScreenId = settings.getInt("firstscreenid", 3);
			if (1 == mFirstScreenId) {
				selectedTabIndex = 0;
			} else if (2 == mFirstScreenId) {
				selectedTabIndex = 2;
			} else {
				selectedTabIndex = settings.getInt(
						"homepageTabItemIndex", 0);
			}

			app.setTabSelected(true);
			checkTabByIndex(selectedTabIndex);
		}
	}

	// 修改Tab为第1，或第2、第3个Tab
	public void checkTabByIndex(int index) {
		if (mPager==null) {
			return;
		}
		// An index past the built tabs is ignored, for example index 3 when a teacher has only
		// three tabs.
		if(radioList.size()<=index){
			return;
		}
		// Checking the radio also fires onCheckedChanged, which moves the pager; the switch below
		// repeats that move for pages 0 to 4.
		radioList.get(index).setChecked(true);
		switch (index) {
		case 0:
			mPager.setCurrentItem(0, false);
			break;
		case 1:
			mPager.setCurrentItem(1, false);
			break;
		case 2:
			mPager.setCurrentItem(2, false);
			break;
		case 3:
			mPager.setCurrentItem(3, false);
			break;
		case 4:
			mPager.setCurrentItem(4, false);
			break;
		default:
			break;
		}

		mCurrentShowFragmentIndex = index;
		onEvent(new StudentListRefreshEvent(2));
	}

	private void getNewRecordCount(LoadType loadType){
		// The red-dot flag is set before the request and read again in onSuccess, so if it is
		// cleared while the request is in flight, the badge stays hidden.
		MyApplication.getInstance().setShowRedDot(true);
		String minStudentId = getSharedPreferences(
				"SETTINGInfos", MODE_PRIVATE).getString("minStudentId", "0");
		// Load-more ignores the saved minimum id and uses currPageIndex; refresh and Init reset
		// currPageIndex to 1. onResume passes only Init.
		if(LoadType.PULL_TO_LOADMORE == loadType){
			minStudentId = "0";
		}
		int page = 1;
		if(LoadType.PULL_TO_REFRESH == loadType || LoadType.Init == loadType){
			page = currPageIndex = 1;
		}else if(LoadType.PULL_TO_LOADMORE == loadType){
			page = currPageIndex;
		}
        String accountmode="0";
		HttpUtil.sendPost(
				super.appendCommonUrlPara(String
						.format("%s/http/studentlist?command=%s&orderby=%d&page=%d&minId=%s&showonlymy=%s",
								"https://www.tutorservice.example", "newordercount", 3,
								page, minStudentId, accountmode)),
				new HashMap<String, String>()).execute(new DataCallBack<String>(MainActivity.this,
				String.class) {
			@Override
			public void onSuccess(String response) {
				// The answer may arrive after the activity has gone, and the badge view is not
				// touched then.
				if(isFinishing() || isDestroyed()) return;
				boolean showRedDot = MyApplication.getInstance().isShowRedDot();
				try {
					JSONObject json = new JSONObject(response);
					String newHomeworkCount = json.getString("newRecordCount");
					// newRecordCount arrives as a string. A count above zero shows the badge over
					// the student tab, if this mode has one.
					if(Integer.parseInt(newHomeworkCount) > 0 && showRedDot){
						int tabIndex = GetIndexOfOrderTabItem();
						if(-1 != tabIndex){
							showBadgeView(tabIndex);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				super.onFailure(errorMessage);
			}
		});
	}
	
	/**
	 * Returns the student tab's position for the two modes that fetch counts: 0 in the teacher
	 * list, and 2 in the last branch of buildAllTabItems. A result of -1 means no badge.
	 */
	private int GetIndexOfOrderTabItem(){
		int myModeId = Helper.getUserModeId(this);
		int index = -1;
		if(Define.EnumUserModeId.Teacher.getCode() == myModeId){
			index = 0;
		}else if(0 == myModeId){
			index = 2;
		}
		return index;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing the saved state lets initFragment2(false) build pages again. If the version
		// answer arrived while state was saved, initUI skipped the pages; they are built here and
		// the last index is restored.
		outState = null;
		if (mReady && mainVpAdapter == null) {
			initFragment2(false);
			mPager.setCurrentItem(mCurrentShowFragmentIndex, false);
		}
		
		int myModeId = Helper.getUserModeId(this);
		
		if (mGetNewRecord) {
			// The count is fetched only once the UI is ready, and only for the teacher mode or
			// mode 0.
			if(mReady && (Define.EnumUserModeId.Teacher.getCode() == myModeId
					|| 0 == myModeId)){
				getNewRecordCount(LoadType.Init);
			}
		} else {
			mGetNewRecord = true;
		}
		Log.v("initFragment2", "模式: "+myModeId);
		// Compares the current user mode with the one the pages were built for, and restarts the
		// activity if it changed.
		initFragment2(true);
	}

	// 重写onCheckChanged
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// All three refreshable tabs lose their refresh listener first, so only the tab just
		// checked gets one back below.
		for(RadioButton rb: radioList){
			int rbId = rb.getId();
			if(rbId == R.id.radiobutton_dynamic_my 
					|| rbId == R.id.radiobutton_dynamic_main
					|| rbId == R.id.radiobutton_dynamic_order){
				rb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
			}
		}
		// idList holds the ids in tab order, so the position of the checked id is the page index.
		final int index = idList.indexOf(checkedId);
		mPager.setCurrentItem(index, false);
		mCurrentShowFragmentIndex = index;

		switch (checkedId) {
			case R.id.radiobutton_dynamic_main:
			case R.id.radiobutton_dynamic_my:
			case R.id.radiobutton_dynamic_order:
				// Without the 500 ms delay, the tap that just switched tabs would also refresh,
				// because CompoundButton toggles before it runs click listeners. After the delay,
				// a tap on the tab already shown calls autoRefresh.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						 group.findViewById(checkedId).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(mCurrentShowFragmentIndex == index){	
									autoRefresh(index);
								}
							}
						});
					}
				}, 500);
			break;
		}
		mPager.startAnimation(mScaleInAnimation);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == LESSONRECORD_REQUSER_CODE && resultCode == RESULT_OK){
			// usertype is stored as a string and parsed here. Students and teachers each open
			// their own lesson-record page in the inner browser; other types open nothing.
			int utype = Integer.valueOf(Share.getStringByKey(this, "usertype"));
			Intent intent = new Intent(this, WebWrapperActivity.class);
			if(utype == Define.USERTYPE_STUDENT){
				intent.putExtra("mUrl", Helper.getStudentLessonRecordUrl(this));
				intent.putExtra("openInnerBrowser", true);
				startActivity(intent);
			}else if(utype == Define.USERTYPE_TEACHER){
				intent.putExtra("mUrl", Helper.getTeacherLessonRecordUrl(this));
				intent.putExtra("openInnerBrowser", true);
				startActivity(intent);
			}
		}
		// 文件选择回调
		else if(requestCode == MyWebChromeClient.FILE_SELECT_CODE){
			// File picker results are passed to the shared web chrome client.
			MyWebChromeClient.getInstance().upload(requestCode, resultCode, data);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class MyTabItem {
		/**
		 * id is both the RadioButton id and the entry in idList. fragment is created once per item
		 * and reused by initFragment2.
		 */
		public int id;
		public int drawableTop = 0;
		public String title;
		BaseFragment fragment;
	}


	/**
	 * The order here is both the pager's page order and the radio order; buildAllTabItems fills
	 * the list.
	 */
	List<MyTabItem> mAllTabItem = new ArrayList<MyTabItem>();

	private MyTabItem getTabItemMain() {
		MyTabItem item = new MyTabItem();
		item.id = R.id.radiobutton_dynamic_main;
		item.title = (String) getResources().getText(R.string.tab_main_home);
		item.drawableTop = R.drawable.drawable_radionbutton_home;
		item.fragment = new MainFragment();
		return item;
	}

	private MyTabItem getTabItemMy() {
		MyTabItem item = new MyTabItem();
		item.id = R.id.radiobutton_dynamic_my;
		item.title = (String) getResources().getText(R.string.tab_main_my);
		item.drawableTop = R.drawable.drawable_radionbutton_my;
		item.fragment = new MyFragment();
		return item;
	}

	// 学员(订单)
	private MyTabItem getTabItemOrder() {
		MyTabItem item = new MyTabItem();
		item.id = R.id.radiobutton_dynamic_order;
		item.title = (String) getResources().getText(R.string.tab_main_student);
		item.drawableTop = R.drawable.drawable_radionbutton_student;
		item.fragment = new StudentFragment();
		return item;
	}

	// 上课记录
	private MyTabItem getTabItemRecord() {
		MyTabItem item = new MyTabItem();
		item.id = R.id.radiobutton_dynamic_record;
		item.title = (String) getResources().getText(R.string.tab_main_record);
		item.drawableTop = R.drawable.drawable_radionbutton_record;
		item.fragment = new RecordLessonFragment();
		return item;
	}

	// 学员(科目)
	private MyTabItem getTabItemSubject() {
		MyTabItem item = new MyTabItem();
		item.id = R.id.radiobutton_dynamic_subject;
		item.title = (String) getResources().getText(R.string.subject);
		item.drawableTop = R.drawable.drawable_radionbutton_subject;
		// The subject tab is a web page; its URL and title are set on the fragment before it is
		// attached.
		WebWrapperFragment fragment = new WebWrapperFragment();
		fragment.mUrl = Helper.getSubjectUrl(this);
		fragment.mTitle = item.title;
		item.fragment = fragment;
		return item;
	}

	// 根据身份填充所有items
	private void buildAllTabItems() {
		// Teacher gets student, record and my; student gets home, subject, record and my; any
		// other mode gets home, my, student and record. Each item's list position is its page
		// index.
		int myModeId = Helper.getUserModeId(this);
		if (Define.EnumUserModeId.Teacher.getCode() == myModeId) {// 教师
			Log.v(TAG, "Teacher ");
			MyTabItem itemOrder = getTabItemOrder();
			mAllTabItem.add(itemOrder);
			MyTabItem itemRecord = getTabItemRecord();
			mAllTabItem.add(itemRecord);
			MyTabItem itemMy = getTabItemMy();
			mAllTabItem.add(itemMy);
		} else if (Define.EnumUserModeId.Student.getCode() == myModeId) {// 学生
			Log.v(TAG, "Student ");
			MyTabItem itemMain = getTabItemMain();
			mAllTabItem.add(itemMain);
			MyTabItem itemSubject = getTabItemSubject();
			mAllTabItem.add(itemSubject);
			MyTabItem itemRecord = getTabItemRecord();
			mAllTabItem.add(itemRecord);
			MyTabItem itemMy = getTabItemMy();
			mAllTabItem.add(itemMy);
		} else {// 游客
			Log.v(TAG, "other ");
			MyTabItem itemMain = getTabItemMain();
			mAllTabItem.add(itemMain);
			MyTabItem itemMy = getTabItemMy();
			mAllTabItem.add(itemMy);
			MyTabItem itemOrder = getTabItemOrder();
			mAllTabItem.add(itemOrder);
			MyTabItem itemRecord = getTabItemRecord();
			mAllTabItem.add(itemRecord);
		}
		initRadio();
	}

	/**
	 * Parallel lists rebuilt by initRadio, with one entry per tab in mAllTabItem order.
	 */
	List<RadioButton> radioList = new ArrayList<>();
	List<Integer> idList = new ArrayList<>();

	private void initRadio() {
		// The group is emptied so that only the tab buttons added below remain.
		mRadioGroup.removeAllViews();
		radioList.clear();
		idList.clear();
		for (MyTabItem item : mAllTabItem) {
			RadioButton rb = (RadioButton) LayoutInflater.from(this).inflate(
					R.layout.layout_radio, null);
			rb.setId(item.id);
			rb.setText(item.title);
			Drawable d = getResources().getDrawable(item.drawableTop);
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			rb.setCompoundDrawables(null, d, null, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Equal weights give each tab the same width, which the margin arithmetic in
			// showBadgeView relies on.
			lp.weight = 1;
			mRadioGroup.addView(rb, lp);

			radioList.add(rb);
			idList.add(item.id);
		}

		if(radioList.size()>0){
			// The first tab starts checked, and tapping it refreshes page 0 until onCheckedChanged
			// replaces the listener.
			radioList.get(0).setChecked(true);
			radioList.get(0).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					autoRefresh(0);
				}
			});
		}
	}

	protected void initFragment2(boolean fromOnResume) {
		// While a saved state is pending, the pages are left to onResume, which clears outState
		// and calls this again with false.
		if(outState != null && !fromOnResume){//如果Activity异常被杀，则用后台的Fragment
			Log.v("initFragment2", "outState!=null");
			return;
		}
		// nowModeId stays -1 until pages are built, so an onResume before that does nothing here.
		if(fromOnResume && nowModeId == -1){//还未初始化fragment
			Log.v("initFragment2", "还未初始化fragment");
			return;
		}
		
		int myModeId = Helper.getUserModeId(this);//当前模式
		if(fromOnResume && nowModeId == myModeId){
			Log.v("initFragment2", "模式未改变，不刷新");
			return;
		}else if(fromOnResume && nowModeId != myModeId){
			Log.v("initFragment2", "模式改变，刷新");
			// A mode change rebuilds everything by launching a fresh instance and finishing this
			// one.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		nowModeId = myModeId;
		fragments = new ArrayList<>();
		
		for(MyTabItem item : mAllTabItem){
			fragments.add(item.fragment);
		}
		// The adapter holds the fragment instances from the tab items, one page each.
		mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(), fragments);
		mPager.setAdapter(mainVpAdapter);
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// A swipe updates the radio row, saves the page for the remembered-tab setting and
				// records the index.
				if(position < mAllTabItem.size()){
					mRadioGroup.check(mAllTabItem.get(position).id);
				}
				mCurrentShowFragmentIndex = position;
				saveTabIndex();
				onEvent(new StudentListRefreshEvent(2));
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == MENU_EXIT) {
			super.dialog(this);
		}
		return true;
	}

	// 按了返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole task behind other tasks instead of finishing, so the activity and
		// its pages stay alive.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			moveTaskToBack(false);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean checkNetworkState() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// With no active network, the device counts as offline.
		if (networkinfo == null) {
			flag = false;
		} else {
			flag = networkinfo.isAvailable();
		}
		return flag;
	}
	
	Handler handler = new Handler();
	/**
	 * Mode id the pages were built for; it stays -1 until initFragment2 first builds them.
	 */
	int nowModeId = -1;
	private void autoRefresh(int index){
		// Out-of-range or empty slots are ignored; otherwise the page's own autoRefresh runs.
		if(fragments.size()<=index) return;
		Fragment fragment = fragments.get(index);
		if(fragment == null) return;

		if (fragment instanceof BaseFragment){
			((BaseFragment)fragment).autoRefresh();
		}

	}
}
