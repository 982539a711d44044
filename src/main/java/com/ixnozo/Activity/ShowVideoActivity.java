/*
 * Shows one video item. Loading happens in onResume, which reinflates the layout, clears mUrl and
 * fetches again each time the screen returns to the foreground. showData then builds a VideoPlayer
 * on the SurfaceView with the seek bar and handler, fills the shared info and stores
 * showBody.path. The button pauses, resumes or starts mUrl depending on isPlaying and the paused
 * flag, and MSG_PLAY_FINISHED from the player resets the icon.
 */
package com.ixnozo.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixnozo.common.VideoPlayer;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoActivity extends ShowBaseActivity{
	
	private SurfaceView surfaceView;
	/*
	 * //播放按钮
	 */
	private Button btnPlayUrl;
	private String mUrl;
	/*
	 * //拖动条和进度文本
	 */
	private SeekBar skbProgress;
	
	private VideoPlayer player;

	public static final int MSG_PLAY_FINISHED = 1;
	private String Tag = "ShowVideoActivity";

	/**
	 * Passed to VideoPlayer in initControls; the finish message resets the button to the play
	 * image on the activity's thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_FINISHED:
				Log.v(Tag, "finished");
				switchIcon(true);
				break;
			}
		}
	};
	/* 播放视频 */
	protected void play(String songurl) {
		player.playUrl(songurl);
	}
	

	private void initControls() {
		btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());

		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		// Because onResume fetches every time, each return to the screen builds a fresh
		// VideoPlayer on the newly inflated SurfaceView.
		player = new VideoPlayer(surfaceView, skbProgress, mHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showvideo);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reinflating replaces every view, so initControls in showData has to look up the button,
		// seek bar and surface again.
		setContentView(R.layout.showvideo);
		this.setCustomTitle(R.string.playvideo);
		// Cleared so an old path is not reused when the new response has no showBody.path.
		mUrl = "";
		getContent();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (player != null) {
			if (player.mediaPlayer.isPlaying()) {
				player.setPaused(false);
			} else {
				player.setPaused(false);
			}
			// With the flag cleared, a later click on a stopped player goes through play(mUrl)
			// instead of player.play().
			player.pause();
			switchIcon(true);
		}

	}

	@Override
	public void retry() {
		getContent();
	}
	
	/* 监听拖动条 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		
		int progress;

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Bar position to milliseconds: with max 100 and a 90000 ms video, position 50 gives
			// 50 * 90000 / 100 = 45000.
			this.progress = progress * player.mediaPlayer.getDuration() / seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Applied only when the drag ends, using the last mapped value.
			player.mediaPlayer.seekTo(progress);
		}
	}

	/* 监听按钮点击事件 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (v == btnPlayUrl) {
				boolean icon = false;
				// This path calls mediaPlayer.pause() directly instead of VideoPlayer.pause(),
				// then records the paused state.
				if (player.mediaPlayer.isPlaying()) {
					icon = true;
					// 暂停
					player.mediaPlayer.pause();
					player.setPaused(true);
				} else {
					// The paused flag tells a resume apart from a fresh start of mUrl.
					if (player.isPaused()) {
						// 继续播放
						player.mediaPlayer.getCurrentPosition();
						player.play();
					} else {
						// 播放

						play(mUrl);
					}
					player.setPaused(false);
				}
				switchIcon(icon);
			}
		}
	}
	/*
	 * 获取内容
	 */
	private void getContent() {
		Bundle bundle = this.getIntent().getExtras();
		// Uses "0" when there are no extras; an extras bundle without "id" puts "null" into the
		// query.
		String id = "0";
		if (bundle != null) {
			id = bundle.getString("id");
		}
		String url = String.format("%s/http/showdetails?id=%s", "https://www.tutor-service.example", id);
		url = super.appendCommonUrlPara(url);
		
		HttpUtil.sendPost(url, new HashMap<String, String>())
		  .execute(new DataCallBack<String>(this, String.class) {
			@Override
			public void onSuccess(String str) {
				showData(str);
				hideIndicator();
			}
			
			@Override
			public void onFailure(String error) {
				super.onFailure(error);
				showErrorWithRetry();
			}
		});
	}

	private void showData(String str) {
		initControls();
		// Info is filled before the path is read, so a response without a path still shows teacher
		// code, time and description.
		super.showBasicInfo(str);

		LinearLayout routerWrapper = (LinearLayout) (findViewById(R.id.body));
		routerWrapper.setVisibility(View.VISIBLE);

		try {
			JSONObject obj1 = new JSONObject(str);
			JSONObject body = (JSONObject) obj1.get("showBody");

			mUrl = body.getString("path");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 改变图标
	private void switchIcon(boolean flag) {
		// true shows the play image and false the pause image; the bounds are required for
		// setCompoundDrawables to draw it.
		final int id = flag ? R.drawable.bt_mv_play_nor : R.drawable.bt_mv_pause_press;
		Drawable xx = getResources().getDrawable(id);
		xx.setBounds(0, 0, xx.getMinimumWidth(), xx.getMinimumHeight());
		this.btnPlayUrl.setCompoundDrawables(xx, null, null, null);
	}
}
