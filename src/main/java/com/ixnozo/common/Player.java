/*
 * Plays audio from a URL with MediaPlayer and mirrors the playback position on a SeekBar. A Timer
 * fires every 100 ms on its own thread and only posts a message; handleProgress then reads the
 * player and moves the bar on the Handler's thread. The end of playback is reported once to the
 * caller's handler, by whichever of onCompletion or the progress check gets there first. stop
 * releases the player and cancels the timer for good, so a stopped Player cannot be reused.
 */
package com.ixnozo.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnBufferingUpdateListener,  
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {  
    public MediaPlayer mediaPlayer;
    private SeekBar skbProgress;  
    private Timer mTimer = new Timer();  
    private Handler mHandler;
    private boolean paused=false;
    private String Tag="PlayerDebug";
    
    public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public Player(SeekBar skbProgress, Handler mHandler){
    	Log.v(Tag,"abc");
        this.skbProgress=skbProgress;
        this.mHandler=mHandler;
        try {                     
        	mediaPlayer=new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
            mediaPlayer.setOnBufferingUpdateListener(this);  
            mediaPlayer.setOnPreparedListener(this);  
            mediaPlayer.setOnCompletionListener(this);  
        } catch (Exception e) {  
            Log.e("mediaPlayer", "error", e);  
        }  
        // Polling starts at once; the task does nothing until the player exists and is playing.
        mTimer.schedule(mTimerTask, 0, 100);
    }  
    /**
     * Set by whichever of onCompletion or the progress check sees the end first, so one finish
     * message is sent per playback. playUrl clears it.
     */
    private boolean mFinished=false;
    private void playFinished()
    {
    	Message message=new Message();
    	// The caller's handler receives what = 1 and obj = 1 as the finish signal.
    	message.obj=1;
    	message.what=1;
    	mHandler.sendMessage(message);
    }
    public void play() {  
    	mediaPlayer.start();

    }  
    public void playUrl(String url) {  
        mFinished = false;
        try {    
        	mediaPlayer.reset();              
        	mediaPlayer.setDataSource(url);              
        	// prepare blocks the calling thread until the source is ready. Failures are only
        	// printed, so the caller is not told.
        	mediaPlayer.prepare();    
        } catch (IllegalArgumentException e) {    
            e.printStackTrace();    
        } catch (IllegalStateException e) {    
            e.printStackTrace();    
        } catch (IOException e) {    
            e.printStackTrace();    
        }    
    }  
  
    public void pause() {
    	// The paused flag is not changed here; callers set it with setPaused.
    	if(mediaPlayer!=null&&mediaPlayer.isPlaying())
    		mediaPlayer.pause();
    }  
    public void stop() {
    	if(mTimer!=null)
    		mTimer.cancel();
    	// Locks the same monitor as mTimerTask, so the task never reads mediaPlayer while it is
    	// being released.
    	synchronized (this) {
    	if(mediaPlayer!=null)
    	{
	        // release() is valid in every state; stop() throws on a player that never played.
	        mediaPlayer.release();
	        mediaPlayer = null;
	        skbProgress.setProgress(0);
    	}
    	}
    }  
  
    @Override  
    public void onPrepared(MediaPlayer player) {  
        player.start(); 
        Log.e("mediaPlayer", "onPrepared");
    }  
  
    @Override  
    public void onCompletion(MediaPlayer mp) {  
        Log.e("mediaPlayer", "onCompletion");
        if( mFinished==false)
        {
	        mFinished=true;
	        playFinished();
        }
    }  
  
    @Override  
    public void onBufferingUpdate(MediaPlayer mp, int percent) {  
        // percent is applied unscaled, so it lines up with the primary progress only when the
        // bar's max is 100.
        skbProgress.setSecondaryProgress(percent);
        int duration = mediaPlayer.getDuration();
        // duration is unknown (0 or negative) for some streams
        if (duration <= 0)
            return;
        int currentProgress=skbProgress.getMax()  
                * mediaPlayer.getCurrentPosition()  
                / duration;  
        Log.e(currentProgress+"% play", percent + "% buffer");
        
        String tString=String.format("currentProgress:%d",currentProgress);
        Log.v(Tag,tString);
    }
    TimerTask mTimerTask = new TimerTask(){
    	  
        @Override  
        public void run() {  
          synchronized (Player.this) {
            if(mediaPlayer == null)  
                return;  
            // Progress is not pushed while the user holds the bar, so the thumb is not moved under
            // their finger.
            if (mediaPlayer.isPlaying() && skbProgress.isPressed() == false) {  
                handleProgress.sendEmptyMessage(0);  
            }  
          }
        }  
    };  
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the Player.
     */
    Handler handleProgress = new Handler(){  
        @Override
        public void handleMessage(Message msg) {  
          if(mediaPlayer != null)  
          {
              int position = mediaPlayer.getCurrentPosition();  
              int duration = mediaPlayer.getDuration();  
              if (duration > 0) {
                  int max=skbProgress.getMax();
                  // Maps milliseconds to bar units: max 100, position 30000 and duration 120000
                  // give 25.
                  long pos = max * position / duration;
                  String tString=String.format("max:%d,position:%d,duration:%d,pos:%d:",max,position,duration,pos);
                  Log.v(Tag,tString);
                  skbProgress.setProgress((int) pos);
                  // The finish signal is sent when pos equals max - 1, for example 99 of 100,
                  // which is at 99% of the duration.
                  if(max-1==pos&&!mFinished)
                  {
                	  mFinished=true;
                	  playFinished();
                  }
              }  
          }  
        };  
    };  
  
}
