/*
 * Lets the user view and change the city stored as their place of residence. On start it shows the
 * city saved in shared preferences, asks the server for the current setting, and starts a location
 * fix once fine-location permission is held or granted. The fix arrives as a broadcast; its
 * receiver reads the city from the application's last location and asks the server for a
 * recognized city name to prefill the edit box. Submitting sends the typed city to the server and,
 * when resultId is "0", saves it locally and displays it. The receiver is registered only on the
 * permission-granted paths and unregistered in onDestroy only if it was registered.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baidu.location.BDLocation;
import com.ixnozo.common.Define;
import com.ixnozo.common.Share;
import com.ixnozo.common.StringUtil;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLocationActivity extends FragmentActivityBase {
    private TextView tvLocation;

    private LinearLayout llLocation;
    private Button btnSubmit;
    private EditText etLocation;

    /**
     * City from the latest location fix; empty until a fix with a city arrives, and sent as is to
     * the gps lookup.
     */
    private String mGpsCityName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_location);

        super.initGesture();

        initView();

        getCurrentLocationInfo();
    }

    private void initView() {
        setCustomTitle(R.string.set_location_title_name);

        this.tvLocation = (TextView) findViewById(R.id.tv_location);
        this.etLocation = (EditText) findViewById(R.id.et_re_location);
        this.llLocation = (LinearLayout) findViewById(R.id.ll_location);
        this.btnSubmit = (Button) findViewById(R.id.btn_submit);
        //初始化
        String currCity = Share.getStringByKey(getApplicationContext(), "usercity");


        //判断是否赋值
        if (StringUtil.isEmpty(currCity)) {
            // No saved city yet, so a not-set placeholder is shown.
            tvLocation.setText("暂无设置");
        } else {
            tvLocation.setText(currCity);
        }
        this.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String city_name = etLocation.getText().toString().trim();
                String tvCity = tvLocation.getText().toString().trim();
                // Submitting needs a non-empty entry that differs from the displayed city; both
                // texts are trimmed and compared case-sensitively. Each failing case shows a tip
                // instead of sending.
                if (StringUtil.isEmpty(city_name)) {
                    showTip("请输入更改所住地名");
                } else if (tvCity.equals(city_name)) {

                    showTip("更改的城市不能与当前所住城市相同");
                } else {
                    submitData();
                }
            }
        });
        // Tapping the location row starts a new fix, but the result only reaches this screen if
        // the receiver was registered.
        this.llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocation();
            }
        });
        // 判断是否开启了定位权限
        if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // 请求权限
            PermissionUtils.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
        } else {
            // The receiver is registered before locating starts, so it is already listening when
            // the result broadcast is sent.
            initBroadcast();
            startLocation();
        }
    }

    /**
     * 权限申请结果
     *
     * @param requestCode  请求码
     * @param permissions  权限集合
     * @param grantResults 授权结果集合
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 11 matches the request code passed to requestPermission in initView.
        switch (requestCode) {
            case 11:
                // An empty grantResults array, as with an interrupted request, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户同意权限申请
                    initBroadcast();
                    startLocation();
                } else {
                    // 用户拒绝权限申请
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(this, getString(R.string.location_permission_tips), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.refuse_location_permission_tips), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets onDestroy unregister only a receiver that was registered, since unregistering one that
     * never was throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mLocationBroadcastName);
        registerReceiver(boradcastReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        if (mReceiverRegistered) {
            unregisterReceiver(boradcastReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver boradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (mLocationBroadcastName.equals(action)) {
                BDLocation mBDLocation = MyApplication.getInstance().mBDLocation;
                // Location updates stop as soon as one result broadcast is handled; tapping the
                // location row starts them again.
                MyApplication.getInstance().mLocationClient.stop();
                // With no location held by the application, mGpsCityName keeps its previous value,
                // possibly empty, and the lookup still runs.
                if (mBDLocation != null) {
                    mGpsCityName = mBDLocation.getCity();
                }
                getContent();
            }
        }
    };

    protected void startLocation() {
        // Uses the same action name that initBroadcast registers the receiver for.
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    /**
     * 获取当前所在的城市名
     */
    protected void getContent() {
        String url = String.format("%s/http/citylist", "https://www.tutor-site.example");
        url = super.appendCommonUrlPara(url);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("command", "gps");
        param.put("GPSCityName", mGpsCityName);
        HttpUtil.sendPost(url, param).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject ret = new JSONObject(content);
                    // The server's recognized city replaces the edit box text and the cursor is
                    // moved to its end; a reply without that key only logs the JSONException.
                    String gpsCityName = ret.getString("autoRecognizedCityName");
                    etLocation.setText(gpsCityName);
                    etLocation.setSelection(gpsCityName.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                showErrorWithRetry();
            }
        });
    }

    /**
     * 设置当前地区
     */
    protected void submitData() {
        // The command code from Define.MyMenuIndex.Location goes in the URL query, while the city
        // goes in the posted parameters.
        String url = String.format("%s/http/my?command=" + Define.MyMenuIndex.Location.getCode(), "https://www.tutor-site.example");
        url = super.appendCommonUrlPara(url);
        HashMap<String, Object> param = new HashMap<String, Object>();
        // Captured as final so the callback saves exactly the text that was submitted, even if the
        // box is edited while the request is pending.
        final String city_name = etLocation.getText().toString().trim();
        param.put("gpsCityName", city_name);
        HttpUtil.sendPost(url, param).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject ret = new JSONObject(content);
                    String resultId = ret.getString("resultId");
                    String resultDesc = ret.getString("resultDesc");
                    // Only resultId "0" saves the city locally and updates the label; in both
                    // cases the server's resultDesc is shown.
                    if ("0".equals(resultId)) {
                        //保存数据
                        saveCity(city_name);
                        tvLocation.setText(city_name);
                        showTip(resultDesc);
                    } else {
                        showTip(resultDesc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                showErrorWithRetry();
            }
        });
    }

    private void saveCity(String city) {
        Share.saveStringByKey(this.getApplicationContext(), "usercity", city);
    }

    /**
     * 获取当前设置的所在地
     */
    private void getCurrentLocationInfo() {
        String url = String.format("%s/http/my?command=" + Define.MyMenuIndex.GetBaseCity.getCode(), "https://www.tutor-site.example");
        url = super.appendCommonUrlPara(url);
        HashMap<String, Object> param = new HashMap<String, Object>();
        // Reads the edit box during onCreate, before any gps lookup has filled it.
        param.put("gpsCityName", etLocation.getText().toString().trim());
        HttpUtil.sendPost(url, param).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String content) {
                // The raw reply body, not parsed as JSON, is shown as the current city, replacing
                // the value set from preferences in initView.
                MyLocationActivity.this.tvLocation = (TextView) findViewById(R.id.tv_location);

                MyLocationActivity.this.tvLocation.setText(content);
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                DbHelper.getCache(MyLocationActivity.this, "About");
            }
        });
    }
}
