/*
 * Builds authenticated OkGo requests for the app's server. The first call to any builder
 * configures OkGo once, with a persistent cookie jar and TLS checks done by SafeTrustManager. Each
 * builder reads the stored session key, username and password and sends the password as an MD5
 * digest. It adds the device id and the caller's parameters, then applies headers. POST requests
 * send credentials unless the caller turns them off, GET requests send them only when the user is
 * logged in, and uploads always send them. Callers execute the returned request themselves.
 */
package com.ixnozo.http;

import android.app.Application;
import android.content.Context;

import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.Security;
import com.ixnozo.common.Host;
import com.ixnozo.common.Installation;
import com.ixnozo.common.Share;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.https.HttpsUtils;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpUtil {

    /**
     * Application context captured when the class loads; sendPost and upload use it for the device
     * id, while sendGet uses its own argument.
     */
    private static Context context = MyApplication.getInstance();

    private static void init(Application context) {
        HttpParams params = new HttpParams();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Cookies go into an SPCookieStore, which persists them in shared preferences, and
        // DataCallBack reads them back through OkGo's cookie jar.
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(MyApplication.getInstance())));
        // The same SafeTrustManager instance backs the SSL socket factory and is handed to OkHttp,
        // which takes it alongside the factory.
        HttpsUtils.SSLParams sslParams1 = HttpsUtils.getSslSocketFactory(new SafeTrustManager());
        builder.sslSocketFactory(sslParams1.sSLSocketFactory, sslParams1.trustManager);

        OkGo.getInstance().init(MyApplication.getInstance())                    //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置 OkHttpClient，不设置将使用默认的
        ;
    }

    /**
     * Process-wide flag; once set, OkGo is not configured again for the life of the process.
     */
    private static boolean inited;

    private static void initOnce() {
        if (inited) {
            return;
        }
        inited = true;

        HttpUtil.init(MyApplication.getInstance());
    }

    public static PostRequest sendPost(String url, Map<String, ?> params) {
        initOnce();

        // The URL passes through Host.route here and in sendGet; upload uses its URL as given.
        PostRequest request = OkGo.post(Host.route(url));
        String sessionKeyValue = Share.getStringByKey(MyApplication.getInstance(), "sessionkey");
        String usernameValue = Share.getStringByKey(MyApplication.getInstance(), "username");
        String passwordValue = Share.getStringByKey(MyApplication.getInstance(), "password");
        String passwordofmd5 = Share.getStringByKey(MyApplication.getInstance(), "passwordofmd5");


        String sessionKey = sessionKeyValue.trim();
        String username = usernameValue.trim();
        String password = passwordValue.trim();
        String passwordofMd5 = passwordofmd5.trim();

        // A stored digest is used as is; only when it is empty is the stored plain password
        // hashed, so an empty digest with password "abc" sends md5("abc").
        if (passwordofMd5.equals("")) {

            passwordofMd5 = Security.md5(password);
        }

        boolean assignAuthInfo = true;
        // The AssignAuthInfo value must be a Boolean or the cast throws; when the key is absent,
        // credentials are sent.
        if (params.containsKey("AssignAuthInfo")) {

            assignAuthInfo = (boolean) params.get("AssignAuthInfo");
        }

        // Credentials go in as the parameters deviceId, sessionKey, username and password, ahead
        // of the caller's parameters.
        if (assignAuthInfo) {
            String deviceId = HttpUtil.getDeviceId(context);

            request.params("deviceId", deviceId);
            request.params("sessionKey", sessionKey);
            request.params("username", username);
            request.params("password", passwordofMd5);
        }


        // Only String, Integer, File and Boolean values are copied; null values and other types
        // such as Long are dropped without error. AssignAuthInfo is itself a Boolean, so it is
        // forwarded to the server too.
        for (String key : params.keySet()) {

            if (params.get(key) instanceof String) {
                request.params(key, (String) params.get(key));

            } else if (params.get(key) instanceof Integer) {
                request.params(key, (Integer) params.get(key));
            } else if (params.get(key) instanceof File) {
                request.params(key, (File) params.get(key));

            } else if (params.get(key) instanceof Boolean) {
                request.params(key, (boolean) params.get(key));
            }

        }

        return HttpManager.addHeader(request);
    }


    /**
     * 获得手机唯一编码
     *
     * @param context 上下文
     * @return 唯一标识
     */
    public static String getDeviceId(Context context) {
        return Installation.id(context);
    }

    public static GetRequest sendGet(Context context, String url, HashMap<String, Object> params) {
        initOnce();
        GetRequest request = OkGo.get(Host.route(url));

        String sessionKeyValue = Share.getStringByKey(MyApplication.getInstance(), "sessionkey");
        String usernameValue = Share.getStringByKey(MyApplication.getInstance(), "username");
        String passwordValue = Share.getStringByKey(MyApplication.getInstance(), "password");
        String passwordofmd5 = Share.getStringByKey(MyApplication.getInstance(), "passwordofmd5");


        String sessionKey = sessionKeyValue.trim();
        String username = usernameValue.trim();
        String password = passwordValue.trim();
        String passwordofMd5 = passwordofmd5.trim();

        if (passwordofMd5.equals("")) {

            passwordofMd5 = Security.md5(password);
        }

        // Unlike sendPost, login state decides: a logged-in user sends credentials, otherwise
        // not_assign_auth=true is sent instead.
        if (MyApplication.getInstance().isLogin()) {
            String deviceId = HttpUtil.getDeviceId(context);

            request.params("deviceId", deviceId);
            request.params("sessionKey", sessionKey);
            request.params("username", username);
            request.params("password", passwordofMd5);
        } else {
            request.params("not_assign_auth", true);
        }


        // Copies values as sendPost does, except that File values are dropped as well.
        for (String key : params.keySet()) {

            if (params.get(key) instanceof String) {
                request.params(key, (String) params.get(key));

            } else if (params.get(key) instanceof Integer) {
                request.params(key, (Integer) params.get(key));
            } else if (params.get(key) instanceof Boolean) {
                request.params(key, (boolean) params.get(key));
            }

        }

        return HttpManager.addGetHeader(request);
    }


    public static PostRequest upload(String url, HashMap<String, Object> params, File picFile) {
        initOnce();
        PostRequest request = OkGo.post(url);

        // Any value that is not a String is cast to Integer, so another type, such as Boolean,
        // throws ClassCastException here.
        for (String key : params.keySet()) {

            if (params.get(key) instanceof String) {
                request.params(key, (String) params.get(key));
            } else {
                request.params(key, (Integer) params.get(key));
            }
        }

        String sessionKeyValue = Share.getStringByKey(MyApplication.getInstance(), "sessionkey");
        String usernameValue = Share.getStringByKey(MyApplication.getInstance(), "username");
        String passwordValue = Share.getStringByKey(MyApplication.getInstance(), "password");
        String passwordofmd5 = Share.getStringByKey(MyApplication.getInstance(), "passwordofmd5");


        String sessionKey = sessionKeyValue.trim();
        String username = usernameValue.trim();
        String password = passwordValue.trim();
        String passwordofMd5 = passwordofmd5.trim();

        if (passwordofMd5.equals("")) {

            passwordofMd5 = Security.md5(password);
        }


        // Credentials are always added here, with no opt-out and no login check.
        String deviceId = HttpUtil.getDeviceId(context);

        request.params("deviceId", deviceId);
        request.params("sessionKey", sessionKey);
        request.params("username", username);
        request.params("password", passwordofMd5);

        // The picture is added after the headers, as the profile_picture parameter.
        request = HttpManager.addHeader(request);

        request.params("profile_picture", picFile);

        return request;
    }


    /**
     * 用系统默认的信任库校验服务器证书链，并检查证书有效期
     */
    private static class SafeTrustManager implements X509TrustManager {

        /**
         * Resolved once per instance; null when no platform trust manager could be obtained.
         */
        private final X509TrustManager defaultTrustManager = getDefaultTrustManager();

        private static X509TrustManager getDefaultTrustManager() {
            try {
                // Initialising the factory with a null KeyStore selects the platform's default
                // trust store, and the first X509TrustManager it offers is used.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            // Reached when the factory fails or offers no X509 manager; checkServerTrusted then
            // rejects every server.
            return null;
        }

        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager");
            }
            // The platform manager validates the chain first and throws on an untrusted one before
            // the date checks below run.
            defaultTrustManager.checkServerTrusted(chain, authType);
            try {
                // Each certificate in the chain must be within its validity period at the current
                // time; an expired or not-yet-valid one is rethrown as CertificateException, which
                // fails the handshake.
                for (X509Certificate cert : chain) {
                    cert.checkValidity();
                }
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            if (defaultTrustManager != null) {
                return defaultTrustManager.getAcceptedIssuers();
            }
            return new X509Certificate[0];
        }
    }
}
