/*
 * Base activity that subclasses extend to get shared screen behaviour: a full-screen loading/retry
 * indicator, toasts and confirmation dialogs, a swipe-to-close gesture, cached-content fallback
 * for failed requests, login/logout bookkeeping, and sharing to WeChat, QQ, Weibo or the
 * clipboard. Lifecycle callbacks drive the shared state. onCreate and onPause toggle mFirstAppear,
 * onResume checks an application-wide city-change timestamp and a pending share result, and
 * onStart wires the retry button. Many methods are empty hooks, such as retry, doShowData,
 * showData, onCityChanged and onLogoutDone, which the base calls at fixed points and subclasses
 * override. Share text, logo, title and target URL come from public fields when set, otherwise
 * from the "SETTINGInfos" preferences.
 */
package com.ixnozo.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ixnozo.Activity.weiboapi.ShareActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Market;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.event.StudentListRefreshEvent;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.widget.ShareDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FragmentActivityBase extends FragmentActivity implements ShareDialogFragment.OnClickShareItemListener {

  /**
   * Share values a subclass may set before sharing; an empty string makes the matching getShare...
   * method fall back to preferences and then to a built-in default.
   */
  public String mShareTitle = "";
  public String mShareContent = "";
  public String mShareLogoUrl = "";
  public String mShareTargetUrl = "";
  /**
   * Rows for the share grid; each row is a map read by the keys ItemId, ItemText and ItemImage, so
   * whoever builds this list must supply all three.
   */
  private List<Map<String, Object>> mShareData;
  protected String COMMON_TAG = "mycommon";

  /**
   * Turns on gesture interception in dispatchTouchEvent; it must only become true after
   * initGesture has created gestureDetector.
   */
  public boolean supportGesture = false;
  protected int currPageIndex = 1;

  protected String mLocationBroadcastName = "";
  private Date mLastRefreshDate = null;

  /**
   * Fling thresholds are in pixels for distances and pixels per second for velocity, the units
   * GestureDetector delivers.
   */
  public static final int SWIPE_MIN_DISTANCE = 120;
  public static final int SWIPE_MAX_OFF_PATH = 250;
  public static final int SWIPE_THRESHOLD_VELOCITY = 200;
  private GestureDetector gestureDetector;
  private View.OnTouchListener gestureListener;

  /**
   * Recognises a horizontal fling and closes the activity on a left-to-right swipe when
   * canSwipeLeftToBack allows it.
   */
  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      try {
        // A fling that drifts more than 250 px vertically is treated as a scroll, not a swipe; for
        // example, one going from y=100 to y=400 is ignored.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
          return false;
        }

        // right to left swipe
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          Log.i("test", "right");
        }
        // left to right swipe
        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          Log.i("test", "left");

          if (canSwipeLeftToBack())
            finish();
        }
      } catch (Exception e) {
      }
      // Returning false leaves the fling unconsumed, so dispatchTouchEvent does not turn the event
      // into a cancel.
      return false;
    }
  }

  public FragmentActivityBase() {

  }

  /**
   * Records the current time as the last refresh, read back through getLastUpdateTime.
   */
  public void setLastUpdateTime() {
    mLastRefreshDate = new Date();
  }

  protected Date getLastUpdateTime() {
    return mLastRefreshDate;
  }

  public String getReadbleLastUpdatedTime() {
    String formatedTime = "";
    return formatedTime;
  }

  /**
   * Short toast at the bottom of the screen telling the user there is nothing more to load.
   */
  public void showNoMore() {
    String noMore = getResources().getString(R.string.nomore);
    Toast toast = Toast.makeText(getApplicationContext(), noMore, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.BOTTOM, 0, 0);
    toast.show();

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so that detectCityChanged, called on the first onResume, records
    // the current change timestamp without firing onCityChanged.
    mFirstAppear = true;
    initTipUI();
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    // Both checks run before super.onResume on every resume; the city check lets a screen reload
    // after another screen changed the city or the login state.
    detectCityChanged();
    showShareResult();
    super.onResume();
  }

  private void showShareResult() {
    // The share result text is application-wide, so whichever activity resumes first after a share
    // shows it; resetting it to "" makes it appear only once. The stored value is assumed to be
    // non-null.
    String shareResult = MyApplication.getInstance().getShareResultDesc();
    if (!shareResult.equals("")) {
      showTip(shareResult);
      MyApplication.getInstance().setShareResultDesc("");
    }
  }

  @Override
  public void onPause() {
    // After the first pause, later resumes count as returns, so a city change detected then
    // triggers onCityChanged.
    mFirstAppear = false;
    super.onPause();
  }

  /**
   * Flags a change for every activity: each one compares this fresh Date object against its own
   * localLastTimeCityChanged on its next resume.
   */
  protected void markCityChanged() {
    MyApplication ma = MyApplication.getInstance();
    ma.setCityChanged(true);
    ma.setLastTimeCityChanged(new Date());
  }

  protected void onCityChanged() {

  }

  /**
   * Last change timestamp this activity has seen. It is compared by reference, so only a new Date
   * object from markCityChanged counts as a new change.
   */
  protected Date localLastTimeCityChanged = null;
  protected boolean mFirstAppear = true;

  /**
   * Returns true only when the app reports a change, its timestamp object differs from the one
   * seen last, and this is not the first appearance. Trace: another screen sets T1; the first
   * resume stores T1 and returns false; after a pause another change sets T2, and the next resume
   * stores T2 and calls onCityChanged. The app-wide flag is not cleared here.
   */
  protected boolean detectCityChanged() {
    MyApplication ma = MyApplication.getInstance();
    if (ma.isCityChanged()) {
      if (localLastTimeCityChanged == ma.getLastTimeCityChanged())
        return false;

      localLastTimeCityChanged = ma.getLastTimeCityChanged();
      if (!mFirstAppear) {
        onCityChanged();
        return true;
      }
    }

    return false;
  }

  /**
   * initBase runs on every start, so the retry listener is attached again each time the activity
   * becomes visible.
   */
  public void onStart() {
    super.onStart();
    initBase();
  }

  /**
   * Call before relying on gestures: dispatchTouchEvent reads gestureDetector only while
   * supportGesture is true, and this method sets that flag last.
   */
  protected void initGesture() {
    gestureDetector = new GestureDetector(new MyGestureDetector());
    gestureListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
          return true;
        else
          return false;
      }
    };
    supportGesture = true;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    // Every event reaches the detector first; when it reports a consumed gesture, the event
    // becomes ACTION_CANCEL so child views drop their pending press instead of treating the swipe
    // as a click.
    if (supportGesture && gestureDetector.onTouchEvent(ev)) {
      ev.setAction(MotionEvent.ACTION_CANCEL);
    }

    return super.dispatchTouchEvent(ev);
  }

  protected void fullScreen() {
    // requestWindowFeature only works before content is added, so subclasses must call this before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  protected void cancelScreen() {
    getWindow().clearFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  private void initTipUI() {
  }

  /**
   * Hook for the back button in onClick; return true to consume the click and keep the activity
   * open.
   */
  protected boolean processBack () {
    return false;
  }

  protected void preFinished() {}

  protected void onButtonOfTipDialogClicked(){}

  /**
   * Hook checked by MyGestureDetector; override it to return false on screens that must not close
   * on a swipe.
   */
  protected boolean canSwipeLeftToBack () {
    return true;
  }

  protected void retry(){}

  /**
   * Only layouts that include a retry button get the listener. retrying() first restores the
   * loading look, then the subclass's retry() reissues the request.
   */
  protected void initBase() {
    Button btn_retry = (Button) findViewById(R.id.retry);
    if (btn_retry != null) {
      btn_retry.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          retrying();
          retry();
        }
      });
    }
  }

  public ProgressDialog loadingDialog;
  /**
   * Each call replaces loadingDialog, so stopLoading dismisses only the most recent dialog; an
   * earlier one would stay on screen.
   */
  public void loading(Activity activity) {
    loadingDialog = new ProgressDialog(activity);
    loadingDialog.setTitle(R.string.getting_data);
    String loading = getResources().getString(R.string.pleasewait);
    loadingDialog.setMessage(loading);
    loadingDialog.show();
  }

  public void stopLoading() {
    if (loadingDialog != null)
      loadingDialog.dismiss();
  }

  /**
   * This and the indicator methods below expect the layout to contain
   * fullscreen_loading_indicator, progressbar, retry and current_action; otherwise findViewById
   * returns null and the calls fail.
   */
  public void hideIndicator() {
    View tip = findViewById(R.id.fullscreen_loading_indicator);
    tip.setVisibility(View.GONE);
  }

  /**
   * Puts the indicator back into its loading state: progress bar shown, retry hidden, loading text
   * set.
   */
  private void retrying() {
    View pb = findViewById(R.id.progressbar);
    pb.setVisibility(View.VISIBLE);
    View btn_retry = findViewById(R.id.retry);
    btn_retry.setVisibility(View.GONE);
    TextView current = (TextView) findViewById(R.id.current_action);
    current.setText(R.string.loading);
  }

  /**
   * Reveals the whole indicator in its loading state; it is the counterpart of hideIndicator.
   */
  public void showLoding() {
    View btn_retry = findViewById(R.id.retry);
    btn_retry.setVisibility(View.GONE);
    TextView current = (TextView) findViewById(R.id.current_action);
    current.setText(R.string.loading);
    View tip = findViewById(R.id.fullscreen_loading_indicator);
    tip.setVisibility(View.VISIBLE);

  }

  /**
   * Failure state of the indicator: spinner hidden and retry button shown with the network error
   * text. A click on retry leads back to retrying().
   */
  public void showErrorWithRetry() {
    View pb = findViewById(R.id.progressbar);
    pb.setVisibility(View.GONE);
    View btn_retry = findViewById(R.id.retry);
    btn_retry.setVisibility(View.VISIBLE);
    TextView current = (TextView) findViewById(R.id.current_action);
    current.setText(R.string.error_network_problem);
  }

  /**
   * Same as showErrorWithRetry, but with caller-supplied text.
   */
  public void showCustomError(String err) {
    View pb = findViewById(R.id.progressbar);
    pb.setVisibility(View.GONE);
    View btn_retry = findViewById(R.id.retry);
    btn_retry.setVisibility(View.VISIBLE);
    TextView current = (TextView) findViewById(R.id.current_action);
    current.setText(err);
  }

  public void showActionStatus(String status) {
    TextView current = (TextView) findViewById(R.id.current_action);
    current.setText(status);
  }


  /**
   * Centered short toast; showErrorTipDialog does the same for a string resource id.
   */
  public void showError(String msg) {
    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  public void showErrorTipDialog(int messageRsId) {
    Toast toast = Toast.makeText(getApplicationContext(), messageRsId, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * A missing "cityId" key reads as "0", so having no stored city counts as not selected.
   */
  protected Boolean citySelectecd() {
    Boolean cityIsOK = false;
    SharedPreferences userSettings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    String city = userSettings.getString("cityId", "0");
    if (city.equals("0"))
      return false;
    else
      return true;
  }

  /**
   * Message codes for the QQ handlers; ON_COMPLETE carries a JSONObject in msg.obj and ON_ERROR
   * carries a UiError.
   */
  private static final int ON_COMPLETE = 0;
  private static final int ON_ERROR = 1;
  private static final int ON_CANCEL = 2;

  /**
   * The no-argument Handler constructor binds it to the looper of the thread that builds the
   * activity, the main thread, so it can show toasts. It turns each share outcome into a toast.
   */
  private Handler mQQShareHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case ON_COMPLETE: {
          JSONObject response = (JSONObject) msg.obj;
          String msgText = getResources().getString(R.string.sharedsuccessfully);
          showTip(msgText);
          return;
        }
        case ON_ERROR: {
          UiError error = (UiError) msg.obj;
          String msgText = getResources().getString(R.string.failedtoshare);
          showTip(msgText);
          return;
        }
        case ON_CANCEL: {
          String msgText = getResources().getString(R.string.sharecancelled);
          showTip(msgText);
          return;
        }
      }
    }
  };

  /**
   * Routes the login outcome to the onQQLoginReturn and onCancelQQBind hooks; errors are dropped.
   */
  private Handler mQQLoginHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case ON_COMPLETE: {
          JSONObject response = (JSONObject) msg.obj;
          onQQLoginReturn(response);
          return;
        }
        case ON_ERROR: {
          UiError error = (UiError) msg.obj;
          return;
        }
        case ON_CANCEL: {
          onCancelQQBind();
          return;
        }
      }
    }
  };

  public void onCancelQQBind() {

  }

  public void onQQLoginReturn(Object response) {

  }

  protected void onNegativeButtonClicked(int tag) {
  }

  protected final int LOGIN_ONE_KEY = 153;
  private boolean mExit = false;

  /**
   * Stops push, finishes the home activity if one is registered, finishes this one and then kills
   * the process, so nothing after this call runs.
   */
  public void onExit() {
    Helper.stopPush(this);
    MainActivity main = MyApplication.getInstance().getNewHome();
    if (main != null) {
      main.finish();
    }

    finish();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Tag 1 is the exit confirmation: it sets mExit so that setLogout's completion calls onExit
   * instead of onLogout. Any other tag runs preFinished and closes this screen.
   */
  protected void onPositiveButtonClicked(int tag) {
    if (1 == tag) {
      mExit = true;
      setLogout(false);
    }
    else {
      preFinished();
      finish();
    }
  }

  /**
   * Dialogs need a live activity window, and showing one from a non-activity context or a
   * finishing activity would fail, so the request is dropped.
   */
  protected void showTipDialog(Context context, String message) {
    if (!(context instanceof Activity) || ((Activity)context).isFinishing()) {
      return;
    }

    CustomDialog.Builder builder = new CustomDialog.Builder(context);
    builder.setMessage(message);
    builder.setTitle(R.string.title_alert);
    builder.setPositiveButton(R.string.ok,
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog,int which) {
        dialog.dismiss();
        onButtonOfTipDialogClicked();
      }
    });
    builder.create().show();
  }

/**
 * Two-button confirmation. The tag is handed back to onPositiveButtonClicked or
 * onNegativeButtonClicked, so one activity can tell several dialogs apart.
 */
protected void showAlertDialog(Context context, String message,final int tag) {
  if (!(context instanceof Activity) || ((Activity)context).isFinishing()) {
    return;
  }

  CustomDialog.Builder builder = new CustomDialog.Builder(context);
  builder.setMessage(message);
  builder.setTitle(R.string.title_alert);
  builder.setPositiveButton(R.string.ok,
    new android.content.DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      onPositiveButtonClicked(tag);
    }
  });
  builder.setNegativeButton(R.string.cancel,
    new android.content.DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      onNegativeButtonClicked(tag);
    }
  });
  builder.create().show();
}

protected void onEditPositiveButtonClicked(int tag,String value) {
}

  /**
   * Edit-dialog variant: returnValue and maxLen go to the builder, and the entered text reaches
   * onEditPositiveButtonClicked together with the tag. Cancel shares onNegativeButtonClicked with
   * showAlertDialog.
   */
  protected void showEditDialog(Context context, String message, String returnValue,int maxLen,final int tag) {
    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
      return;
    }
    final CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
    builder.setMessage(message);
    builder.setReturnValue(returnValue);
    builder.setMaxLen(maxLen);
    builder.setTitle(R.string.title_alert);


    builder.setPositiveButton(R.string.ok, new CustomEditDialog.OnTestListening() {

      @Override
      public void TestListening(DialogInterface dialog,int which,String value) {
        dialog.dismiss();
        onEditPositiveButtonClicked(tag,value);
      }
    });

    builder.setNegativeButton(R.string.cancel,
      new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        onNegativeButtonClicked(tag);
      }
    });
    builder.create().show();
  }

  /**
   * Generic quit prompt: the positive button finishes this activity, and the negative one only
   * dismisses the dialog.
   */
  protected void dialog(Context context) {
    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
      return;
    }
    String msg = getResources().getString(R.string.tip_content);
    String title = getResources().getString(R.string.tip_title);
    String strYes = getResources().getString(R.string.tip_yes);
    String strCancle = getResources().getString(R.string.tip_cancel);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    builder.setTitle(title);
    builder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    });
    builder.setNegativeButton(strCancle, new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  protected void doShowData(String data) {

  }

  /**
   * Loads content with an empty POST body. On success it reveals contentContainer, hides the
   * indicator, renders through doShowData and then caches the raw string under cacheKey. On
   * failure it renders the last cached string instead, and shows the retry state only when nothing
   * is cached.
   */
  protected void doGetContent(final Activity activity, String urlstring, final int contentContainer, final String cacheKey) {
    HashMap<String, String> paras = new HashMap<>();
    HttpUtil.sendPost(urlstring, paras).execute(new DataCallBack<String>(this, String.class) {
      @Override
      public void onSuccess(String data) {
        findViewById(contentContainer).setVisibility(View.VISIBLE);
        hideIndicator();
        doShowData(data);
        DbHelper.addCache(activity, cacheKey, data);
      }

      @Override
      public void onFailure(String strMsg) {

        String content = DbHelper.getCache(activity, cacheKey);
        if (content != null) {
          findViewById(contentContainer).setVisibility(View.VISIBLE);
          hideIndicator();
          doShowData(content);
        } else {
          showErrorWithRetry();
        }
      }
    });
  }

  /**
   * No-op when the layout has no title view.
   */
  public void setCustomTitle(String title) {
    TextView text = (TextView) findViewById(R.id.title);
    if (text != null)
      text.setText(title);
  }

  public void setCustomTitle(int titleRsId) {
    CharSequence cs = getResources().getText(titleRsId);
    TextView text = (TextView) findViewById(R.id.title);
    if (text != null)
      text.setText(cs);
  }

  /**
   * Shared click handler for the back and imageShare views; for back, processBack first gets a
   * chance to consume the click.
   */
  public void onClick(View view) {
    if (view.getId() == R.id.back) {
      if (processBack())
        return;

      finish();
      return;
    } else if (view.getId() == R.id.imageShare) {
      this.share();
    }
  }

  /**
   * Wraps the text in <u> so Html.fromHtml renders it underlined; the text is inserted as it is,
   * so any markup inside it is parsed too.
   */
  protected void setHtmlLink(TextView textView, String text) {
    String html = "<u>" + text + "</u>";
    textView.setText(Html.fromHtml(html));
  }

  /**
   * Pull-to-refresh and load-more failures only show a toast, since content is already on screen.
   * Any other load type falls back to the cache under key and passes it to showData with the same
   * loadType, or shows retry.
   */
  protected void httpRequestfailed(Context context, int contentContainer, String key, Define.LoadType loadType) {
    if (Define.LoadType.PULL_TO_REFRESH == loadType) {
      showErrorTipDialog(R.string.error_network_problem);
   }
    else if (Define.LoadType.PULL_TO_LOADMORE == loadType) {
      showErrorTipDialog(R.string.error_network_problem);
    }
    else {
      String content = DbHelper.getCache(context, key);
      if (content != null) {
        findViewById(contentContainer).setVisibility(View.VISIBLE);
        hideIndicator();
        showData(content, loadType);
      } else {
        showErrorWithRetry();
      }
    }
  }

  protected void showData(String json, Define.LoadType loadType) {
  }

  public String appendCommonUrlPara(String url) {
    return Helper.appendCommonUrlPara(url, this);
  }

  protected void showTip(String str, long delayInMillisecond) {
      Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
  }

  protected void showTip(String str) {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
  }

  protected void showTip(int resId) {
    String tip = this.getString(resId);
    Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
  }

  /**
   * Order is field first, then the "shareContent" preference, then the built-in default. The three
   * getters below follow the same order, and getShareTitle's final default is an empty string.
   */
  public String getShareContent() {
    SharedPreferences userSettings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    if ("".equals(mShareContent))
      return userSettings.getString("shareContent", "https://www.tutor.example");
    return mShareContent;
  }

  protected String getShareLogo() {
    SharedPreferences userSettings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    if ("".equals(mShareLogoUrl))
      return userSettings.getString("shareLogo", "https://www.tutor.example/logo/share.png");
    return mShareLogoUrl;
  }

  protected String getShareTitle() {
    SharedPreferences userSettings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    if ("".equals(mShareTitle)) 
      return userSettings.getString("shareTitle", "");
    return mShareTitle;
  }

  protected String getShareTargetUrl() {
    SharedPreferences userSettings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    if ("".equals(mShareTargetUrl))
      return userSettings.getString("shareTargetUrl", "https://www.tutor.example");
    return mShareTargetUrl;
  }

  /**
   * Set by loginByQQ or shareQQ so that onActivityResult knows a QQ flow is pending and which
   * listener should get the result.
   */
  private Tencent mTencent = null;
  private BaseUIListener mQQShareListner = null;
  private BaseUIListener mQQLoginListner = null;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The login listener wins when both exist. Clearing mTencent afterwards means later results
    // are not forwarded until a new QQ flow starts; mQQShareListner is left as it is.
    if (mTencent != null) {
      Tencent.onActivityResultData(requestCode, resultCode, data, mQQLoginListner != null ? mQQLoginListner : mQQShareListner);
      mTencent = null;
      mQQLoginListner = null;
    }
  }

  public boolean isWXAppInstalled() {
    boolean isSupport = false;
    IWXAPI api = WXAPIFactory.createWXAPI(this, MyApplication.getInstance().getWeChatOpenAppId(), false);
    isSupport = api.isWXAppInstalled();
    return isSupport;
  }

  /**
   * The fragment reports the chosen item back through onClickShareItem on this activity.
   */
  public void share() {
    ShareDialogFragment shareChoiceFrag = new ShareDialogFragment();
    shareChoiceFrag.show(getSupportFragmentManager(), "");
    shareChoiceFrag.setOnClickShareItemListener(this);
  }

  /**
   * Shows the share panel as a full-width popup under imageShare. A background drawable is set
   * because PopupWindow needs one for outside touches to dismiss it. The touch interceptor also
   * dismisses on ACTION_OUTSIDE and returns false, so the touch is still handled normally.
   */
  public PopupWindow createSharePanel() {
    LayoutInflater inflater = LayoutInflater.from(this);
    View layout = inflater.inflate(R.layout.sharepanel, null);
    final PopupWindow pop = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pop.setContentView(layout);
    pop.setFocusable(true);
    pop.setTouchable(true);
    pop.setBackgroundDrawable(new BitmapDrawable(this.getResources()));
    pop.setOutsideTouchable(true);
    pop.showAsDropDown(findViewById(R.id.imageShare), 0, 0);
    pop.setAnimationStyle(R.style.pop_anim);
    pop.setTouchInterceptor(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          pop.dismiss();
        }
        return false;
      }
    });

    Button cancel = (Button) layout.findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pop.dismiss();
      }

    });
    // 初始化分享的点击事件
    initShareClick(layout);

    return pop;
  }

  private List<Map<String, Object>> getShareData() {
    List<Map<String, Object>> list = new ArrayList<>();
    new HashMap<String, Object>();
    return list;
  }

  /**
   * mShareData must be filled before the adapter is attached, because both the adapter and the
   * click handler read it.
   */
  protected void initShareClick(View layout) {
    ShareAdapter adapter = new ShareAdapter(this);
    GridView shareList;
    mShareData = getShareData();
    shareList = (GridView)layout.findViewById(R.id.GridViewShare);
    this.setShareClickHandler(shareList);
    shareList.setAdapter(adapter);
  }

  /**
   * Maps the clicked row's ItemId to a channel. Moments posts to the WeChat timeline, WeChat to a
   * chat, QQ and Qzone go through shareQQ, Weibo through ShareActivity, and CopyLink to the
   * clipboard; unknown ids do nothing.
   */
  private void setShareClickHandler(GridView view) {
    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View onView, int pos,
        long rowId) {
        int id = (Integer) ((Map) mShareData.get(pos)).get("ItemId");
        if (Define.ShareItem.Moments.getCode() == id) {
          sendWeChatMessage(getShareContent(), true);
        }
        else if (Define.ShareItem.WeChat.getCode() == id) {
          sendWeChatMessage(getShareContent(), false);
        }

        else if (Define.ShareItem.QQ.getCode() == id) {
          shareQQ(false);
        }
        else if (Define.ShareItem.Qzone.getCode() == id) {
          shareQQ(true);
        }
        else if (Define.ShareItem.Weibo.getCode() == id) {
          shareWeibo();
        } else if (Define.ShareItem.CopyLink.getCode() == id) {
          copyLink();
        }
      }
    });
  }

  @SuppressLint("NewApi")
  public void copyLink() {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = ClipData.newPlainText("text", getShareContent());
    clipboardManager.setPrimaryClip(clipData);
    showTip(getResources().getString(R.string.copiedsuccessfully));
  }

  public void shareWeibo() {
    // ShareActivity receives the four resolved share values as extras, with their fallbacks
    // already applied.
    Intent intent = new Intent(this, ShareActivity.class);
    intent.putExtra("shareContent", getShareContent());
    intent.putExtra("shareLogo", getShareLogo());
    intent.putExtra("shareTitle", getShareTitle());
    intent.putExtra("shareTarget", getShareTargetUrl());
    startActivity(intent);
  }


  public void loginByQQ() {
    // The instance and listener are kept in fields so that onActivityResult can pass the SDK's
    // result to mQQLoginHandler.
    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), "com.ixnozo.Activity.fileprovider");
    mQQLoginListner = new BaseUIListener(this, mQQLoginHandler);
    mTencent.login(this, "all", mQQLoginListner);
  }

  public boolean isQQAppInstalled() {
    // Uses a local instance, so this check leaves mTencent untouched and does not affect result
    // routing.
    Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
    return mTencent.isSupportSSOLogin(this);
  }

  /**
   * Builds the share bundle from the resolved share values; the extra flag is added only when zone
   * is true. Because onActivityResult prefers the login listener, a share result reaches
   * mQQShareHandler only when no login listener is pending.
   */
  public void shareQQ(boolean zone) {
    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), "com.ixnozo.activity.fileprovider");
    mQQShareListner = new BaseUIListener(this, mQQShareHandler);
    final Bundle bnd = new Bundle();
    bnd.putInt("req_type", 1);
    if (zone) {
      // open the Qzone share page directly
      bnd.putInt("cflag", 1);
    }
    
    bnd.putString("title", getShareTitle());
    bnd.putString("summary", getShareContent());
    bnd.putString("targetUrl", getShareTargetUrl());
    bnd.putString("imageUrl", getShareLogo());
    mTencent.shareToQQ(this, bnd, mQQShareListner);
  }

  /**
   * Sends the share target to WeChat as a web page. The logo is downloaded on a new thread and the
   * request is built on the main thread. If the logo is empty, the download yields null or the
   * stream errors, nothing is sent.
   */
  public void sendWeChatMessage(String text, boolean timeLine) {
    String logo = getShareLogo();
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = getShareTargetUrl();
    final WXMediaMessage msg = new WXMediaMessage(webpage);
    // The timeline card uses the content as its title and a chat card uses the title; both use the
    // content as the description.
    msg.title = timeLine ? getShareContent() : getShareTitle();
    msg.description = getShareContent();
    if (!logo.equalsIgnoreCase("")) {
      Observable.just(logo)
        .map(new Func1<String, Bitmap>() {

          @Override
          public Bitmap call(String s) {
            return getRemoteBitmap(s);
          }
        })
        .subscribeOn(Schedulers.newThread())  //指定 subscribe() 发生在新的线程
        .observeOn(AndroidSchedulers.mainThread()) //指定 Subscriber 的回调发生在 UI 线程
        .subscribe(new Subscriber<Bitmap>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onNext(Bitmap bitmap) {
            if (bitmap != null) {
              // The thumbnail is scaled to 95x95 and PNG-encoded, and bmpToByteArray recycles the
              // scaled copy once its bytes are taken.
              Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 95, 95, true);
              msg.thumbData = bmpToByteArray(thumb, true);
              SendMessageToWX.Req req = new SendMessageToWX.Req();
              req.transaction = buildTransaction("webpage");
              req.message = msg;
              req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
              String wxId = MyApplication.getInstance().getWeChatOpenAppId();
              IWXAPI api = WXAPIFactory.createWXAPI(FragmentActivityBase.this, wxId);
              api.sendReq(req);
            }
          }
        });
    }
  }

  /**
   * PNG is lossless, so the quality argument 100 has no effect. Recycling comes after compress
   * because the pixels are already encoded into output. When needRecyle is true, the caller must
   * not use mBitmap afterwards.
   */
  public byte[] bmpToByteArray(Bitmap mBitmap, boolean needRecyle) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    if (needRecyle) {
      mBitmap.recycle();
    }
    byte[] result = output.toByteArray();
    try {
      output.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Text-only variant: sends the share content as a plain WeChat text message to the timeline or
   * to a chat.
   */
  protected void sendWeChatMessage0(String text, boolean timeLine) {
    WXTextObject textObj = new WXTextObject();
    textObj.text = getShareContent();
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = textObj;
    msg.description = getShareContent();
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("text");
    req.message = msg;
    req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    String wxId = MyApplication.getInstance().getWeChatOpenAppId();
    IWXAPI api = WXAPIFactory.createWXAPI(this, wxId);
    api.sendReq(req);
  }

  /**
   * Prefixes the type to the current time in milliseconds; for example, "webpage" and 12345 give
   * "webpage12345". Each request thus gets a distinct transaction id unless two requests fall in
   * the same millisecond.
   */
  private String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }

  /**
   * Request code 1 sends the login screen's result back through onActivityResult.
   */
  protected void needReLogin() {
    Intent login_intent = new Intent(this, LoginActivity.class);
    Bundle login_bundle = new Bundle();
    login_intent.putExtras(login_bundle);
    startActivityForResult(login_intent, 1);
  }

  /**
   * Opens the stored "registerUrl" in a browser, or the built-in registration page when none is
   * stored.
   */
  protected void goRegister() {
    SharedPreferences userSettings = this.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    String url = userSettings.getString("registerUrl", "");
    if (!url.equals("")) {
      Uri uri = Uri.parse(url);
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    else {
      url = "https://www.tutor.example/m/register";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
    }
  }

  protected void goGetPassword() {
    String url = "https://www.tutor.example/m/getpassword";
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(intent);
  }

  /**
   * An empty URL opens nothing.
   */
  protected void openCommonUrl(String url) {
    if (!url.equals("")) {
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    }
  }

  protected String getLanguageEnv() {
    return Helper.getLanguageEnv();
  }

  protected AsyncHttpClient initAsyncHttpClient(Context context) {
    return new AsyncHttpClient();
  }

  /**
   * Every request from this client then carries Helper.getLanguageEnv() as its Accept-Language
   * header.
   */
  protected void addLanguageParameter(AsyncHttpClient client) {
    client.addHeader("Accept-Language", getLanguageEnv());
  }

  /**
   * Prefers the stored MD5 password; if none is stored, it hashes the saved plain password on the
   * fly. All values are trimmed before use.
   */
  protected void addAuthPara(RequestParams params) {
    String password = Share.getStringByKey(this, "passwordofmd5").trim();
    if (password.equals("")) {
      password = Security.md5(Share.getStringByKey(this, "password").trim());
    }
    params.put("deviceId", HttpUtil.getDeviceId(this));
    params.put("sessionKey", Share.getStringByKey(this, "sessionkey").trim());
    params.put("username", Share.getStringByKey(this, "username").trim());
    params.put("password", password);
  }

  protected void initUM() {

  }

  /**
   * Builds a PNG path in the myPic folder on external storage, creating the folder when it is
   * missing. The name has one-second resolution, so two calls in the same second return the same
   * path.
   */
  protected String getFileName() {
    String storeString;

    File sdCardDir = Environment.getExternalStorageDirectory();
    storeString = sdCardDir + "/myPic";

    File subFile = new File(storeString);
    if (!subFile.exists()) {
      subFile.mkdir();//创建文件夹
    }

    Date date = new Date();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    String bitName = format.format(date);

    return storeString + "/" + bitName + ".PNG";
  }

  /**
   * Returns null when the file is missing or cannot be decoded; the stream is closed whenever it
   * was opened.
   */
  protected Bitmap getLoacalBitmap(String pathString) {
    FileInputStream fstream = null;
    Bitmap bm = null;

    try {
      fstream = new FileInputStream(pathString);
      bm = BitmapFactory.decodeStream(fstream);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (fstream != null) {
        try {
          fstream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return bm;
  }

  /**
   * Performs a blocking network read, so it must be called off the main thread, as
   * sendWeChatMessage does. Returns null on a bad URL, an I/O error or undecodable data.
   */
  protected Bitmap getRemoteBitmap(String logo) {
    Bitmap bitmap = null;

    try {
      URL url = new URL(logo);
      InputStream in = url.openStream();
      bitmap = BitmapFactory.decodeStream(in);
      in.close();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Downloads the URL into memory through 1 KB buffers and returns the bytes, or null on any I/O
   * error.
   */
  public ByteArrayOutputStream getStreamFromNetwork(String logoUrl) {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    ByteArrayOutputStream dataStream = null;
    try {
      in = new BufferedInputStream(new URL(logoUrl).openStream(), 1024);
      dataStream = new ByteArrayOutputStream();
      out = new BufferedOutputStream(dataStream, 1024);
      copy(in, out);
      // The flush pushes the last buffered bytes into dataStream; without it, up to 1 KB at the
      // end would be missing.
      out.flush();
    } catch (IOException e) {
      dataStream = null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return dataStream;
  }

  /**
   * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
   */
  protected void copy(InputStream in, OutputStream out) throws IOException {
    byte b[] = new byte[1024];
    int read;
    while ((read = in.read(b)) != -1) {
      out.write(b, 0, read);
    }
  }

  /**
   * Stores the new credentials and clears the MD5 password so that addAuthPara hashes the new
   * plain password. Push binding is reset and restarted on the home activity, and markCityChanged
   * makes other activities reload on their next resume.
   */
  protected void setLogined(String userId, String userName,String pwd) {
    MyApplication ma = MyApplication.getInstance();
    ma.setLogin(true);
    ma.setUsername(userName);
    ma.setUserTypeId(userId);
    Share.saveStringByKey(this.getApplicationContext(), "username", userName);
    Share.saveStringByKey(this.getApplicationContext(), "password", pwd);
    Share.saveStringByKey(this.getApplicationContext(), "passwordofmd5", "");
    Share.saveBooleanByKey(this.getApplicationContext(), "logined", true);
    Share.saveStringByKey(this.getApplicationContext(), "usertype", userId);
    ma.setPushBound(false);

    markCityChanged();
    MainActivity main = ma.getNewHome();
    if (main != null)
      main.startPush();
  }

  protected void onLogoutDone() {
  }

  protected void SavePasswordOfMd5(String passwordOfMd5) {
    Share.saveStringByKey(this.getApplicationContext(), "passwordofmd5", passwordOfMd5);
  }

  protected void setWeChatBindResult(String result) {
    MyApplication ma = MyApplication.getInstance();
    ma.setWeChatCode(result);
    Share.saveStringByKey(this.getApplicationContext(), "wechatcode", result);
  }

  protected void setSessionKey(String result) {
    MyApplication ma = MyApplication.getInstance();
    ma.setSessionKey(result);
    Share.saveStringByKey(this.getApplicationContext(), "sessionkey", result);
  }

  public void onEvent(StudentListRefreshEvent event) {

  }

  /**
   * Pulses the view between 60% and full opacity every 500 ms with no end; the caller keeps the
   * returned animation to stop it. A null view returns null.
   */
  public Animation startFlick(View view) {
    if (null == view) {
      return null;
    }
    Animation animation = new AlphaAnimation(0.6f, 1.0f);
    animation.setDuration(500);
    animation.setInterpolator(new LinearInterpolator());
    animation.setRepeatCount(Animation.INFINITE);
    animation.setRepeatMode(Animation.REVERSE);
    view.startAnimation(animation);
    return animation;
  }

  /**
   * Starts WeChat OAuth authorization with the snsapi_userinfo scope.
   */
  protected void doBeginBind() {
    // send oauth request
    IWXAPI api = WXAPIFactory.createWXAPI(this, MyApplication.getInstance().getWeChatOpenAppId(), false);
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "wechat_sdk_demo_test";
    api.sendReq(req);
  }

  protected ProgressView mPrpgressView;

  /**
   * Each call replaces mPrpgressView, so dismissProgress closes only the latest one; cancelling
   * only logs.
   */
  protected void showProgress(String title) {
    mPrpgressView = new ProgressView(this, title);
    mPrpgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
      @Override
      public void onCancel(ProgressView view) {
        Log.i("progress", "cancel");
      }
    });
    mPrpgressView.show();
  }
  protected void dismissProgress() {
    if (mPrpgressView != null) {
      mPrpgressView.dismiss();
    }
  }

  /**
   * Clears the stored login flag, both passwords and the session key, stops push, and flags a
   * change so other screens reload, then calls onLogoutDone. The username is kept.
   */
  protected void onLogout() {
    MyApplication ma = MyApplication.getInstance();
    Share.saveBooleanByKey(this.getApplicationContext(), "logined", false);
    Share.saveStringByKey(this.getApplicationContext(), "password", "");
    Share.saveStringByKey(this.getApplicationContext(), "passwordofmd5", "");
    Share.saveStringByKey(this.getApplicationContext(), "sessionkey", "");
    ma.setLogin(false);
    Helper.stopPush(this);
    markCityChanged();
    onLogoutDone();
  }

  /**
   * When logged in, it posts the logout command first. On any parsed reply, whatever its resultId,
   * it finishes locally with onExit or onLogout depending on mExit. A reply that is not valid JSON
   * does neither, and a network failure only shows a toast, so local state stays logged in. When
   * not logged in, the local step runs at once.
   */
  public void setLogout(final boolean logoutConfirm) {
    String url;
    if (Share.getBooleanByKey(this.getApplicationContext(), "logined")) {
      String actionTemplate = "%s/http/my?command=logout";

      url = String.format(actionTemplate, "https://www.tutor.example");
      url = this.appendCommonUrlPara(url);
      showProgress(getResources().getString(R.string.submitting));
      HttpUtil.sendPost(url, new HashMap<String, String>()).execute(new DataCallBack<String>(this, String.class) {
        @Override
        public void onSuccess(String data) {
          dismissProgress();
          try {
            JSONObject jsonObject = new JSONObject(data);
            String code = jsonObject.getString("resultId");
            if ("0".equals(code)) {
              if (mExit) {
                onExit();
              }
              else {
                onLogout();
              }
            }
            else {
              if (mExit) {
                onExit();
              }
              else {
                onLogout();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

        }

        @Override
        public void onFailure(String strMsg) {
          dismissProgress();
          showErrorTipDialog(R.string.error_network_problem);
        }
      });
    }
    else {
      if (mExit) {
        onExit();
      }
      else {
        onLogout();
      }
    }
  }

  @Override
  public void onClickShareItem(int id, boolean timeLine) {
    if (Define.ShareItem.Moments.getCode() == id) {
      sendWeChatMessage(getShareContent(), timeLine);
    }
    else if (Define.ShareItem.WeChat.getCode() == id) {
      sendWeChatMessage(getShareContent(), timeLine);
    }

    else if (Define.ShareItem.QQ.getCode() == id) {
      shareQQ(false);
    }
    else if (Define.ShareItem.Qzone.getCode() == id) {
      shareQQ(true);
    }
    else if (Define.ShareItem.Weibo.getCode() == id) {
      shareWeibo();
    } else if (Define.ShareItem.CopyLink.getCode() == id) {
      copyLink();
    }
  }

  protected void savePasswoedOfMd5(String result) {
    Share.saveStringByKey(this.getApplicationContext(), "passwordofmd5", result);
  }

  /**
   * Shows a full-width explanation popup under the view with id onView in the given activity and
   * fills its title and body; the caller dismisses it through the returned window.
   */
  public PopupWindow createPermissionUsageWindow(final Activity actvity, int onView, String title, String body) {
    LayoutInflater inflater = LayoutInflater.from(actvity);
    View layout = inflater.inflate(R.layout.permissionusage, null);
    final PopupWindow pop = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pop.setContentView(layout);
    pop.setFocusable(true);
    pop.setTouchable(true);
    pop.setBackgroundDrawable(new BitmapDrawable(actvity.getResources()));
    pop.setOutsideTouchable(true);
    pop.showAsDropDown(actvity.findViewById(onView), 0, 0);
    pop.setAnimationStyle(R.style.pop_anim);

    TextView text = (TextView) layout.findViewById(R.id.title);
    text.setText(title);
    text = (TextView) layout.findViewById(R.id.body);
    text.setText(body);

    return pop;
  }

  /**
   * Hides the account system when Market.MarketId equals the code of that one market type; every
   * other market shows it.
   */
  protected boolean canShowAccountSystem() {
    if (Define.EnumMarketType.HuaWei.getCode() == Market.MarketId)
      return false;

    return true;
  }

  /**
   * Grid adapter over mShareData; getItem and getItemId both return the position, so rows are
   * identified by index.
   */
  protected class ShareAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public ShareAdapter(Context context) {
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mShareData.size();
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ShaveViewHolder holder;
      // Views are inflated once and their children cached in a ShaveViewHolder tag, so recycled
      // rows skip findViewById.
      if (convertView == null) {
        holder = new ShaveViewHolder();
        convertView = mInflater.inflate(R.layout.shareitem, null);
        holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
        holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
        convertView.setTag(holder);
      } else {
        holder = (ShaveViewHolder) convertView.getTag();
      }
      holder.itemname.setText((String) mShareData.get(position).get("ItemText"));
      int image = (Integer) mShareData.get(position).get("ItemImage");
      // An ItemImage of 0 means no icon, so setImageResource is skipped.
      if (image != 0)
        holder.icon.setImageResource(image);

      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
  }

  /**
   * Holds the text and icon views of one share row.
   */
  public final class ShaveViewHolder {
    public TextView itemname;
    public ImageView icon;
  }
}
