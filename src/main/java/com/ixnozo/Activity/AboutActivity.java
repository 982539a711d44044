/*
 * Shows an about screen whose summary and homepage come from a JSON reply fetched when the
 * activity is created, with the installed version name shown beside them. getContent posts the
 * request; a reply is shown and stored in the local cache only after hasSummary accepts it. A
 * failed request, or a reply without a summary, falls back to the cached copy, and the retry error
 * appears only when no copy exists. Its retry runs getContent again.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnozo.common.Define;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends FragmentActivityBase {
    @Override
    public void retry() {
        // Runs the whole fetch again, including its cache fallback.
        getContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android rejects window feature requests once content has been set, so this must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);

        super.initGesture();

        setCustomTitle(R.string.about);

        getContent();
    }

    private void getContent() {
        String url = String.format("%s/http/about", "https://www.app.example");
        url = super.appendCommonUrlPara(url);
        Map<String, String> params = new HashMap<String, String>();
        HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(AboutActivity.this, String.class) {
            @Override
            public void onSuccess(String response) {
                // A reply that parses but lacks "summary" is sent through onFailure, so it gets
                // the same cache fallback as a network error and is never written to the cache.
                if (!hasSummary(response)) {
                    onFailure("Invalid about data");
                    return;
                }
                showData(response);
                AboutActivity.this.findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
                AboutActivity.this.hideIndicator();
                // Only replies that passed hasSummary are cached, under the same "About" key that
                // onFailure reads back.
                DbHelper.addCache(AboutActivity.this, "About", response);
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                // fall back to the cached content when the request fails
                String resp = DbHelper.getCache(AboutActivity.this, "About");
                // The cached string is shown without another hasSummary check, because it was only
                // stored after passing one.
                if (resp != null) {
                    AboutActivity.this.findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
                    AboutActivity.this.hideIndicator();
                    showData(resp);
                } else {
                    showErrorWithRetry();
                }
            }
        });
    }

    private void showData(String resp) {
        LinearLayout layout = findViewById(R.id.aboutdata);
        layout.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject(resp);
            String summary = json.getString("summary");
            TextView summaryView = findViewById(R.id.summary);
            summaryView.setText(summary);

            String version = Define.getVerName(this);
            TextView versionView = findViewById(R.id.version);
            versionView.setText(version);

            final String homepage = json.getString("homepage");
            TextView homepageView = findViewById(R.id.homepage);
            // The underline marks the text as a link; the same raw string is what the click
            // handler parses as the URI.
            homepageView.setText(Html.fromHtml("<u>" + homepage + "</u>"));
            homepageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(homepage);
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            // A parse error stops the remaining views from being filled, and views set before it
            // stay shown. For example, a reply with "summary" but no "homepage" passes hasSummary,
            // yet here it sets the summary and version and leaves the homepage view untouched.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the text parses as a JSON object with a "summary" key; malformed text
     * and a missing key both give false instead of throwing.
     */
    static boolean hasSummary(String resp) {
        try {
            new JSONObject(resp).getString("summary");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void main(String[] args) {
    }
}
