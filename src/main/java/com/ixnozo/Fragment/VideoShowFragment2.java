/*
 * Shows one video item: a WebView loads the item's mobile page, while a POST fetches the item's
 * details. The detail fields are copied into the host activity's share title, content, logo and
 * target URL. setCodeAndId must be called before the page first becomes visible; without an id,
 * both loads return without doing anything. The last detail reply is kept, so when the page is
 * visible again the share values are set back to this item's.
 */
package com.ixnozo.Fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ixnozo.Activity.R;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoShowFragment2 extends BaseFragment {

	private boolean mIsInitData;
	/**
	 * The last successful details reply, used again when the page becomes visible.
	 */
	private String mDetails;
	private boolean mActivityCreate;

	private String id;

	private String mUrl;
	private int code;

	/**
	 * Call before the first initData that runs with the page visible. A null or empty id stops
	 * both the page load and the request.
	 */
	public void setCodeAndId(int code, String id){
		this.code=code;
		this.id=id;
	}

	@Override
	public View initView() {
		View view = mLayoutInflater.inflate(R.layout.showvideo2, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	@Override
	protected void initData() {
		super.initData();
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
			getContent();
			showWebView();
		} else if (mIsVisibleToUser && mDetails != null) {
			// back on screen: the share is this page's again
			setShareInfo(mDetails);
		}
	}

	private void showWebView() {

		if (null == id || "".equals(id))
			return;

		String url = String.format("%s/m/video?id=%s&container=1", "https://www.tutorapp.example", id);
		url = super.appendCommonUrlPara(url);

		WebView webView = (WebView) mRootView.findViewById(R.id.webView);

		webView.loadUrl(url);
	}

	@Override
	protected void retry() {
		getContent();
	}

	private void getContent(){

		if (null == id || "".equals(id))
			return;

		String url = String.format("%s/http/showdetails?id=%s", "https://www.tutorapp.example", id);
		url = super.appendCommonUrlPara(url);

		HashMap<String, Object> paras = new HashMap<>();

		HttpUtil.sendPost(url, paras).execute(new DataCallBack<String>(getContext(),String.class) {
			@Override
			public void onSuccess(final String response) {
				// Stored before display so a later return to the screen can reapply the share
				// info.
				mDetails = response;

				showData(response);
				hideIndicator();
			}

			@Override
			public void onFailure(String response) {
				super.onFailure(response);
				// No cached copy is kept for this page, so a failure always shows the retry view.
				showErrorWithRetry();
			}
		});
	}

	private void showData(String response) {
		showBasicInfo(response);

		((LinearLayout) mRootView.findViewById(R.id.body)).setVisibility(View.VISIBLE);
	}

	public void showBasicInfo(String response) {
		setShareInfo(response);
	}

	/**
	 * The four keys are read in order. If one is missing, the JSONException stops the copying
	 * there: fields already set keep their new values, and the rest keep their old ones.
	 */
	protected void setShareInfo(String response) {
		try {
			JSONObject jsonShareObject = new JSONObject(response);

			mActivity.mShareTitle = jsonShareObject.getString("shareTitle");
			mActivity.mShareContent = jsonShareObject.getString("shareContent");
			mActivity.mShareLogoUrl = jsonShareObject.getString("shareLogoUrl");
			mActivity.mShareTargetUrl = jsonShareObject.getString("shareTargetUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
