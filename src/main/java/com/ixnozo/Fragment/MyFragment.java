/*
 * Builds the account tab: a pull-to-refresh list of menu entries filtered by a bitmask user type,
 * a header showing the user's photo, and login, logout, register and refresh buttons. initData
 * wires the views and builds the full menu catalogue once, when the fragment is both created and
 * visible, and then calls login(). login() either posts a login request through autoLogin or falls
 * back to visitor mode. A successful reply reaches isSuccess, which stores counts and the user
 * type on the MyApplication instance, rebuilds the visible menu from that type and switches to
 * logged-in mode. Tapping the photo opens an action sheet that leads, after permission checks, to
 * the camera or the gallery; the chosen image is shown and then uploaded.
 */
package com.ixnozo.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.ActionSheet;
import com.ixnozo.Activity.AppointmentListToTeacherActivity;
import com.ixnozo.Activity.BindThirdParty;
import com.ixnozo.Activity.FavoriteListActivity;
import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MarketingActivity;
import com.ixnozo.Activity.MoreActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.MyLocationActivity;
import com.ixnozo.Activity.MyTeachingActivity;
import com.ixnozo.Activity.MyTutorShowListActivity;
import com.ixnozo.Activity.PrepaidActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SettingActivity;
import com.ixnozo.Activity.WebRegisterActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.common.UiCommon;
import com.ixnozo.common.UploadUtil;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.SwitchView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the account screen. It handles its own button clicks through onClick and receives
 * the photo action sheet's button events through the ActionSheetListener callbacks.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener, ActionSheet.ActionSheetListener {

  private MyApplication app ;
  private TextView refresh ;
  private TextView login ;
  private int ORDERRECORD_WAIT_PAY = 1 ;
  private int ORDERRECORD_WAIT_TEACH = 2 ;
  private int ORDERRECORD_TUTOR_RECORD = 3 ;
  private String username ;
  private String password ;
  /**
   * Request code used by needLogin; onActivityResult uses it to recognise the return from
   * LoginActivity and read back the menuId it carried.
   */
  protected static final int REQUEST_CODE_LOGIN = 1 ;
  protected static final int REQUEST_CODE_REGISTER = 2 ;
  private String TAG = "MyActivity" ;
  /**
   * While true, the adapter shows each row's plain orignalTitle and hides every count badge.
   * showSampleMenu sets it; showMyMenu and a successful login return clear it.
   */
  private boolean mShowSampleMenu = false ;
  private TextView logout ;
  private TextView register ;
  protected static final int MENU_LOGOUT = 1 ;  
  private PullToRefreshListView mPullRefreshListView ;
  /**
   * onFailure of autoLogin drops to visitor mode only while this is true.
   */
  private boolean init = true ;
  MyAdapter mAdapter = null ;
  private ListView actualListView ;
  private Thread mThread ;
  /**
   * Trimmed "sessionkey" value from Share. A non-empty value alone is enough for login() to
   * attempt autoLogin.
   */
  private String sessionKey ;
  /**
   * Set from the "allowPush" field of the login reply: "1" gives true, any other value gives
   * false.
   */
  private boolean mReceivePush = true ;
  private SwitchView switchViewPush ;
  /**
   * Filled by isSuccess from "resumeCompleted". Only the ModifyResume row reads it: "1" makes that
   * row show sellerCode as its subtitle, any other value shows resumeCompletedStatusName in red.
   */
  String resumeCompletedId = "" ;
  String resumeCompletedStatusName = "" ;
  String sellerCode = "" ;
  @SuppressLint("SdCardPath")
  private String mFilePath ;
  private ImageView mPhoto ;  
  /**
   * Guards the one-time view wiring and menu building in initData; later calls only re-run
   * login().
   */
  private boolean mIsInitData ;
  /**
   * Set in onActivityCreated. initData does nothing useful until both this and mIsVisibleToUser
   * are true.
   */
  private boolean mActivityCreate ;

  /**
   * 相册的请求码
   */
  protected static final int REQUEST_CODE_FROM_GALLARY = 4;
  private TextView mTextViewRole = null ;
  private ViewGroup mRoleWrapper = null ;
  /**
   * Red "upload photo" badge on the header photo. It is created only when the header has no
   * picture URL and is hidden whenever a photo is set.
   */
  private BadgeView mThumbnailBadge ;
  /*
   * 弹窗掩码：确认后打开悬浮窗权限设置
   * */
  protected static final int TAG_OPEN_SYSTEM_ALERT_WINDOW = 5;
  private BadgeView mMessageBadge = null ;
  /**
   * Full menu catalogue, filled once by buildAllMenu. Each visible list is a filtered view of
   * these same item objects.
   */
  List<MyMenuItem> mAllMenuList = new ArrayList<>() ;
  /**
   * Rows currently shown. MyAdapter reads it directly, and onItemClick maps a list position back
   * to an entry, so it must be rebuilt and followed by notifyDataSetChanged together.
   */
  List<MyMenuItem> mMyMenuList = new ArrayList<>() ;
  /**
   * Stays false through the first visitor fallback after setup, so that fallback is silent. That
   * fallback sets it to true, and every later visitor fallback then shows the please-login tip.
   */
  private boolean mCanShowLoginTip = false ;

  /**
   * 拍照的请求码
   */
  protected static final int REQUEST_CODE_TAKE_PHOTO = 3;

  @Override
  public View initView() {
    return mLayoutInflater.inflate(R.layout.my, null);
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState){
    super.onActivityCreated(savedInstanceState);
    // The flag must be set before initData, because initData only does its setup when this flag
    // and visibility are both true.
    mActivityCreate = true ;
    initData() ;
  }

  @Override
  protected void initData(){
    // Assigned before super.initData() because the base class may call back into this fragment,
    // and login() and canClickMenuItem read app.
    app = MyApplication.getInstance() ;
    super.initData() ;
      if (mActivityCreate && mIsVisibleToUser) {
        if (!mIsInitData) {
          // The flag is set first so that any call to initData arriving during the setup below
          // takes the else branch instead of wiring the views twice.
          mIsInitData = true;
          app = MyApplication.getInstance();
          // The loading state ends later through hideIndicator, which runs on autoLogin success or
          // in enterVistorMode.
          showLoding();
          mRoleWrapper = (ViewGroup) mRootView.findViewById(R.id.roleWrapper);
          mTextViewRole = (TextView) mRootView.findViewById(R.id.role);
          logout = (TextView) mRootView.findViewById(R.id.logout);
          refresh = (TextView) mRootView.findViewById(R.id.refresh);
          register = (TextView) mRootView.findViewById(R.id.register);
          login = (TextView) mRootView.findViewById(R.id.login);
          refresh.setOnClickListener(this);
          register.setOnClickListener(this);
          login.setOnClickListener(this);
          logout.setOnClickListener(this);
          // The views must be looked up before the init helpers run, because each of those helpers
          // dereferences them.
          assingAuthInfo();
          initPullToRefresh();
          initMenu();
          initPhoto();
          initMessageIcon();
          // Hides every account button until login() settles the screen into either visitor mode
          // or logged-in mode.
          enterInitMode();
          mCanShowLoginTip = false;
          login();
        }else{
            // mCityChanged comes from the base class. When it is set, the already-built screen
            // logs in again so that its data follows the new city.
            if(mCityChanged){
                login();
            }
        }
      } else {
        Log.v(TAG, "initData else");
        // When the fragment is not both created and visible, a screen that was set up earlier
        // still refreshes its login state. A screen that was never set up does nothing.
        if (mIsInitData) {
          login();
        }

      }
      return;
  }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

  @Override
  public void onResume(){
    super.onResume();
    // Runs on each resume, so the unread marker matches the application's state after the user
    // returns from any other screen.
    showMessageBadge() ;
  }

  private void assingAuthInfo(){
    // The three values are trimmed here, so login() treats values made only of whitespace as
    // absent.
    username = Share.getStringByKey(getActivity(), "username") ;
    password = Share.getStringByKey(getActivity(), "password") ;
    sessionKey = Share.getStringByKey(getActivity(), "sessionkey") ;
    username = username.trim() ;
    password = password.trim() ;
    sessionKey = sessionKey.trim() ;
  }

  private void showMessageBadge(){

    MyApplication myApplication = MyApplication.getInstance() ;
    // A plain TextView serves as the unread marker. It is shown or removed, not filled with a
    // count.
    TextView messageTextView = (TextView)mRootView.findViewById(R.id.messagebadgetarget) ;
    if(myApplication.hasUnreadMessage()){
      messageTextView.setVisibility(View.VISIBLE);
    }else{
      messageTextView.setVisibility(View.GONE);
    }

  }

  /**
   * Needs initData to have run first, since mRoleWrapper and mTextViewRole are only looked up
   * there.
   */
  public void setRole(String role){
      mRoleWrapper.setVisibility(View.VISIBLE);
    mTextViewRole.setVisibility(View.VISIBLE);
    mTextViewRole.setText(role) ;
  }

  private void initPullToRefresh(){
    mPullRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.menulist) ;
    // Pulling down fires onPullDownToRefresh. Both refresh callbacks simply re-run login(), so a
    // refresh is a fresh login round-trip.
    mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    actualListView = mPullRefreshListView.getRefreshableView() ;
    // Set a listener to be invoked when the list should be refreshed.
    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        login();

      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        login() ;

      }
    });
    mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

      @Override
      public void onPullEvent(PullToRefreshBase<ListView> arg0,
                              PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {
        // The "last updated" label is refreshed as soon as a pull starts, so it is current before
        // the user releases.
        if(state == PullToRefreshBase.State.PULL_TO_REFRESH){
          mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
        }

        // The pull label text is chosen from the mode reported with each pull event.
        if(PullToRefreshBase.Mode.PULL_FROM_END == mode){
          String label = getResources().getString(R.string.pulluptorefresh);
          mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
        }else if(PullToRefreshBase.Mode.PULL_FROM_START == mode){
          String label = getResources().getString(R.string.pulldowntorefresh);
          mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
        }
      }
    });
  }

  @Override
  public void autoRefresh(){

    // Returns early if the view has not been set up yet, because mPullRefreshListView is only
    // assigned in initPullToRefresh.
    if(null == mPullRefreshListView) return ;
    mPullRefreshListView.demo() ;
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
      }
    }, 425);
  }



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 判断返回来的结果是不是从login页面返回来的
    switch (requestCode) {
      case REQUEST_CODE_LOGIN:
        if (resultCode == Activity.RESULT_OK) {
          mShowSampleMenu = false;
          // needLogin put "menuId" into the request bundle, and it is read back here from the
          // result extras.
          Bundle b = data.getExtras();
          int menuId = b.getInt("menuId");
          boolean canClickMenu = canClickMenuItem(menuId);
          if (canClickMenu) {
            jumpOther(menuId);
          }
        }
        break;
      case REQUEST_CODE_REGISTER:
          break;
      // Both photo request codes share onGetPhoto, which checks the result code again for each
      // source.
      case REQUEST_CODE_TAKE_PHOTO:
      case REQUEST_CODE_FROM_GALLARY:
        if (resultCode == Activity.RESULT_OK) {
          onGetPhoto(requestCode, resultCode, data);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Maps a menu id to its screen for the post-login continuation. Any id not listed here opens
   * nothing.
   */
  private void jumpOther(int menuId){
    if(menuId == Define.MyMenuIndex.FavoriteTeacherList.getCode()){
      Intent i = new Intent(getActivity(), FavoriteListActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.BindThirdParty.getCode()){
      Intent i = new Intent(getActivity(), BindThirdParty.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.AppointmentListToTeacher.getCode()){
      Intent i = new Intent(getActivity(), AppointmentListToTeacherActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.TryTeachingList.getCode()){
      Intent i = new Intent(getActivity(), MyTeachingActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.TutorShow.getCode()){
      Intent i = new Intent(getActivity(), MyTutorShowListActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.Location.getCode()){
      Intent i = new Intent(getActivity(), MyLocationActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.DownloadMarketing.getCode()){
      Intent i = new Intent(getActivity(), MarketingActivity.class) ;
      startActivity(i) ;
    }else if(menuId == Define.MyMenuIndex.OtherFeature.getCode()){
      Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
      intent.putExtra("mUrl",Helper.getMyUrl(getActivity())) ;
      startActivity(intent) ;
    }else if(menuId == Define.MyMenuIndex.Prepaid.getCode()){
      Intent intent = new Intent(getActivity(),PrepaidActivity.class);
      startActivity(intent) ;
    }
  }

  /**
   * Opens LoginActivity for a result and sends the menu id along, so onActivityResult can continue
   * to the screen the user tapped.
   */
  private void needLogin(int menuId) {
    Intent i = new Intent(getActivity(), LoginActivity.class);
    Bundle args = new Bundle();
    args.putInt("menuId", menuId);
    i.putExtras(args);
    startActivityForResult(i, REQUEST_CODE_LOGIN);
  }

  /**
   * Parses the user type stored on app and looks for a catalogue entry whose bitmask overlaps it
   * or whose type is 0. Example: a user type of 4 allows an item typed 292 (292 & 4 = 4) but not
   * one typed 3 (3 & 4 = 0). isSuccess stores the type as a decimal string, so Integer.valueOf
   * parses it after a successful login.
   */
  private boolean canClickMenuItem(int menuId){
    int i = Integer.valueOf(app.getUserTypeId()) ;

    boolean result = false ;
    for(int index=0 ; index < mAllMenuList.size() ; index++){
      MyMenuItem item = mAllMenuList.get(index) ;
      // type 为 0 的菜单项对所有用户类型开放
      if ( ((item.type & i) >0 || item.type == 0) && item.id == menuId){
        result = true ;
        break ;
      }
    }
    return result ;
  }

  private void initMenu(){
    buildAllMenu() ;
    mAdapter = new MyAdapter(getActivity());
    // Handles every menu row tap. Most entries check the "logined" flag, read again from Share on
    // each tap, and divert to needLogin when it is false. FavoriteTeacherList, ModifyResume,
    // OtherFeature, Specialsetting and More open without that check.
    mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {
        // Subtracts one because the pull-to-refresh list puts its loading header at position 0, so
        // the first menu row arrives as position 1.
        int menuId = mMyMenuList.get(position-1).id ;
        boolean logined = Share.getBooleanByKey(getActivity(),"logined") ;
        if(menuId == Define.MyMenuIndex.Voucher.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getVoucherUrl(getActivity()));
            intent.putExtra("openInnerBrowser", true);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.FavoriteTeacherList.getCode()){
            Intent intent = new Intent(getActivity(),FavoriteListActivity.class);
            startActivity(intent) ;

        }else if(menuId == Define.MyMenuIndex.BindThirdParty.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),BindThirdParty.class);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.AppointmentListToTeacher.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),AppointmentListToTeacherActivity.class);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.TutorShow.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),MyTutorShowListActivity.class);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.Location.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),MyLocationActivity.class);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.ModifyResume.getCode()){
            Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getModifyResumeUrl(getActivity()));
            intent.putExtra("openInnerBrowser", true);
            intent.putExtra("mCanGoBack", true);
          startActivity(intent) ;
        }else if(menuId == Define.MyMenuIndex.Push.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getPushUrl(getActivity()));
            intent.putExtra("openInnerBrowser", true);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.UserMode.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getUserModeUrl(getActivity()));
            intent.putExtra("openInnerBrowser", true);
            startActivity(intent) ;
          }
        }else if(menuId == Define.MyMenuIndex.Discovery.getCode()){
          if(!logined){
            needLogin(menuId) ;
          }else{
            Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
            intent.putExtra("mUrl",Helper.getDiscoveryUrl(getActivity())) ;
            intent.putExtra("openInnerBrowser",true) ;
            startActivity(intent) ;
          }
        }
        else if(menuId == Define.MyMenuIndex.DownloadMarketing.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),MarketingActivity.class);
            startActivity(intent) ;
          }

        }else if(menuId == Define.MyMenuIndex.OtherFeature.getCode()){
          Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
          intent.putExtra("mUrl",Helper.getMyUrl(getActivity())) ;
          // Unlike the other web entries, this one asks WebWrapperActivity not to use the inner
          // browser.
          intent.putExtra("openInnerBrowser", false);
          startActivity(intent) ;
        }else if(menuId == Define.MyMenuIndex.Prepaid.getCode()){
          if(!logined){
            needLogin(menuId);
          }else{
            Intent intent = new Intent(getActivity(),PrepaidActivity.class);
            startActivity(intent) ;
          }
        } else if (menuId == Define.MyMenuIndex.Mybill.getCode()) {
          if (!logined) {
            needLogin(menuId);
          } else {
            Intent intent = new Intent(getActivity(), WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getMyBillUrl(getActivity()));
            intent.putExtra("openInnerBrowser", true);
            startActivity(intent);
          }
        }else if (menuId == Define.MyMenuIndex.Specialsetting.getCode()) {
            Intent intent = new Intent(getActivity(),SettingActivity.class);
            // The "Special" extra tells SettingActivity to open in its special-settings variant of
            // the same screen.
            intent.putExtra("Special",true);
            startActivity(intent);
        }  else if(menuId == Define.MyMenuIndex.More.getCode()){
            Intent intent = new Intent(getActivity(),MoreActivity.class);
            startActivity(intent) ;
        }
      }
    });

  } // end initMenu




  private boolean canShowLoginTip(){
    return mCanShowLoginTip ;
  }

  /**
   * Tries autoLogin when both the username and password are non-empty, or when the session key
   * alone is non-empty. Example: username "u1" with an empty password and an empty session key
   * falls through to visitor mode.
   */
  public void login() {
    assingAuthInfo() ;
    if((!username.equals("") && !password.equals("")) || (!sessionKey.equals("")) ){
      autoLogin() ;
    }else{
      // No network call runs on this path, so the pull-refresh spinner is closed through the
      // handler instead.
      refreshCompleteByThread() ;
      enterVistorMode() ;
      // The first visitor fallback after setup only arms the flag; every later one shows the
      // please-login dialog.
      if (canShowLoginTip()){
        mCanShowLoginTip = true ;
        super.showTipDialog(getActivity(), getResources().getString(R.string.pleaselogin));
      }else{
        mCanShowLoginTip = true ;
      }
    }

  }


  /**
   * Starts a short-lived thread whose only job is to post message 0 to mHandler. The handler then
   * completes the refresh on the thread mHandler was created on.
   */
  private void refreshCompleteByThread(){
    final Runnable thread = (Runnable) new MyProcessTeacherThread();
    mThread = new Thread(thread);
    mThread.start();
  }

  @Override
  protected void retry() {
    autoLogin();
  }

  /**
   * Posts the login command with GetAllMediumType=1. The base class adds the shared URL
   * parameters. The reply is handled through isSuccess, and every failure ends in an error dialog.
   */
  private void autoLogin() {
    String serviceUrl = String.format("%s/http/my?command=login",
            "https://www.tutorapp.example");
    serviceUrl = super.appendCommonUrlPara(serviceUrl);
    HashMap<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("GetAllMediumType", 1);
    Log.i("ttt", "autoLogin");
    HttpUtil.sendPost(serviceUrl, paraMap).execute(new DataCallBack<String>(getContext(),String.class){
      @Override
      public void onSuccess(String result) {
        // The spinner, progress view and loading indicator are cleared before isSuccess. isSuccess
        // can return early when the fragment is detached or the server reports an error, and the
        // UI must not be left in a loading state.
        mPullRefreshListView.onRefreshComplete();
        mRootView.findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
        if(null != mPrpgressView){
          mPrpgressView.dismiss();
        }
        hideIndicator();
        isSuccess(result);
      }

      @Override
      public void onFailure(String result) {
        super.onFailure(result);
        mPullRefreshListView.onRefreshComplete();
        if (null != mPrpgressView) {
          mPrpgressView.dismiss();
        }
        // A network failure falls back to visitor mode only while init is true; the error dialog
        // is shown in every case.
        if (init) {
          enterVistorMode();
        }
        showErrorTipDialog(R.string.error_network_problem);
      }
    });

  }

  /**
   * The neutral state used during setup: every account button is hidden and refresh is disabled.
   */
  private void enterInitMode(){
    refresh.setEnabled(false);
    refresh.setVisibility(View.GONE);
    register.setVisibility(View.GONE);
    login.setVisibility(View.GONE);
    logout.setVisibility(View.GONE);
  }

  /**
   * Shows the header only when show is true. A non-empty pictureUrl is loaded with Picasso. An
   * empty one shows the default picture plus a red "upload photo" badge. pictureUrl must be
   * non-null when show is true.
   */
  private void showHeaderLayout(boolean show, String pictureUrl){
    LinearLayout headerLinearLayout = (LinearLayout)mRootView.findViewById(R.id.header);
    headerLinearLayout.setVisibility((show) ? View.VISIBLE: View.GONE);
    if (show) {
      if (!pictureUrl.equals("")) {
        Picasso.with(getActivity()).load(pictureUrl).into(mPhoto);
        if (null != mThumbnailBadge) {
          mThumbnailBadge.hide();
        }
      } else {
        mPhoto.setImageResource(R.drawable.defaultpicture_male);
        if (null != mThumbnailBadge) {
          mThumbnailBadge.hide();
        }
        // Any earlier badge was hidden just above, so repeated calls with an empty URL do not
        // stack several visible badges on the photo.
        mThumbnailBadge = new BadgeView(getActivity(), mPhoto);
        mThumbnailBadge.setBadgeBackgroundColor(Color.RED);
        mThumbnailBadge.setTextColor(Color.WHITE);
        mThumbnailBadge.setText(R.string.uploadphoto);
        mThumbnailBadge.setBadgePosition(2);
        mThumbnailBadge.show();
      }
    }
  }

  private void enterLoginedMode(){
    // Re-enables refresh; the refresh button's click handler disables it before each request.
    refresh.setEnabled(true);
    refresh.setVisibility(View.VISIBLE);
      login.setVisibility(View.GONE);
    register.setVisibility(View.GONE);
    logout.setVisibility(View.VISIBLE);
  }

  /**
   * Resets the screen for an anonymous user. It sets the default title, shows the body, shows
   * register only when canShowAccountSystem() allows it, hides the role and header, and switches
   * the list to the sample menu.
   */
  private void enterVistorMode(){
    super.setCustomTitle(getString(R.string.my));
    mRootView.findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
    hideIndicator();
    refresh.setVisibility(View.GONE);
    if(canShowAccountSystem()){
      register.setVisibility(View.VISIBLE);
    }else{
      register.setVisibility(View.GONE);
    }

    login.setVisibility(View.VISIBLE);
    logout.setVisibility(View.GONE);
    mRoleWrapper.setVisibility(View.GONE);
    mTextViewRole.setVisibility(View.GONE);
    showSampleMenu() ;
    showHeaderLayout(false, "") ;
  }

  private void showSampleMenu() {
    mShowSampleMenu = true;
    // Example with the mask 3: an item typed 292 is left out, because 292 & 3 = 0. The Voucher
    // item typed 3 is kept, because 3 & 3 = 3.
    buildSomeMenu(3);
    // The adapter is set again on each switch so the list shows the newly built mMyMenuList from
    // the top.
    mPullRefreshListView.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
  }

  private void showMyMenu(int usertype, boolean showDiscovery, boolean showPrepaid){
    // Clears sample mode before building, so the adapter shows the decorated titles and the count
    // badges.
    mShowSampleMenu = false ;
    buildMyMenu(usertype,showDiscovery, showPrepaid) ;
    mPullRefreshListView.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
  }

  /*
  * 这个函数被很多异步回调者通知，此时Fragment可能已脱离Activity，所以要注意先检测
  * */

  public void isSuccess(String d){

    if (null == getActivity()) {
      return ;
    }
    try {
      // A resultId other than "0" counts as failure. In that case the logined flag and the stored
      // password are cleared, but the username and the session key stay in Share, and the server's
      // resultDesc is shown.
      JSONObject jo = new JSONObject(d);
      boolean hasError = false ;
      if(!"0".equals(jo.getString("resultId"))){
        hasError = true ;
      }

      if(hasError){
        Share.saveBooleanByKey(getActivity(), "logined", false) ;
        Share.saveStringByKey(getActivity(), "password", "") ;
        app.setLogin(false) ;
        enterVistorMode() ;
        super.showTipDialog(getActivity(), jo.getString("resultDesc"));
        return ;
      }
      // An empty userTypeId leaves the type at 0 and does not update the stored "usertype". With
      // 0, buildMyMenu keeps only the items typed 0, since x & 0 is always 0.
      int usertypeid = 0 ;
      if(!"".equals(jo.getString("userTypeId"))){
        usertypeid = Integer.valueOf(jo.getString("userTypeId")) ;
        Share.saveStringByKey(getActivity(), "usertype", String.valueOf(usertypeid)) ;
      }
      // Discovery stays in the menu only when "recommend" equals "1", compared without regard to
      // case.
      boolean showDiscovery = "1".equalsIgnoreCase( jo.getString("recommend")) ;
      setRole(jo.getString("userTypeDesc")) ;

      String readbleUserName = jo.getString("readbleUserName");
      username = jo.getString("userName");
      String unpaidCount = jo.getString("unpaidCount");
      String tryTeachingCount = jo.getString("tryTeachingCount");
      String countOfNewAppointmentToTeacher = jo.getString("countOfNewAppointmentToTeacher") ;
      String showCount = jo.getString("showCount") ;
      // Passed through Helper.checkStringNull before showHeaderLayout compares it with the empty
      // string.
      String thumbnailPath = jo.getString("thumbnailDownloadPath");
      this.resumeCompletedId = jo.getString("resumeCompleted") ;
      this.resumeCompletedStatusName = jo.getString("resumeCompletedStatusName") ;
      this.sellerCode = jo.getString("sellerCode") ;
      thumbnailPath = Helper.checkStringNull(thumbnailPath);
      mReceivePush = jo.getString("allowPush").equals("1") ? true : false ;
      // getString and getBoolean throw JSONException for a missing key. The catch below then skips
      // every remaining step, which leaves setRole applied but the menu and login state unchanged.
      boolean supportPrepaid = jo.getBoolean("supportPrepaid") ;

      // The counts are stored on app before showMyMenu, because buildMyMenu reads them back from
      // app to build the titles and badges.
      app.setLogin(true) ;
      app.setUnpaidCount(unpaidCount); // save
      app.setTryTeachingCount(tryTeachingCount);
      app.setShowCount(showCount);
      app.setCountOfNewAppointmentToTeacher(countOfNewAppointmentToTeacher);
      app.setUsername(username) ;
      app.setUserTypeId(usertypeid+"") ;

      showMyMenu(usertypeid, showDiscovery, supportPrepaid);
      super.setCustomTitle(readbleUserName);

      enterLoginedMode();
      // The photo header appears only for user types that app.isTeacher accepts; other users have
      // it hidden.
      showHeaderLayout(app.isTeacher(usertypeid), thumbnailPath);

      // Runs after the logged-in menu is in place, so the push-driven jump starts from a fully
      // built screen.
      jumpSubActivityWhenFromPush() ;

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // 根据push推送跳转到预约学生上课
  private void jumpSubActivityWhenFromPush(){
    MyApplication app = MyApplication.getInstance() ;
    Bundle bundle = app.getBundle() ;
    if(bundle != null){
      app.doLog("jump in myactivity according to push");
      boolean fromPush = true ;
      // A bundle without the "fromPush" key reads as false, so this test does not pass for it.
      if(fromPush ==  bundle.getBoolean("fromPush")){
        app.doLog("true == fromPush");
        int businessType = bundle.getInt("businessType", 0) ;
        if(Define.PushBusinessType.Appointment.getCode() == businessType){
          Intent intent = new Intent(getActivity(), AppointmentListToTeacherActivity.class) ;
          startActivity(intent) ;
          app.setBundle(null);
        }
      }
    }
  }
  /**
   * Returns true when the host activity's intent has no extras at all. Otherwise it returns the
   * "fromHome" flag, which is false when that key is absent.
   */
  private Boolean ifFromHome(){
    Boolean isFromHome = false ;
    Bundle bundleFromHome = getActivity().getIntent().getExtras() ;
    if(null != bundleFromHome){
      isFromHome = bundleFromHome.getBoolean("fromHome") ;
    }else{
      isFromHome = true ;
    }
    return isFromHome ;
  }



  @Override
  public void onClick(View v) {
    // The login button passes menuId 0. The logout button opens a confirm dialog with mask 0,
    // which onPositiveButtonClicked sends to logout() because 0 is none of 1, 2 or
    // TAG_OPEN_SYSTEM_ALERT_WINDOW.
    switch (v.getId()) {
      case R.id.register:
        register() ;
        break ;
      case R.id.login:
        needLogin(0) ;
        break ;
      case R.id.logout:
        super.showAlertDialog(getActivity(), (String) getResources().getText(R.string.logout_confirm), 0);
        break ;
      case R.id.refresh:
        // Disabled here to block repeat taps. enterLoginedMode enables it again after a successful
        // reply.
        refresh.setEnabled(false);
        autoLogin() ;
        break ;
      default:
        break ;
    }
  }

  private void register(){
    // Opens the registration web screen with an empty extras bundle.
    Intent intent = new Intent(getActivity(), WebRegisterActivity.class);
    Bundle bundle = new Bundle();
    intent.putExtras(bundle);
    startActivity(intent);
  }

  @Override
  public void onPause(){
    super.onPause();
  }



  @Override
  protected void onPositiveButtonClicked(int mask) {
    if(1 == mask){
      super.onPositiveButtonClicked(mask) ;
    }else if(2 == mask){

    }else if(TAG_OPEN_SYSTEM_ALERT_WINDOW == mask){
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        startActivity(settingsIntent);
    }else{
      logout() ;
    }
  }

  @Override
  protected void onNegativeButtonClicked(int mask){
    if(1 == mask){

    }else if(2 == mask){
      switchViewPush.setSwitchStatus(!switchViewPush.getSwitchStatus());
    }
  }

  private void logout(){
    // Delegates to the base class. The base class reports completion through onLogoutDone, which
    // puts this screen into visitor mode.
    super.setLogout(false);
  }

  @Override
  public void onLogoutDone() {
    enterVistorMode() ;
  }

  /**
   * Builds the logged-out menu. An item is kept when its type overlaps the given mask or is 0, and
   * it is not flagged excludeFromSampleMenu. Prepaid, for example, is typed 0 but flagged, so it
   * is dropped.
   */
  private void buildSomeMenu(int userType){
    mMyMenuList.clear() ;
    for(int i=0 ; i < mAllMenuList.size() ; i++){
      MyMenuItem item = mAllMenuList.get(i) ;
      if( ((item.type & userType) > 0 || item.type == 0) && !item.excludeFromSampleMenu){
        mMyMenuList.add(item) ;
      }
    }

  }

  /**
   * Keeps the items whose type overlaps userType or is 0. Discovery and Prepaid are further gated
   * by the server flags. A second pass then writes each counted item's title as
   * "orignalTitle(count)", so an unpaid count of "2" gives "title(2)" and count 2.
   */
  private void buildMyMenu(int userType, boolean showDiscovery, boolean showPrepaid){
    mMyMenuList.clear() ;
    for(int i=0 ; i < mAllMenuList.size() ; i++){
      MyMenuItem item = mAllMenuList.get(i) ;
      if((item.type & userType) > 0 || item.type == 0){
        if(item.id == Define.MyMenuIndex.Discovery.getCode()){
          if(showDiscovery)  mMyMenuList.add(item) ;
        }else if(item.id == Define.MyMenuIndex.Prepaid.getCode()){
          if(showPrepaid) mMyMenuList.add(item) ;
        }else{
          mMyMenuList.add(item) ;
        }
      }
    }
    // The items are shared with mAllMenuList, so the titles are rebuilt from orignalTitle each
    // time; this keeps "(n)" from piling up across logins. The count strings must be numeric, or
    // Integer.valueOf throws NumberFormatException.
    for(int i=0 ; i<this.mMyMenuList.size() ; i++){
      MyMenuItem item = mMyMenuList.get(i) ;
      if(item.id == Define.MyMenuIndex.ToBePaidList.getCode()){
        String unpaidCount = app.getUnpaidCount() ;
        item.title = String.format("%s(%s)", item.orignalTitle, unpaidCount);
        item.count = Integer.valueOf(unpaidCount) ;
      }else if(item.id == Define.MyMenuIndex.TryTeachingList.getCode()){
        String tryTeachingCount = app.getTryTeachingCount() ;
        item.title = String.format("%s(%s)", item.orignalTitle, tryTeachingCount) ;
        item.count = Integer.valueOf(tryTeachingCount) ;
      }else if(item.id == Define.MyMenuIndex.TutorShow.getCode()){
        String showCount = app.getShowCount() ;
        item.title = String.format("%s(%s)", item.orignalTitle, showCount) ;
        item.count = Integer.valueOf(showCount) ;
      }else if(item.id == Define.MyMenuIndex.AppointmentListToTeacher.getCode()){
        String countOfNewAppointmentToTeacher = app.getCountOfNewAppointmentToTeacher() ;
        item.title = String.format("%s(%s)", item.orignalTitle, countOfNewAppointmentToTeacher) ;
        item.count = Integer.valueOf(countOfNewAppointmentToTeacher) ;
      }else if(item.id == Define.MyMenuIndex.ModifyResume.getCode()){
      }
    }
  }

  /**
   * Fills the catalogue in display order. The group strings drive the separator bars in the
   * adapter. It appends without clearing, so it must run only once; initData's one-time setup
   * ensures that.
   */
  private void buildAllMenu(){
    MyMenuItem item = null ;
    String desc = "" ;
    ///////////////////// my wallet start /////////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.mywallet);
    item.id= Define.MyMenuIndex.Prepaid.getCode();
    item.title=desc ;
    item.orignalTitle = desc ;
    item.excludeFromSampleMenu = true ;
    // Type 0 puts an item in the menu for every user type, with buildMyMenu applying its own
    // Discovery and Prepaid flags afterwards.
    item.type = 0 ;
    item.group = "T1";
    item.iconResId = R.drawable.prepaid ;
    this.mAllMenuList.add(item) ;

    ///////////////////// other account system feature start /////////////////////////
    if(canShowAccountSystem()){
      item = new MyMenuItem();
      desc = (String) getResources().getText(R.string.MobileBackend);
      item.id= Define.MyMenuIndex.OtherFeature.getCode();
      item.title=desc ;
      item.orignalTitle = desc ;
      item.type = 0 ;
      item.group = "C1";
      item.iconResId = R.drawable.mobileweb ;
      this.mAllMenuList.add(item) ;
    }
    ///////////////////// other account system feature end ////////////////////////

    ///////////////////// appt start ///////////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.appointmentteacherlist);
    item.id= Define.MyMenuIndex.AppointmentListToTeacher.getCode();
    item.title=desc ;
    item.orignalTitle = desc ;
    item.type = Define.USERTYPE_ADMIN ;
    item.group = "A1";
    item.iconResId = R.drawable.unprocessed ;
    this.mAllMenuList.add(item) ;

        ///////////////////// marketingfeature start ///////////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.marktingfeature);
    item.id= Define.MyMenuIndex.DownloadMarketing.getCode();
    item.title=desc ;
    item.orignalTitle = desc ;
    // The mask 292 shares no bits with 3, so this entry never appears in the sample menu even
    // though it is not flagged excludeFromSampleMenu.
    item.type = 292 ;
    item.group = "A2";
    item.iconResId = R.drawable.marketing ;
    this.mAllMenuList.add(item) ;
    ///////////////////// appt end ///////////////////////////

    ///////////////////// tutorshow start ///////////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.tutorshow);
    item.id= Define.MyMenuIndex.TutorShow.getCode();
    item.title=desc ;
    item.orignalTitle = desc ;
    item.excludeFromSampleMenu = true ;
    item.type = Define.USERTYPE_TEACHER ;
    item.group = "T2";
    // With showBadge false, the adapter puts the count in the row's text as "title(n)" instead of
    // drawing a badge.
    item.showBadge = false ;
    item.iconResId = R.drawable.tutorshow ;
    this.mAllMenuList.add(item) ;

    ///////////////////// location set start //////////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.set_location);
    item.id = Define.MyMenuIndex.Location.getCode();
    item.title = desc;
    item.orignalTitle = desc;
    item.excludeFromSampleMenu = true;
    item.type = Define.USERTYPE_TEACHER;
    item.group = "T2";
    item.showBadge = false;
    item.iconResId = R.drawable.set_mycity;
    this.mAllMenuList.add(item);
    /////////////////// location set end ////////////////////////////

    ///////////////////// tutorshow end //////////////////////////

    //////////////////// my resume start ////////////////////
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.modifyresume);
    item.id = Define.MyMenuIndex.ModifyResume.getCode();
    item.title= desc ;
    item.orignalTitle = desc ;
    item.excludeFromSampleMenu = true ;
    item.type = Define.USERTYPE_TEACHER;
    item.group = "T2";
    item.iconResId = R.drawable.modifyresume ;
    this.mAllMenuList.add(item) ;
    //////////////////// my resume end //////////////////////
    ////////////////////// voucher 代金券
    item = new MyMenuItem();
    desc = (String) getResources().getText(R.string.voucher);
    item.id = Define.MyMenuIndex.Voucher.getCode();
    item.title = desc ;
    item.orignalTitle = desc ;
    // Mask 3 matches buildSomeMenu(3), so the voucher entry also appears for visitors, who then go
    // through needLogin when they tap it.
    item.type = 3;
    item.group = "A2" ;
    item.iconResId = R.drawable.marketing ;
    this.mAllMenuList.add(item) ;
    //////////////////// 收藏家教列表start ////////////////////
    item = new MyMenuItem();
    desc = (String)getResources().getText(R.string.favoritelist) ;
    item.id = Define.MyMenuIndex.FavoriteTeacherList.getCode();
    item.title=desc ;
    item.orignalTitle=desc;
    item.type = 0 ;
    item.group= "C1";
    item.iconResId = R.drawable.favoriteinlist ;
    this.mAllMenuList.add(item) ;
    //////////////////// 收藏家教列表end ////////////////////////

    //////////////////// bindthirdparty start /////////////////////////////
    // 有微信才显示bind
    if(((FragmentActivityBase)getActivity()).isWXAppInstalled()){
      item = new MyMenuItem();
      desc = (String)getResources().getText(R.string.bindaccountlikewechat) ;
      item.id = Define.MyMenuIndex.BindThirdParty.getCode();
      item.title=desc ;
      item.orignalTitle=desc;
      item.type = 0 ;
      item.group= "C1";
      item.iconResId = R.drawable.bind ;
      this.mAllMenuList.add(item) ;
    }
    //////////////////// bindthirdparty end /////////////////////////////

    //////////////////// discovery start //////////////////////////////
    item = new MyMenuItem();
    desc = (String)getResources().getText(R.string.Discovery) ;
    item.id = Define.MyMenuIndex.Discovery.getCode();
    item.orignalTitle = desc;
    item.title = desc;
    item.type = 0 ;
    item.group= "C1";
    item.iconResId = R.drawable.discovery ;
    item.excludeFromSampleMenu = true ;
    this.mAllMenuList.add(item) ;
    //////////////////// discovery end //////////////////////////////


    item = new MyMenuItem();
    desc = (String)getResources().getText(R.string.pushsetting) ;
    item.id = Define.MyMenuIndex.Push.getCode();
    item.title=desc ;
    item.orignalTitle=desc ;
    item.type = 0 ;
    item.group= "C1";
    item.iconResId = R.drawable.push ;
    this.mAllMenuList.add(item) ;


    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
    }

      // More is the last catalogue entry and the only one in group "C3", so it always starts its
      // own separated section.
      item = new MyMenuItem();
      desc = (String)getResources().getText(R.string.tab_main_more);
      item.id = Define.MyMenuIndex.More.getCode();
      item.title=desc ;
      item.orignalTitle=desc ;
      item.type=0;
      item.group="C3";
      item.iconResId=R.drawable.drawable_radionbutton_more;
      this.mAllMenuList.add(item);

  }

  /**
   * Wires the message icon. Logged-in users get the message web page with a title; others get
   * LoginActivity, started without a result, so no menu continuation follows that login.
   */
  protected void initMessageIcon(){
    TextView message = (TextView)mRootView.findViewById(R.id.message) ;
    message.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(Share.getBooleanByKey(getActivity(),"logined")){
          Intent intent = new Intent(getActivity(),WebWrapperActivity.class);
          intent.putExtra("mUrl", Helper.getPushMessage(getActivity()));
          intent.putExtra("openInnerBrowser", true) ;
          intent.putExtra("title",getResources().getString(R.string.message));
          startActivity(intent) ;
        }else{
          Intent intent = new Intent(getActivity(), LoginActivity.class);
          startActivity(intent);
        }

      }
    });
  }

  protected void initPhoto(){

    // Tapping the photo opens the action sheet that chooses between the gallery and the camera.
    mPhoto = (ImageView)mRootView.findViewById(R.id.photo) ;
    mPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
              showActionSheet();
              getActivity().setTheme(R.style.ActionSheetStyleiOS7);
      }
    });
  }

  /**
   * 显示ActionSheet
   */
  protected void showActionSheet() {

    String message1 = getResources().getString(R.string.fromgallary);
    String message2 = getResources().getString(R.string.takephoto);
    String cancel = getResources().getString(R.string.cancel);
    ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
            .setCancelButtonTitle(cancel)
            .setOtherButtonTitles(message1, message2)
            .setCancelableOnTouchOutside(true)
            .setListener(this).show();
  }

  /**
   * 拍照
   */
  @SuppressLint("SdCardPath")
  private void doTakePhoto() {
    // The path is kept in mFilePath because the camera result carries no file reference, and
    // onGetPhoto decodes and uploads from this path.
    mFilePath = getFileName();
    UiCommon.doTakePhoto(this, REQUEST_CODE_TAKE_PHOTO, mFilePath);
  }

  @Override
  public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    // 按取消按钮时，是cancel = true
  }

  @Override
  public void onOtherButtonClick(ActionSheet actionSheet, int index) {
    //0 从相册 1 拍摄
    if(0 == index){
      // The gallery needs only READ_EXTERNAL_STORAGE. Without it, a usage-explanation window is
      // shown and the permission is requested with code 12, and onRequestPermissionsResult
      // dismisses that window.
      if (!PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE)) {
        mPopupWindowPermissionUsage = mActivity.createPermissionUsageWindow(mActivity,
                R.id.refresh,
                getResources().getString(R.string.permissionusagestoragetitle),
                getResources().getString(R.string.permissionusagestoragebody));
        PermissionUtils.requestPermissionByFragment(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},12);
      }else{
        Intent intent=new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
      }
    }else if(1 == index){
        // The camera path needs read, write and camera permissions all granted; otherwise all
        // three are requested together with code 13.
        if (PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.CAMERA)) {
          doTakePhoto();
        } else {
          PermissionUtils.requestPermissionByFragment(this, new String[]{
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.CAMERA}, 13);
        }
    }
  }

  @Override
  public void onRequestPermissionsResult ( int requestCode, String[] permissions,
    int[] grantResults){
    // The usage-explanation window is dismissed first, whatever the outcome of the request.
    if (mPopupWindowPermissionUsage != null) {
      mPopupWindowPermissionUsage.dismiss();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 12:
        // Code 12 requested a single permission, so only the first grant entry is checked before
        // the gallery opens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
          intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
          intent.setAction(Intent.ACTION_GET_CONTENT);
          // onActivityResult sends the result to onGetPhoto.
          startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
        }else{
          // A denial shows one of two toasts, chosen by whether the system would still show a
          // rationale for both storage permissions.
          if(ActivityCompat.shouldShowRequestPermissionRationale(
                  mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) &&
                  ActivityCompat.shouldShowRequestPermissionRationale(
                          mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE))
              Toast.makeText(mActivity,getString(R.string.refuse_space_permission_tips),Toast.LENGTH_SHORT).show();
          else Toast.makeText(mActivity,getString(R.string.space_permission_tips),Toast.LENGTH_SHORT).show();
        }
        break;
      case 13:
        // Code 13 asked for three permissions, so all three entries must be present (length > 2)
        // and granted before the camera starts.
        if(grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED)
          doTakePhoto();
        else{
          if(ActivityCompat.shouldShowRequestPermissionRationale(
                  mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(
                          mActivity,Manifest.permission.CAMERA))
            Toast.makeText(mActivity,getString(R.string.refuse_space_carame_permission_tips),Toast.LENGTH_SHORT).show();
          else Toast.makeText(mActivity,getString(R.string.space_carame_permission_tips),Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Camera results are decoded from mFilePath, shown, and uploaded from that file. Gallery results
   * with a URI are loaded through MediaStore and uploaded from the path UploadUtil resolves. A
   * gallery result without a URI only shows the "data" thumbnail from its extras and uploads
   * nothing.
   */
  protected void onGetPhoto(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_TAKE_PHOTO: // 拍照
        if (Activity.RESULT_OK == resultCode) {
          Bitmap bm = super.getLoacalBitmap(mFilePath);
          mPhoto.setImageBitmap(bm);
          if(null != mThumbnailBadge){
            mThumbnailBadge.hide();
          }
          uploadPhoto(mFilePath) ;

        }
      break;
      case REQUEST_CODE_FROM_GALLARY: // 从相册中选择
        if (resultCode == Activity.RESULT_OK && data != null) {
          Uri originalUri = data.getData();
          if (originalUri != null) {
            Bitmap bitmap = null;
            try {
              // Any exception while loading or resolving the image is printed and stops this
              // branch, so no upload happens.
              bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), originalUri);
              if (bitmap != null) {
                mPhoto.setImageBitmap(bitmap);
                if(null != mThumbnailBadge){
                  mThumbnailBadge.hide();
                }
              }
              String filePath = UploadUtil.getPath(getActivity(),originalUri) ;
              uploadPhoto(filePath);
            } catch (Exception e) {
              e.printStackTrace();
            }

          } else {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
              Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
              if (bitmap != null) {
                mPhoto.setImageBitmap(bitmap);
              }
            }
          }
        }
        break;
    }
    return ;
  }


  /**
   * Posts the photo to the uploadphoto command. The file is attached only when it exists and is
   * non-empty; otherwise the request is sent without it. The progress view is dismissed on both
   * outcomes.
   */
  private void uploadPhoto(final String filePath) {
    String serviceUrl = String.format("%s/http/%s?command=%s",
            "https://www.tutorapp.example","my", "uploadphoto");
    serviceUrl = super.appendCommonUrlPara(serviceUrl);
    HashMap<String, Object> paraMap = new HashMap<String, Object>();
    File file = new File(filePath) ;
    if(file.exists() && file.length()>0){
      paraMap.put("profile_picture",file);
    }
    showProgress(getResources().getString(R.string.submitting));
    HttpUtil.sendPost(serviceUrl, paraMap).execute(new DataCallBack<String>(getContext(),String.class){
      @Override
      public void onSuccess(String result) {
        if (null != mPrpgressView) {
          mPrpgressView.dismiss();
        }
        JSONObject jo = null;
        try {
          jo = new JSONObject(result);
          // resultId "0" shows resultDesc as a tip; any other value shows resultDesc in a toast at
          // the top of the screen.
          if ("0".equals(jo.getString("resultId"))) {
            showTip(jo.getString("resultDesc"));
          } else {
            String resultDesc = jo.getString("resultDesc");
            Toast toast = Toast.makeText(getActivity(), resultDesc, Toast.LENGTH_SHORT);
            //设置toast显示位置
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(String result) {
        super.onFailure(result);
        dismissProgress();
      }
    });
  }

  /**
   * Holds the views of one menu row; getView attaches it to the row with setTag.
   */
  public final class ViewHolder{
    public ImageView icon;
    public TextView itemname;
    public TextView subitemname;
    public TextView badgeTarget ;
    public BadgeView badge ;
    public LinearLayout bar ;
    public LinearLayout barBottom ;
    public SwitchView switchViewPush ;
  }

  /**
   * Renders mMyMenuList and reads the fragment's mShowSampleMenu and resume fields at draw time.
   * Callers must call notifyDataSetChanged after rebuilding the list.
   */
  public class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null ;
    private Context mContext ;
    public MyAdapter(Context context){
      //根据上下文获取布局填充器
      mContext = context ;
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

      return mMyMenuList.size();
    }

    @Override
    public Object getItem(int arg0) {

      // Returns the position itself; onItemClick looks items up in mMyMenuList by position.
      return arg0 ;
    }

    @Override
    public long getItemId(int arg0) {

      return arg0;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup group) {

      ViewHolder holder = null ;
      boolean showBadge = true ;
      View convertView = null ;
      int menuId = mMyMenuList.get(position).id ;
      if(Define.MyMenuIndex.ModifyResume.getCode() == menuId){
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.mymenulistitem_modifyresume, null);
        holder.icon = (ImageView)convertView.findViewById(com.alipay.sdk.R.id.icon);
        holder.itemname = (TextView)convertView.findViewById(R.id.itemname) ;
        holder.subitemname = (TextView)convertView.findViewById(R.id.subitemname) ;

        holder.bar = (LinearLayout)convertView.findViewById(R.id.sepbar);
        View view1 = convertView.findViewById(R.id.sepbarBottom);
        if (view1 != null) {
          holder.barBottom = (LinearLayout)view1;
        } else {
          holder.barBottom = null;
        }

        convertView.setTag(holder);
        int resId = mMyMenuList.get(position).iconResId ;
        if(resId != 0){
          holder.icon.setImageResource(resId);
        }
        String title = null ;
        if(mShowSampleMenu){
          title = mMyMenuList.get(position).orignalTitle ;
        }else{
          title = mMyMenuList.get(position).title ;
        }
        holder.itemname.setText(title) ;
        // Any resumeCompletedId other than "1", including the initial empty value, shows the
        // status name in red.
        if(!resumeCompletedId.equals("1")){
          holder.subitemname.setText("("+resumeCompletedStatusName+")");
          holder.subitemname.setTextColor(Color.RED);
        }else{
          holder.subitemname.setText("("+sellerCode+")");
        }

      }else{
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.mymenulistitem, null);
        holder.icon = (ImageView)convertView.findViewById(com.alipay.sdk.R.id.icon);
        holder.itemname = (TextView)convertView.findViewById(R.id.itemname) ;
        holder.bar = (LinearLayout)convertView.findViewById(R.id.sepbar);
        View view2 = convertView.findViewById(R.id.sepbarBottom);
        if (view2 != null) {
          holder.barBottom = (LinearLayout)view2;
        } else {
          holder.barBottom = null;
        }
        holder.badgeTarget = (TextView)convertView.findViewById(R.id.badgetarget) ;
        holder.badge = new BadgeView(mContext, holder.badgeTarget);
        holder.badge.setBadgeBackgroundColor(Color.RED);
        holder.badge.setTextColor(Color.WHITE);

        convertView.setTag(holder);
        showBadge = mMyMenuList.get(position).showBadge ;

        int resId = mMyMenuList.get(position).iconResId ;
        if(resId != 0){
          holder.icon.setImageResource(resId);
        }
        String title = null ;
        if(mShowSampleMenu){
          title = mMyMenuList.get(position).orignalTitle ;
        }else{
          title = mMyMenuList.get(position).title ;
        }
        String orignalTitle = mMyMenuList.get(position).orignalTitle ;

        // The row starts with the plain title. Only items with showBadge false and a positive
        // count switch to the decorated "title(n)" text below.
        holder.itemname.setText(orignalTitle) ;
        int count = mMyMenuList.get(position).count ;
        // In the logged-in menu a positive count gives either a numeric badge or, for items with
        // badges turned off, the counted title. Example: TutorShow with count 4 shows "title(4)"
        // and no badge. A zero count, or sample mode, hides the badge.
        if(! mShowSampleMenu){
          if(count > 0 ){
            if(showBadge){
              holder.badge.setText(String.valueOf(count));
              holder.badge.setBadgePosition(1);
              holder.badge.show();
            }else{
              holder.itemname.setText(title) ;
              holder.badge.hide();
            }

          }else{
            holder.badge.hide();
          }

        }else{
          holder.badge.hide();
        }
      }
      // A separator bar is drawn whenever the group differs from the previous row's, compared
      // without regard to case. Row 0 compares with "" and so always gets one; for groups T1, C1,
      // C1 the bars appear on rows 0 and 1 only.
      boolean sep = false ;
      String currentGroup = mMyMenuList.get(position).group;
      String preGroup = (position > 0) ? mMyMenuList.get(position-1).group : "" ;
      if(!currentGroup.equalsIgnoreCase(preGroup)){
        sep = true ;
      }
      if(sep){
        holder.bar.setVisibility(View.VISIBLE);
      }else{
        holder.bar.setVisibility(View.GONE);
      }

      if(holder.barBottom != null){
        // Only the last row shows the bottom bar, and only when its layout contains sepbarBottom.
        if(position == (mMyMenuList.size()-1) ){
          holder.barBottom.setVisibility(View.VISIBLE);
        }else{
          holder.barBottom.setVisibility(View.GONE);
        }
      }

      return convertView ;
    }

  }

  /**
   * Runnable started by refreshCompleteByThread. It only posts message 0 so that mHandler closes
   * the refresh spinner.
   */
  public class MyProcessTeacherThread implements Runnable {

    @Override
    public void run() {
      Message msgComplete = null ;
      msgComplete = mHandler.obtainMessage(0, "");
      msgComplete.sendToTarget() ;
    }
  }

  /**
   * Created with the looper of the thread that constructs the fragment. Message 0 ends the
   * pull-to-refresh animation there.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case 0:
          mPullRefreshListView.onRefreshComplete();
          break;
      }
    }
  };



  /**
   * One menu entry. type is a bitmask matched against the user type, with 0 meaning every user
   * type. group drives the separators, count drives the badge, and orignalTitle is the base from
   * which title is rebuilt.
   */
  public class MyMenuItem{
    public int id ;
    public String title ;
    public int type ; //bit operation
    public String group ;
    public String orignalTitle ;
    public int count = 0 ;
    public boolean excludeFromSampleMenu = false ;
    public boolean showBadge = true ;
    public int iconResId = 0 ;
  }
}
