/*
 * Plays a fixed remote video with standard media controls when the activity is created, and also
 * holds an about-page loader. getContent posts to the about endpoint and checks the reply with
 * AboutActivity.hasSummary. A valid reply is shown with showData and cached under "About". On
 * failure the cached copy is shown instead, or an error with retry if there is none. retry is the
 * only path in this class that reaches getContent.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixnozo.common.Define;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends FragmentActivityBase {
	@Override
	public void retry() {
		getContent();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video);
		super.initGesture();
		setCustomTitle(R.string.about);

		play();
	}
	
	private void play() {
		// Fixed base address and media path, with no query parameters.
		String videoUrl=String.format("%s/data/ugc/show/134.mp4", "https://www.tutorhub.example");
		Uri uri = Uri.parse(videoUrl);
		VideoView videoView = (VideoView) this.findViewById(R.id.videoView1);
		// The MediaController supplies play, pause and seek controls attached to the view.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(uri);
		// start may be called before the stream is prepared; VideoView begins playback once
		// preparation finishes.
		videoView.start();
		// 让VideoView获取焦点
		videoView.requestFocus();
	}

	private void getContent() {
		String url = String.format("%s/http/about", "https://www.tutorhub.example");
		url = super.appendCommonUrlPara(url);
		HashMap<String, Object> paramObj = new HashMap<String, Object>();
		HttpUtil.sendPost(url,  paramObj).execute(
				new DataCallBack<String>(this, String.class) {
					@Override
					public void onSuccess(String content) {
						if (!AboutActivity.hasSummary(content)) {
							// Sending invalid data through onFailure reuses the cache fallback
							// below.
							onFailure("Invalid about data");
							return;
						}
						showData(content);
						findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
						hideIndicator();
						// The cache is written only after the content has passed the hasSummary
						// check.
						DbHelper.addCache(VideoActivity.this, "About", content);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						
						// Returns null when nothing was cached, which selects the error-with-retry
						// branch.
						String content = DbHelper.getCache(VideoActivity.this, "About");
						if (content == null) {
							showErrorWithRetry();
						} else {
							findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
							hideIndicator();
							showData(content);
						}
						
					}
				});

	}
	
	/**
	 * The keys are read in order, so a missing homepage throws after the summary and version views
	 * are already filled.
	 */
	private void showData(String content) {
		LinearLayout aboutData = (LinearLayout) findViewById(R.id.aboutdata);
		aboutData.setVisibility(View.VISIBLE);
		
		try {
			JSONObject obj = new JSONObject(content);
			String summary = obj.getString("summary");
			TextView summaryTV = (TextView)findViewById(R.id.summary);
			summaryTV.setText(summary);
			
			String versionNo = Define.getVerName(this);
			TextView versionNoTV = (TextView)findViewById(R.id.version);
			versionNoTV.setText(versionNo);
			
			final String homepage = obj.getString("homepage");
			TextView homepageTV = (TextView)findViewById(R.id.homepage);
			// Wrapping in u tags underlines the link; the homepage text is inserted as is.
			homepageTV.setText(Html.fromHtml("<u>"+homepage+"</u>"));
			
			homepageTV.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(homepage));
					startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {

		
	}
}
