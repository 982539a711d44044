/*
 * Shows one audio item: onCreate fetches the item's JSON using the "id" extra, then showData wires
 * the play button and seek bar to a Player and stores showBody.path in mUrl, while the base class
 * fills the shared info fields. The button pauses, resumes or starts mUrl, depending on
 * mediaPlayer.isPlaying() and the Player's paused flag. onPause also sets that flag, so a later
 * click resumes instead of reloading. The Player posts MSG_PLAY_FINISHED to mHandler, which resets
 * the button to the play image.
 */
package com.ixnozo.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixnozo.common.Player;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.widget.IconButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowAudioActivity extends ShowBaseActivity {

	/*
	 * //播放按钮
	 */
	private IconButton btnPlayUrl;

	private String mUrl;
	/*
	 * //拖动条和进度文本
	 */
	private SeekBar skbProgress;

	public static final int MSG_PLAY_FINISHED = 1;

	private Player player;
	private String Tag = "ShowAudioActivity";

	/**
	 * Created with the activity, so switchIcon runs on that thread; initControls hands this
	 * handler to the Player so it can report the end of playback.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == MSG_PLAY_FINISHED) {
				Log.v(Tag, "finished");
				switchIcon(true);
			}
		}
	};

	/* 播放声音 */
	protected void play(String songurl) {
		player.playUrl(songurl);
	}

	private void initControls() {
		btnPlayUrl = (IconButton) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());

		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		// player stays null until the first successful fetch, which is why onPause and onDestroy
		// check it; each successful fetch, including one from retry, builds a new Player.
		player = new Player(skbProgress, mHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showaudio);
		this.setCustomTitle(R.string.playaudio);
		mUrl = "";
		getContent();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Records whether playback was running or already paused before pausing, so the next
		// click resumes with play() instead of reloading mUrl.
		if (player != null) {
			// The flag is set when audio is playing or already paused, so the next click resumes
			// through player.play() instead of reloading mUrl.
			if (player.mediaPlayer.isPlaying() || player.isPaused()) {
				player.setPaused(true);
			} else {
				player.setPaused(false);
			}
			player.pause();
			switchIcon(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
		}
	}

	@Override
	public void retry() {
		getContent();
	}

	/* 监听播放时进度条的拖动 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

		int progress;

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Converts the bar position to milliseconds; with max 100 and a 200000 ms track,
			// position 25 gives 25 * 200000 / 100 = 50000.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the drag ends, using the last value stored by onProgressChanged.
			player.mediaPlayer.seekTo(progress);
		}
	}

	/* 监听按钮点击事件 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (v == btnPlayUrl) {
				// true selects the play image, which is shown only after this click pauses
				// playback.
				boolean icon = false;
				if (player.mediaPlayer.isPlaying()) {
					icon = true;
					// 暂停
					player.pause();
					player.setPaused(true);
				} else {

					// The paused flag tells a resume apart from a first start; when it is false,
					// play(mUrl) loads the URL from the beginning.
					if (player.isPaused()) {
						// 继续播放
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
		// Falls back to "0" when the intent has no extras; if the extras lack "id", the query
		// carries "null".
		String id = "0";
		if (bundle != null) {
			id = bundle.getString("id");
		}
		String url = String.format("%s/http/showdetails?id=%s",
				"https://www.tutor-service.example", id);
		url = super.appendCommonUrlPara(url);
		HttpUtil.sendPost(url, new HashMap<String, String>()).execute(new DataCallBack<String>(this,String.class){
			@Override
			public void onSuccess(String str) {
				// The body is filled before the loading indicator is hidden.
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
		// Controls are built before parsing, so the button and seek bar work even when the JSON
		// has no showBody.
		initControls();

		LinearLayout routerWrapper = (LinearLayout) (findViewById(R.id.body));
		routerWrapper.setVisibility(View.VISIBLE);

		try {

			JSONObject obj1 = new JSONObject(str);
			JSONObject body = (JSONObject) obj1.get("showBody");

			String path = body.getString("path");
			mUrl = path;
			
			// Gets the whole response because the base reads teacherCode and the share fields from
			// the top level.
			super.showBasicInfo(str);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 改变图标
	private void switchIcon(boolean flag) {
		// true picks the play image and false the pause image; bounds must be set because
		// setCompoundDrawables uses them to draw.
		final int id = flag ? R.drawable.bt_mv_play_nor
				: R.drawable.bt_mv_pause_press;
		Drawable xx = getResources().getDrawable(id);
		xx.setBounds(0, 0, xx.getMinimumWidth(), xx.getMinimumHeight());
		this.btnPlayUrl.setCompoundDrawables(xx, null, null, null);
	}

}
