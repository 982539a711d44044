/*
 * Runs phone-number one-key login through the gateway auth SDK, with a server fetching the SDK key
 * and resolving numbers. Each flow first posts to the thirdparty endpoint for the SDK auth key and
 * then drives PhoneNumberAuthHelper from the response callback. getPhone shows the auth page and
 * routes the token either to loginCallback or to getPhoneNumber, which trades it for the mobile
 * number. checkAuth checks whether the environment is usable. All state is static, so setContext
 * must run first, and each call replaces the callbacks and helper left by the previous one.
 */
package com.ixnozo.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.entity.AuthKeyInfo;
import com.ixnozo.entity.PhoneInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.HashMap;

public class OneKeyUtil {
    private static String phoneNumber = "";
    /**
     * Shared by all flows; getPhone and checkAuth each reassign it with their own listener, so
     * whichever ran last decides which listener receives SDK results.
     */
    private static PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    private static TokenResultListener mTokenResultListener;

    /**
     * Button text from the latest getPhone call; the token listener compares it with the
     * one_key_login string to pick the login path or the number lookup.
     */
    private static String command = "";
    public static boolean initOnce=false;


    /**
     * Every method builds its URL, HTTP callback and SDK helper from this, so it must be set
     * before any of them runs.
     */
    public static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * 获取手机号
     *
     * @param btnText      登录按钮的文字
     * @param titleText    登录页面的标题
     * @param getCallback  获取手机号码的后续操作
     * @param loginCallback 一键登录后的操作
     */
    public static void getPhone(String btnText, String titleText, GetPhoneCallback getCallback,
                                LoginCallback loginCallback) {

        // Kept in statics because the token listener and getPhoneNumber run later, outside this
        // call, and read them from there.
        command = btnText;
        getPhoneCallback = getCallback;
        OneKeyUtil.loginCallback = loginCallback;
        initOnce=true;

        String url = Helper.appendCommonUrlPara(String.format("%s/http/thirdparty",
                "https://www.tutor-service.example"), mContext);

        HashMap<String, Object> map = new HashMap<>();
        // This request only fetches the SDK auth key; the token is requested once that key has
        // been applied in onSuccess.
        map.put("command", Define.Command.AliyunPhoneNumberAuth.getCode());
        Log.i("lxw", "command37");
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(mContext, String.class) {
            @Override
            public void onSuccess(String response) {

                Gson gson = new Gson();
                AuthKeyInfo authKeyInfo = gson.fromJson(response, AuthKeyInfo.class);

                // Reads the static helper when the response arrives, which holds the instance
                // assigned at the end of getPhone.
                mPhoneNumberAuthHelper.setAuthSDKInfo(authKeyInfo.getSdkAuthKey());
                AuthUIConfig mAuthUIConfig = new AuthUIConfig.Builder()
                        .setLogBtnText(btnText)//按钮文字
                        .setBottomNavColor(ContextCompat.getColor(mContext,R.color.main_color))//底部栏背景色
                        .setLogBtnBackgroundPath("login_btn_bg")//按钮背景色图片
                        .setNavColor(ContextCompat.getColor(mContext,R.color.main_color))//顶部背景色
                        .setNavText(titleText)//顶部标题
                        .setSwitchAccText(" ")
                        .setNavTextColor(Color.WHITE)//顶部标题色
                        .setCheckBoxWidth(22)//勾选框宽
                        .setCheckBoxHeight(22)//勾选框高
                        .setNumberColor(Color.WHITE)
                        .setNumberSize(28)
                        .setNumberColor(Color.BLACK)//手机号内容色
                        .create();
                mPhoneNumberAuthHelper.setAuthUIConfig(mAuthUIConfig);
                // Shows the auth page and requests a token with a 3000 timeout; the result goes to
                // mTokenResultListener, not to this callback.
                mPhoneNumberAuthHelper.getLoginToken(OneKeyUtil.mContext, 3000);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });

        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                try {
                    TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);
                    // Per the log texts, 600001 marks the auth page shown and 600000 a token
                    // obtained; other codes are ignored and parse errors are only printed.
                    if ("600001".equals(tokenRet.getCode())) {
                        Log.i("lxw", "唤起授权页成功：" + s);
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        Log.i("lxw", "获取token成功：" + s);
                        Log.i("bobo token", tokenRet.getToken());
                        // Example: if btnText was getString(R.string.one_key_login), the token
                        // goes to oneKeyLogin and the page closes here; any other text goes to
                        // getPhoneNumber, which closes the page when its request ends.
                        if(command.equals(mContext.getString(R.string.one_key_login))){
                            OneKeyUtil.loginCallback.oneKeyLogin(tokenRet.getToken());
                            mPhoneNumberAuthHelper.quitLoginPage();
                        }else {
                            getPhoneNumber(tokenRet.getToken());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String s) {
                Log.i("lxw", s);
            }
        };

        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, mTokenResultListener);

    }

    /**
     * Trades the SDK token for the mobile number through a second server request and passes it to
     * getPhoneCallback; the auth page is closed on both success and failure.
     */
    private static void getPhoneNumber(String token) {
        String url = Helper.appendCommonUrlPara(String.format("%s/http/thirdparty",
                "https://www.tutor-service.example"), mContext);

        HashMap<String, Object> map = new HashMap<>();
        map.put("command", Define.Command.GetMobile.getCode());
        map.put("AccessToken", token);

        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(mContext, String.class) {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                Log.i("lxw2", response);
                PhoneInfo phoneInfo = gson.fromJson(response, PhoneInfo.class);

                getPhoneCallback.setMobile(phoneInfo.getMobile());

                mPhoneNumberAuthHelper.quitLoginPage();

            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                mPhoneNumberAuthHelper.quitLoginPage();
            }
        });
    }

   /**
    * Set by getPhone and read when asynchronous responses arrive, so a newer getPhone call
    * redirects results of one still pending.
    */
   static GetPhoneCallback getPhoneCallback;
   static LoginCallback loginCallback;

    public interface GetPhoneCallback{
        void setMobile(String mobile);
    }
    /**
     * oneKeyLogin is called from getPhone's token flow; checkPass and checkFail only from
     * checkAuth.
     */
    public interface LoginCallback{
        void oneKeyLogin(String accessToken);
        void checkPass();
        void checkFail();
    }

    // 检查一键登录环境是否可用
    public static void checkAuth(LoginCallback callback) {

        // Same key request as getPhone; the environment check runs only after the key arrives, and
        // a failed request is reported as checkFail.
        String url = Helper.appendCommonUrlPara(String.format("%s/http/thirdparty",
                "https://www.tutor-service.example"), mContext);

        HashMap<String, Object> map = new HashMap<>();
        map.put("command", Define.Command.AliyunPhoneNumberAuth.getCode());
        Log.i("lxw", "checkAuth + command37");
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(mContext, String.class) {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                Log.i("lxw", response);
                TokenResultListener mTokenResultListener = new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String s) {
                        Log.i("luyy", "checkEnvAvailable：" + s);
                        callback.checkPass();
                    }
                    @Override
                    public void onTokenFailed(String s) {
                        Log.e("luyy", "checkEnvAvailable：false" + s);
                        callback.checkFail();
                    }
                };

                // Rebinds the shared helper to this check's listener, so SDK results go here until
                // getPhone creates its own again.
                mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, mTokenResultListener);
                AuthKeyInfo authKeyInfo = gson.fromJson(response, AuthKeyInfo.class);
                mPhoneNumberAuthHelper.setAuthSDKInfo(authKeyInfo.getSdkAuthKey());
                // The outcome reaches the local listener: onTokenSuccess becomes checkPass,
                // onTokenFailed becomes checkFail.
                mPhoneNumberAuthHelper.checkEnvAvailable(1);


            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                callback.checkFail();
            }
        });


    }


}
