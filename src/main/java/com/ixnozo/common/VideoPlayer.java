/*
 * Plays a video URL through a MediaPlayer drawn on a SurfaceView and mirrors its position onto a
 * SeekBar. The player is built in surfaceCreated, so playUrl and play only work after the surface
 * exists. onPrepared then sizes the surface and starts playback. A Timer thread polls every 100 ms
 * and posts to handleProgress, which updates the bar on the thread that built this object. stop
 * cancels the timer and releases the player under the same lock the poll uses, and completion is
 * reported once to the caller's Handler.
 */
package com.ixnozo.common;

import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	/**
	 * Null before surfaceCreated runs and again after stop.
	 */
	public MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private int videoWidth;
	private int videoHeight;
	private Timer mTimer = new Timer();
	/**
	 * Playback time in ms, saved by surfaceDestroyed and sought back to when the surface is
	 * recreated.
	 */
	private int position = 0;
	private Handler mHandler;
	/**
	 * Only read and written through isPaused and setPaused; pause() does not change it.
	 */
	private boolean paused = false;
	private SeekBar skbProgress;
	/**
	 * Set on the first completion and never cleared, so this instance reports the end of playback
	 * at most once.
	 */
	private boolean mFinished = false;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Tells the caller's Handler that playback ended, with what and obj both set to 1.
	 */
	private void playFinished() {
		Message message = new Message();
		message.obj = 1;
		message.what = 1;
		mHandler.sendMessage(message);
	}

	/*********** timer thread ***********/
	TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			// Holds the same lock as stop, so the player cannot be released between the null check
			// and isPlaying.
			synchronized (VideoPlayer.this) {
				if (mediaPlayer == null)
					return;
				// No update is posted while the thumb is pressed, so the bar does not overwrite a
				// drag in progress.
				if (mediaPlayer.isPlaying() && !skbProgress.isPressed()) {
					handleProgress.sendEmptyMessage(0);
				}
			}
		}
	};

	/**
	 * Bound to the looper of the thread that constructs VideoPlayer, so SeekBar changes run there
	 * and not on the Timer thread.
	 */
	Handler handleProgress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mediaPlayer == null)
				return;
			int position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();

			if (duration > 0) {
				// Scales milliseconds to the bar's range; for example, max 1000, position 30000
				// and duration 120000 give 250.
				long pos = skbProgress.getMax() * position / duration;
				skbProgress.setProgress((int) pos);

				Log.e("mediaPlayerpos", String.format("pos:%d", pos));
			}
		}
	};

	public VideoPlayer(SurfaceView surfaceView, SeekBar skbProgress,
			Handler mHandler) {
		this.mHandler = mHandler;
		this.skbProgress = skbProgress;
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The first poll runs at once and then every 100 ms; once stop cancels the Timer, it
		// cannot be scheduled again.
		mTimer.schedule(mTimerTask, 0, 100);
	}

	public void play() {
		// Needs the player that surfaceCreated builds.
		mediaPlayer.start();
	}

	public void playUrl(String videoUrl) {
		try {
			// reset returns the player to idle so a new data source can be set on a player that
			// already had one.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(videoUrl);
			// Blocks until the source can play; any exception below is printed and the method
			// returns without playing.
			mediaPlayer.prepare();// 进行缓冲
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void stop() {
		if (mTimer != null)
			mTimer.cancel();
		// Uses the same lock as the poll, and nulling the field makes the later null checks in the
		// poll, handler and pause skip the released player.
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.e("mediaPlayer", "surface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
			} else {
				// surface recreated: resume from the saved position
				mediaPlayer.setDisplay(surfaceHolder);
				// Only seeks; playback stays paused until play is called.
				mediaPlayer.seekTo(position);
			}
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}

		Log.e("mediaPlayer", "surface created");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.e("mediaPlayer", "surface destroyed");
		// Position is saved only when playing, so a paused player keeps the last saved value.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			position = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		Rect rect = surfaceHolder.getSurfaceFrame();
		int width = rect.width();
		int height = rect.height();

		// Fits the video inside the surface frame while keeping its aspect ratio; for example,
		// frame 1080x1920 and video 1280x720 give s1 2.67, s2 0.84, s 0.84 and size 1080x607.
		float s1 = height / (float) videoHeight;
		float s2 = width / (float) videoWidth;
		float s = Math.min(s1, s2);

		int realH = (int) (videoHeight * s);
		int realW = (int) (videoWidth * s);

		surfaceHolder.setFixedSize(realW, realH);
		// A zero dimension leaves the player prepared but not started.
		if (videoHeight != 0 && videoWidth != 0) {
			mediaplayer.start();
		}

		Log.e("mediaPlayer", "onPrepared");
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onCompletion");

		// Guards against a second completion report.
		if (!mFinished) {
			mFinished = true;
			playFinished();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
		// The buffering percent goes straight into secondary progress; currentProgress is computed
		// only for the log tag.
		skbProgress.setSecondaryProgress(bufferingProgress);
		int duration = mediaPlayer.getDuration();
		int currentProgress = duration > 0 ? skbProgress.getMax()
				* mediaPlayer.getCurrentPosition() / duration : 0;
		Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
	}

}
