/*
 * Shows one teacher's details on a three-page pager, loading them from the server by teacher code
 * and falling back to a local cache when the request fails. onCreate reads the teacher code from
 * the launching intent, binds the header views and builds the pager; getContent later fetches the
 * details, showData fills the header, the favourite label, the share fields and the history, and
 * it passes the response on to the page fragments. The selected page index, currenttab, is shared
 * by the tab indicator, the tab colours and the swipe-back rule. The favourite button toggles
 * through separate add and cancel requests, each guarded by a progress dialog. A shake listener
 * vibrates the device, and the header scroll handler fades the title into a small head image.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Adapter.MainVpAdapter;
import com.ixnozo.Fragment.BaseFragment;
import com.ixnozo.Fragment.TeacherDetailFragment;
import com.ixnozo.Fragment.TeacherDetailsMainFragment;
import com.ixnozo.Fragment.TeacherDetailsShowFragment;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.ui.MyScrollView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetailsActivity extends FragmentActivityBase implements View.OnClickListener, MyScrollView.onScrollChangedListener {
    /**
     * Teacher code taken from the intent in onCreate; every request, cache key, history entry and
     * reservation intent uses it.
     */
    String mTeacherCode = "";
    /**
     * Mirrors the server's favourite flag; onClick reads it to choose between the cancel and the
     * add request.
     */
    boolean mFavoriteExists = false;
    private String servicePhone;
    private String serviceMobile;
    /**
     * Raw body of the last response whose resultId was "0"; it is exposed through the getter and
     * setter for other code to read.
     */
    private String mResponse = "";
    /**
     * Index of the selected pager page; onPageSelected and the adapter's finishUpdate set it, and
     * swipe-back and the tab indicator read it.
     */
    int currenttab = 0;

    public String getmResponse() {
        return mResponse;
    }

    public void setmResponse(String mResponse) {
        this.mResponse = mResponse;
    }

    /**
     * The base class's retry action reruns the full details request.
     */
    @Override
    public void retry() {
        getContent();
    }

    TextView mTextViewFavoriteControl;
    public ProgressView m_pPregressView;

    private static final int SENSOR_SHAKE = 10;
    private SensorManager sensorManager;
    private Vibrator vibrator;

    /**
     * The order matters: the teacher code must be read before initFragment, because initFragment
     * hands it to the fragments as their first argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.teacherdetails);

        setCustomTitle(R.string.teacherdetails);

        mTextViewFavoriteControl = (TextView) findViewById(R.id.favorite);

        super.initGesture();
        String teacherCode = getTeacherCode();
        mTeacherCode = teacherCode;
        initSmallHead();
        initFragment();
    }

    /**
     * Registration is guarded on sensorManager being non-null, so shake detection is active only
     * when that manager is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so the listener does not outlive
     * the visible activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Accelerometer listener that treats any single axis above the threshold as a shake.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正
            Log.i("TAG", "x轴方向的重力加速度" + x + ";y轴方向的重力加速度" + y + ";z轴方向的重力加速度" + z);
            float medumValue = Define.VIBRATE_ACCELERATION;// 通过控制该值的大小去感应不同力度
            // The check is per axis and uses absolute values. With a threshold of 15, a reading of
            // (-16, 2, 9) triggers because of x alone.
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
                vibrator.vibrate(200);
                Message msg = new Message();
                msg.what = SENSOR_SHAKE;
                handler.sendMessage(msg);
                // Calling onStop unregisters this listener, so at most one shake is handled until
                // the next onResume registers it again.
                onStop();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    /**
     * Receives the message posted by the shake listener; the SENSOR_SHAKE case is matched and the
     * switch ends there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
                    break;
            }


        }
    };

    /**
     * 小头像
     */
    public ImageView ivSmallHead;
    /**
     * 顶部标题栏
     */
    private TextView tvTitle;
    private RelativeLayout rlTitle;

    /**
     * imageScrollHeight is four title-bar heights and marks where the small head reaches full
     * opacity; scrollHeight is the height of the first page's scroll view.
     */
    private int imageScrollHeight;
    private int scrollHeight;
    private int mHeight;

    private void initSmallHead() {

        ivSmallHead = (ImageView) findViewById(R.id.iv_small_head);

        tvTitle = (TextView) findViewById(R.id.title);
        rlTitle = (RelativeLayout) findViewById(R.id.rl_title);

    }

    /**
     * Maps the header scroll offset onto the title colour and the small head's alpha in three
     * bands, measured in title-bar heights.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        Drawable drawable = null;
        if (ivSmallHead != null) {
            drawable = ivSmallHead.getDrawable();
        }

        Log.e("andy", "滑动--------------------" + scrollY);
        // rlTitle and mViewPager are read without null checks, so this must not run before
        // initSmallHead and initFragment.
        mHeight = rlTitle.getHeight();

        imageScrollHeight = mHeight * 4;
        // scrollHeight is refreshed only while the first page is shown; on other pages it keeps
        // its last value.
        if (mViewPager.getCurrentItem() == 0) {
            if (oneFragment != null && oneFragment.msvDetail != null) {
                scrollHeight = oneFragment.msvDetail.getHeight();
            }
        }
        // Before layout the heights are 0, and the ratios below would divide by zero, so nothing
        // changes until both are known.
        if (mHeight != 0 && scrollHeight != 0) {
            if (scrollY <= 0) {// 当没有遮挡到商户头像时
                tvTitle.setTextColor(Color.argb(255, 0, 0, 0));
                ivSmallHead.setVisibility(View.GONE);

            } else if (scrollY > 0 && scrollY <= mHeight) {
                // First band: the title fades from opaque to clear. With mHeight 50 and scrollY
                // 25, alpha is 255 × (1 − 0.5), which is 127.
                tvTitle.setTextColor(Color.argb((int) (255 * (1f - (float) Math.abs(scrollY) / mHeight)), 0, 0, 0));
                ivSmallHead.setVisibility(View.GONE);
            } else if (scrollY > mHeight && scrollY <= imageScrollHeight) {
                if (drawable != null) {
                    tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
                    ivSmallHead.setVisibility(View.VISIBLE);
                    // Second band: the head fades in. With mHeight 50, imageScrollHeight is 200,
                    // and scrollY 125 gives (75 / 150) × 255, which is 127.
                    ivSmallHead.getDrawable().setAlpha((int) ((float) (scrollY - mHeight) / (imageScrollHeight - mHeight) * 255));
                }
            } else if (drawable != null) {
                tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
                ivSmallHead.setVisibility(View.VISIBLE);
                ivSmallHead.getDrawable().setAlpha(255);
            }
            // Repositions the tab indicator on every scroll that has known heights.
            imageMove(mViewPager.getCurrentItem());
        }
    }

    /**
     * Swipe-to-go-back is allowed only on the first page, so horizontal swipes on the other pages
     * stay with the pager.
     */
    @Override
    protected boolean canSwipeLeftToBack() {
        return currenttab == 0;
    }

    Button buttonOne;
    Button buttonTwo;
    Button buttonThree;
    ViewPager mViewPager;
    ImageView imageviewOvertab;
    TeacherDetailsMainFragment oneFragment;
    TeacherDetailFragment twoFragment;
    TeacherDetailsShowFragment threeFragment;
    int screenWidth;
    List<BaseFragment> fragmentList;

    /**
     * Wires the tab buttons, creates the three page fragments in pager order, sizes the indicator
     * and attaches the adapter.
     */
    private void initFragment() {
        buttonOne = (Button) findViewById(R.id.btn_one);
        buttonTwo = (Button) findViewById(R.id.btn_two);
        buttonThree = (Button) findViewById(R.id.btn_three);
        buttonOne.setOnClickListener(this);
        buttonTwo.setOnClickListener(this);
        buttonThree.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The list order fixes the page indices 0, 1 and 2 that changeView, imageMove and
        // changeTabStyle rely on.
        fragmentList = new ArrayList<BaseFragment>();
        oneFragment = new TeacherDetailsMainFragment();
        twoFragment = new TeacherDetailFragment();
        threeFragment = new TeacherDetailsShowFragment();
        fragmentList.add(oneFragment);
        fragmentList.add(twoFragment);
        fragmentList.add(threeFragment);
        // The fragments start out with only the teacher code as their argument; showData later
        // replaces it with the full response.
        this.setFragmentData(mTeacherCode);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        buttonTwo.measure(0, 0);
        imageviewOvertab = (ImageView) findViewById(R.id.imgv_overtab);
        // The indicator is a third of the screen wide and 3 px high, placed below the tab row. On
        // a 1080 px screen it is 360 px wide.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / 3, 3);
        params.addRule(RelativeLayout.BELOW, R.id.ll_tabs);
        imageviewOvertab.setLayoutParams(params);
        // The pager takes its fragments from MainVpAdapter; the inner adapter class below is not
        // the one attached here.
        mViewPager.setAdapter(new MainVpAdapter(getSupportFragmentManager(), fragmentList));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currenttab is set before imageMove runs, so the animation's start and end
                // offsets are equal and the indicator simply jumps.
                currenttab = position;
                imageMove(mViewPager.getCurrentItem());
                changeTabStyle(mViewPager.getCurrentItem());

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Fills the header and favourite label from values supplied by the caller, without parsing a
     * response, and records the teacher in the reviewed history.
     */
    public void setData(String title, String district, String phone1, String phone2, boolean favoriteExists) {
        // The body is shown before it is filled, so the caller's values appear at once without a
        // loading step.
        showBody(true);

        Show(R.id.teachercode, mTeacherCode);
        Show(R.id.publictitle, title);
        Show(R.id.fastBlockName, district);
        startFlick(findViewById(R.id.reservation));
        this.servicePhone = phone1;
        this.serviceMobile = phone2;
        this.mFavoriteExists = favoriteExists;
        // The history label joins district, title and code with no separators, the same way as
        // showData.
        new DbHelper(this).addHistory(mTeacherCode, String.format("%s%s%s", district, title, mTeacherCode));
        if (favoriteExists) {
            String favoriteText = getResources().getString(
                    R.string.alreadyfavorite);
            mTextViewFavoriteControl.setText(favoriteText);

        } else {
            String favoriteText = getResources().getString(
                    R.string.tab_main_favorite);
            mTextViewFavoriteControl.setText(favoriteText);
        }
    }

    /**
     * Hides or shows the details body and the bottom tab bar together.
     */
    private void showBody(Boolean visible) {
        findViewById(R.id.teacherdetailsdata).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.but_tab).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A deep-link URI takes priority and uses the lower-case query key; otherwise the camel-case
     * extra is read, and a missing bundle leaves the code as an empty string before it is checked.
     */
    private String getTeacherCode() {

        String teacherCode = "";
        Uri uri = getIntent().getData();

        if (uri != null) {
            teacherCode = uri.getQueryParameter("teachercode");
        } else {
            if (getIntent() != null && getIntent().getExtras() != null)
                teacherCode = getIntent().getExtras().getString("teacherCode");
        }


        return Helper.checkStringNull(teacherCode);
    }

    /**
     * Loads the details from the server. On failure it falls back to the cached body for this
     * teacher code, and offers a retry when there is none.
     */
    protected void getContent() {
        String teachercode = mTeacherCode;
        mTeacherCode = teachercode;

        String url = super.appendCommonUrlPara(String.format(
                "%s/http/teacherdetails?teachercode=%s",
                "https://www.tutoring.example", teachercode));

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("GetAllMediumType", 1);
        // The POST body always carries GetAllMediumType = 1, and the teacher code travels in the
        // query string.
        HttpUtil.sendPost(url, paramsMap).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String response) {
                hideIndicator();

                // If any expected key is missing, getString throws and the exception is
                // logged. The body is then not shown and a retry is offered instead.
                try {

                    JSONObject jb = new JSONObject(response);
                    String resultId = jb.getString("resultId");

                    // Only resultId "0" counts as success; only then is the response stored, shown
                    // and cached under the teacher code.
                    if ("0".equals(resultId)) {
                        mResponse = response;
                        showData(response);
                        showBody(true);
                        // Caching happens after showData, so the failure path below can replay the
                        // same body.
                        DbHelper.addCache(TeacherDetailsActivity.this, teachercode, response);
                    } else {
                        String resultDesc = jb.getString("resultDesc");
                        showTip(resultDesc);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoding();
                    showErrorWithRetry();
                }
            }

            // The cached body is shown the same way as a fresh one, but mResponse is not updated
            // and nothing is written back to the cache.
            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                String result = DbHelper.getCache(TeacherDetailsActivity.this, teachercode);
                if (result != null) {
                    showBody(true);
                    hideIndicator();
                    showData(result);

                } else {

                    showErrorWithRetry();
                }
            }
        });
    }

    /**
     * All fragments share one Bundle instance, under the key teacherId, which holds whatever
     * string is passed: first the teacher code, later a whole response.
     */
    private void setFragmentData(String response) {
        Bundle b = new Bundle();
        b.putString("teacherId", response);
        // setArguments is applied to each fragment in list order, so all three see the same value.
        for (int i = 0; i < fragmentList.size(); i++) {
            fragmentList.get(i).setArguments(b);
        }
    }

    /**
     * Parses a details response into the share fields, the phone numbers, the header, the
     * favourite state, history and the screen title. The keys are read in order, so a missing key
     * stops at that point: earlier fields keep their new values and later ones keep their old
     * values.
     */
    private void showData(String response) {
        // The fragments get the raw response before parsing, so they receive it even if a key
        // below is missing.
        setFragmentData(response);
        JSONObject jb;
        try {
            jb = new JSONObject(response);
            mShareTitle = Helper.checkStringNull(jb.getString("shareTitle"));
            mShareContent = Helper.checkStringNull(jb.getString("shareContent"));
            mShareLogoUrl = Helper.checkStringNull(jb.getString("shareLogoUrl"));
            mShareTargetUrl = Helper.checkStringNull(jb
                    .getString("shareTargetUrl"));
            servicePhone = Helper.checkStringNull(jb.getString("servicePhone"));
            serviceMobile = Helper.checkStringNull(jb
                    .getString("serviceMobile"));

            String teachercode = Helper.checkStringNull(mTeacherCode);
            Show(R.id.teachercode, teachercode);

            String publictitle = Helper.checkStringNull(jb
                    .getString("contact"));
            Show(R.id.publictitle, publictitle);

            String fastBlockName = Helper.checkStringNull(jb.getString("fastBlockName"));
            Show(R.id.fastBlockName, fastBlockName);

            String strFavoriteExists = Helper.checkStringNull(jb.getString("favoriteExists"));

            // Only the string "1" means the teacher is a favourite; any other value clears the
            // flag.
            if (strFavoriteExists.equals("1")) {
                mFavoriteExists = true;
                String alreadyfavorite = getResources().getString(
                        R.string.alreadyfavorite);
                updateFavoriteText(alreadyfavorite);
            } else {
                mFavoriteExists = false;
                String favorite = getResources().getString(
                        R.string.tab_main_favorite);
                updateFavoriteText(favorite);
            }
            startFlick(findViewById(R.id.reservation));
            //添加历史记录
            DbHelper historyDB = new DbHelper(this);
            // The history entry is recorded on every successful display, including displays from
            // the cache.
            historyDB.addHistory(teachercode, String.format("%s%s%s", fastBlockName, publictitle, teachercode));


            // The screen title becomes the code followed by the contact in parentheses, such as
            // "T100(Contact)".
            setCustomTitle(String.format("%s(%s)", teachercode, publictitle));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a Drawable from a URL and returns null on any exception. The stream is closed before
     * the connection is dropped.
     */
    protected Drawable GePhotot(String strUrlPhoto) {
        try {
            Drawable d;
            // Only URLs that URLUtil accepts as plain http are downloaded; anything else takes the
            // path branch.
            if (URLUtil.isHttpUrl(strUrlPhoto)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        strUrlPhoto).openConnection();
                try {
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    try {
                        d = Drawable.createFromStream(is, "src");
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } else {
                d = Drawable.createFromPath("");
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Assumes the view id refers to a TextView; any other view type fails the cast at runtime.
     */
    protected void Show(int cmp, String strText) {
        ((TextView) findViewById(cmp)).setText(strText);
    }

    /**
     * Handles every clickable view in this screen by its id, including the three tab buttons.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.phone) {
            // The landline is preferred; the mobile is dialled only when the landline is null or
            // empty, and nothing happens when both are.
            if (servicePhone != null && servicePhone.length() > 0) {
                Helper.dial(servicePhone);
            } else if (serviceMobile != null && serviceMobile.length() > 0) {
                Helper.dial(serviceMobile);
            }
        } else if (v.getId() == R.id.msg) {
            // The SMS composer opens even without a mobile, with an empty recipient.
            String number = "";
            if (serviceMobile != null && serviceMobile.length() > 0) {
                number = serviceMobile;
            }
            Helper.goSendSms(number, "");
        } else if (v.getId() == R.id.reservation) {
            Intent i1 = new Intent(this, AppointmentTeacherVoiceActivity.class);
            Bundle b1 = new Bundle();
            b1.putString("teacherCode", mTeacherCode);
            b1.putBoolean("fromHome", false);
            i1.putExtras(b1);
            startActivity(i1);
        } else if (v.getId() == R.id.favorite) {
            // The request sent depends on the last known state; the flag changes only after the
            // server confirms.
            if (mFavoriteExists) {
                cancelFavorite();
            } else {
                favorite();
            }
        } else if (v.getId() == R.id.back) {
            this.finish();
        } else if (v.getId() == R.id.imageShare) {
            share();
        } else if (v.getId() == R.id.imageShareByWeChat) {
            share();
        } else if (v.getId() == R.id.btn_one) {
            changeView(0);
        } else if (v.getId() == R.id.btn_two) {
            changeView(1);
        } else if (v.getId() == R.id.btn_three) {
            changeView(2);
        }
    }

    private void updateFavoriteText(String text) {
        mTextViewFavoriteControl.setText(text);

    }

    /**
     * Each call creates a fresh dialog and overwrites m_pPregressView; the favourite callbacks
     * dismiss whichever dialog is stored there.
     */
    protected void showProgress() {
        m_pPregressView = new ProgressView(this, R.string.submitting);
        m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            @Override
            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        m_pPregressView.show();
    }


    /**
     * Sends command "cancel" for this teacher. On resultId "0" it clears the flag and relabels the
     * button; otherwise it shows the server's message in a toast.
     */
    private void cancelFavorite() {
        String url = super.appendCommonUrlPara(String.format("%s/http/Favorite",
                "https://www.tutoring.example"));

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("command", "cancel");
        paramsMap.put("TeacherCode", mTeacherCode);
        showProgress();

        HttpUtil.sendPost(url, paramsMap).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String response) {
                m_pPregressView.dismiss();
                try {
                    JSONObject jb = new JSONObject(response);
                    String resultId = jb.getString("resultId");
                    String resultDesc = jb.getString("resultDesc");
                    // Both keys are read before the check, so a reply without resultDesc goes to
                    // the catch block even when it succeeded, and the state is left unchanged.
                    if ("0".equals(resultId)) {
                        mFavoriteExists = false;

                        String favoriteText = getResources().getString(
                                R.string.tab_main_favorite);
                        updateFavoriteText(favoriteText);
                        showTip(resultDesc);

                    } else {
                        Toast.makeText(getApplication(), resultDesc,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            // A network failure leaves mFavoriteExists as it was and shows the cancel-failure
            // dialog.
            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                m_pPregressView.dismiss();
                String string = getResources().getString(R.string.cancelfavoritefailure);
                showTipDialog(TeacherDetailsActivity.this, string);
            }
        });
    }

    /**
     * Mirror of cancelFavorite that sends command "do" and, on success, sets the flag and the
     * already-favourite label.
     */
    private void favorite() {
        String url = super.appendCommonUrlPara(String.format("%s/http/Favorite",
                "https://www.tutoring.example"));

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("command", "do");
        paramsMap.put("TeacherCode", mTeacherCode);
        showProgress();

        HttpUtil.sendPost(url, paramsMap).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String response) {
                m_pPregressView.dismiss();
                try {
                    JSONObject jb = new JSONObject(response);
                    String resultId = jb.getString("resultId");
                    String resultDesc = jb.getString("resultDesc");
                    // As with cancel, the flag flips only on "0"; any other code leaves it, and
                    // the button text, unchanged.
                    if ("0".equals(resultId)) {//操作成功

                        mFavoriteExists = true;
                        String favoriteText = getResources().getString(
                                R.string.alreadyfavorite);
                        updateFavoriteText(favoriteText);
                        showTip(resultDesc);
                    } else {
                        Toast.makeText(getApplication(), resultDesc,
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                m_pPregressView.dismiss();
                String string = getResources().getString(R.string.favoritefailure);
                showTipDialog(TeacherDetailsActivity.this, string);
            }

        });

    }

    /**
     * Each share getter returns the value parsed by showData and falls back to a fixed site
     * default when that value is empty.
     */
    @Override
    protected String getShareLogo() {
        return !mShareLogoUrl.equals("") ? mShareLogoUrl
                : "https://www.tutoring.example/logo/share.png";
    }

    @Override
    protected String getShareTitle() {

        return !mShareTitle.equals("") ? mShareTitle
                : "";
    }

    @Override
    public String getShareContent() {

        return !mShareContent.equals("") ? mShareContent
                : "https://www.tutoring.example";
    }

    @Override
    protected String getShareTargetUrl() {

        return !mShareTargetUrl.equals("") ? mShareTargetUrl
                : "https://www.tutoring.example";
    }

    /**
     * Moves the tab indicator from the offset of currenttab to the offset of the target page, each
     * a multiple of a third of the screen width.
     */
    private void imageMove(int currIndex) {

        // On a 1080 px screen tabWidth is 360, so page 2 sits at 720 px.
        int tabWidth = screenWidth / 3;
        int one = tabWidth * currenttab; // 当前页卡偏移量
        int moveDistance = tabWidth * currIndex; // 目标页卡偏移量
        TranslateAnimation anim = new TranslateAnimation(one, moveDistance, 0, 0);
        anim.setFillAfter(true);
        // A zero duration with fillAfter makes the move instant and keeps the indicator at its end
        // position.
        anim.setDuration(0);
        imageviewOvertab.startAnimation(anim);

    }

    /**
     * Page changes go through the pager, so onPageSelected updates currenttab, the indicator and
     * the tab colours.
     */
    private void changeView(int desTab) {
        mViewPager.setCurrentItem(desTab, true);
    }

    /**
     * 改变标签状态
     */
    private void changeTabStyle(int index) {
        // All three buttons are first reset to black, so exactly one highlight remains after the
        // loop below.
        List<Button> listButton = new ArrayList<Button>();
        listButton.add(buttonOne);
        listButton.add(buttonTwo);
        listButton.add(buttonThree);
        for (int i = 0; i < listButton.size(); i++) {
            Button oldTab = listButton.get(i);
            oldTab.setTextColor(getResources().getColor(R.color.black));
        }
        for (int i = 0; i < listButton.size(); i++) {
            Button currentButton = listButton.get(i);
            // The first button whose left edge is at or past the page's third gets the highlight.
            // With a 1080 px width and index 1, the threshold is 360; before layout every left
            // edge is 0, so no button after the first can match.
            if (currentButton.getLeft() >= screenWidth / 3 * index) {
                currentButton.setTextColor(getResources().getColor(R.color.highlightcolor));
                break;
            }
        }
    }

    /**
     * A state adapter over the same fragment list, which also keeps currenttab in step with the
     * pager's current item.
     */
    class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);

        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * After each pager update, currenttab is copied from the current item only when the two
         * differ.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            if (mViewPager.getCurrentItem() == currenttab)
                return;
            currenttab = mViewPager.getCurrentItem();

        }

    }


}
