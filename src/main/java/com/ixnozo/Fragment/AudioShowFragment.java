/*
 * Shows one audio item and plays it. Once the fragment is both created and visible, it wires the
 * play button and seek bar to a Player and fetches the item's details by id over HTTP. The
 * response JSON fills the teacher code, publish date and description views. It also supplies the
 * audio path that the play button loads and sets the host activity's share fields. setCodeAndId
 * must run before the fetch, because the id is put into the request URL.
 */
package com.ixnozo.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.common.Player;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.widget.IconButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioShowFragment extends BaseFragment {

    private String Tag = "ShowAudioActivity";

    private TextView textViewTeacherCode;
    private TextView textViewPublishedOn;
    private TextView textViewDescription;
    private IconButton btnPlayUrl;
    private SeekBar skbProgress;
    private Player player;

    private int code;

    /**
     * The only message mHandler acts on; it resets the button to the play icon when playback ends.
     */
    public static final int MSG_PLAY_FINISHED = 0x1;
    private String id;

    private boolean mActivityCreate;
    private boolean mIsInitData;
    /**
     * Keeps the last successful response body so the share fields can be restored without another
     * request.
     */
    private String mDetails;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.showaudio, null);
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
        // Both flags are required: the views do not exist before onActivityCreated, and data is
        // loaded only while the page is visible.
        if(!mActivityCreate || !mIsVisibleToUser) return;
        if (mIsInitData) { //只初始化一次; back on screen, the share is this page's again
            if (mDetails != null) setShareInfo(mDetails);
            return;
        }
        // Set before the request so later calls only restore share info; after a failed request,
        // retry() sends it again instead.
        mIsInitData = true;
        initControls();

        textViewTeacherCode = (TextView) mRootView.findViewById(R.id.teachercode);
        textViewPublishedOn = (TextView) mRootView.findViewById(R.id.publishedOn);
        textViewDescription = (TextView) mRootView.findViewById(R.id.description);

        getContent();
    }

    public void setCodeAndId(int code, String id)
    {
        this.code = code;
        this.id = id;
    }

    private void initControls()
    {
        btnPlayUrl = (IconButton) mRootView.findViewById(R.id.btnPlayUrl);
        btnPlayUrl.setOnClickListener(new ClickEvent());
        skbProgress = (SeekBar) mRootView.findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        // The Player gets the seek bar and mHandler, which is how MSG_PLAY_FINISHED reaches this
        // fragment.
        player = new Player(skbProgress, mHandler);
    }

    @Override
    protected void retry() {
        getContent();
    }

    private void getContent() {
        // The id is inserted as is, so calling this before setCodeAndId sends "id=null".
        String url = String.format("%s/http/showdetails?id=%s", "https://www.tutorapp.example", id);
        url = super.appendCommonUrlPara(url);
        HttpUtil.sendPost(url, new HashMap<>()).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String body) {
                mDetails = body;
                // The body is stored first, so returning to this page can restore the share info
                // from it.
                showData(body);
                hideIndicator();
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                // The retry path goes through retry(), which calls getContent() again with the
                // same id.
                showErrorWithRetry();
            }
        });
    }

    private String mUrl;

    private void showData(String res) {
        LinearLayout body = (LinearLayout) mRootView.findViewById(R.id.body);
        body.setVisibility(View.VISIBLE);

        try {
            JSONObject object = new JSONObject(res);
            JSONObject showBody = (JSONObject) object.get("showBody");
            // If "showBody" or "path" is missing, mUrl is not set and showBasicInfo is skipped,
            // because the exception jumps to the catch.
            mUrl = showBody.getString("path");

            showBasicInfo(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //播放控制器
    protected void play(String url) {
        player.playUrl(url);
    }

    private void switchIcon(boolean isPlay)
    {
        // isPlay true shows the play icon (playback stopped), and false shows the pause icon
        // (playback running).
        int resId = isPlay ? R.drawable.bt_mv_play_nor :
                R.drawable.bt_mv_pause_press;
        Drawable drawable = getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set to its
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btnPlayUrl.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(player != null && player.mediaPlayer != null) {
            if (player.mediaPlayer.isPlaying() || player.isPaused()) {
                // This records whether playback was running or already paused, so the next click
                // resumes with play() instead of loading the URL again.
                player.setPaused(true);
            }else
                player.setPaused(false);
            // Playback always stops here, so the icon goes back to play whichever branch set the
            // flag.
            player.pause();
            switchIcon(true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
    }

    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Converts the bar position to milliseconds. For example, 50 of a max of 100 with a
            // 240000 ms track gives 120000. Multiplying before dividing keeps integer precision.
            this.progress = progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
            player.mediaPlayer.seekTo(progress);
        }
    }

    class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean isPlay = false;
            if (v == btnPlayUrl) {
                // Three cases: playing pauses the track; paused resumes it; otherwise the stored
                // URL is loaded from the start.
                if (player.mediaPlayer.isPlaying()) {
                    player.pause();
                    isPlay = true;
                    player.setPaused(true);
                } else {
                    if(player.isPaused())
                    {
                        player.play();
                    }else{
                        // 按照初始状态点击
                        player.playUrl(mUrl);
                    }
                    // After either resume path, the flag is cleared, so the next pause sets it
                    // again.
                    player.setPaused(false);
                }
                // After a pause, isPlay is true and the play icon shows. After a start, it is
                // false and the pause icon shows.
                switchIcon(isPlay);
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_PLAY_FINISHED) {
                Log.v(Tag, "finished");
                switchIcon(true);
            }
        }
    };

    protected void setShareInfo(String res)
    {
        try{
            JSONObject object = new JSONObject(res);
            // All four keys are required. A missing one throws, and the fields set before it keep
            // their new values.
            mActivity.mShareTitle = object.getString("shareTitle");
            mActivity.mShareContent = object.getString("shareContent");
            mActivity.mShareLogoUrl =object.getString("shareLogoUrl");
            mActivity.mShareTargetUrl = object.getString("shareTargetUrl");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void showBasicInfo(String res) {
        setShareInfo(res);
        try {
            JSONObject object = new JSONObject(res);
            JSONObject showBody = (JSONObject) object.get("showBody");
            // teacherCode is read from the top level, while description and publishedOn come from
            // inside showBody.
            String teacherCode = object.getString("teacherCode");
            String description = showBody.getString("description");
            String publishedOn = showBody.getString("publishedOn");

            textViewTeacherCode.setText(teacherCode);
            textViewPublishedOn.setText(publishedOn);
            textViewDescription.setText(description);

            // Each successful load sets a new listener, so the row always opens the latest teacher
            // code.
            initClick(teacherCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    protected void initClick(final String teacherCode)
    {
        LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.teachercodeline);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TeacherDetailsActivity.class);
                Bundle bundle = new Bundle();
                // TeacherDetailsActivity receives the code under the "teacherCode" bundle key.
                bundle.putString("teacherCode", teacherCode);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
