/*
 * Static helpers that add JSON Accept and Content-type headers to OkGo requests and return the
 * same request for chaining; only POST requests also get an Accept-Language header from the app's
 * language setting.
 */
package com.ixnozo.http;

import com.ixnozo.common.Helper;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

/**
 * 接口管理类
 */
public class HttpManager {

    protected static PostRequest addHeader(PostRequest request) {

        request.headers("Accept", "application/json");
        request.headers("Content-type", "application/json");
        request.headers("Accept-Language", Helper.getLanguageEnv());

        return request;
    }

    protected static GetRequest addGetHeader(GetRequest request) {

        request.headers("Accept", "application/json");
        request.headers("Content-type", "application/json");

        return request;
    }

}
