/*
 * Shows a web page whose address arrives in the launching intent, either in this activity's
 * WebView or in an external browser, after deciding what session data to add to its query string.
 * onCreate reads the title, address and back flag from the extras. dispatch then either asks the
 * server for a session key, when the stored logined flag is set, or opens the page in its
 * logged-out form. showData parses the server reply, and openUrl builds the final address. Inside
 * the WebView the page reaches native code through the shareApp JavaScript bridge, and a finished
 * payment makes onActivityResult reload the page.
 */
package com.ixnozo.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.entity.RegisterLoginResult;
import com.ixnozo.entity.UserSettingResult;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebWrapperActivity extends FragmentActivityBase {
    /**
     * Request code for the payment screen, matched in onActivityResult. That method tests
     * MyWebChromeClient.FILE_SELECT_CODE first, so if the two were equal a payment result would go
     * to the file upload and the page would not reload.
     */
    private int PAY_REQUEST_CODE = 1;
    private WebView mWebView = null;
    /**
     * Set by openInnerBrowser to "sessionKey=" followed by mSessionkey.
     */
    protected String mUrlParameter = "";
    /**
     * Filled from the useLocalCityId extra. When true, the logged-in address uses the cityId saved
     * in SETTINGInfos instead of the city the server returned.
     */
    private Boolean mUseLocalCityId = false;
    /**
     * Set by openUrl on the logged-in path and by SetLogin; the logged-out path leaves it
     * unchanged.
     */
    private String mSessionkey;
    /**
     * City id from the server's session-key reply; showData writes it just before openUrl reads
     * it.
     */
    private int mCityId;
    /**
     * Base address from the mUrl extra. openUrl appends parameters to it, and the WebView client
     * keeps only links on this host inside the view.
     */
    public String mUrl;
    /**
     * When true, the logged-in address gets "&canGoBack=true" appended.
     */
    public boolean mCanGoBack = false;// 是否可以回退

    /**
     * For logged-in users the page can open only after the server returns a session key, so it
     * opens asynchronously from showData; otherwise it opens at once with an empty key.
     */
    private void dispatch() {
        if (Share.getBooleanByKey(getApplicationContext(), "logined"))
            getContent();
        else {
            hideIndicator();
            findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
            openUrl("");
        }
    }


    @Override
    public void retry() {
        // Retrying re-reads the logined flag instead of only repeating the failed request.
        dispatch();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webwrapper);
        super.initGesture();
        // Must run before dispatch, because openUrl reads mUseLocalCityId.
        initPara();

        String title = "";
        // Without extras the title stays empty and no custom title is set; mUrl and mCanGoBack are
        // likewise read only when extras exist.
        if (getIntent().getExtras() != null)
            title = getIntent().getExtras().getString("title");

        if (!TextUtils.isEmpty(title))
            setCustomTitle(title);

        if (getIntent().getExtras() != null)
            mUrl = getIntent().getExtras().getString("mUrl");

        if (getIntent().getExtras() != null)
            mCanGoBack = getIntent().getExtras().getBoolean("mCanGoBack");

        dispatch();

    }


    /**
     * Posts command=getsessionkey, with the base class's common parameters appended to the
     * address. On success the raw reply body goes to showData; on failure a retry view is shown.
     */
    private void getContent() {

        // 通过自定义的HttpUtil来定义请求方式
        String urlGet = super.appendCommonUrlPara(String.format("%s/http/my",
                "https://www.tutor-site.example"));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("command", "getsessionkey");

        HttpUtil.sendPost(urlGet, map).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String data) {
                showData(data);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                showErrorWithRetry();
            }

        });
    }


    /**
     * A resultId of "0" means a key was issued: the reply
     * {"resultId":"0","sessionKey":"k","cityId":5} opens the page with sessionKey=k and cityid=5.
     * Any other resultId opens the logged-out form. Malformed JSON, or a "0" reply without
     * sessionKey or cityId, throws JSONException and leads to the retry view.
     */
    private void showData(String data) {
        LinearLayout aboutData = (LinearLayout) findViewById(R.id.aboutdata);

        try {
            JSONObject jsonRes;
            jsonRes = new JSONObject(data);
            if ("0".equals(jsonRes.getString("resultId"))) {
                hideIndicator();
                aboutData.setVisibility(View.VISIBLE);

                String sessionkey = jsonRes.getString("sessionKey");
                mCityId = jsonRes.getInt("cityId");
                openUrl(sessionkey);
            } else {

                hideIndicator();
                aboutData.setVisibility(View.VISIBLE);
                openUrl("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showErrorWithRetry();
        }

    }


    private void openUrl(String sessionkey) {
        String webUrl = "";
        String url = "";
        if (sessionkey.equals("")) {
            webUrl = this.mUrl;

            String strSymbol = webUrl.contains("?") ? "&" : "?";

            // 如果找不到sessionkey的情况下，需要传当前的城市ID给服务器端
            SharedPreferences settingInfos = getSharedPreferences(
                    "SETTINGInfos", MODE_PRIVATE);
            // Falls back to "0" when no city was ever saved.
            String strCityIdfromSetting = settingInfos.getString("cityId", "0");
            webUrl = webUrl + strSymbol + "LogoutFromApp=1";
            // LogoutFromApp=1 has already started the query, so "&" is right here whether or not
            // mUrl had a "?".
            url = String.format("%s&cityId=%s", webUrl,
                    strCityIdfromSetting);
        } else {

            webUrl = this.mUrl;

            String strSymbol = webUrl.contains("?") ? "&" : "?";

            int cityId = mCityId;
            if (mUseLocalCityId) {// 从配置文件里面读
                SharedPreferences settingInfos = getSharedPreferences(
                        "SETTINGInfos", MODE_PRIVATE);
                String strCityIdfromSetting = settingInfos.getString("cityId",
                        "0");
                // A non-numeric stored value makes parseInt throw NumberFormatException.
                cityId = Integer.parseInt(strCityIdfromSetting);
            }
            url = String.format("%s%ssessionKey=%s&cityid=%s", webUrl,
                    strSymbol, sessionkey, cityId);
            if (mCanGoBack)
                url = url + "&canGoBack=true";
            mSessionkey = sessionkey;

        }
        // The openInnerBrowser extra defaults to false, so without it the page goes to an external
        // browser and this activity finishes.
        if (isOpenInnerBrowser())
            openInnerBrowser(url);
        else
            openOuterBrowser(url);

    }

    /**
     * Turns on JavaScript and DOM storage, which the page and the shareApp bridge rely on.
     * LOAD_NO_CACHE makes every load go to the network.
     */
    private void openInnerBrowser(String url) {
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);

        // 不使用缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mUrlParameter = "sessionKey=" + mSessionkey;
        mWebView.loadUrl(url);

        mWebView.setWebChromeClient(new MyWebChromeClient(this));

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http or https links on mUrl's host, compared case-insensitively, load inside the
                // WebView. Every other link, including other hosts and non-web schemes, becomes an
                // ACTION_VIEW intent; if no app can handle it, the exception is printed and
                // nothing opens. Both branches return true, so the WebView never follows the link
                // by itself.
                String host = Uri.parse(url).getHost();
                if ((url.startsWith("http:") || url.startsWith("https:"))
                        && host != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
                    mWebView.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });


        //添加js接口
        mWebView.addJavascriptInterface(new shareInterface(), "shareApp");
    }

    /**
     * Parses the page's JSON into UserSettingResult and saves userModeId as the "usermode" int.
     */
    protected void setUserMode(String jsonData) {
        Log.v("initFragment2", "setUserMode " + jsonData);

        Gson gson = new Gson();
        UserSettingResult result = null;
        result = gson.fromJson(jsonData, UserSettingResult.class);

        int iUserModeId = result.userModeId;
        Share.saveIntByKey(getApplicationContext(), "usermode", iUserModeId);

    }

    protected void exit() {
        this.finish();
    }

    /**
     * The session key is always passed to the base class and kept in mSessionkey. Credentials are
     * saved only when the user is not already logged in, and isBack closes the activity only in
     * that case. Any exception is swallowed, so fields set before the failure stay set.
     */
    public void SetLogin(String jsonData, boolean isBack) {
        RegisterLoginResult result = null;
        String userName = "";
        String sessionKey = "";
        String userType = "";
        String password = "";
        try {
            Gson gson = new Gson();
            result = gson.fromJson(jsonData, RegisterLoginResult.class);
            userType = String.valueOf(result.userTypeId);

            sessionKey = result.sessionKey;
            super.setSessionKey(sessionKey);

            mSessionkey = sessionKey;
            userName = result.userName;
            password = result.password;

            boolean isLogined = Share.getBooleanByKey(this, "logined");

            if (!isLogined) {
                setLogined(userType, userName, password);
                savePasswoedOfMd5(password);
                if (isBack)
                    finish();
            }
        } catch (Exception e) {
        }
    }

    public class shareInterface {
        @JavascriptInterface
        public void pay(int paytypeid, int taskid) {

            Intent intent = new Intent();
            intent.setClass(WebWrapperActivity.this, PaymentActivity.class);
            intent.putExtra("taskId", taskid);
            intent.putExtra("payTypeId", paytypeid);
            // The result comes back through onActivityResult, which reloads the page so it
            // reflects the payment.
            WebWrapperActivity.this.startActivityForResult(intent, PAY_REQUEST_CODE);
        }

        @JavascriptInterface
        public void registerSuccess(String jsonData) {
            // Registration saves the login but keeps the page open; loginSuccess passes true so
            // the wrapper closes after saving.
            SetLogin(jsonData, false);
        }

        @JavascriptInterface
        public void loginSuccess(String jsonData) {
            SetLogin(jsonData, true);
        }

        @JavascriptInterface
        public void goToLogin() {

            Intent intent = new Intent();
            intent.setClass(WebWrapperActivity.this, LoginActivity.class);

            WebWrapperActivity.this.startActivity(intent);
            // Closes the wrapper so that Back from the login screen does not return here.
            exit();
        }

        @JavascriptInterface
        public void setUserModeSuccess(String jsonData) {
            setUserMode(jsonData);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pay can only be called through the bridge that openInnerBrowser installs, so mWebView is
        // already set when the payment branch runs.
        if (MyWebChromeClient.FILE_SELECT_CODE == requestCode) {
            if (MyWebChromeClient.getInstance() != null) {
                MyWebChromeClient.getInstance().upload(requestCode, resultCode, data);
            }
        } else if (PAY_REQUEST_CODE == requestCode) {

            mWebView.reload();

        }
    }

    /**
     * Hands the address to whatever app handles ACTION_VIEW, then finishes so the empty wrapper is
     * not left on the stack.
     */
    private void openOuterBrowser(String url) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW);
        openUrl.setData(Uri.parse(url));
        startActivity(openUrl);
        finish();
    }

    private void initPara() {
        mUseLocalCityId = getIntent().getBooleanExtra("useLocalCityId", false);
    }

    private boolean isOpenInnerBrowser() {
        return getIntent().getBooleanExtra("openInnerBrowser", false);
    }

    // 设置回退
    // 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history. Only on its first page, or when no WebView was
        // set up, does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null && mWebView.canGoBack())) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void main(String []args) {
	}
    
    
}
